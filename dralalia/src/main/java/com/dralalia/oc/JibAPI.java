package com.dralalia.oc;

import com.dralalia.oc.emulator.AbstractIBVM;
import com.dralalia.oc.emulator.AbstractStatus;
import com.dralalia.oc.emulator.InterruptedExecution;
import com.dralalia.oc.emulator.States;
import com.dralalia.oc.terminal.jib.iButtonCardTerminal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.InvalidSlotChannelException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * The JibAPI class sends JiB commands to an iButton, either over a slot channel
 * or, when one is set, to an iButton Virtual Machine (iBVM) emulator.
 */
public class JibAPI {
    private SlotChannel gChannel;
    static final byte CLA = (byte)0xD0;
    static final byte INS = (byte)0x95;
	private String password;
    public static final int PASSWORD_LENGTH_SIZE = 1;
    public static final int PASSWORD_SIZE = 8;
    public static final int AID_LENGTH_SIZE = 1;
    public static final int AID_SIZE = 16;
    public static final int AID_LENGTH_OFFSET = 9;
    public static final int AID_NAME_OFFSET = 10;
    public static final int CLASS_FILE_HEADER_SIZE = 26;
    public static int APDU_PACKET_LENGTH = 64;

    opencard.core.terminal.CommandAPDU _apdu;

    /**
     * Every constructed JibAPI is kept here until removeAllJibAPIs, so instances stay reachable
     * until then.
     */
    private static Vector jibapis = new Vector();
	protected Vector listeners = new Vector();
    protected static Vector emulatorListeners = new Vector();
	private static StateListener stateListener = new StateListener();
    private static SlotChannel emulatedChannel;
    protected static AbstractIBVM iButtonEmulator = null;
	/**
	 * In milliseconds; read by ConnectorThread each time it runs.
	 */
	private static int pollingPause = 3000;

    /**
     * Creates a JiBAPI object without a channel.
     */
    public JibAPI() {
        gChannel = null;
        _apdu = new opencard.core.terminal.CommandAPDU(4);
        jibapis.addElement(this);
    }

    /**
     * Creates a JiBAPI object that sends APDUs over the given channel.
     */
    public JibAPI(SlotChannel channel) {
        gChannel = channel;
        _apdu = new opencard.core.terminal.CommandAPDU(4);
        jibapis.addElement(this);
    }

    /**
     * Method <code>addJiBListener</code> adds a listener to an internal vector of listeners.
     */
    public void addJiBListener(JibListener jl) {
		// With no emulator set, listeners go to this object's own vector; otherwise they go to the
		// vector shared by all objects. A listener added before setEmulator therefore gets no
		// emulator events.
		if(iButtonEmulator == null) listeners.addElement(jl);
		else emulatorListeners.addElement(jl);
    }

    /**
     * Method <code>addJiBListener</code> adds a listener to an internal vector of listeners.
     */
    public void addJiBListener(JibMultiListener jml) {
		if(iButtonEmulator == null) listeners.addElement(jml);
		else emulatorListeners.addElement(jml);
    }

    /**
     * Method <code>buildAPDU</code> builds a request APDU.
     */
    private opencard.core.terminal.CommandAPDU buildAPDU(byte cla, byte ins, byte p1, byte p2) {
        // Reuses this object's single _apdu, so each call overwrites the APDU returned by the
        // previous call; send it before building another. It holds only the four header bytes,
        // with no length byte.
        opencard.core.terminal.CommandAPDU apdu = _apdu;

        apdu.setLength(0);
        apdu.append(cla);
        apdu.append(ins);
        apdu.append(p1);
        apdu.append(p2);

        return(apdu);
    }

    /**
     * Method <code>buildAPDU</code> builds the request APDUs.
     */
    private static opencard.core.terminal.CommandAPDU buildAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        // Builds CLA INS P1 P2 Lc data in a fresh object each time. Lc is one byte, so data should
        // stay at most 255 bytes; 300 bytes would get a length byte of 44.
        opencard.core.terminal.CommandAPDU apdu = new opencard.core.terminal.CommandAPDU(5 + data.length);

