package com.dralalia.jib;

import com.dralalia.Access;
import com.dralalia.cib.CibCommunicationException;
import com.dralalia.cib.CibMessage;
import com.dralalia.iButton;

/**
 * The class that represents the Java iButton.
 */
public class JibButton extends iButton {

    /**
     * Used only to print a notice when dispatchCommand has to retry.
     */
    boolean doDebug = false;
    //--------------------
    //-- Attributes
    //--------------------

    JibMasterPIN commonPIN;
    /**
     * Updated by both sendAPDU overloads before the CSB is checked, so it also holds the packet of
     * a failed command.
     */
    JibReturnPacket lastReturn;

	/**
	 * constructor.  Creates a Java iButton instance using the specified
	 * definitions for I/O access and secure iButton credentials.
	 * @param acc the Access instance for accessing the iButton on a 1-Wire net.
	 * @param creds the sequence of CIB secure credentials (none for this class).
	 */
    public JibButton(Access acc, int[] rom) {
        super(acc, rom);
    }

	/**
	 * Command-dispatch method that sends a Java Ibutton command packet to the iButton
	 * and returns a command-return packet.
     *
     * On a communication failure the iButton is checked for presence and
     * the command is retried once.
     *
	 * @param cmdPacket the command packet to send to the iButton.
	 * @return a Java Ibutton command return packet containing the response.
	 */

    private JibReturnPacket dispatchCommand(JibCommandPacket cmdPacket) {
        // Stays null only if the loop exits by throwing, so the dereference at the end never sees
        // null.
        CibMessage returnMessage = null;
        int i=0;



        // i counts attempts. Success sets it to 2 and the post-increment exits the loop. A first
        // failure leaves i at 0, so it becomes 1 and the loop retries. A failure with i equal to 1
        // rethrows the exception.
        do {
            try {
                sendMessage(cmdPacket.getRawData(),cmdPacket.getExecTime());
                returnMessage = receiveMessage();
                i=2;  // success, break the loop.  If exception, will be bumped again
            } catch (CibCommunicationException cce) {
                if (i==1) {  // tried once, didn't work fully
                    throw cce;
                }

                // maybe overdrive or something messed up
                // then test to see if it's there.  If so, retry

                Access onewire = getAccess();

                // With no 1-Wire access the presence check cannot run, so the original failure is
                // thrown without a retry.
                if (onewire==null) {
                    throw(cce);
                } else {

                    // test for presence

                    onewire.iBKeyOpen();
                    try {
                        // Drops out of overdrive before probing, so the presence test runs at
                        // normal speed.
                        onewire.iBOverdriveOff();
                        // A device that cannot be reached ends the command with the first
                        // communication error rather than retrying.
                        if (!onewire.iBStrongAccess()) {
                            throw(cce);
                        }

                    } finally {
                        // Releases the 1-Wire lock even when the probe throws.
                        onewire.iBKeyClose();
                    }

                    if (doDebug) {
                        System.out.println("HAD TO RETRY !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                }
            }

            // Post-increment: after a success i goes from 2 to 3 and the loop breaks; after a
            // first failure i goes from 0 to 1 and the loop continues.
            if (i++>=2) {
                break;
            }

        } while (true);

        Access onewire = getAccess();
        // Puts the adapter back to 9600 after every command that succeeds, under the same
        // open/close pairing as the probe.
        onewire.iBKeyOpen();
        try {
			onewire.setAdapterSpeed(9600);
		} finally {
			onewire.iBKeyClose();
		}

        // The CSB in this packet is checked by the caller, not here.
        return(new JibReturnPacket(returnMessage.getRawData()));
    }

	/**
	 * This command returns an AID (Application IDentifier) stored
	 * in the iButton with the relative location specified as a parameter.
	 * This command also returns a bit-map indicating which POR raised the exception
	 * (refer the POR Manual for more information) in the Status Words (SW1 SW2) section
	 * of the Response APDU.
	 * @param relativeLocation The index location of the AID on the iButton.
	 * @return A response APDU with SW1 SW2 and the AID.
	 */

	public ResponseAPDU getAIDbyNumber(int relativeLocation) {
		byte[] apduBytes = new byte[1];

		// Only the low byte of relativeLocation is sent, so 256 selects the same location as 0.
		apduBytes[0] = (byte)(relativeLocation & 0xff);

		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x0E,apduBytes),64));
	}

	/**
	 * This command obtains the Answer-to-Reset (ATR) of a secure iButton.
	 * This should be the first command performed, to ensure that the resetnet-to-iButton
	 * interface is communicating correctly.
	 * @return a byte-array containing the ATR of the iButton.
	 */

