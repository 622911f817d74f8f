package com.dralalia.oc;

import java.util.EventObject;

import opencard.core.terminal.SlotChannel;

/**
 * Removal events sent by JibUtil carry a null channel.
 */
public class JibEvent extends EventObject
{
  /**
   * Hides the transient source field of EventObject; the constructor sets both to the same object.
   */
  protected transient Object source;
  protected SlotChannel channel;

  /**
   * Constructor for a JibEvent.  The intention is to show an iButton event
   * with the information and source is provides.
   *
   * @param source       source of the iButton event
   * @param channel      A slot channel for communication to the underlying
   *                     smart card terminal.
   *
   * @see opencard.core.terminal.SlotChannel
   */
  public JibEvent(Object source, SlotChannel channel)
  {
    super(source);
    this.source = source;
    this.channel = channel;
  }

  /**
   * Returns the SlotChannel used to send data to the iButton.
   *
   * @return SlotChannel
   *
   * @see opencard.core.terminal.SlotChannel
   */
  public SlotChannel getChannel() { return channel; }

}