        apdu.setLength(0);
        apdu.append(cla);
        apdu.append(ins);
        apdu.append(p1);
        apdu.append(p2);
        apdu.append( (byte)data.length);
        apdu.append(data);

        return(apdu);
    }

	/**
	 * A status other than 0 counts as an iButton present, so an inserted event goes out at once.
	 * With wait true the StateListener is also attached to report later changes; ConnectorThread
	 * passes false and gets only the immediate event.
	 */
	protected static void connectEmulator(AbstractIBVM emulator, boolean wait) {
		if(emulator != null) {
			if(emulator.getStatus().status != States.DISCONNECTED)
				dispatchEvent(emulator, true);
			if(wait) {
				emulator.addStatusListener(stateListener);
			}
		}
	}

    /**
     * Method <code>deleteAppletByAID</code> will delete an applet from the SRAM of the iButton
     * based on cmd AID.
     */
    public ResponseAPDU deleteAppletByAID(String AID) throws CardTerminalException {
        byte[] data;

		// Data is password length, password, AID length, AID; with no PIN a zero length byte takes
		// the password's place. For PIN "abc" and AID "xy": 03 'a' 'b' 'c' 02 'x' 'y'. Lengths
		// count characters, so PIN and AID must encode to one byte per character.
		if(password != null) {
			data = new byte[2 + password.length() + AID.length()];

			data[0] = (byte)password.length();
			System.arraycopy(password.getBytes(), 0, data, 1, password.length());
			data[1+password.length()] = (byte)AID.length();
			System.arraycopy(AID.getBytes(), 0, data, 2+password.length(), AID.length());
		} else {
			data = new byte[2 + AID.length()];

			data[0] = (byte)0;
            data[1] = (byte)AID.length();
            System.arraycopy(AID.getBytes(), 0, data, 2, AID.length());
		}

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x03, (byte)0x02, data)));
    }

    /**
     * Method <code>deleteAppletByNumber</code> will delete an applet from the SRAM of the iButton
     * based on its index.
     */
    public ResponseAPDU deleteAppletByNumber(int index) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());
            data[1 + password.length()] = (byte)index;
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)index;
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x03, (byte)0x01, data)));
    }

    /**
     * Method <code>deleteAppletByNumber</code> will delete an applet from the SRAM of the iButton
     * based on its index.
     */
    public ResponseAPDU deleteAppletByNumber(int index, boolean async) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());
            data[1 + password.length()] = (byte)index;
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)index;
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x03, (byte)0x01, data)));
    }

    /**
     * Method <code>deleteSelectedApplet</code> will delete the currently selected applet from the SRAM of the iButton.
     */
    public ResponseAPDU deleteSelectedApplet() throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[1 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());
        } else {
            data = new byte[1];
            data[0] = 0x00;
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x03, (byte)0x00, data)));
    }

	private static void disconnectEmulator(AbstractIBVM emulator) {
		if(emulator != null) {
			// The listener is detached before the removed event, so no status change of the old
			// emulator is reported afterwards.
			emulator.removeStatusListener(stateListener);
			if(emulator.getStatus().status != States.DISCONNECTED) {
				dispatchEvent(emulator, false);
			}
		}
	}

    /**
     * Sends inserted (plugged true) or removed events to emulatorListeners only; per-object
     * listeners never see emulator events.
     */
    private static void dispatchEvent(AbstractIBVM emulator, boolean plugged) {
        try {
            // One emulated channel is opened lazily and shared by all later events. If opening
            // fails, the error is printed and events carry a null channel until a later call
            // succeeds.
            if(emulatedChannel == null) {
                emulatedChannel = new EmulatedTerminal().openSlotChannel(-1);
            }
        } catch(InvalidSlotChannelException e) {
            e.printStackTrace();
        } catch(CardTerminalException e) {
            e.printStackTrace();
        }

        try {
            JibMultiEvent multiEvent = new JibMultiEvent(emulator, emulatedChannel, -1);
            JibEvent event = new JibEvent(emulator, emulatedChannel);
            // The size is read once, before the loop.
            int count = emulatorListeners.size();
            for(int i = 0; i < count; i++) {
                Object listener = emulatorListeners.elementAt(i);
                // A listener implementing JibMultiListener gets only the multi event. Every other
                // entry must be a JibListener or the cast fails.
                if(listener instanceof JibMultiListener) {
                    if(plugged) {
                        ((JibMultiListener)listener).iButtonInserted(multiEvent);
                    } else {
                        ((JibMultiListener)listener).iButtonRemoved(multiEvent);
                    }
                } else {
                    if(plugged) {
                        ((JibListener)listener).iButtonInserted(event);
                    } else {
                        ((JibListener)listener).iButtonRemoved(event);
                    }
                }
            }
        } catch(NoSuchElementException e) {
            System.out.println("dispatchEvent() - "+e);
        }
    }

    /**
     * Method <code>getAIDByNumber</code> returns an AID based on index.
     */
    public ResponseAPDU getAIDByNumber(int index) throws CardTerminalException {
        byte[] data;
        ResponseAPDU response;

        data = new byte[1];
        // Only the low byte of index is sent, so index 256 is sent the same as 0.
        data[0] = (byte)((index) & 0xFF);
        response = sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x0E, data));
        // Any status other than 0x8453 is folded into the data: the original SW1 and SW2 are
        // appended and the rebuilt response reports 0x9000. For example, data 41 42 with status 6A
        // 82 becomes data 41 42 6A 82 with status 90 00. A 0x8453 response, or the null of an
        // interrupted emulator run, is returned unchanged.
        if(response != null && response.sw() != 0x8453) {
            data = new byte[response.data().length + 4];
            byte[] stuff = response.data();
            for(int i = 0; i < stuff.length; i++) data[i] = stuff[i];
            data[stuff.length] = response.sw1();
            data[stuff.length + 1] = response.sw2();
            data[stuff.length + 2] = (byte)0x90;
            data[stuff.length + 3] = (byte)0x00;
            response = new ResponseAPDU(data);
        }

        return(response);
    }

    /**
     * Method <code>getATR</code> returns the ATR.
     */
    public ResponseAPDU getATR() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x0B)));
    }

    /**
     * Method <code>getAppletGCMode</code> returns the Applet GC Mode.
     */
    public ResponseAPDU getAppletGCMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x03)));
    }

    /**
     * Method <code>getCommandPINMode</code> returns the command PIN mode.
     */
    public ResponseAPDU getCommandPINMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x04)));
    }

    /**
     * Method <code>getCommitBufferSize</code> returns the commit buffer size.
     */
    public ResponseAPDU getCommitBufferSize() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x0A)));
    }

	/**
	 * Method <code>getEmulator</code> returns the current iButtonEmulator or null if an emulator is not being used.
	 */
	public static AbstractIBVM getEmulator() { return(iButtonEmulator); }

    /**
     * Method <code>getEphemeralGCMode</code> returns the Ephemeral GC mode.
     */
    public ResponseAPDU getEphemeralGCMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x02)));
    }

    /**
     * Method <code>getErrorReportingMode</code> returns the error reporting mode.
     */
    public ResponseAPDU getErrorReportingMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x09)));
    }

    /**
     * Method <code>getExceptionMode</code> returns the exception mode.
     */
    public ResponseAPDU getExceptionMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x07)));
    }

    /**
     * Method <code>getFirmwareVersionString</code> returns the firmware version ID.
     */
    public ResponseAPDU getFirmwareVersionString() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x00)));
    }

    /**
     * Method <code>getFreeRAM</code> returns the available SRAM.
     */
    public ResponseAPDU getFreeRAM() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x01)));
    }

	/**
	 * Method <code>getLastError</code> returns the last error code.
	 */
	public ResponseAPDU getLastError() throws CardTerminalException {
		return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x0F)));
	}

    /**
     * Method <code>getLoadPINMode</code> returns the load PIN mode.
     */
    public ResponseAPDU getLoadPINMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x05)));
    }

    /**
     * Method <code>getLoadPacketSize</code> returns the max APDU packet size used for APDU exchanges.
     */
    public int getLoadPacketSize() {
        return APDU_PACKET_LENGTH;
    }

    /**
     * Method <code>getPORCount</code> returns the power on reset count of the iButton.
     */
    public ResponseAPDU getPORCount() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x02, (byte)0x00)));
    }

    /**
     * Method <code>getRandomBytes</code> returns a chunk of random bytes from the iButton.
     */
    public ResponseAPDU getRandomBytes(int count) throws CardTerminalException {
        byte[] data;

        // Counts above 120 are capped at 120. The count goes low byte first, so 100 is sent as
        // 0x64 0x00.
        if(count > 120) count = 120;
        data = new byte[2];
        data[0] = (byte)((count) & 0xFF);
        data[1] = (byte)((count >> 8) & 0xFF);

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x0D, data)));
    }

    /**
     * Method <code>getRealTimeClock</code> returns the value of the RTC on the iButton.
     */
    public ResponseAPDU getRealTimeClock() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x0C)));
    }

    /**
     * Method <code>getRestoreMode</code> returns the restore mode.
     */
    public ResponseAPDU getRestoreMode() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x06)));
    }

    /**
     * Method <code>loadApplet</code> loads the class file into EEPROM of the iButton.
     */
    public ResponseAPDU loadApplet(String name, String path, String alias) throws CardTerminalException, FileNotFoundException, IOException {
        FileInputStream in = null;
        long span = 0, progress = 0, counter = 0;
        byte[] pack = new byte[APDU_PACKET_LENGTH], buffer;
        ResponseAPDU apdu;
        boolean init = true;
        int index = 0, offset = 0;
        buffer = new byte[2];
        buffer[0] = (byte)0x90;
        apdu = new ResponseAPDU(buffer);
        File file = new File(path, name);

        in = new FileInputStream(file);
        span = file.length();
        progress = in.available();

        // Layout of the load buffer: byte 0 holds the password length, bytes 1 to 8 the password,
        // byte 9 the AID length, bytes 10 to 25 the AID, and the class file starts at byte 26, so
        // 1 + 8 + 1 + 16 = CLASS_FILE_HEADER_SIZE. With no PIN set, byte 0 stays zero from array
        // initialisation.
        buffer = new byte[(int)span + CLASS_FILE_HEADER_SIZE];

        // The password must be at most PASSWORD_SIZE (8) characters. Anything longer reaches byte
        // 9 and beyond, which the AID writes below overwrite.
        if(password != null) {
            buffer[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, buffer, 1, password.length());
        }

        // Only the first AID_SIZE (16) characters of the alias are stored, each char narrowed to
        // one byte. index ends as the stored length.
        for(index = 0; index < AID_SIZE && index < alias.length(); index++) {
            buffer[index + AID_NAME_OFFSET] = (byte)alias.charAt(index);
        }
        buffer[AID_LENGTH_OFFSET] = (byte)index;

        if(span > progress) {
            byte[] buf = new byte[(int)progress];
            for(counter = 0; counter < span; counter += progress) {
                in.read(buf);
                System.arraycopy(buf, 0, buffer, (int)counter + CLASS_FILE_HEADER_SIZE, buf.length);
            }
        } else {
            in.read(buffer, CLASS_FILE_HEADER_SIZE, (int)span);
        }
        in.close();
        offset = 0;
        // Full packets are sent while more than one packet length remains after offset, so the
        // loop leaves a tail of 1 to APDU_PACKET_LENGTH bytes. For a 100-byte class file the total
        // is 126; with 64-byte packets the loop sends bytes 0 to 63 and the 62-byte tail goes out
        // below.
        while(offset < (span + CLASS_FILE_HEADER_SIZE) - APDU_PACKET_LENGTH) {
            opencard.core.terminal.CommandAPDU apdu2;
            for(int b = 0; b < APDU_PACKET_LENGTH && b < buffer.length; b++)
                pack[b] = buffer[b + offset];
            offset += APDU_PACKET_LENGTH;

            // the first packet starts the load, the following ones continue it
            if(init) {
                // P1 0x01 marks the first packet of a load. Later packets in this loop and the
                // tail below use P1 0x02.
                apdu2 = buildAPDU(CLA, (byte)0xA6, (byte)0x01, (byte)0x00, pack);
                init = false;
            } else {
                apdu2 = buildAPDU(CLA, (byte)0xA6, (byte)0x02, (byte)0x00, pack);
            }

            apdu = sendAPDU(apdu2);

            // stop sending once a packet is not acknowledged with 0x6301
            if((offset < (span + CLASS_FILE_HEADER_SIZE)) && (apdu.sw() != 0x6301)) {
                // Setting offset one past the total ends the loop and also skips the tail send
                // below, so the response that broke the sequence is the one returned.
                offset = (int)(span + CLASS_FILE_HEADER_SIZE + 1);
            }
        }
        // Sends what is left. This is also the only packet sent when the whole buffer fits in one
        // packet.
        if(offset < (span + CLASS_FILE_HEADER_SIZE)) {
            byte[] stuff = new byte[(int)((span + CLASS_FILE_HEADER_SIZE) - offset)];
            for(int i = 0; i < (span + CLASS_FILE_HEADER_SIZE) - offset; i++)
                stuff[i] = buffer[i + offset];
            buffer = stuff;

            apdu = sendAPDU(buildAPDU(CLA, (byte)0xA6, (byte)0x02, (byte)0x00, buffer));
        }

        return(apdu);
    }

    /**
     * Method <code>masterErase</code> performs a system format on the iButton.
     */
    public ResponseAPDU masterErase() throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[1 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());
        } else {
            data = new byte[1];
            data[0] = 0x00;
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x00, data)));
    }

    /**
     * Processes an APDU for an associated applet.
     */
    public ResponseAPDU process(opencard.core.terminal.CommandAPDU apdu) throws CardTerminalException {
        return sendAPDU(apdu);
    }

    /**
     * Method <code>readFirmwareVersionID</code> returns the firmware version ID from the
     * iButton.
     */
    public ResponseAPDU readFirmwareVersionID() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x00)));
    }

    /**
     * Method <code>readFreeRAM</code> returns the free memory on the iButton.
     */
    public ResponseAPDU readFreeRAM() throws CardTerminalException {
        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x01, (byte)0x01)));
    }

    /**
     * Method <code>removeAllJibAPIs</code> removes the listeners of every JibAPI object
     * created so far and forgets those objects.
     */
    public void removeAllJibAPIs() {
        // Affects every JibAPI created so far, not just this one. Only their per-object listeners
        // are cleared; emulatorListeners is left as is.
        for(int i = 0; i < jibapis.size(); i++)
            ((JibAPI)jibapis.elementAt(i)).removeAllListeners();
        jibapis.removeAllElements();
    }

    /**
     * Method <code>removeAllListeners</code> removes all listeners from the internal
     * storage vector.
     */
    public void removeAllListeners() {
        listeners.removeAllElements();
    }

    /**
     * Method <code>removeEmulatorListeners</code> removes all JiBListeners from the emulator.
     */
    public static void removeEmulatorListeners() {
        emulatorListeners.removeAllElements();
    }

    /**
     * Method <code>removeJiBListener</code> removes a listener from the internal
     * storage vector.
     */
    public void removeJiBListener(JibListener jl) {
		// The vector searched depends on whether an emulator is set now, not when the listener was
		// added, so removal must happen in the same mode as registration.
		if(iButtonEmulator == null) listeners.removeElement(jl);
		else emulatorListeners.removeElement(jl);
    }

    /**
     * Method <code>removeJiBListener</code> removes a listener from the internal
     * storage vector.
     */
    public void removeJiBListener(JibMultiListener jml) {
		if(iButtonEmulator == null) listeners.removeElement(jml);
		else emulatorListeners.removeElement(jml);
    }

    /**
     * Method <code>select</code> selects a STD applet based on its AID.
     */
    public ResponseAPDU select(String AID) throws CardTerminalException {
        byte[] data;

        data = new byte[AID.length()];
		System.arraycopy(AID.getBytes(), 0, data, 0, AID.length());
        // ISO 7816 SELECT by name: the AID string's bytes are the data, with no password prefix.
        return(sendAPDU(buildAPDU((byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, data)));
    }

    /**
     * Method <code>sendAPDU</code> sends an APDU to the emulator if one is set, otherwise
     * to the internal channel.
     */
    public ResponseAPDU sendAPDU(opencard.core.terminal.CommandAPDU apdu) throws CardTerminalException {
        ResponseAPDU rapdu;

		// When an emulator is set it takes precedence over gChannel. With no emulator, gChannel
		// must have been set by the constructor or setChannel.
		if(iButtonEmulator != null) {
			try {
				// The unqualified CommandAPDU is the class from this package, not OpenCard's. An
				// interrupted emulator run yields null, so callers must accept a null response.
				rapdu = iButtonEmulator.sendAPDU(new CommandAPDU(apdu));
			} catch(InterruptedExecution e) {
				return(null);
			}
		} else {
	        rapdu = gChannel.sendAPDU(apdu);
		}

        return(rapdu);
    }

    /**
     * Method <code>setAppletGCMode</code> sets the Applet GC Mode.
     */
    public ResponseAPDU setAppletGCMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x03, data)));
    }

    /**
     * Method <code>setChannel</code> sets the internal SlotChannel for use by opencard.
     */
    protected void setChannel(SlotChannel slot) {
        gChannel = slot;
    }

    /**
     * Method <code>setCommandPINMode</code> sets the command PIN mode.
     */
    public ResponseAPDU setCommandPINMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x04, data)));
    }

    /**
     * Method <code>setCommitBufferSize</code> sets the commit buffer size.
     */
    public ResponseAPDU setCommitBufferSize(int size) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[3 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((size) & 0xFF);
            data[2 + password.length()] = (byte)((size) >>> 8);
        } else {
            data = new byte[3];
            data[0] = 0x00;
            data[1] = (byte)((size) & 0xFF);
            data[2] = (byte)((size) >>> 8);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x0A, data)));
    }

    public ResponseAPDU setCommonPIN(String PIN) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + PIN.length() + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)PIN.length();
            System.arraycopy(PIN.getBytes(), 0, data, 2 + password.length(), PIN.length());
        } else {
            data = new byte[2 + PIN.length()];

            data[0] = (byte)0;
            data[1] = (byte)PIN.length();
            System.arraycopy(PIN.getBytes(), 0, data, 2, PIN.length());
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x01, data)));
    }

    /**
     * Method <code>setEmulator</code> defines an emulator to be used instead of the
     * associated channel; the previous emulator is disconnected and the new one connected.
     */
    public static void setEmulator(AbstractIBVM emulator) {
        AbstractIBVM previous;

		previous = iButtonEmulator;
        iButtonEmulator = emulator;
        // Disconnect and connect run only when the reference changes, so setting the same emulator
        // again fires nothing. Passing null disconnects the old one, and sendAPDU then falls back
        // to gChannel.
        if(previous != iButtonEmulator) {
			disconnectEmulator(previous);
			connectEmulator(emulator, true);
        }
    }

    /**
     * Method <code>setEphemeralGCMode</code> sets the Ephemeral GC mode.
     */
    public ResponseAPDU setEphemeralGCMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x02, data)));
    }

    /**
     * Method <code>setErrorReportingMode</code> sets the error reporting mode.
     */
    public ResponseAPDU setErrorReportingMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x09, data)));
    }

    /**
     * Method <code>setExceptionMode</code> allows a exception mode to be defined.
     */
    public ResponseAPDU setExceptionMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x07, data)));
    }

    /**
     * Method <code>setLoadPINMode</code> sets the load PIN mode.
     */
    public ResponseAPDU setLoadPINMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x05, data)));
    }

    /**
     * Method <code>setLoadPacketSize</code> sets the load packet size.
     */
    public boolean setLoadPacketSize(int size) {
        // Accepts 64 to 164 inclusive. The field is static, so the new size applies to every
        // JibAPI from its next loadApplet on.
        if(size < 64 || size > 164) return false;
        APDU_PACKET_LENGTH = size;
        return(true);
    }

    /**
     * Method <code>setPIN</code> sets the password sent with the administrative commands.
     */
    public void setPIN(String PIN) {
		// A null PIN removes the password from later commands, which then send a zero length byte
		// in its place.
		password = PIN;
    }

	/**
	 * Method <code>setPollingPause</code> allows the delay value of polling for changing emulator status to be set.
	 */
	public static void setPollingPause(int value) {
		pollingPause = value;
	}

    /**
     * Method <code>setRestoreMode</code> sets the restore mode.
     */
    public ResponseAPDU setRestoreMode(int value) throws CardTerminalException {
        byte[] data;

        if(password != null) {
            data = new byte[2 + password.length()];

            data[0] = (byte)password.length();
            System.arraycopy(password.getBytes(), 0, data, 1, password.length());

            data[1 + password.length()] = (byte)((value) & 0xFF);
        } else {
            data = new byte[2];
            data[0] = 0x00;
            data[1] = (byte)((value) & 0xFF);
        }

        return(sendAPDU(buildAPDU(CLA, INS, (byte)0x00, (byte)0x06, data)));
    }

	/**
	 * Waits pollingPause milliseconds, then reports the emulator if its status is nonzero, without
	 * attaching the StateListener. An interrupt cuts the wait short, but the connect still runs.
	 */
	protected static class ConnectorThread extends Thread {
		private AbstractIBVM emulator;

		ConnectorThread(AbstractIBVM emulator) {
			this.emulator = emulator;
		}

		public void run() {
			try {
				sleep(pollingPause);
			} catch(InterruptedException e) { }
			connectEmulator(emulator, false);
		}
	}

	/**
	 * Turns emulator status changes into events: nonzero to 0 is a removal, 0 to nonzero an
	 * insertion, and other changes fire nothing. Old and new values must be AbstractStatus.
	 */
	private static class StateListener implements PropertyChangeListener {
		StateListener() { }

		public void propertyChange(PropertyChangeEvent event) {
			int prev = ((AbstractStatus)event.getOldValue()).status;
			int curr = ((AbstractStatus)event.getNewValue()).status;
			// Events name the current iButtonEmulator, not the source of the property change.
			if(prev != States.DISCONNECTED && curr == States.DISCONNECTED) dispatchEvent(iButtonEmulator, false);
			else if(prev == States.DISCONNECTED && curr != States.DISCONNECTED) dispatchEvent(iButtonEmulator, true);
		}
	}

	private static class EmulatedTerminal extends iButtonCardTerminal {
		public EmulatedTerminal() {
			super("Emulated iButton", "Emulator", null);
		}

		/**
		 * Slot and timeout are ignored: every command goes to whichever emulator is current, and
		 * an interrupted run gives null.
		 */
		public ResponseAPDU internalSendAPDU(int slot, opencard.core.terminal.CommandAPDU command, int timeout) {
			try {
				return(iButtonEmulator.sendAPDU(new CommandAPDU(command)));
			} catch(InterruptedExecution e) {
				return(null);
			}
		}
	}
}