    public byte[] getATR() {
		// Sends raw bytes with no data field and returns the whole response, not a ResponseAPDU.
		return(sendAPDU(new byte[]{(byte)0xD0,(byte)0x95,(byte)0x01,
								   (byte)0x0B},64));
	}

	/**
	 * This command gets the current Applet Garbage Collection mode.
	 * This mode shall be specified by the value of the byte GCMODE that
	 * can only be set to  0x00 or 0x01.
	 * @return A response APDU with SW1 SW2 and the appletGCMode enumeration value.
	 */

   	public ResponseAPDU getAppletGCMode() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x03),64));
	}

	/**
	 * This command gets the current command PIN mode.  This mode shall be specified by the
	 * value of the byte PINMODE, which can only be set to 0x00 or 0x01.
	 * @return A Response APDU with SW1 SW2 and the commandPINMode enumeration value.
	 */

	public ResponseAPDU getCommandPINMode() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x04),64));
	}

	/**
	 * This command returns the maximum size for a commit buffer policed by
	 * the current Applet.  If a commit buffer is attempted to be committed at a
	 * size bigger than this, then an exception is raised.
	 * @return A Response APDU with SW1 SW2 and the buffer size.
	 */

	public ResponseAPDU getCommitBufferSize() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x0A),64));
	}

	/**
	 * This command gets the current Ephemeral Garbage Collection mode.
	 * This mode shall be specified by the value of the bytes GCMODE that
	 * can only be set to  0x00 or 0x01.
	 * @return a response APDU with SW1 SW2 and the EphemeralMode enumeration value.
	 */

	public ResponseAPDU getEphemeralGCMode() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x02),64));
	}

	/**
	 * This command gets the current exception mode.  This mode shall
	 * be specified by the value of the byte EXMODE, which can only be set to
	 * 0x00 or 0x01.
	 * @return a Response APDU with SW1 SW2 and the exceptionMode enumeration value.
	 */

	public ResponseAPDU getExceptionMode() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x07),64));
	}

	/**
	 * Returns the last packet instance processed by this object.
	 * @return the last packet instance processed by this object.
	 */
	private JibReturnPacket getLastReturn() {
		return(lastReturn);
	}

	/**
	 * This command gets the current load PIN mode.  This mode shall be specified by the
	 * value of the byte LDPINMODE, which can only be set to 0x00 or 0x01.
	 * @return a Response APDU with SW1 SW2 and the loadPINMode enumeration value.
	 */

	public ResponseAPDU getLoadPINMode() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x05),64));
	}

	/**
	 * This command returns the number of PORs currently registered on the iButton.
	 * @return a Response APDU with SW1 SW2 and the POR count in evidence as the
	 * 4 bytes of the response APDU. The first byte is MS.
	 */

	protected ResponseAPDU getPORCount() {
		// Here P1 is 0x02, while the other getters shown use 0x01.
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x02,
									    (byte)0x00),64));
	}

	/**
	 * This command gets a maximum of 255 random bytes as provided by the Random Number
	 * Generator of the iButton.
	 * @param length : The number of bytes of random data desired.
	 * @return a Response APDU with SW1 SW2 and that many random bytes.
	 */

	public ResponseAPDU getRandomBytes(int length) {
		byte[] apduBytes = new byte[1];

		// Only the low byte is sent, so a length of 256 becomes 0 and 300 becomes 44.
		apduBytes[0] = (byte)(length & 0xff);
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x0D,apduBytes),64));
	}

	/**
	 * This command returns the current time as provided by the Real Time Clock
	 * of the JavaIbutton.
	 * @return A Response APDU with SW1 SW2 and the time as provided by the RTC.
	 */

	public ResponseAPDU getRealTimeClock() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x0C),64));
	}

	/**
	 * This command gets the current restore mode.  This mode shall be specified by
	 * the value of the byte RESTMODE that can only be set to 0x00 or 0x01.
	 * @return a Response APDU with SW1 SW2 and the restoreMode enumeration value.
	 */

	public ResponseAPDU getRestoreMode() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x06),64));
	}

	/**
	 * This command will erase the contents of the iButton and place it into an
	 * initiated state. After execution of this command the iButton will no
	 * longer have a master PIN set.  Hence, this command can only be performed
	 * if there isn't a common PIN set, or if the iButton is already in an initiated state.
	 * @return a Response APDU with SW1 SW2.
	 */

	public ResponseAPDU masterErase() {
        CommandAPDU capdu;

        // Data layout: a PIN length byte, then the PIN bytes. For example, a 4-digit PIN gives 5
        // bytes: 04 d1 d2 d3 d4.
        if (commonPIN != null) {
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 1];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            // The bound is the signed length byte, so a PIN of 128 bytes or more reads as negative
            // and no PIN bytes are copied.
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }

            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                  (byte)0x00,apduBytes);
        } else {
            // Without a common PIN the command is sent with no data field at all.
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x00);
        }

		return(sendAPDU(capdu,64));
	}

	/**
	 * This command returns a 16 byte array containing the Firmware Version ID.
	 * @return a Response APDU with SW1 SW2 and the 16-byte Applet Version.  The
	 * first 4 bytes are the Version ID of this applet while the last 12 bytes
	 * uniquely identify the firmware of the JavaKey as reported by
	 * the KEY_FIRMWARE property in a JibConfigurationFile.
	 */

	public ResponseAPDU readFirmwareVersionID() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x00),64));
	}

	/**
	 * This command returns information regarding the amount of free RAM available to
	 * the JavaIbutton.
	 * @return A Response APDU with SW1 SW2 and the amount of free RAM available
	 * to the Ibutton.
	 */

	public ResponseAPDU readFreeRAM() {
		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x01,
									    (byte)0x01),64));
	}

	/**
	 * Waits for a message from the iButton and returns the result.
	 * @return the message from the iButton.
	 */

    private CibMessage receiveMessage() {
        CibMessage cm = new CibMessage(getAccess());

        // Accepts a reply of up to 2048 bytes.
        cm.receive(2048);

        return(cm);
    }

	/**
	 * Sends an APDU to the iButton and returns the result.
	 * @param capdu the command APDU to send to the iButton.
	 * @param execTime the expected execution time for this APDU
	 * on the iButton.
	 * @return the ResponseAPDU from the iButton.
	 */

    public ResponseAPDU sendAPDU(CommandAPDU capdu,int execTime) {
        // Wraps the APDU in a command packet of type 0x89, sends it with up to one retry, and
        // turns a nonzero CSB into a JibCommandInterpreterException.
        JibCommandPacket     cmdPacket;
        JibReturnPacket      returnPacket;

        cmdPacket = new JibCommandPacket(JibCommandPacket.SEND_APDU);
        cmdPacket.appendData(capdu.getAPDUBytes());
		cmdPacket.setExecTime(execTime);
        returnPacket = dispatchCommand(cmdPacket);
        lastReturn = returnPacket;
        // A CSB of 0 means success; any other value becomes the exception's error number.
        if (returnPacket.getCSB() == 0) {
            return(new ResponseAPDU(returnPacket.getReturnBytes()));
        } else {
            throw(new JibCommandInterpreterException(returnPacket.getCSB()));
        }
    }

	/**
	 * Sends a byte array command packet to the iButton and returns
	 * a return byte array. The returned byte array consists of all bytes
	 * of the returned ResponseAPDU
	 * @param capdu the command APDU to send to the iButton.
	 * @param execTime the expected execution time for this APDU
	 * on the iButton.
	 * @return array containing the resulting return APDU.
	 */

    public byte[] sendAPDU(byte[] capdu,int execTime) {
        // Same flow as the CommandAPDU overload, but it returns the raw response bytes.
        JibCommandPacket     cmdPacket;
        JibReturnPacket      returnPacket;

        cmdPacket = new JibCommandPacket(JibCommandPacket.SEND_APDU);
        cmdPacket.appendData(capdu);
		cmdPacket.setExecTime(execTime);
        returnPacket = dispatchCommand(cmdPacket);
        lastReturn = returnPacket;
        if (returnPacket.getCSB() == 0) {
            return(returnPacket.getReturnBytes());
        } else {
            throw(new JibCommandInterpreterException(returnPacket.getCSB()));
        }
    }

	/**
	 * Sends a message to the iButton.
	 * @param msg the message to send.
	 * @param execTime the expected execution time.
	 */

    private void sendMessage(int[] msg,int execTime) {
        // Sends the whole array.
        sendMessage(msg,msg.length,execTime);
    }

	/**
	 * Sends a message to the iButton.
	 * @param msg the message to send.
	 * @param msgLength the message length, in number of bytes.
	 * @param transferTime the expected time for the transfer.
	 */

    private void sendMessage(int[] msg,int msgLength,int transferTime) {
        CibMessage cm = new CibMessage(getAccess(),msg,msgLength,transferTime);

        cm.send();
    }

	/**
	 * Sets the current Applet Garbage Collection mode.
	 * This mode shall be specified by the value of the byte
	 * argument of the command APDU that can only be set to 0x00 or 0x01.
	 * @param mode : Set to 0x00 to suspend Garbage Collection at the Applet level.
	 * Set to 0x01 (default) otherwise.
	 * @return A response APDU with SW1 SW2.
	 */

   	public ResponseAPDU setAppletGCMode(int mode) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    // Data layout: PIN length, PIN bytes, then the mode byte. With a 4-byte PIN the array
		    // is 6 bytes and the mode goes at index 5.
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 2];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            apduBytes[apduBytes.length - 1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x03,apduBytes);
        } else {
            byte[] apduBytes = new byte[2];
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x03,apduBytes);
        }

		return(sendAPDU(capdu,64));
	}

	/**
	 * Sets the current command PIN mode.  This mode shall be specified by the
	 * value of the byte PINMODE, which can only be set to 0x00 or 0x01.
	 * @param mode : Set to 0x00 to require that a command CIT be passed.
	 * Set to 0x01 (default) otherwise.
	 * @return A Response APDU with SW1 SW2.
	 */

	public ResponseAPDU setCommandPINMode(int mode) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 2];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            apduBytes[apduBytes.length - 1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x04,apduBytes);
        } else {
            byte[] apduBytes = new byte[2];
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x04,apduBytes);
        }

		return(sendAPDU(capdu,64));
	}

    /**
     * Sets the buffer size at which buffers will be committed to
     * non-volatile data storage.
     * @param size The commit buffer size.
     * @return A Response APDU with a status code indicating success.
     */
    public ResponseAPDU setCommitBufferSize(short size) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    // The size is written low byte first. For example, 0x0123 is written as 23 01 after
		    // the PIN.
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 3];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            apduBytes[apduBytes.length - 2] = (byte)(size & 0xff);
            // Because size is a short, the unsigned shift still yields its high byte once masked
            // with 0xff.
            apduBytes[apduBytes.length - 1] = (byte)((size >>> 0x08) & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x0A,apduBytes);
        } else {
            byte[] apduBytes = new byte[3]; // length, size (2 bytes)
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)(size & 0xff);
            apduBytes[2] = (byte)((size >>> 0x08) & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x0A,apduBytes);
        }

		return(sendAPDU(capdu,64));
    }

	/**
	 * Set the Ephemeral Garbage Collection mode.  This mode shall be specified by the
	 * value of the byte GCMODE that can only be set to 0x00 or 0x01.
	 * The ephemeral mode represents the Memory Reset policy that determines how
	 * the Heap shall be re-initialized upon SELECT APDU invloking at the Applet level.
	 * @param mode : Set to 0x00 to reset the Heap.  Set to 0x01 so as not
	 * to reset the Heap.
	 * @return A response APDU with SW1 SW2.
	 */

	public ResponseAPDU setEphemeralGCMode(int mode) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 2];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            // The mode is cast without a mask; only its low byte is kept either way.
            apduBytes[apduBytes.length - 1] = (byte)mode;
            // The ephemeral mode uses P2 0x02; each setter sends its getter's P2.
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x02,apduBytes);
        } else {
            byte[] apduBytes = new byte[2];
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)mode;
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x02,apduBytes);
        }

		return(sendAPDU(capdu,64));
	}

    /**
     * Sets the exception mode of the iButton.
     * This mode shall be specified by the value of the byte EXMODE
     * that can only be set to 0x00 or 0x01, which are defined as follows:
     *
     * 0x00: Do not raise an exception and ignore POR exception bit
     * (Default mode).
     *
     * 0x01: Raise an exception as soon as any of the POR exception bits is set.
     *
     * The common PIN, if set, is sent along with the mode.
     * @param mode The exception mode to which the applet will be set.
     * @return A Response APDU with SW1 SW2 including the value of the incorrect
     * PIN length if appropriate.
     */

	public ResponseAPDU setExceptionMode(int mode) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 2];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            apduBytes[apduBytes.length - 1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x07,apduBytes);
        } else {
            byte[] apduBytes = new byte[2];
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x07,apduBytes);
        }

		return(sendAPDU(capdu,64));
	}

	/**
	 * Sets the load PIN mode.
	 * This could be specified by the value of the byte LDPINMODE, which can only
	 * be set to 0x00 or 0x01.
	 * @param mode : Set to 0x00 so as not to require that a CIT be provided.
	 * Set to 0x01 to require a CIT for any loading in the code space.
	 * @return A Response APDU with SW1 SW2.
	 */

	public ResponseAPDU setLoadPINMode(int mode) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 2];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            apduBytes[apduBytes.length - 1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x05,apduBytes);
        } else {
            byte[] apduBytes = new byte[2];
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x05,apduBytes);
        }

		return(sendAPDU(capdu,64));
	}

    /**
     * Sets the master PIN.
     * @param newPIN the new master PIN to set.
     * @return a Response APDU.
     */
	public ResponseAPDU setMasterPIN(JibMasterPIN newPIN) {
        byte apduBytes[];

        // Layout without a common PIN: a 0 old-PIN length, the new PIN length, then the new PIN
        // bytes.
        if (commonPIN == null) {
		    apduBytes = new byte[newPIN.getPINLength() + 2];
            apduBytes[0] = 0;
            apduBytes[1] = (byte)(newPIN.getPINLength() & 0xff);
            if (newPIN.getPINLength() > 0) {
                int[] newPINBytes = newPIN.getPIN();
                for(int j = 0; j < newPIN.getPINLength(); j++) {
                    apduBytes[j + 2] = (byte)(newPINBytes[j] & 0xff);
                }
            }
        } else {
            // Layout with a common PIN: old length, old PIN, new length, new PIN. For example, old
            // length 2 and new length 3 give 7 bytes, with the new PIN starting at index 4.
            apduBytes = new byte[commonPIN.getPINLength() + newPIN.getPINLength() + 2];
            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            if (commonPIN.getPINLength() > 0) {
                int[] oldPIN = commonPIN.getPIN();
                for(int j = 0; j < commonPIN.getPINLength(); j++) {
                    apduBytes[j + 1] = (byte)(oldPIN[j] & 0xff);
                }
                apduBytes[commonPIN.getPINLength() + 1] = (byte)(newPIN.getPINLength() & 0xff);
            } else {
                apduBytes[1] = (byte)(newPIN.getPINLength() & 0xff);
            }
            if (newPIN.getPINLength() > 0) {
                // The new PIN starts after the old length byte, the old PIN and the new length
                // byte.
                int i = commonPIN.getPINLength() + 2;
                int[] currPIN = newPIN.getPIN();
                for(int j = 0; j < newPIN.getPINLength(); j++) {
                    apduBytes[i++] = (byte)(currPIN[j] & 0xff);
                }
            }
        }

		return(sendAPDU(new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
									    (byte)0x01,apduBytes),64));
	}

    /**
     * Sets the PIN used to authenticate commands to the iButton.
     * @param PIN the PIN to set.
     */
    public void setPIN(JibMasterPIN PIN) {
        // A null argument clears the PIN held by the current object instead of dropping it; with
        // none set yet there is nothing to clear.
        if (PIN != null) {
            commonPIN = PIN;
        } else if (commonPIN != null) {
            commonPIN.setPIN(null);
        }
    }

	/**
	 * Set the restore mode.  This mode shall be specified by the
	 * value of the byte RESTMODE that can only be set to 0x00 or 0x01.
	 * This mode determines if the contents of the POR code space
	 * should be restored.
	 * Regardless of current available interface modes, when switching
	 * interface mode from DH to JI for the second time (after an erase or in
	 * the case of a new iButton in its factory shipped configuration) an
	 * automatic erase and exception is performed. This automatic erase shall not
	 * affect the current value of this intrinsic property.
	 * @param mode : Set to 0x00 to start with an empty code space.
	 * Set to 0x01 (default) otherwise.
	 * @return A Response APDU with SW1 SW2.
	 */

	public ResponseAPDU setRestoreMode(int mode) {
        CommandAPDU capdu;

        if (commonPIN != null) {
		    byte[] apduBytes = new byte[commonPIN.getPINLength() + 2];
            int[] PIN = commonPIN.getPIN();

            apduBytes[0] = (byte)(commonPIN.getPINLength() & 0xff);
            for(int i = 0; i < apduBytes[0]; i++) {
                apduBytes[i+1] = (byte)(PIN[i] & 0xff);
            }
            apduBytes[apduBytes.length - 1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x06,apduBytes);
        } else {
            byte[] apduBytes = new byte[2];
            apduBytes[0] = 0; // PIN length
            apduBytes[1] = (byte)(mode & 0xff);
            capdu = new CommandAPDU((byte)0xD0,(byte)0x95,(byte)0x00,
                                    (byte)0x06,apduBytes);
        }

		return(sendAPDU(capdu,64));
	}

}
