package com.dralalia.oc;

import com.dralalia.oc.terminal.jib.iButtonCardTerminal;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.InvalidSlotChannelException;
import opencard.core.terminal.Slot;
import opencard.core.terminal.SlotChannel;

/**
 * Tracks several iButtons at once, holding one open slot channel per inserted slot, keyed by slot
 * ID.
 */
public class JibMultiFactory extends JibAPI
  implements CTListener
{
  private boolean openCard = false;
  public static final int MAX_JIB_AIDS = 16;
  public int numTimes = 0;
  /**
   * Both are shared by all instances. started records whether this class called SmartCard.start,
   * and shutDown calls SmartCard.shutdown only in that case.
   */
  private static Object semObj = new Object();
  private static boolean started = false;

  /**
   * Number of iButton's currently inserted.
   */
  static int isButtonInserted = 0;
  
  /**
   * Cleared once the first port has been added.
   */
  static boolean firstPort = true;
  
  /**
   * Optional path to the native iButton reader, used when not
   * in OpenCard mode.
   */
  String nativeDevString;

  /**
   * Holds the slotchannels on insert and cleans up on
   * remove.
   */
  Hashtable hash;

  /**
   * Holds the AIDs last read from the iButton.
   */
  String[] AIDStrings;

  public JibMultiFactory()
  {
    super(null);
    super.listeners = new Vector();
    hash = new Hashtable(10);
  }

  /**
   * Constructor for native mode.
   *
   * @see #startPolling(boolean openCard, String portType, String portName)
   */
  public JibMultiFactory(String nativeDevString)
  {
    // make sure to call base class constructor
    super(null);
    
    // always call this first
    super.listeners = new Vector();
    hash = new Hashtable(10);

    this.nativeDevString = nativeDevString;
  }

  public void addPort(String portName, String portType)
    throws CardTerminalException
  {
    iButtonCardTerminal newTerminal;
   
    newTerminal = new iButtonCardTerminal("iButtonAdapter",portType,portName);
    CardTerminalRegistry reg = CardTerminalRegistry.getRegistry();
    reg.add(newTerminal);
    // Reset to 500 ms on every added port.
    reg.setPollInterval(500);
    firstPort = false;

	} // addPort

  /**
   * Adds the parallel and all serial ports, or the given native port.
   */
  void addPorts(String nativePortString)
    throws CardTerminalException
  {
    // Null adds the parallel port and every serial port javax.comm reports. An empty string adds
    // no port. Any other value adds one legacy serial reader at that path.
    if ( nativePortString == null )
    {
      //
      // Add an iButton reader on a parallel port.
      //
      addPort( null, "iBUTTON_PORT_TYPE_LEGACY_PARALLEL" );

      //
      // Scan Serial Ports for iButton readers.
      //
      Enumeration portList = CommPortIdentifier.getPortIdentifiers();
      CommPortIdentifier portId = null;
      
      while ( portList.hasMoreElements() )
      {
        portId = (CommPortIdentifier) portList.nextElement();
        if( portId.getPortType() == CommPortIdentifier.PORT_SERIAL )
        {
          addPort(portId.getName(), "iBUTTON_PORT_TYPE_SERIAL");
        }
      }
    }
    else if( nativePortString.length() != 0 )
    {
      //
      // Allow addition of a native Transport layer International iButton
      // Reader on the path designated by nativePortString.
      //
      addPort( nativePortString, "iBUTTON_PORT_TYPE_LEGACY_SERIAL");
    }
    // Gotta set the listener initially to get events,
    CardTerminalRegistry.getRegistry().addCTListener(this);
  }

  //
  // Starts OpenCard if necessary and, when a port type is given,
  // replaces all registered terminals with that single port.
  //
  void addPorts( String portType,String portName )
    throws CardTerminalException
  {
    // Start up SmartCard if necessary.
    int ii = 0;
    // Polls up to 100 times, 10 ms apart (about one second), while OpenCard reports started. If it
    // is still started after that, the running framework is used. Exceptions from start are
    // printed and rethrown.
    try
    {
        // Check to see if openCard has been started.
        while( SmartCard.isStarted() && ii < 100 )
        {
          try
          {
            Thread.sleep(10);
          }
          catch(InterruptedException i)
          {
          }
          ++ii;
        }
      if( !SmartCard.isStarted() )
      {
        // Synchronize on the semObj for safety.
        synchronized(semObj)
        {
          // Set after SmartCard.start, so it stays false if start throws.
          SmartCard.start();
          started = true;
        }
      }
    }
    catch (Exception e)
    {
      // SmartCard problems
      System.out.println ("Exception "+e.toString());
      throw new RuntimeException(e);
    }

    CardTerminalRegistry reg = CardTerminalRegistry.getRegistry();

    // With a port type, every registered terminal is replaced by this one port. With null, the
    // existing terminals are kept.
    if( portType != null )
    {
      // Remove any existing Terminals.
      Enumeration e = reg.getCardTerminals();
      while(e.hasMoreElements())
      {
        reg.remove((CardTerminal)e.nextElement());
      }

      addPort(portName,portType);

      // Override OpenCard's default init file.  Change CardTerminals list
      // to reflect what we want to see in OpenCard Framework.
      Properties props = System.getProperties();
      
      // Format is factory|name|type|port. A null portName is written as the text "null".
      props.put("OpenCard.terminals","com.dralalia.oc.terminal.jib.iButtonCardTerminalFactory|iButtonAdapter|" + portType + "|" + portName);
      System.setProperties(props);
    }

    // Add this object as a listener for iButton events.
    reg.addCTListener(this);
  }

  //
  // iButton Inserted Callback for CardTerminalEvent
  //
  public void cardInserted (CardTerminalEvent evt)
    throws CardTerminalException, InvalidSlotChannelException
  {
    Slot insertedSlot = evt.getSlot();
    // Nothing is opened or counted while no listener is registered.
    if ( super.listeners.size() != 0 )
    {
      SlotChannel channel = insertedSlot.getCardTerminal().openSlotChannel(insertedSlot);

      // The key is the decimal slot ID, the same form setSlot and cardRemoved use. A second insert
      // on the same slot replaces the earlier channel.
      hash.put((new Integer(insertedSlot.getSlotID())).toString(),channel);
      isButtonInserted++;
      int index = super.listeners.size();
      int i = 0;
      try
      {
        for( i=0; i<index; i++ )
        {
          // Every listener must implement JibMultiListener, or this cast throws
          // ClassCastException.
          JibMultiListener lis = ((JibMultiListener)super.listeners.elementAt(i));
          lis.iButtonInserted(new JibMultiEvent(this,channel,insertedSlot.getSlotID()));
        } // for
      } // try
      catch (NoSuchElementException e)
      {
        System.out.println("cardInserted() - "+e+"\n"+this.toString());
      } // catch
    }	//	if
  }	//	cardInserted

  //
  // iButton Removed Callback for CardTerminalEvent
  //
  public void cardRemoved (CardTerminalEvent evt)
  {
    // As in cardInserted, removals seen while no listener is registered are ignored, and so are
    // removals of buttons inserted before one was.
    if ( super.listeners.size() != 0 )
    {
      Slot remSlot = evt.getSlot();

        // Remove the slot this button was on
      SlotChannel removedChannel =
        (SlotChannel)hash.remove((new Integer(remSlot.getSlotID())).toString());
      // Inserted before any listener was registered: never opened nor counted.
      if (removedChannel == null)
        return;

      isButtonInserted--;
      // The cached AID list is dropped for every slot, not just the removed one.
      AIDStrings = null;
      try
      {
        int index = super.listeners.size();
        int i = 0;
        for( i=0; i<index; i++ )
        {
          JibMultiListener lis = ((JibMultiListener)super.listeners.elementAt(i));
          // Listeners get a null channel. The stored channel is closed only after all of them have
          // returned.
          lis.iButtonRemoved(new JibMultiEvent(this,null,remSlot.getSlotID()));
        }
      } // try
      catch (NoSuchElementException e)
      {
        System.out.println("cardRemoved() - "+e+"\n"+this.toString());
        return;
      } // catch

      try
      {
        removedChannel.getCardTerminal().closeSlotChannel(removedChannel);
      }
      catch(CardTerminalException e)
      {
        System.out.println("cardRemoved() - "+e+"\n"+this.toString());
      }
    }	//	if
  }	//	cardRemoved

  /**
   * Reads AID entries 0 to 15 into AIDStrings. Each entry is a 2-byte little-endian length
   * followed by that many bytes of text. Null data leaves the entry null.
   */
  public String[] getCardApplets()
    throws CardTerminalException
  {
    //
    // Query iButton Card for available AID's
    //

    long len = 0;
    byte[] part = null;
    
    AIDStrings = new String[MAX_JIB_AIDS];
    for( int i = 0 ; i < MAX_JIB_AIDS ; i++ )
    {
      part = getAIDByNumber(i).data();

      if( part != null )
      {
        short val = part[0];
        
        // Get little-endian short of AID length.
        len = val&0xff;
        val = part[1];
        val = (short) (val << 8);
        // Example: bytes 0x10, 0x01 give 16 + 256 = 272 bytes of text starting at offset 2.
        len += val;

        // Decoded with the platform default charset. A length past the end of the data throws
        // IndexOutOfBoundsException.
        AIDStrings[i] = new String(part,2, (int)len);
      }
      else
      {
        AIDStrings[i] = null;
      }
    }
    return AIDStrings;
  }	//	getCardApplets

  public static int getMaxAIDSize()
  {
    return MAX_JIB_AIDS;
  }
  
  public void setSlot(int i)
  {
    // Uses the same decimal-string key as cardInserted. An unknown slot passes null to setChannel.
    setChannel((SlotChannel)hash.get(new Integer(i).toString()));
  }

  /**
   * Shutdown and clean up the resources currently used by this object.
   */
  public void shutDown()
  {
    // openCard holds whatever the last startPolling call set, false by default.
    if( openCard == false )
    {
      // Native mode: remove all terminals before shutting down.
      CardTerminalRegistry reg = CardTerminalRegistry.getRegistry();
      
      Enumeration e = reg.getCardTerminals();
      while (e.hasMoreElements())
      {
        // Every registered terminal must be an iButtonCardTerminal, or this cast throws
        // ClassCastException.
        com.dralalia.oc.terminal.jib.iButtonCardTerminal cTerm =
         (com.dralalia.oc.terminal.jib.iButtonCardTerminal)e.nextElement();
        
        try
        {
          // Remove iButtonCardTerminals
          reg.remove(cTerm);
        }
        catch ( CardTerminalException ex )
        {
          System.out.println("Could not remove card terminal: " + ex.toString());
        }
      }
      
      reg.removeCTListener(this);

      synchronized(semObj)
      {
        try
        {
          // The flag is cleared before shutdown, so only one caller shuts OpenCard down.
          if( started == true )
          {
            started = false;
            SmartCard.shutdown();
          }
        }
        catch ( CardTerminalException ex )
        {
          System.out.println("Could not ShutDown: " +
                             "CardTerminalException thrown, " + ex.toString());
        }
      }
    }
    else
    {
      CardTerminalRegistry.getRegistry().removeCTListener(this);
      // Synchronize on the semObj for safety.
      synchronized(semObj)
      {
        try
        {
          if( started == true )
          {
            started = false;
            SmartCard.shutdown();
            // Waits in 50 ms steps, with no upper bound, until OpenCard reports stopped.
            while( SmartCard.isStarted() )
            {
              try
              {
                Thread.sleep(50);
              }
              catch(InterruptedException i)
              {
              }
            }
          }
        }
        catch ( CardTerminalException ex )
        {
          System.out.println("Could not ShutDown: " +
                             "CardTerminalException thrown, " + ex.toString());
        }
      }
    }
 
  }

  /**
   * Starts polling for iButtons.
   * <p>
   * <DD>Steps Performed:
   * <DL>
   * <LI>In OpenCard mode, starts OpenCard and listens for its events.
   * <LI>Otherwise creates iButton CardTerminal objects for the ports.
   * <LI>Starts an embedded iButton Emulator.
   * </DL>
   * </DD><p>
   */
  public void startPolling(boolean openCard)
    throws CardTerminalException
  {
    this.openCard = openCard;

    if( openCard == true )
    {
      // With no port type, OpenCard is started and the existing terminals are kept.
      addPorts(null, null);
    }
    else
    {
      addPorts(nativeDevString);
    }

    //
    // Start iButton Emulator
    //
    if( iButtonEmulator != null )
    {
      // The emulator connects on its own thread, so startPolling returns without waiting for it.
      Thread connect =  new ConnectorThread(iButtonEmulator);
      connect.start();
    }
  }
  
  /**
   * Use this method when you want to connect to a specific port instead of
   * every port on this machine.
   */
  public void startPolling(boolean openCard, String portType, String portName )
    throws CardTerminalException
  {
    this.openCard = openCard;

    if( openCard == true )
    {
      addPorts(portType,portName);
    }
    else
    {
      // In native mode the port parameters are ignored and
      // nativeDevString is used instead.
      addPorts(nativeDevString);
    }

    //
    // Start iButton Emulator
    //
    if( iButtonEmulator != null )
    {
      Thread connect =  new ConnectorThread(iButtonEmulator);
      connect.start();
    }
  }


}
