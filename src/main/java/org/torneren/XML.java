package org.torneren;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A cursor over a parsed DOM document. The current node is the top of a stack: readers push a
 * child, read it through the methods below, and pop it again.
 */
public class XML {
	private ArrayList<Node> nodes = new ArrayList<Node>();

	public XML(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		nodes.add(factory.newDocumentBuilder().parse(is).getDocumentElement());
	}

	public void pushNode(Node node) {
		nodes.add(node);
	}

	public Node popNode() {
		return nodes.remove(nodes.size()-1);
	}

	private Node current() {
		return nodes.get(nodes.size()-1);
	}

	/**
	 * The nodes at the path relative to the current node, e.g. "entry" or "entry/context".
	 */
	public NodeList getRelativeNodeList(String path) throws Exception {
		return (NodeList)XPathFactory.newInstance().newXPath().evaluate(path, current(), XPathConstants.NODESET);
	}

	public String getTextContent() {
		return current().getTextContent().trim();
	}

	public String getAttribute(String name) throws Exception {
		String value = getOptionalAttribute(name, null);
		if (value == null)
			throw new Exception(String.format("Attribute %s missing in element %s", name, current().getNodeName()));
		return value;
	}

	/**
	 * Returns dflt when the current element has no attribute of that name.
	 */
	public String getOptionalAttribute(String name, String dflt) {
		Element e = (Element)current();
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}
}
