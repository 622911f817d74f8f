package com.dralalia.oc;

import com.dralalia.oc.terminal.jib.iButtonCardTerminal;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.InvalidSlotChannelException;
import opencard.core.terminal.Slot;
import opencard.core.terminal.SlotChannel;

/**
 * User interface to the JiB-API for a single iButton on the blue dot
 * slot (slot 0).
 */
public class JibUtil extends JibAPI
  implements CTListener
{
  private boolean openCard = false;
  public static final int MAX_JIB_AIDS = 16;
  public int numTimes = 0;

  /**
   * Flag indicating whether a blue dot button has been
   * inserted.
   */
  static boolean isButtonInserted = false;
  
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
   * Channel opened on the blue dot slot.
   */
  SlotChannel channel;
  
  /**
   * Holds the blue dot slot.  Used
   * to clean up after the button is removed.
   */
  Slot blueDot;

  /**
   * Holds the AIDs last read from the iButton.
   */
  String[] AIDStrings;

  public JibUtil()
  {
    super(null);
    super.listeners = new Vector();
  }

  /**
   * Constructor for native mode.
   *
   * @see #startPolling(boolean openCard)
   */
  public JibUtil(String nativeDevString)
  {
    // make sure to call base class constructor
    super(null);
    
    // always call this first
    super.listeners = new Vector();

    this.nativeDevString = nativeDevString;
  }

  public void addPort(String portName, String portType)
    throws CardTerminalException
  {
    
    iButtonCardTerminal newTerminal =
      new iButtonCardTerminal("iButtonAdapter",portType,portName);
    
    CardTerminalRegistry reg = CardTerminalRegistry.getRegistry();
    reg.add(newTerminal);
    // Each port is also added as a pollable, and this object listens on the terminal itself.
    reg.setPollInterval(500);
    reg.addPollable(newTerminal);
    newTerminal.addCTListener(this);
    

    firstPort = false;

	} // addPort

  /**
   * Starts OpenCard if necessary and listens for its events.
   */
  void addPorts()
    throws CardTerminalException
  {
    // Start up SmartCard if necessary.
    int ii = 0;
    // Polls up to 100 times, 10 ms apart (about one second), while OpenCard reports started, and
    // uses the running framework if it stays started. A failed start is rethrown. No started flag
    // is kept here, so shutDown always calls SmartCard.shutdown.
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
        SmartCard.start();
      }
    }
    catch (Exception e)
    {
      // SmartCard problems
      System.out.println ("Exception "+e.toString());
      throw new RuntimeException(e);
    }
    
    CardTerminalRegistry reg = CardTerminalRegistry.getRegistry();
    // Every registered terminal is expected to be an iButtonCardTerminal
    Enumeration e = reg.getCardTerminals();
    while(e.hasMoreElements())
    {
      // Any other terminal type makes this cast throw ClassCastException.
      iButtonCardTerminal terminal = (iButtonCardTerminal)e.nextElement();
    }

    // Gotta set the listener initially to get events,
    reg.addCTListener(this);

  }



  void addPorts(String nativePortString)
    throws CardTerminalException
  {
    // Null adds the parallel port and every serial port javax.comm reports. An empty string adds
    // none. Any other value adds one legacy serial reader at that path. No registry listener is
    // added here; addPort registers this object on each terminal.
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
  }

  //
  // iButton Inserted Callback for CardTerminalEvent
  //
  public void cardInserted (CardTerminalEvent evt)
    throws CardTerminalException,InvalidSlotChannelException
  {
    // blueDot is overwritten even for slots other than 0, which are then ignored.
    blueDot = evt.getSlot();
    if ( blueDot.getSlotID() !=0 )
    { 
      return;
    }
    // The opened channel becomes the command channel and is passed to every listener.
    channel = blueDot.getCardTerminal().openSlotChannel(blueDot);
    isButtonInserted = true;
    setChannel(channel);

    try
    {
      int index = super.listeners.size();
      int i = 0;
      for( i=0; i<index; i++ )
      {
        // Every listener must implement JibListener, or this cast throws ClassCastException.
        JibListener lis = ((JibListener)super.listeners.elementAt(i));
        lis.iButtonInserted(new JibEvent(this,channel));
      } // for
    } // try
    catch (NoSuchElementException e)
    {
      System.out.println("cardInserted() - "+e+"\n"+this.toString());
    } // catch
  }	//	cardInserted

  //
  // iButton Removed Callback for CardTerminalEvent
  //
  public void cardRemoved (CardTerminalEvent evt)
  {
      Slot remSlot = evt.getSlot();

    if ( remSlot.getSlotID() != 0 )
    {
      return;
    }
    blueDot = null;
    // Cached AIDs are dropped, so getCardApplets must run again for the next button.
    AIDStrings = null;
    isButtonInserted = false;
    try
    {
      int index = super.listeners.size();
      int i = 0;
      for( i=0; i<index; i++ )
      {
        JibListener lis = ((JibListener)super.listeners.elementAt(i));
        // Listeners get a null channel. The stored channel is closed only after all of them have
        // returned.
        lis.iButtonRemoved(new JibEvent(this,null));
      }
    } // try
    catch (NoSuchElementException e)
    {
      System.out.println("cardRemoved() - "+e+"\n"+this.toString());
      return;
    } // catch

    try
    {
      // The field still refers to this closed channel until the next insert on slot 0.
      channel.getCardTerminal().closeSlotChannel(channel);
    }
    catch(CardTerminalException e)
    {
      System.out.println("cardRemoved() - "+e+"\n"+this.toString());
    }
  }	//	cardRemoved

  /**
   * Reads AID entries 0 to 15. Each entry is a 2-byte little-endian length followed by that many
   * bytes of text, decoded with the platform default charset. Null data leaves the entry null.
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
        // Example: bytes 0x05, 0x00 give length 5, so the text is bytes 2 to 6.
        len += val;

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
  
  /**
   * Shutdown and clean up the resources currently used by this object.
   */
  public void shutDown()
  {
    // openCard stays false after the no-argument startPolling, so shutDown takes this branch.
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
          System.out.println("Caught CardTerminalException on CardTerminal removal:" +
                             ex.toString());
        }
      }
      
      reg.removeCTListener(this);
      try
      {
        SmartCard.shutdown();
      }
      catch ( CardTerminalException ex )
      {
        System.out.println("Caught CardTerminalException on shutdown:" +
                           ex.toString());
      }
    }
    else
    {
      try
      {
                                // Makes sure no Events are left and cleans up resources.
        SmartCard.shutdown();
      }
      catch ( CardTerminalException ex )
      {
        System.out.println("Caught CardTerminalException on shutdown:" +
                           ex.toString());
      }
    }
  }

  /**
   * Starts polling for an iButton on all available Serial and Parallel ports,
   * or on the native port if one was given.
   * <p>
   * <DD>Steps Performed:
   * <DL>
   * <LI>Creates iButton CardTerminal objects for each port.
   * <LI>Sets poll interval to 500ms.
   * <LI>Adds each iButtonCardTerminal as a Pollable object.
   * <LI>Connects the embedded iButton Emulator.
   * </DL>
   * </DD><p>
   */
  public void startPolling()
    throws CardTerminalException
  {
    // Does not set openCard, so its previous value (false by default) decides which branch
    // shutDown takes.
    addPorts( nativeDevString );
    // Unlike startPolling(boolean), the emulator is connected through connectEmulator rather than
    // a new ConnectorThread.
    connectEmulator(iButtonEmulator,false);
  }
  
  /**
   * startPolling must be called by the user before programming the JiB-API
   */
  public void startPolling(boolean openCard)
    throws CardTerminalException
  {
    this.openCard = openCard;

    if( openCard == true )
    {
      // OpenCard mode adds no ports itself; the registry's terminals are used as they are.
      addPorts();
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
      Thread connect =  new ConnectorThread(iButtonEmulator);
      connect.start();
    }
  }


}
