package com.dralalia.oc.terminal.jib;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * This class is used to test the communication with
 * the iButton's Security Module
 **/
public class iButtonCardTerminalTester {

  public static void main(String[] argv) {
    // check to see if the user has passed an address
    // to talk to a legacy serial iButton adapter
    String addr = "";
    // An address is used only when exactly one non-empty argument is given.
    if (argv.length == 1 && argv[0].length() > 0)
      addr = argv[0];

    try {
      // create a card terminal - if no address
      // we'll use legacy parallel addr, otherwise
      // use serial legacy port
      iButtonCardTerminal ibt;
      // With no address, the legacy parallel adapter is used and the address stays empty.
      if (addr.length() == 0) {
        ibt = new iButtonCardTerminal("iButtonAdapter",
            "iBUTTON_PORT_TYPE_LEGACY_PARALLEL",
            addr);
      } else {
        ibt = new iButtonCardTerminal("iButtonAdapter",
            "iBUTTON_PORT_TYPE_LEGACY_SERIAL",
            addr);
      }
      // open the card terminal
      ibt.open();
      // poll() fills slot 0 and skips its first three calls: wait for slot 0, at most 5 seconds
      for (int i = 0; i < 50 && ibt.getiButtonId(0) == null; i++) Thread.sleep(100);
      // get the slot channel to talk to our SM iButton
      SlotChannel schannel = ibt.openSlotChannel(0);
      // reset
      schannel.reset(0);
      // setup the command APDU
      CommandAPDU command = new CommandAPDU(4);
      // Clears the buffer, so only the four bytes appended below are sent.
      command.setLength(0);
      command.append((byte)0xd0);
      command.append((byte)0x95);
      command.append((byte)0x01);
      command.append((byte)0x00);
      // send the command
      ResponseAPDU response = schannel.sendAPDU(command);
      // show the result
      System.out.println( "Get FVS Response:" + response);

      // The response data is decoded with the platform default charset.
      String firmwareVersionString = new String(response.data());
      System.out.println( "FVS:" + firmwareVersionString);
      // close slot and terminal
      schannel.close();
      // Closing the terminal also removes it from polling and closes the driver.
      ibt.close();
    } catch (Exception e) {
      e.printStackTrace(); 
    }
  } // end main
}
