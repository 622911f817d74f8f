/*
 * Stand-in for the hardware: the command interpreter of the simulated Java iButton. A command
 * is [length, command type, group ID, data...]; the reply is [status (CSB), group ID, length,
 * data...]. Command type 0x89 carries an APDU; the Java iButton's own APDUs (CLA D0: queries,
 * settings led by the common PIN, deletes, applet loads) and SELECT by AID are answered here,
 * and any other APDU goes to the selected applet, which answers its command data and 9000.
 * INITIALIZE_JIB clears the Java side as a master erase does; the other command types are the
 * Crypto iButton commands of CibInterpreter. The values it reports (version string, sizes) are
 * its own.
 */
package sim;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Interpreter {
    static final int SEND_APDU = 0x89, INITIALIZE_JIB = 0x88;
    static final int ERR_BAD_PACKET_LEN = 0x97;
    static final int SW_OK = 0x9000, SW_MORE = 0x6301, SW_NO_AID = 0x8453, SW_BAD_PIN = 0x6982,
        SW_BAD_LENGTH = 0x6700, SW_NOT_FOUND = 0x6A82, SW_BAD_P1P2 = 0x6A86, SW_NO_INS = 0x6D00;
    static final byte[] VERSION = "iButton stand-in 1.00".getBytes();
    static final byte[] ATR = {0x3B, 0x02, 0x16, 0x01};
    static final int RAM = 0x6000;
    /** Size of the load header: PIN length, PIN (8), AID length, AID (16). */
    static final int LOAD_HEADER = 26;

    private final CibInterpreter cib = new CibInterpreter();
    private final List<byte[]> aids = new ArrayList<byte[]>();
    private final List<Integer> sizes = new ArrayList<Integer>();
    private final Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private byte[] commonPin = new byte[0];
    private byte[] selected;
    private ByteArrayOutputStream load;
    private int firstPacket, lastError;
    private int porCount = 1;

    public Interpreter() {
        erase();
    }

    /** The master erase: no applets, no common PIN, the modes as shipped. */
    private void erase() {
        aids.clear();
        sizes.clear();
        selected = null;
        commonPin = new byte[0];
        for (int p2 = 0x02; p2 <= 0x09; p2++) {
            settings.put(p2, new byte[] {(byte) (p2 == 0x05 || p2 >= 0x07 ? 0 : 1)});
        }
        settings.put(0x0A, new byte[] {0x00, 0x02});
    }

    /** The button was put on a reader: it powers up. */
    synchronized void powerOn() {
        porCount++;
    }

    /** Runs one command message and gives back the reply message. */
    public synchronized int[] run(int[] command) {
        int group = command.length > 2 ? command[2] : 0;
        int[] data = command.length > 3 ? Arrays.copyOfRange(command, 3, command.length) : new int[0];
        if (command.length > 1 && command[1] == SEND_APDU) {
            if (data.length < 4) {
                return reply(ERR_BAD_PACKET_LEN, group, new byte[0]);
            }
            byte[] apdu = new byte[data.length];
            for (int i = 0; i < apdu.length; i++) {
                apdu[i] = (byte) data[i];
            }
            return reply(0, group, apdu(apdu));
        }
        if (command.length > 1 && command[1] == INITIALIZE_JIB) {
            erase();
            return reply(0, group, new byte[0]);
        }
        CibInterpreter.Reply reply = cib.run(command.length > 1 ? command[1] : 0, group, data);
        return reply(reply.status, reply.group, reply.data);
    }

    private static int[] reply(int status, int group, byte[] data) {
        int[] reply = new int[3 + data.length];
        reply[0] = status;
        reply[1] = group;
        reply[2] = data.length & 0xFF;
        for (int i = 0; i < data.length; i++) {
            reply[3 + i] = data[i] & 0xFF;
        }
        return reply;
    }

    /**
     * Answers an APDU with its response: any data, then SW1 SW2. JibAPI's APDUs carry an Lc byte
     * before the data, JibButton's the data alone: where an Lc byte fits, it is taken as one. Only
     * JibButton's master erase with a PIN (the PIN length, then the PIN) fits both ways.
     */
    byte[] apdu(byte[] apdu) {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        boolean lc = apdu.length > 4 && (apdu[4] & 0xFF) == apdu.length - 5;
        byte[] data = Arrays.copyOfRange(apdu, lc ? 5 : 4, apdu.length);
        byte[] response;
        if (cla == 0xD0 && ins == 0x95) {
            response = command(p1, p2, data);
            if (lc && p1 == 0x00 && p2 == 0x00 && sw(response) == SW_BAD_LENGTH) {
                response = command(p1, p2, Arrays.copyOfRange(apdu, 4, apdu.length));
            }
        } else if (cla == 0xD0 && ins == 0xA6) {
            response = load(p1, data);
        } else if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            int index = find(data);
            selected = index < 0 ? selected : aids.get(index);
            response = status(index < 0 ? SW_NOT_FOUND : SW_OK);
        } else {
            response = selected != null ? status(data, SW_OK) : status(SW_NO_INS);
        }
        if (sw(response) != SW_OK && sw(response) != SW_MORE && sw(response) != SW_NO_AID) {
            lastError = sw(response);
        }
        return response;
    }

    private byte[] command(int p1, int p2, byte[] data) {
        return p1 == 0x01 ? query(p2, data) : p1 == 0x02 && p2 == 0x00 ? number(porCount, 4, false)
            : p1 == 0x00 ? setting(p2, data) : p1 == 0x03 ? delete(p2, data) : status(SW_BAD_P1P2);
    }

    private static int sw(byte[] response) {
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    private byte[] query(int p2, byte[] data) {
        switch (p2) {
            case 0x00:
                return status(VERSION, SW_OK);
            case 0x01:
                int free = RAM;
                for (int size : sizes) {
                    free -= size;
                }
                return number(free, 2, true);
            case 0x0B:
                return status(ATR, SW_OK);
            case 0x0C:
                return number(clock(), 4, true);
            case 0x0D:
                byte[] bytes = new byte[data.length == 0 ? 0 : (data[0] & 0xFF) | (data.length > 1 ? (data[1] & 0xFF) << 8 : 0)];
                random.nextBytes(bytes);
                return status(bytes, SW_OK);
            case 0x0E:
                int index = data.length == 0 ? 0 : data[0] & 0xFF;
                if (index >= aids.size()) {
                    return status(SW_NO_AID);
                }
                byte[] aid = aids.get(index);
                byte[] entry = new byte[2 + aid.length];
                entry[0] = (byte) aid.length;
                System.arraycopy(aid, 0, entry, 2, aid.length);
                return status(entry, SW_OK);
            case 0x0F:
                return number(lastError, 2, false);
            default:
                byte[] value = settings.get(p2);
                return value != null ? status(value, SW_OK) : status(SW_BAD_P1P2);
        }
    }

    /**
     * Settings lead with the PIN length and the PIN, checked against the common PIN when one is
     * set; the value follows: the new PIN (its length first), a mode byte, or the commit buffer
     * size (two bytes, low first). The master erase may come with no data at all.
     */
    private byte[] setting(int p2, byte[] data) {
        if (p2 > 0x01 && !settings.containsKey(p2)) {
            return status(SW_BAD_P1P2);
        }
        if (p2 == 0x00 && data.length == 0) {
            data = new byte[1];
        }
        int valueLength = p2 == 0x00 ? 0 : p2 == 0x01 ? lengthAfterPin(data) : p2 == 0x0A ? 2 : 1;
        int sw = check(data, valueLength);
        if (sw != SW_OK) {
            return status(sw);
        }
        byte[] value = Arrays.copyOfRange(data, data.length - valueLength, data.length);
        if (p2 == 0x00) {
            erase();
        } else if (p2 == 0x01) {
            commonPin = Arrays.copyOfRange(value, 1, value.length);
        } else {
            settings.put(p2, value);
        }
        return status(SW_OK);
    }

    /** The length of a value that leads with its own length byte, after the PIN; -1 if none. */
    private static int lengthAfterPin(byte[] data) {
        int at = data.length > 0 ? 1 + (data[0] & 0xFF) : data.length;
        return at < data.length ? 1 + (data[at] & 0xFF) : -1;
    }

    /** Checks that the data is the PIN length, the PIN and valueLength bytes, and the PIN. */
    private int check(byte[] data, int valueLength) {
        int pinLength = data.length > 0 ? data[0] & 0xFF : -1;
        if (pinLength < 0 || valueLength < 0 || data.length != 1 + pinLength + valueLength) {
            return SW_BAD_LENGTH;
        }
        if (commonPin.length > 0 && !Arrays.equals(commonPin, Arrays.copyOfRange(data, 1, 1 + pinLength))) {
            return SW_BAD_PIN;
        }
        return SW_OK;
    }

    /** Deletes the selected applet (P2 0), the one at an index (1), or the one with an AID (2). */
    private byte[] delete(int p2, byte[] data) {
        int valueLength = p2 == 0x00 ? 0 : p2 == 0x01 ? 1 : p2 == 0x02 ? lengthAfterPin(data) : -1;
        int sw = check(data, valueLength);
        if (sw != SW_OK) {
            return status(sw);
        }
        byte[] value = Arrays.copyOfRange(data, data.length - valueLength, data.length);
        int index = p2 == 0x00 ? aids.indexOf(selected) : p2 == 0x01 ? value[0] & 0xFF
            : find(Arrays.copyOfRange(value, 1, value.length));
        if (index < 0 || index >= aids.size()) {
            return status(SW_NOT_FOUND);
        }
        if (aids.remove(index) == selected) {
            selected = null;
        }
        sizes.remove(index);
        return status(SW_OK);
    }

    private int find(byte[] aid) {
        for (int i = 0; i < aids.size(); i++) {
            if (Arrays.equals(aids.get(i), aid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads an applet in packets: P1 1 starts a load, P1 2 goes on with it. A packet shorter than
     * the first (or a P1 2 with no load begun) ends it: the load header (PIN length, PIN, AID
     * length, AID) leads the class file, and the applet stands under that AID.
     */
    private byte[] load(int p1, byte[] data) {
        if (p1 == 0x01 || load == null) {
            load = new ByteArrayOutputStream();
            firstPacket = p1 == 0x01 ? data.length : 0;
        }
        load.write(data, 0, data.length);
        if (data.length == firstPacket) {
            return status(SW_MORE);
        }
        byte[] file = load.toByteArray();
        load = null;
        if (file.length < LOAD_HEADER) {
            return status(SW_BAD_LENGTH);
        }
        byte[] pin = Arrays.copyOfRange(file, 1, 1 + Math.min(file[0] & 0xFF, 8));
        if (commonPin.length > 0 && !Arrays.equals(commonPin, pin)) {
            return status(SW_BAD_PIN);
        }
        byte[] aid = Arrays.copyOfRange(file, 10, 10 + Math.min(file[9] & 0xFF, 16));
        int index = find(aid);
        if (index >= 0) {
            aids.remove(index);
            sizes.remove(index);
        }
        aids.add(aid);
        // Unlike a Java iButton, which takes in the class file, this keeps only its size; the
        // bytes after the header are never read.
        sizes.add(file.length - LOAD_HEADER);
        return status(SW_OK);
    }

    /** A number of the given byte count, low byte first or high byte first. */
    private static byte[] number(int value, int count, boolean lowFirst) {
        return status(bytes(value, count, lowFirst), SW_OK);
    }

    static byte[] bytes(int value, int count, boolean lowFirst) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[lowFirst ? i : count - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /** The real-time clock, in seconds. */
    static int clock() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static byte[] status(int sw) {
        return status(new byte[0], sw);
    }

    static byte[] status(byte[] data, int sw) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }
}
