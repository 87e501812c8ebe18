/*
 * Holds an integer n; getN returns twice that stored value.
 */
package org.torneren;

public class Transcoder
{
  int n = 0;
  
  public Transcoder(int n) 
  {
    this.n = n;
  }
  
  public int getN()
  {
    return this.n + this.n;
  }
}
