package com.dralalia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.SerialPort;

//--------
//--------
//-------- Class SerialAdapter
//--------
public class SerialAdapter implements PortAdapter,
                                      CommPortOwnershipListener
{
   //--
   //-- Constants
   //--

   //-- DOW1CONF
   private final static int DS2480_VERSION_1     = 0x04;
   private final static int DS2480_VERSION_2     = 0x08;
   private final static int DS2480_VERSION_3     = 0x0C;

   //-- RESPONSE
   private final static int DOW_RESPONSE_BUS_SHORTED         = 0x00;
   private final static int DOW_RESPONSE_PRESENCE_PULSE      = 0x01;
   private final static int DOW_RESPONSE_ALARM_PRESENCE_PULSE= 0x02;
   private final static int DOW_RESPONSE_NO_PRESENCE_PULSE   = 0x03;

   //-- SPEED
   private final static int SPEED_STD        = 0x00;
   private final static int SPEED_OD         = 0x08;
   private final static int SPEED_FLEX       = 0x04;
   private final static int SPEED_PULSE      = 0x0C;

   //-- MODE
   private final static int DATA_MODE        = 0x99;
   private final static int MODE_COMMAND     = 0x98;

   //-- BAUD
   private final static int SPEED_9600       = 0x00;
   /**
    * Baud codes sit in bits 1 to 3 so they can be ORed into a config command and matched with mask
    * 0x0E.
    */
   private final static int SPEED_19200      = 0x02;
   private final static int SPEED_57600      = 0x04;
   private final static int SPEED_115200     = 0x06;

   //-- DS2480 Parameter constants
   private final static int PARMSEL_5VPULSE = 0x30;
   private final static int PARMSEL_BAUDRATE = 0x70;

   //-- command byte flags
   private final static int CMD_COMM     = 0x81;        // 0b10000001
   private final static int CMD_CONFIG   = 0x01;        // 0b00000001

   //-- COM MODE command codes
   //-- switch from command mode to data mode
   private final static int COMMAND_CODE_SWITCH_TO_DATA_MODE           = 0xE1;
   //-- switch to command mode, DS2480 version 1 only
   private final static int COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1      = 0xF3;
   //-- switch to command mode
   private final static int COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2    = 0xE3;
   //-- terminate a strong pull-up pulse
   private final static int COMMAND_CODE_TERMINATE_PULSE               = 0xF1;

   //-- iButton Net Access constants
   private final static int COMMAND_MASK_RESET                = 0xC1;
   private final static int IBUTTON_COMMAND_SEARCH_ROM       = 0xF0;       // Binary Search Type
   private final static int IBUTTON_COMMAND_MATCH_ROM        = 0x55;

   //-- 5V Prime values
   private final static int PRIME5V_TRUE      = 0x03;
   private final static int PRIME5V_FALSE      = 0x00;
   public final static int PARMSET_infinite  = 0x0E;

   //-- Bit definitions
   //-- bits 4,5 of the bit command byte (called BITPOL)
   private final static int BITPOL_ONE       = 0x10;   // Write bit one, read bit (bit3=0)
   private final static int BITPOL_ZERO      = 0x00;   // write bit zero
   private final static int BITPOL_5V        = 0x00;
   private final static int BITPOL_12V       = 0x10;

   //-- Bit defs/verification
   //-- bits 5,4 of the bit command byte  (called FUNCTSEL)
   private final static int FUNCTSEL_BIT     = 0x00;   // bit3 =0
   private final static int FUNCTSEL_SEARCHON= 0x30;   // search accelerator on
   private final static int FUNCTSEL_SEARCHOFF = 0x20;   // search accelerator off
   private final static int FUNCTSEL_RESET   = 0x40;   // Generate a 1-Wire reset
   private final static int FUNCTSEL_CHMOD   = 0x60;   // Change COMM-Mode between DATA AND COMMAND

   //-- Blocker values
   /* ReceiveBlockThreshold value for allowing enough receive buffer for a full block */
   private static final int INITIAL_RECEIVE_BLOCK_THRESHOLD   = 100000;

   /* ReceiveBlockTimeout value in ms */
   private static final int INITIAL_RECEIVE_BLOCK_TIMEOUT     = 30;

   /* RawBlockThreshold initial value */
   private static final int INITIAL_RAW_BLOCK_THRESHOLD       = 1;

   //-- DEBUG
   public static boolean doDebugMessages = false;

   /* These should be public so that the used can set them but should be static == same values on all instances */
   public static int ReceiveBlockThreshold = INITIAL_RECEIVE_BLOCK_THRESHOLD;
   /**
    * Shared by all instances. ReceiveBlockTimeout is also read on every byte read, not only at
    * acquire time.
    */
   public static int ReceiveBlockTimeout   = INITIAL_RECEIVE_BLOCK_TIMEOUT;
   public static int RawBlockThreshold     = INITIAL_RAW_BLOCK_THRESHOLD;

   //--
   //-- Variable declaration
   //--

   public String adapter;
   public int adapterType;

   private SerialPort       serport = null;
   private CommPort         commport = null;

   private int portNumber = 0;
   private CommPortIdentifier portID;
   private boolean              ownPort = false;
   private boolean              waitOwnedEvent;
   private boolean              waitUnOwnedEvent;
   private String currentThreadName;
   private boolean keyOpen;
   private InputStream ins;
   private OutputStream outs;

   private int[]  RomDta;
   private int    lastDiscrepancy = 0;
   private boolean FailNext;
   private int    ds2480mode;
   private int    currentSpeed;
   private boolean bitPrime = false;
   private int    ds2480version;
   private int    speedmask = 0;

   private String failstring;

   //--------
   //-------- Constructors
   //--------

   /**
    * Default constructor.
    */
   public SerialAdapter()
   {
      // initialize instance data
      RomDta = new int[8];
      FailNext = true;
      ins = null;
      outs = null;
      adapter = null;
      failstring = "FailReason Currently not implemented";
      currentSpeed = 9600;
      ownPort = false;
      waitOwnedEvent = false;
      waitUnOwnedEvent = false;
      keyOpen = false;

      //--
      //-- Set the current thread to `none`
      //--
      currentThreadName = "none";

      //-- set utility object Romdta to 0
      for(int i = 0; i < 8; i++)
      {
         RomDta[i] = 0x00;
      }

      serport = null;
      portID = null;

      //--
      //-- set default mode
      //--
      ds2480mode  = MODE_COMMAND;
   }

   /**
    * Sets the 5 volt level for One-Wire Net specific
    * iButton sha device. Ususall called after
    * PowerDuringCommand
    *
    * @param milli not used
    *
    * @return <CODE>true</CODE> if the command was sent
    */
   public boolean Adapter5VActivate(int milli)
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-Adapter5VActivate");

      // Session rule shared by the public calls: a session must be open and held by a thread of
      // the same name. Names, not Thread objects, are compared.
      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      flush();
      ToggleCommandMode();

      // 0x81 | 0x01 | 0x0C = 0x8D, which becomes 0x8F once the prime bits are added. No reply is
      // read for this command.
      int curr = CMD_COMM | CMD_CONFIG | SPEED_PULSE;

      try
      {
         curr |= PRIME5V_TRUE;
         // Clearing bitPrime keeps a pending prime from being applied again by the next iBDataBit.
         bitPrime = false;
         writeCom(curr);
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-Adapter5VActivate: " + e);
         DS2480Recovery();
         return false;
      }
      return true;
   }

   /**
    * De-Activates the 5 volt level for One-Wire Net specific
    * iButton sha device.  Usually called after
    * PowerDuringCommand
    *
    * @return <CODE>true</CODE> if the pulse was terminated
    */
   public boolean Adapter5VCancel()
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-Adapter5VCancel");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      int value = COMMAND_CODE_TERMINATE_PULSE;

      flush();
      ToggleCommandMode();
      try
      {
         writeCom(value);
         // The terminate-pulse command must be answered with one byte; -1 means the read timed
         // out.
         int ret = readCom();
         if (ret == -1)
         {
            System.out.println("EXCEPTION: SerialAdapter-Adapter5VCancel, no return byte on pulse cancel");
            DS2480Recovery();
            return false;
         }
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-Adapter5VCancel: " + e);
        DS2480Recovery();
        return false;
      }
      return true;
   }

   /**
    * Primes the 5 volt level for the next bit sent by iBDataBit.
    *
    * @return <CODE>true</CODE> if this thread holds the session
    */
   public boolean Adapter5VPrime()
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-Adapter5VPrime");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;
      bitPrime = true;
      return true;
   }

   /**
    * Checks that the com port baud rate matches the DS2480 by reading
    * back its baud rate parameter.
    *
    * @return <CODE>true</CODE> if it matches the current com baudrate
    */
   private boolean DS2480CheckBaud()
   {
      int temp = 0x00;
      int check = 0x00;

      try
      {
         // 0xE3 puts the chip in command mode from either mode, so the tracked mode is set before
         // sending it.
         ds2480mode = MODE_COMMAND;    // set the current mode
         flush();

         writeCom(COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2);
         writeCom(0x0F);   // read back the baud rate parameter

         check = readCom();
         if(check > -1)
         {
             switch (currentSpeed)
             {
                case 9600:
                   temp = SPEED_9600;
                   break;
                case 19200:
                   temp = SPEED_19200;
                   break;
                case 57600:
                   temp = SPEED_57600;
                   break;
                case 115200:
                   temp = SPEED_115200;
                   break;
             }

             if(doDebugMessages)
               System.out.println("DEBUG: SerialAdapter-DS2480CheckBaud " + (temp == (check & 0x0E)));
             // Bits 1 to 3 of the reply hold the baud code. At 57600, for example, (check & 0x0E)
             // must be 0x04. A currentSpeed outside the four rates is compared against the 9600
             // code 0x00.
             return (temp == (check & 0x0E));
         }
         else
            return false;
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-DS2480CheckBaud: " + e);
         return false;
      }
   }

   /**
    * Doubles the data bytes that the DS2480 would otherwise take as a
    * switch to command mode.
    *
    * @param data unescaped data
    * @param offset start of the data
    * @param len number of bytes
    *
    * @return <CODE>int[]</CODE> with escaped data
    */
   private int[] DS2480Pad(int[] data, int offset, int len)
   {
      // Two passes: the first sizes the output and the second copies. 0xE3 is always doubled, 0xF3
      // only on version 1. For example, {0x10, 0xE3, 0x20} becomes {0x10, 0xE3, 0xE3, 0x20}.
      // ds2480version is set by iBReset, so before any reset only 0xE3 is doubled.
      int index = 0, i;

      for(i = offset; i < (offset + len); i++)
      {
         if((data[i] == COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2)
            || ((ds2480version == DS2480_VERSION_1) && (data[i] == COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1)))
            index++;
         index++;
      }

      int bytes[] = new int[index];

      index = 0;
      for(i = offset; i < (offset + len); i++)
      {
         if((data[i] == COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2)
            || ((ds2480version == DS2480_VERSION_1) && (data[i] == COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1)))
         {
            bytes[index] = data[i];
            index++;
         }
         bytes[index] = data[i];
         index++;
      }

      return bytes;
   }

   /**
    * Attempt to bring com baud rate in line with the DS248x
    *
    * @return <CODE>true</CODE> if the com port is now at the same baudrate as the DS248x
    */
   private boolean DS2480Recovery()
   {
      // Three steps, each stopping at a baud match: check as is; drop to 9600 and send resets;
      // power-on reset by dropping DTR and RTS. Once the first step fails, currentSpeed is 9600
      // and speedmask is standard speed, so overdrive must be entered again.
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-DS2480Recovery");

      //-- first step is to check if com is at correct baud rate
      if(DS2480CheckBaud())
         return true;

      //-- second step is to set 9600 and see if DS2480 is there
      this.currentSpeed = 9600;
      this.speedmask  = SPEED_STD;    //no over drive
      this.ds2480mode  = MODE_COMMAND;

      try
      {
         //-- start with the level converter in low power mode
         serport.setSerialPortParams(currentSpeed,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
         serport.setDTR(true);
         serport.setRTS(true);
      } catch(Exception e) {System.out.println("EXCEPTION: SerialAdapter-DS2480Recovery: " + e);}


      try
      {
         flush();
         writeCom(COMMAND_MASK_RESET);  // reset
         writeCom(COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2);  // switch to command mode
         writeCom(COMMAND_MASK_RESET);  // reset again

         // Waits for the chip to settle so the replies to the reset bytes can be discarded in one
         // flush.
         Thread.sleep(100); // can't discard each char, must do single here

         flush();

         if(DS2480CheckBaud())
            return true;
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-DS2480Recovery: " + e);
         return false;
      }

      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-DS2480Recovery, POR the part");

      //-- third step is to drop DTR/RTS to power-on reset the DS2480 and go back to 9600
      try
      {
         serport.setDTR(false);
         serport.setRTS(false);
         // DTR and RTS stay low for 360 ms before the port goes back to 9600 and they are raised
         // again.
         Thread.sleep(360);
         serport.setSerialPortParams(9600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
         serport.setDTR(true);
         serport.setRTS(true);
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-DS2480Recovery: " + e);
      }

      try
      {
         Thread.sleep(100);

         flush(); // can't discard each char, must do single here

         writeCom(COMMAND_MASK_RESET);  // reset

         Thread.sleep(100);

         flush(); // can't discard each char, must do single here
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-DS2480Recovery: " + e);
         return false;
      }
      return DS2480CheckBaud();
   }

   /**
    * Sets different parameters for the ds2480
    *
    * @param parm - parameter to set
    * @param val - value to set the parameter
    *
    * @return <CODE>true</CODE> if it set properly.
    */
   public boolean DS2480SetParm(int parm, int val)
   {
      int ret;

      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-DS2480SetParm");

      flush();
      ToggleCommandMode();
      int curr = CMD_CONFIG | parm | val;
      try
      {
         writeCom(curr);
         ret = readCom();
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-DS2480SetParm: " + e);
         DS2480Recovery();
         return false;
      }
      // Only bits 1 to 6 are compared. SetAdapter5VTime, for example, sends 0x01 | 0x30 | 0x0E =
      // 0x3F and needs (ret & 0x7E) == 0x3E.
      if((curr & 0x7E) != (ret & 0x7E))
         return false;
      else
         return true;
   }

   private int NOT(int val)
   {
      // 8-bit complement, e.g. NOT(0x04) = 0xFB.
      return ((~val) & 0xff);
   }

   /**
    * Sets the duration of the 5 volt strong pull-up to infinite.
    *
    * @param val - not used
    *
    * @return <CODE>true</CODE> if the parameter was set; <CODE>false</CODE>
    *          otherwise.
    */
   public boolean SetAdapter5VTime(int val)
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-SetAdapter5VTime");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      return DS2480SetParm(PARMSEL_5VPULSE, PARMSET_infinite);
   }

   /**
    * Sets the rate of communication for the One-Wire protocol
    * between the master and the current type of One-Wire net
    * iButtons.
    *
    * @param newSpeed  - the speed at which this adapter is to communicate
    *
    * @return <CODE>true</CODE> when the speed of communication is
    *  at the appropriate speed.
    */
   public boolean SetAdapterSpeed(int newSpeed)
   {
      return setAdapterSpeed(newSpeed);
   }

   /**
    * Switches the DS2480 to command mode
    */
   private boolean ToggleCommandMode()
   {
      // The mode is tracked locally. Returns false both when no switch byte was needed and on
      // error, so callers ignore the result.
      if (ds2480mode == MODE_COMMAND)
         return false;

      try
      {
         writeCom(COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2);
      }
      catch(Exception e)
      {
        System.out.println("EXCEPTION: SerialAdapter-ToggleCommandMode: " + e);
        DS2480Recovery();
        return false;
      }
      ds2480mode = MODE_COMMAND;
      return true;
   }

   /**
    * Switches the DS2480 to data mode
    */
   private boolean ToggleDataMode()
   {
      if (ds2480mode == DATA_MODE)
         return false;

      try
      {
         writeCom(COMMAND_CODE_SWITCH_TO_DATA_MODE);
      }
      catch(Exception e)
      {
        System.out.println("EXCEPTION: SerialAdapter-ToggleDataMode: " + e);
        DS2480Recovery();
        return false;
      }

      ds2480mode = DATA_MODE;
      return true;
   }

   private boolean acquirePort()
   {
      int i = 0;
      Enumeration p = CommPortIdentifier.getPortIdentifiers();
      boolean requestPort = true;
      String tryname;

      if(doDebugMessages)
          System.out.println("DEBUG: SerialAdapter-acquirePort by thread " +Thread.currentThread());

      currentThreadName = "none";

      // Without a port name, the name is "com" plus one character: port 0 gives "com0", port 10
      // gives "com:".
      if((adapter == null) || (adapter.length() == 0))
        tryname = "com"+(char)('0' + portNumber);
      else
        tryname = adapter;

      if(doDebugMessages)
          System.out.println("DEBUG: SerialAdapter-acquirePort, search for port " + tryname);

      // If we already have this port
      if(serport != null)
      {
         if(serport.getName().equals(tryname))
         {
            if(doDebugMessages)
                System.out.println("DEBUG: SerialAdapter-acquirePort, we already own this port return success");

            requestPort = false;    // go to init code
         }
      }

      if(requestPort)
      {
         // we're not reusing an old port so look for it
         for(;p.hasMoreElements()&&requestPort;)
         {
            // see if this port is available
            portID = (CommPortIdentifier)p.nextElement();
            if(portID.isCurrentlyOwned())
            {
               // A port already held under this class's owner name while no handle is held here
               // belongs to another SerialAdapter instance, so it is not opened a second time.
               if(portID.getName().equals(tryname) && portID.getCurrentOwner().equals("Acme Devices Access System " + portID.getName()) && (serport == null))
               {
                  System.out.println("EXCEPTION: SerialAdapter-acquirePort: port owned by us ");
                  System.out.println("   but we don't have a handle, duplicate SerialAdapter");
                  return false;
               }
               else
                  continue;
            }

            // try to open it
            if(portID.getName().equals(tryname))
            {
               requestPort = false;
               portID.addPortOwnershipListener(this);
               try
               {
                  currentThreadName = Thread.currentThread().getName();
                  // Set before open, since ownershipChange may clear it while open is still
                  // running. open waits up to 200 ms for the port.
                  waitOwnedEvent = true;
                  commport = portID.open("Acme Devices Access System " + portID.getName(), 200);
                  serport = (SerialPort) commport;
               }
               catch(Exception e)
               {
                  System.out.println("EXCEPTION: SerialAdapter-acquirePort: " + e.toString());
                  return false;
               }

            }
         }
      }

      // ok, wait for port owned event if we have a handle
      if(serport == null)
         return false;

      i = 0;
      while (waitOwnedEvent)
      {
         try
         {
            Thread.sleep(10);
         }
         catch(Exception e)
         {
            System.out.println("EXCEPTION: SerialAdapter-acquirePort: " + e.toString());
            return false;
         }
         // Polls every 10 ms. The test fails on the 32nd pass, so the wait is about 320 ms.
         if(i++ > 30)    // wait for up to 300 ms to get owned port event
         {
            System.out.println("EXCEPTION: SerialAdapter-acquirePort, timeout waiting for port owned");
            releasePort();
            return false;
         }
      }
      ownPort = true;

      // set a couple of port/driver settings
      try
      {
         // use our own flow control
         serport.setDTR(true);
         serport.setRTS(true);
         serport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

         outs = serport.getOutputStream();
         // By default a read blocks until 100000 bytes arrive or 30 ms pass, so in practice each
         // read ends by timeout. Both values are taken from the shared static fields when the port
         // is acquired.
         ins = serport.getInputStream();
         serport.enableReceiveThreshold(ReceiveBlockThreshold);
         serport.enableReceiveTimeout(ReceiveBlockTimeout);

      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-acquirePort, port configuration: " + e.toString());
         releasePort();
         return false;
      }

      //-- both streams are required
      if(ins == null || outs == null)
         return false;

      try
      {
         //-- lets make sure that we are at 9600
         serport.setSerialPortParams(9600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
         serport.setDTR(true);       // this is to be sure the coms is up and not part of a wakeup
         serport.setRTS(true);

      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-acquirePort, baud/power setup: " + e);
         return false;
      }
      return true;   // acquired
   }

   private boolean blockSearch(int[] bufferIn)
   {
      int i=0;
      int imax = 0;
      boolean mode = false;      // turn off streaming for reset
      // With mode false, the largest block is 1 search command + 3 accelerator-on bytes + 32
      // padded bytes (all 16 doubled) + 3 accelerator-off bytes = 39.
      int bytes[] = new int[39];
      int[] tempin = new int [24];
      int datain[];

      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-blockSearch");

      //-- flush the buffers
      flush();

      // slow search unless at 9600 or in overdrive at 57600 or below
      if(!(((speedmask == SPEED_OD) && (currentSpeed <= 57600)) || (currentSpeed == 9600)))
      {
         // Example: 19200 at standard speed, or 115200 in overdrive, takes this byte-at-a-time
         // path.
         if(doDebugMessages)
            System.out.println("DEBUG: SerialAdapter-blockSearch, slow search");

         // try out an old fashion style "slowSearch"

         // reset
         if(!iBReset())
            return false;

         // send Search rom command
         ToggleDataMode();
         tempin[i++] = iBDataByte(IBUTTON_COMMAND_SEARCH_ROM);

         // search accelerator on
         bytes[0] = COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2;
         // Switch bytes sent through rawBlock with a read length of 0 expect no reply and leave
         // ds2480mode unchanged.
         rawBlock(bytes, 0, 1, 0);

         bytes[0] = CMD_COMM | FUNCTSEL_SEARCHON | speedmask;
         rawBlock(bytes, 0, 1, 0);

         bytes[0] = COMMAND_CODE_SWITCH_TO_DATA_MODE;
         rawBlock(bytes, 0, 1, 0);

         // now write the rom search data
         for (i = 0; i < 16; i++)
            tempin[(i + 1)] = iBDataByte(bufferIn[i]);

         // search accelerator off
         bytes[0] = COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2;
         rawBlock(bytes, 0, 1, 0);

         bytes[0] = CMD_COMM | FUNCTSEL_SEARCHOFF | speedmask;
         rawBlock(bytes, 0, 1, 0);

         bytes[0] = COMMAND_CODE_SWITCH_TO_DATA_MODE;
         rawBlock(bytes, 0, 1, 0);

         for (i = 0; i < 16; i++)
            bufferIn[i] = tempin[(i + 1)] & 0xff;
      }
      else
      {
         if(doDebugMessages)
            System.out.println("DEBUG: SerialAdapter-blockSearch, no streaming of resets in search");

         imax = 0;
         // With mode false the reset goes through iBReset, which checks presence itself, so the
         // presence test after the block is skipped.
         if (mode == false)
         {
            //-- reset and toggle
            if(!iBReset())
               return false;

            ToggleDataMode();
         }
         else
         {
            //-- reset , stops, data and start
            ToggleCommandMode();
            bytes[imax++] = COMMAND_MASK_RESET |speedmask;
            bytes[imax++] = COMMAND_CODE_SWITCH_TO_DATA_MODE ;
            i++;
         }

         //-- send command
         bytes[imax++] = IBUTTON_COMMAND_SEARCH_ROM ;
         i++;

         //-- search accelerator on
         bytes[imax++] = COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2 ;
         bytes[imax++] = CMD_COMM | FUNCTSEL_SEARCHON | speedmask ;
         bytes[imax++] = COMMAND_CODE_SWITCH_TO_DATA_MODE ;

         //-- new data
         datain = DS2480Pad(bufferIn,0,bufferIn.length);
         for(int k = 0;k < datain.length; k++)
         {
            bytes[imax++] = datain[k];
         }
         i += 16;

         //-- search off
         bytes[imax++] = COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2 ;
         bytes[imax++] = CMD_COMM | FUNCTSEL_SEARCHOFF | speedmask ;
         bytes[imax++] = COMMAND_CODE_SWITCH_TO_DATA_MODE ;

         // i ends at 17: one reply for the search command plus one per unpadded data byte. The
         // switch and accelerator bytes are command-mode bytes and are not counted.
         datain = rawBlock(bytes, 0, imax,i);

         if((mode!=false) && (datain[0]&0x03)!=DOW_RESPONSE_PRESENCE_PULSE)
            return false;

         for(imax=0;imax<16;imax++)
         {
            // datain[0] answers the search command, so the 16 search bytes are datain[1] to
            // datain[16].
            bufferIn[imax] = datain[i-16+imax];
         }
      }
      // rawBlock bypasses ToggleDataMode and the block ends with a switch to data mode, so the
      // tracked mode is set here.
      ds2480mode = DATA_MODE;
      return true;
   }

   /**
    * Releases the port only if this instance still owns it.
    */
   public void finalize()
   {
      if(ownPort)
        releasePort();
   }

   private void flush()
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-flush");

      try
      {
         outs.flush();
         // Discards pending input so the next read pairs with the next command sent.
         if(ins.available()>0)
         {
            byte buf[] = new byte[ins.available()];
            ins.read(buf);
         }
      } catch(Exception e) { System.out.println("EXCEPTION: SerialAdapter-flush: "  + e);}
   }

   /**
    * Accesses/addresses the iButton whose serial number is in
    * RomDta with a match ROM command.
    *
    * @return <CODE>boolean</CODE>true if the device was matched
    *
    * pc usage:   iBAccess()
    */
   public boolean iBAccess()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBAccess");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      try
      {
         // Above 57600 without overdrive, e.g. 115200, the match goes through iBReset and
         // iBDataBlock. That path returns true whatever the block result.
         if((speedmask != SPEED_OD) && (currentSpeed > 57600))
         {
            if(doDebugMessages)
               System.out.println("DEBUG: SerialAdapter-iBAccess, doing slow Access");

            int[] byteBlock = new int[9];

            // reset the network
            if(!iBReset())
               return false;

            // Match ROM command PLUS rom data
            byteBlock[0] = IBUTTON_COMMAND_MATCH_ROM;
            for (int jj = 0; jj < 8; jj++)
               byteBlock[jj+1] = RomDta[jj];

            // send the match ROM block
            iBDataBlock( byteBlock, 0, byteBlock.length);
            return true;
         }
         else
         {
            if(doDebugMessages)
               System.out.println("DEBUG: SerialAdapter-iBAccess, doing fast Access");

            int temp[] = DS2480Pad(RomDta,0,8);
            int bytes[] = new int[3+temp.length];

            ToggleCommandMode();

            bytes[0]= COMMAND_MASK_RESET |speedmask;
            bytes[1]= COMMAND_CODE_SWITCH_TO_DATA_MODE;
            bytes[2]= IBUTTON_COMMAND_MATCH_ROM;

            for(int k=0;k<temp.length;k++)
            {
                bytes[3+k] = temp[k];
            }

            // Reads 1 reset reply + 1 for the match ROM byte + 8 for the unpadded ROM. 3 + t - (1
            // + t - 8) = 10 whatever the padded length t is. Example: a ROM with no 0xE3 writes 11
            // bytes and reads 10.
            int[]data = rawBlock(bytes, 0, bytes.length,bytes.length-(1+temp.length-RomDta.length));
            ds2480mode = DATA_MODE;

            // Only the plain presence code passes here; alarm presence, which iBReset accepts,
            // fails.
            if((data[0] & 0x03) != DOW_RESPONSE_PRESENCE_PULSE)
               return false;
         }
      } catch(Exception e) { System.out.println("EXCEPTION: SerialAdapter-iBAccess: " + e); DS2480Recovery(); return false;}
      return true;
   }

   /**
    * Not supported on this adapter.
    *
    * @return <CODE>true</CODE> always on this device
    */
   public boolean iBDOWCheck()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBDOWCheck");

      return true;
   }

   /**
    * Sends a data bit to the One-Wire net.
    *
    * @param bit - data bit to send.
    *
    * @return <CODE>boolean</CODE> for returned bit (true=1
    * false=0)
    *
    * pc usage:   iBDataBit(bit)
    */
   public boolean iBDataBit(int bit)
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBDataBit");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      flush();
      try
      {
         if(bit != 0)
            bit = BITPOL_ONE;
         else
            bit = BITPOL_ZERO;

         ToggleCommandMode();
         // Example: bit 1 at standard speed gives 0x81 | 0x10 = 0x91, or 0x93 with the 5 V prime.
         int curr = CMD_COMM | FUNCTSEL_BIT | speedmask | bit;
         if(bitPrime)
         {
            curr |= PRIME5V_TRUE;       // turn on 5 volts
            bitPrime = false;
            writeCom(curr);
         }
         else
            writeCom(curr);

         int ret = readCom();
         if (ret == -1)
         {
            DS2480Recovery();
            return false;
         }
         // The low two bits of the reply are both 1 only when a 1 was read. A 0 read back
         // therefore returns false, the same as an error.
         if((ret & 0x03) != 0x03)
            return false;
      } catch(Exception e) { System.out.println("EXCEPTION: SerialAdapter-iBDataBit: " + e); DS2480Recovery(); return false;}

      return true;
   }

   /**
    * Sends a Block of data out the One-Wire net.
    *
    * @param inBuffer - buffer to send, receives the data read
    * @param offset - is the offset to the data buffer
    * @param numByte - number of bytes to send or receive total
    *
    * @return <CODE>boolean</CODE> true if the block was sent
    *
    * pc usage:   iBDataBlock(inBuffer,0,bytes)
    */
   public boolean iBDataBlock(int[] inBuffer, int offset, int numByte)
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-iBDataBlock");

      // do we have the session
      if (!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      int bytelength = offset + numByte;
      // offset > bytelength catches a negative numByte and int overflow; the whole block must lie
      // within inBuffer.
      if ((offset < 0)|| (offset > bytelength) || (bytelength < 0) || (offset > inBuffer.length) || (bytelength > inBuffer.length))
         return false;

      flush();
      ToggleDataMode();

      // escape the command mode switch bytes
      int tempOutb[] = DS2480Pad(inBuffer, offset, numByte);

      // The data goes out as one raw block only in overdrive, at 9600, or on version 2 at 19200 or
      // below. Otherwise it goes byte by byte, e.g. version 3 at 19200 standard speed.
      if(!((speedmask == SPEED_OD) || (currentSpeed == 9600) || ((ds2480version == DS2480_VERSION_2)&&(currentSpeed <= 19200))))
      {
         int x;
         for (x = offset; x < (bytelength); x++)
            inBuffer[x] = iBDataByte(inBuffer[x]);
      }
      else
      {
         int[] tempin;
         try
         {
            // Reads numByte replies, one per unpadded byte, even though tempOutb may be longer.
            tempin = rawBlock(tempOutb, 0, tempOutb.length,numByte);
            for (int x = offset; x < (bytelength); x++)
            inBuffer[x] = tempin[x-offset]&0xff;
         }
         catch(Exception e) { System.out.println("EXCEPTION: SerialAdapter-iBDataBlock, rawblock: " + e); DS2480Recovery(); return false;}
      }
      return true;
   }

   /**
    * Sends a byte of data out the One-Wire net to the sha,
    * and returns the next byte read from the sha.
    *
    * @param outValue - output value to send
    *
    * @return <CODE>int</CODE> Value read from sha
    *
    * pc usage:   iBDataByte(value)
    */
   public int iBDataByte(int outValue)
   {
      int value;
      int num = 0;   /* number of bytes to send */

      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-iBDataByte");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return -1;

      // output the byte on the One-Wire net
      flush();
      ToggleDataMode();

      // command mode switch bytes are sent twice
      if((outValue == COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1)&&(ds2480version == DS2480_VERSION_1))
         num++;
      else if (outValue == COMMAND_CODE_SWITCH_TO_COMMAND_MODE_V1V2)
         num++;

      try
      {
         if(num > 0)
            writeCom(outValue);
         writeCom(outValue);

         value = readCom();
      } catch(Exception e) { System.out.println("EXCEPTION: SerialAdapter-iBDataByte: " + e); DS2480Recovery(); return -1;}

      // A read timeout (-1) is masked to 0xFF here. -1 is returned only by the session check or an
      // exception.
      return value = (value & 0xFF);
   }

   /**
    * Returns the text description of the last One-Wire
    * platform specific exception thrown
    *
    * @return <CODE>String</CODE> describing the last exception
    *
    * pc usage:   iBFailReason()
    */
   public String iBFailReason()
   {
      return failstring;
   }

   /**
    * Selects the device whose serial number is in RomDta
    * by a strong access.
    *
    * @return <CODE>true</CODE> if the device with the given serial
    *  number was found and selected.
    */
   public boolean iBFastAccess()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBFastAccess");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      return iBStrongAccess();
   }

   /**
    * Finds the first set of serial numbers by setting the RomDta
    * array to 0s and calling next
    *
    * @return <CODE>true</CODE> if found that started the search properly
    *
    * pc usage:   iBFirst()
    */
   public boolean iBFirst()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBFirst");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      for (int x = 0; x < 8; x++)
         RomDta[x] = 0;

      FailNext = false;
      lastDiscrepancy = 0;
      return iBNext();
   }

   /**
    * Resets the net and reads a bit to test whether the line
    * is grounded.
    *
    * @return <CODE>true</CODE> if the bit read back was 0
    *
    * pc usage:   iBGndTest()
    */
   public boolean iBGndTest()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBGndTest");

      if (keyOpen && currentThreadName.equals(Thread.currentThread().getName()))
      {
         iBReset();
         // Writing 1 and reading back 0 means the line was held low. The reset result is not
         // checked.
         return !iBDataBit(1);
      }
      return false;
   }

   /**
    * Ends a session with the targeted One-Wire sha device.
    * all for this adapter under this thread.
    *
    * @return <CODE>true</CODE> if the session was ended
    */
   public boolean iBKeyClose()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBKeyClose by thread " + Thread.currentThread());

      // Releases the port only when no session is open. With a session open, only the holding
      // thread may end it, and the port stays owned.
      if(ownPort && !keyOpen)
      {
         releasePort();
         return true;
      }
      if(!currentThreadName.equals(Thread.currentThread().getName()))
      {
         System.out.println("Don't have permission to call keyclose");
        return false;
      }

      currentThreadName = "none";
      keyOpen = false;
      return true;
   }

   /**
    * Initiates a session with the targeted One-Wire sha
    * device.
    *
    * @return <CODE>true</CODE> if connection was established
    */
   public synchronized boolean iBKeyOpen()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBKeyOpen by thread " + Thread.currentThread());

      // The holding thread can open again and gets true; any other thread gets false while a
      // session is open.
      if(keyOpen && currentThreadName.equals(Thread.currentThread().getName()))
         return true;

      if(!keyOpen)
      {
         if(!ownPort)
         {
            if(acquirePort() == false)
               return false;
         }
         if(ownPort)
         {
            currentThreadName = Thread.currentThread().getName();
            keyOpen = true;
            // If recovery fails, the session ends but the port stays owned.
            if(DS2480Recovery() == false)
            {
               iBKeyClose();
               return false;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Looks for the next One-wire devices serial numbers on the
    * net. If the sha device is the only device on the net it
    * is better to users access instead.
    *
    * @return <CODE>boolean</CODE> true(device found), false(no more device found)
    *
    * pc usage:   iBNext()
    */
   public boolean iBNext()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBNext");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      try
      {
         // FailNext is set after the last device, so the next call returns false and clears
         // lastDiscrepancy, and the call after that starts a fresh search. The constructor sets it
         // true, so iBNext before iBFirst returns false once.
         if(FailNext)
         {
            FailNext = false;
            lastDiscrepancy = 0;
         }
         else
         {
            int ret = search();
            if (ret != 0)
            {
               // 2: last device found
               if (ret == 2)
                  FailNext = true;
               return true;
            }
         }
      } catch(Exception e){ System.out.println("EXCEPTION: SerialAdapter-iBNext: " + e); DS2480Recovery(); return false;}
      return false;
   }

   /**
    * Switches communication back to standard speed.
    *
    * @return <CODE>true</CODE> if this thread holds the session.
    *
    * pc usage:   iBOverdriveOff()
    */
   public boolean iBOverdriveOff()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBOverdriveOff");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      // Only the mask changes; nothing is sent to the net.
      speedmask = SPEED_STD;
      return true;
   }

   /**
    * Sends an overdrive skip ROM command and switches
    * communication to overdrive speed.
    *
    * @return <CODE>true</CODE> if the reset found a device and
    *  the command was sent
    *
    * pc usage:   iBOverdriveOn()
    */
   public boolean iBOverdriveOn()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: iBOverdriveOn");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      if(this.iBReset())
      {
        try
        {
          // Sent at standard speed. speedmask changes only afterwards, so later resets and bits
          // carry the overdrive flag 0x08.
          iBDataByte(0x3C);   // overdrive skip ROM
        } catch (Exception e) { System.out.println("EXCEPTION: SerialAdapter-iBOverdriveOn: " + e); DS2480Recovery(); return false;}

        speedmask = SPEED_OD;
        return true;
      }

      // no presence on reset
      return false;
   }

   /**
    * Returns the last ROM data read or sent to the sha.
    *
    * @return <CODE>int []</CODE> array with rom data
    *
    * pc usage:   iBROMData()
    */
   public int[] iBROMData()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBROMData");

      int[] newRom = new int[8];
      // Returns a copy, so callers cannot change RomDta through it.
      System.arraycopy(RomDta,0,newRom,0,8);
      return newRom;
   }

   /**
    * Sets the internal ROM data rom of the sha device. This
    * is used for Access and Strong Access.
    *
    * @param newRom  - ROM to be set
    *
    * @return <CODE>true</CODE> if ROM could be set.
    *
    * pc usage:   iBROMData(newRom)
    */
   public boolean iBROMData(int[] newRom)
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBROMData");

      // Copies the first 8 entries; a shorter array throws ArrayIndexOutOfBoundsException.
      System.arraycopy(newRom, 0, RomDta, 0, 8);
      return true;
}

   /**
    * Sends a reset to the One-Wire sha device, checks for
    * presence pulse.
    *
    * @return <CODE>true</CODE> if the ibutton responded with a presence
    *  pulse.
    *
    * pc usage:   iBReset()
    */
   public boolean iBReset()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBReset");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      //-- flush the buffers
      flush();
      ToggleCommandMode();

      //-- construct the command
      int command = speedmask | COMMAND_MASK_RESET;

      //-- Send the command
      int ret;
      try
      {
         writeCom(command);
         ret = readCom();
         if((ret == -1))
            return false;
      } catch(Exception e){ System.out.println("EXCEPTION: SerialAdapter-iBReset: " + e); DS2480Recovery(); return false;}

      int mode = ret & 0x03;
      // Bits 2 to 4 of the reset reply hold the chip version (0x04, 0x08 or 0x0C). It decides in
      // DS2480Pad and iBDataByte whether 0xF3 must be doubled, and any other value fails the
      // reset.
      ds2480version = ret & 0x1C;

      if(!((ds2480version == DS2480_VERSION_1) || (ds2480version == DS2480_VERSION_2) ||(ds2480version == DS2480_VERSION_3)))
         return false;

      // Both plain and alarm presence count as success; 0x00 (shorted) and 0x03 (no presence)
      // fail.
      if ((mode != DOW_RESPONSE_PRESENCE_PULSE) && (mode != DOW_RESPONSE_ALARM_PRESENCE_PULSE))
             return false;
      return true;
   }

   /**
    * Sets the port number and brings the adapter in line with the com port.
    *
    * @param portNum number of the com port, used when no port name is set
    *
    * @return <CODE>boolean</CODE> result of the DS2480 recovery
    *
    * pc usage:   iBSetup(0)
    */
   public boolean iBSetup(int portNum)
   {
      boolean ret;
      portNumber = portNum;

      // Runs recovery in this thread's session, opening a temporary one if needed. iBKeyOpen has
      // then already run recovery once.
      if (keyOpen && currentThreadName.equals(Thread.currentThread().getName()))
      {
         ret = DS2480Recovery();
      }
      else
      {
         if(!iBKeyOpen())
            return false;
         ret = DS2480Recovery();
         iBKeyClose();
      }
      return ret;
}

   /**
    * Accesses the device and transfers a block of data.
    * Does not allow for prime or pulsed power
    *
    * @param inBuffer data to send and receive
    * @param bytes number of bytes to rx/tx
    *
    * @return <CODE>true</CODE> if the device was accessed and the
    *  block was sent.
    *
    * pc usage:   iBStream(inBuffer,bytes)
    */
   public boolean iBStream(int[] inBuffer, int bytes)
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBStream");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      /* easy for now */
      try
      {
         // The block is sent only after iBAccess succeeds, and no prime or pulse is applied to it.
         if(!iBAccess())
            return false;
         return iBDataBlock(inBuffer, 0, bytes);
      } catch(Exception e) {System.out.println("EXCEPTION: SerialAdapter-iBStream: " + e); DS2480Recovery(); return false;}
   }

   /**
    * Selects the device whose serial number is in RomDta by
    * running a search ROM along that serial number.
    *
    * @return <CODE>true</CODE> if device was properly
    *  selected for communication
    *
    * pc usage:   iBStrongAccess()
    */
   public boolean iBStrongAccess()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-iBStrongAccess");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      // Issue a reset / check for presense
      if(!iBReset())
         return false;

      // search ROM command
      iBDataByte(IBUTTON_COMMAND_SEARCH_ROM);

      // ready rom data for transmission
      int temp1[] = new int[24];
      for (int i = 0; i < 24; i++)
         temp1[i] = 0xFF;

      // each ROM bit takes a 3 bit slot; the bit written is the third of each slot
      int bitSend = 2;
      int byteSend = 0;

      int loopBit = 0;
      int loopByte = 0;
      int filter = 0x80;
      int tByte;

      // ROM bits go out LSB first. The written bit's position in each 3-bit slot runs 2, 5, 0, 3,
      // 6, 1, 4, 7 and then repeats, so 8 ROM bits span exactly 3 bytes and 64 bits fill 24. Bits
      // left at 1 are the read positions.
      for (loopByte = 0; loopByte < 8; loopByte++)
      {
         for (loopBit = 0; loopBit < 8; loopBit++)
         {
            tByte = ((RomDta[loopByte]) >>> loopBit) & 0x01;

            // send bit levels to sendbuffer
            if (tByte == 1)
            {}
            else
            {
               // filter >>> (7 - bitSend) equals 1 << bitSend. For a first ROM bit of 0 this
               // clears bit 2 of byte 0, turning 0xFF into 0xFB.
               temp1[byteSend] &= NOT(filter >>> (0x07-bitSend));
            }
            bitSend += 3;
            // When a slot runs past the byte, e.g. 7 + 3 = 10, the byte index advances and the
            // position wraps to 10 % 8 = 2.
            if(bitSend >= 8)
            {
               byteSend++;
            }
            bitSend = bitSend % 8;
        }
      }

      // send the data and verify it
      if (!iBDataBlock(temp1, 0, 24))
      {
         System.out.println("EXCEPTION: SerialAdapter-iBStrongAccess");
         DS2480Recovery();
         return false;
      }

      // Bits 5 and 6 of byte 23 are bits 189 and 190 of the 192, the two read positions of the
      // slot for the last ROM bit, 63. If both read back as 1, no device answered to the end and
      // the access fails.
      if((temp1[23] & 0x60) == 0x60)
         return false;
      return true;
   }

   /**
    * Returns the program version number
    *
    * @return <CODE>String</CODE>containing the version
    *
    * pc usage:   iBVersion()
    */
   public String iBVersion()
   {
      return "Serial Adapter 0.28Beta for DS2480";
   }

   /**
    * Required method to meet the requirements of the
    * implemenation of PortOwnershipListener.
    * <P>
    * @param event of the change of ownership
    */
   public void ownershipChange(int event)
   {
      switch (event)
      {
         case PORT_OWNED :
            if(doDebugMessages)
                System.out.println("DEBUG: SerialAdapter-Ownership Change -  PORT_OWNED by thread " + Thread.currentThread());
            waitOwnedEvent = false;
            break;
         case PORT_UNOWNED :
            if(doDebugMessages)
                System.out.println("DEBUG: SerialAdapter-Ownership Change -  PORT_UNOWNED by thread " + Thread.currentThread());
            waitUnOwnedEvent = false;
            break;
         case PORT_OWNERSHIP_REQUESTED :
            if(doDebugMessages)
                System.out.println("DEBUG: SerialAdapter-Ownership Change -  PORT_OWNERSHIP_REQUESTED by thread " + Thread.currentThread());
            // A request from another owner is honoured only between sessions; during a session it
            // is ignored.
            if(ownPort && !keyOpen)
            {
               releasePort();
               break;
            }
      }
   }

   /**
    * Writes the whole block at once and reads exactly bytesToRead replies; a reply that times out
    * throws. No flush or mode tracking happens here, so callers must handle both.
    */
   private int[] rawBlock(int[] bytesToWrite, int offset, int writeLength, int bytesToRead)
   {
      int []output = new int[writeLength];
      int []block = new int[bytesToRead];

      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-rawBlock");

      // copy the bytes to write, masked to 8 bits
      for(int k = offset; k < (offset + writeLength); k++)
         output[k-offset] = bytesToWrite[k] & 0xFF;

      writeCom(output);
      if(readCom(block, 0, bytesToRead) < 0)
         throw new RuntimeException("SerialAdapter-rawBlock, timeout reading from com");

      return block;
   }

   private int readCom()
   {
      try
      {
         int single;
         single = readbyte();

         if(single < 0)
            if(doDebugMessages)
                System.out.println("DEBUG: SerialAdapter-readCom(), timeout reading from com");

         if(doDebugMessages)
            System.out.print("R(" + Integer.toHexString(single) + ")");

         return single;
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-readCom(): " + e);
         return -1;
      }
   }

   private int readCom(int[] in, int index, int length)
   {
      try
      {
         int i,val;
         for(i=0;i < length;i++)
         {
              val = readbyte();
            if(val<0)
            {
                if(doDebugMessages)
                    System.out.println("DEBUG: SerialAdapter-readCom([],,), timeout reading from com");
               // Stops at the first timeout; entries not yet read keep the value they had in the
               // caller's array, 0 for a fresh one.
               return -1;
            }
            in[index + i] = val;
            if(doDebugMessages)
               System.out.print("R{"+Integer.toHexString(in[index + i])+"}");
            }
      } catch(Exception e){System.out.println("EXCEPTION: SerialAdapter-readCom([],,): " + e); return -1;}

      return length;
}

   private int readbyte() throws IOException
   {
      int  val;

      val = -1;
      // Retries in 10 ms steps until ReceiveBlockTimeout ms have passed since the first try. An
      // interrupt ends the wait with -1.
      long t1 = System.currentTimeMillis();
      for(;;)
      {
         val = ins.read();
         if(val < 0)
         {
            if(((int)(System.currentTimeMillis() - t1)) < ReceiveBlockTimeout)
            {
               try {Thread.sleep(10);} catch(InterruptedException ie){return -1;}  // wait for data
            }
            else
               return -1;
         }
         else
            return val;
      }
   }

   /**
    * Release the use of the adapter.  This should be used any time that
    * interaction with the adapter is complete and other use of the
    * iButton is likely.
    *
    */
   public boolean releasePort()
   {
      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-releasePort by thread " + Thread.currentThread());

      // if owned, release it
      if(serport != null)
      {
         ownPort = false;
         currentThreadName = Thread.currentThread().getName();
         waitUnOwnedEvent = true;
         portID.removePortOwnershipListener(this);
         serport.close();
         portID = null;
         serport = null;       // hopefully causes gc
         System.gc();          // hopefully causes finalize of port

         // reset some internal data
         serport = null;
         commport = null;
         ins = null;
         outs = null;
      }
      return true;
   }

   /**
    * Issues the search cmd to the DS2480 chip.
    *
    * @return 0 if nothing was found, 2 for the last device, 1 otherwise
    */
   private int search()
   {
      // One step of the ROM search. lastDiscrepancy and RomDta carry state from one call to the
      // next, and iBFirst clears both to start over.
      int  bit_number, dsbit, ret;
      int []bytes = new int[16];
      int previousDiscrepancy = lastDiscrepancy;
      //-- clear the 16 bytes in the output buffer

      if(doDebugMessages)
         System.out.println("DEBUG: SerialAdapter-search");

      bit_number = lastDiscrepancy;

      // Bits below lastDiscrepancy repeat the previous ROM. The bit at lastDiscrepancy is forced
      // to 1 and all higher bits to 0, so this pass takes the other branch at the last fork. With
      // lastDiscrepancy 0 the buffer stays all zero and the 0 branch is taken everywhere.
      for(int k=0;k<16;k++)
         bytes[k] = 0;

      //-- now set the output buffer up with the 16 data byte
      //-- using the parameters passed in
      //-- send 2 databytes for each byte (d1 or d2 = buffer(i))
      if(lastDiscrepancy!=0)
      {
         //-- repeat over all bits
         for(bit_number=0; ++bit_number<65; )
         {
            //-- Get the bit
            if(bit_number< lastDiscrepancy)
               dsbit = (RomDta[(bit_number-1)/8]>>>((bit_number-1)%8))&0x01;
            else
               dsbit = (bit_number==lastDiscrepancy)? 1:0;

            // Each ROM bit n (counted from 1) owns two bits of the 16-byte buffer, and the chosen
            // direction goes in the odd position ((n-1)%4)*2+1 of byte (n-1)/4. For n = 6 that is
            // bit 3 of byte 1, so 4 ROM bits fill a byte and 64 fill 16.
            dsbit <<= ((bit_number-1)%4)*2+1;
            bytes[(bit_number-1)/4] |= dsbit;
         }
      }

      if(!blockSearch(bytes))
         return 0;

      //-- if 0xC0 then no device was detected
      if((bytes[15] & 0xC0)==0xC0)
         ret = 3;
      else
         ret = 0;

      //-- now process the 16 byte return data
      //-- expand and put into RomDta

      for (bit_number = 0; bit_number<8; bit_number++)
         RomDta[bit_number] = 0;

      for (bit_number = 0; bit_number++<64; )
      {
         // On return, the odd bit of each pair holds the ROM bit taken and the even bit flags a
         // discrepancy at that bit. ROM bits are packed LSB first, so bit n lands in bit (n-1)%8
         // of RomDta[(n-1)/8].
         dsbit = (bytes[(bit_number-1)/4]>>>(((bit_number-1)%4)*2+1))&0x01;
         RomDta[(bit_number - 1) / 8] |= (dsbit << ((bit_number - 1) % 8));
      }

      boolean found_ff0 = false;
      boolean found_00 = false;

      // Scans down from bit 64 for the highest bit flagged as a discrepancy where the 0 branch was
      // taken. Both flags are cleared on every pass, so both must hold on the same bit. Setting
      // bit_number to 1 ends the loop after the decrement. If no such bit exists, lastDiscrepancy
      // keeps its old value.
      for(bit_number = 64; bit_number > 0; --bit_number)
      {
         if((bytes[(bit_number-1)/4] &(1<<(((bit_number-1)%4)*2)))!=0)
            found_ff0 =true;

         if((bytes[(bit_number-1)/4] &(1<<(((bit_number-1)%4)*2+1)))==0)
            found_00 = true;

         if(found_ff0==true && found_00== true)
         {
            lastDiscrepancy = bit_number;

            //-- Break out of last loop
            bit_number = 1;
         }

         //-- First FF then 00
         found_ff0 = found_00 = false;
      }

      // Returns 0 when both bits of the pair for ROM bit 64 (bits 6 and 7 of byte 15) read back 1.
      // Returns 2 when lastDiscrepancy did not move, meaning no untaken branch is left, and 1
      // otherwise.
      if (ret == 0x03)
         return 0;
      else if (previousDiscrepancy == lastDiscrepancy)
         return 2;

      return 1;
   }

   /**
    * Sets the rate of communication for the One-Wire protocol
    * between the master and the current type of One-Wire net
    * iButtons.
    * It switches the ds248x chip to the new baud rate, sets the com
    * port to it and checks that both match; if they don't, it tries
    * to recover.
    *
    * @param newSpeed  - the speed at which this adapter is to communicate
    *
    * @return <CODE>true</CODE> when the speed of communication is
    *  at the appropriate speed.
    */
   public boolean setAdapterSpeed(int newSpeed)
   {
      if(doDebugMessages)
        System.out.println("DEBUG: SerialAdapter-SetAdapterSpeed");

      if(!keyOpen || !currentThreadName.equals(Thread.currentThread().getName()))
         return false;

      try
      {

         flush();
         ToggleCommandMode();

         int datain = 0;

         switch (newSpeed)
         {
            case 9600:
               datain = SPEED_9600;
               break;
            case 19200:
               datain = SPEED_19200;
               break;
            case 57600:
               datain = SPEED_57600;
               break;
            case 115200:
               datain = SPEED_115200;
               break;
            default :
               // Unsupported speeds fall back to 9600.
               datain = SPEED_9600;
               newSpeed = 9600;
               break;
         }


         //-- Sets baud rate
         writeCom(CMD_CONFIG | PARMSEL_BAUDRATE| datain );

         // change the com port baud rate

         Thread.sleep(100);     // let the DS2480 switch its baud rate
         // The port follows only after the chip has had 100 ms to switch. The reply to the baud
         // command is not read, and the flush below discards it.
         serport.setSerialPortParams(newSpeed,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
         serport.setDTR(true);
         serport.setRTS(true);

         Thread.sleep(50);
         flush();

         // Set before the check, since DS2480CheckBaud maps currentSpeed to the expected code.
         currentSpeed = newSpeed;

         boolean ret = DS2480CheckBaud();   // if not at correct baud try to fix
         if(!ret)
            DS2480Recovery();

         // Returns the first check's result, so it is false even if recovery then succeeds at
         // 9600.
         return ret;
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-SetAdapterSpeed: " + e);
         DS2480Recovery();
         return false;
      }
}

   public void setAdapterSpeedOptimum()
   {
      // Only adapter types 8 to 11 change the speed; any other type leaves it as is.
      switch (adapterType)
      {
         case 8 :
            setAdapterSpeed(9600);
            break;
         case 9 :
            setAdapterSpeed(19200);
            break;
         case 10 :
            setAdapterSpeed(57600);
            break;
         case 11 :
            setAdapterSpeed(115200);
            break;
      }
   }

   public void setPortDeviceName(int newAdapterType,String portName)
   {
      this.adapterType = newAdapterType;
      this.adapter = new String(portName);
   }

   private boolean writeCom(int out)
   {
      if(doDebugMessages)
         System.out.print("W(" + Integer.toHexString(out) + ")");

      // Errors are printed and turned into false; callers that ignore the result see no failure.
      try
      {
         outs.write(out);
         outs.flush();
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-writeCom(): " + e);
         return false;
      }
      return true;
   }

   private boolean writeCom(int[] out)
   {
      try
      {
         byte[] buf = new byte[out.length];
         for(int k=0;k<out.length;k++)
         {
            buf[k] = (byte) out[k];
            if(doDebugMessages)
            System.out.print("W{" + Integer.toHexString(out[k]) + "}");
         }

         outs.write(buf);
         outs.flush();
      }
      catch(Exception e)
      {
         System.out.println("EXCEPTION: SerialAdapter-writeCom([]): " + e);
         return false;
      }
      return true;
   }
}
