/*
 * Stand-in for the hardware: the command interpreter of the simulated Java iButton. A command
 * is [length, command type, group ID, data...]; the reply is [status (CSB), group ID, length,
 * data...]. Command type 0x89 carries an APDU; the Java iButton's own APDUs (CLA D0) are
 * answered here, and any other APDU goes to the selected applet, which answers its command data
 * and 9000.
 */
package sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Interpreter {
    static final int SEND_APDU = 0x89;
    static final byte[] VERSION = "iButton stand-in 1.00".getBytes();
    static final byte[] ATR = {0x3B, 0x02, 0x16, 0x01};

    private final List<byte[]> applets = new ArrayList<byte[]>();
    private byte[] selected;

    /** Runs one command message and gives back the reply message. */
    public synchronized int[] run(int[] command) {
        int group = command.length > 2 ? command[2] : 0;
        int[] data = command.length > 3 ? Arrays.copyOfRange(command, 3, command.length) : new int[0];
        if (command.length > 1 && command[1] == SEND_APDU) {
            byte[] apdu = new byte[data.length];
            for (int i = 0; i < apdu.length; i++) {
                apdu[i] = (byte) data[i];
            }
            return reply(0, group, apdu(apdu));
        }
        return reply(0x97, group, new byte[0]);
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

    /** Answers an APDU with its response: any data, then SW1 SW2. */
    byte[] apdu(byte[] apdu) {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 4
            ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        if (cla == 0xD0 && ins == 0x95 && p1 == 0x01) {
            return query(p2, data);
        }
        if (selected != null) {
            return status(data, 0x9000);
        }
        return status(new byte[0], 0x6D00);
    }

    private byte[] query(int p2, byte[] data) {
        switch (p2) {
            case 0x00:
                return status(VERSION, 0x9000);
            case 0x0B:
                return status(ATR, 0x9000);
            case 0x0E:
                int index = data.length > 0 ? data[0] & 0xFF : 0;
                if (index >= applets.size()) {
                    return status(new byte[0], 0x8453);
                }
                byte[] aid = applets.get(index);
                byte[] entry = new byte[2 + aid.length];
                entry[0] = (byte) aid.length;
                System.arraycopy(aid, 0, entry, 2, aid.length);
                return status(entry, 0x9000);
            default:
                return status(new byte[0], 0x6A86);
        }
    }

    static byte[] status(byte[] data, int sw) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }
}
