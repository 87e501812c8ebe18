/*
 * Orders PadaStemRoot entries by their word offset, lowest first.
 */
package org.torneren.huet;

import java.util.Comparator;

class PadaStemRootComparator implements Comparator <PadaStemRoot>
   {
         public  int compare( PadaStemRoot first, PadaStemRoot second)
         {
             return (first.pada.offset - second.pada.offset);
         }
   }
