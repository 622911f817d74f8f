package com.dralalia.oc;

/**
 * JibMultiFactory casts every registered listener to this type before calling it.
 */
public interface JibMultiListener
{
  /**
   * Callback method invoked when an iButton has been inserted into the reader.
   *
   * @param evt A JibMultiEvent
   */
  public void iButtonInserted(JibMultiEvent evt);
  
  /**
   * Callback method invoked when an iButton has been removed from the reader.
   *
   * @param evt A JibMultiEvent
   */
  public void iButtonRemoved(JibMultiEvent evt);
}
