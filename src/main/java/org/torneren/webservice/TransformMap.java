package org.torneren.webservice;

import java.io.InputStream;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.ResourceInputStream;

/**
 * A transcoding from one encoding to another, named by a map such as "*:slp1->deva": the chain of
 * transcoders that does it, loaded once into the shared cache fsmh under "slp1->deva", and the
 * options that they run with.
 */
public class TransformMap {
	public FSM[] fsms;
	public FSM.OptionsUnknown optionUnknown = FSM.OptionsUnknown.FLAG;
	public FSM.OptionsFlagged optionFlagged = FSM.OptionsFlagged.ASIS;

	public TransformMap(String map, ResourceInputStream ris, Hashtable<String,FSM[]> fsmh) throws Exception {
		String pair = map.substring(map.indexOf(':')+1);
		String[] encodings = pair.split("->");
		if (encodings.length != 2)
			throw new Exception(String.format("Invalid map: %s", map));
		synchronized (fsmh) {
			fsms = fsmh.get(pair);
			if (fsms == null) {
				InputStream[] iss = ris.getInputStreams(encodings[0], encodings[1]);
				fsms = new FSM[iss.length];
				for (int i = 0; i < iss.length; i++) {
					if (iss[i] == null)
						throw new Exception(String.format("No transcoder for %s", pair));
					fsms[i] = new FSM(iss[i]);
				}
				fsmh.put(pair, fsms);
			}
		}
	}

	public void setOptionFlagged(FSM.OptionsFlagged option) {
		optionFlagged = option;
	}

	public void setOptionUnknown(FSM.OptionsUnknown option) {
		optionUnknown = option;
	}
}
