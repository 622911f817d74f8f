package com.dralalia.oc;

/**
 * JibUtil casts every registered listener to this type before calling it.
 */
public interface JibListener
{
  /**
   * Callback method invoked when an iButton has been inserted into the reader.
   *
   * @param evt A JibEvent
   */
  public void iButtonInserted(JibEvent evt);
  
  /**
   * Callback method invoked when an iButton has been removed from the reader.
   *
   * @param evt A JibEvent
   */
  public void iButtonRemoved(JibEvent evt);
}
