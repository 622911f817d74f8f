package com.dralalia.oc;

import java.util.EventObject;

import opencard.core.terminal.SlotChannel;

/**
 * Like JibEvent, plus the slot ID; JibMultiFactory sends a null channel on removal events.
 */
public class JibMultiEvent extends EventObject
{
  /**
   * Hides EventObject's transient source field; the constructor sets both to the same object.
   */
  protected transient Object source;
  protected SlotChannel channel;
  /**
   * The same slot ID that JibMultiFactory uses as its hash key and setSlot looks up.
   */
  protected int slot = 0;

  /**
   * Constructor for a JibMultiEvent.  The intention is to show an 
   * iButton event with the information and source is provides.
   *
   * @param source       source of the iButton event
   * @param channel      A slot channel for communication to the underlying
   *                     smart card terminal.
   * @param slot         ID of the slot the event occurred on
   *
   * @see opencard.core.terminal.SlotChannel
   */
  public JibMultiEvent(Object source, SlotChannel channel,int slot)
  {
    super(source);
    this.source = source;
    this.channel = channel;
    this.slot = slot;
  }

  /**
   * Returns the SlotChannel used to send data to the iButton.
   *
   * @return SlotChannel
   *
   * @see opencard.core.terminal.SlotChannel
   */
  public SlotChannel getChannel() { return channel; }

  /**
   *
   * @return int - Slot ID
   *
   * @see opencard.core.terminal.Slot
   */
  public int getSlotID() { return slot; }
    
}
