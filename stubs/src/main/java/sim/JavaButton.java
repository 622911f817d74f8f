/*
 * Stand-in for the hardware: a Java iButton (family 0x16) on the simulated 1-Wire bus. Once
 * selected it takes one function byte (status read/write, IPR read/write, FIFO read/write, run,
 * interrupt, micro reset) with its data and answers with the CRC-16 of that access, sent
 * inverted, low byte first. Messages come in segments (data in the IPR, an 8-byte header in
 * the FIFO); the interrupt after the last segment runs the message through the Interpreter and
 * loads the first segment of the reply, and a run after the host has read a segment loads the
 * next one.
 */
package sim;

import java.util.ArrayList;
import java.util.List;

public class JavaButton extends Device {
    private static final int SEGMENT = 128;

    private final Interpreter interpreter = new Interpreter();
    private final List<Integer> access = new ArrayList<Integer>();
    private int[] ipr = new int[0];
    private int[] fifo = new int[8];
    private int fifoUsed;
    private final List<Integer> message = new ArrayList<Integer>();
    private int[] reply;
    private int segment, checksum;
    private boolean segmentRead;

    public JavaButton(int serial) {
        super(0x16, serial);
    }

    /** Put back on a reader, the button powers up again. */
    public synchronized void setPresent(boolean present) {
        if (present && !isPresent()) {
            interpreter.powerOn();
        }
        super.setPresent(present);
    }

    protected void selected() {
        access.clear();
    }

    /** Every byte of the access since the function byte; the function and its length lead. */
    protected void functionByte(int value) {
        access.add(value);
        int function = access.get(0);
        int count = access.size();
        switch (function) {
            case 0xE1:
                if (count == 1) {
                    sendWithCrc(8, fifoUsed, 0x01, 0x00);
                }
                break;
            case 0xD2:
                if (count == 2) {
                    sendWithCrc();
                }
                break;
            case 0x0F:
                if (count > 1 && count == access.get(1) + 2) {
                    ipr = bytes(2, count);
                    sendWithCrc();
                }
                break;
            case 0x2D:
                if (count == 10) {
                    fifo = bytes(2, 10);
                    sendWithCrc();
                }
                break;
            case 0xAA:
                if (count == 2) {
                    int[] data = new int[access.get(1)];
                    java.util.Arrays.fill(data, 0xFF);
                    System.arraycopy(ipr, 0, data, 0, Math.min(ipr.length, data.length));
                    sendWithCrc(data);
                }
                break;
            case 0x22:
                if (count == 2) {
                    sendWithCrc(fifo);
                    segmentRead = true;
                    if ((fifo[0] & 0x80) != 0) {
                        fifoUsed = 0;
                    }
                }
                break;
            case 0x87:
                if (count == 1 && segmentRead && fifoUsed != 0) {
                    segment++;
                    loadSegment();
                }
                break;
            case 0x77:
                if (count == 1) {
                    interrupt();
                }
                break;
            case 0xDD:
                if (count == 1) {
                    message.clear();
                    fifoUsed = 0;
                }
                break;
            default:
                break;
        }
    }

    private int[] bytes(int from, int to) {
        int[] values = new int[to - from];
        for (int i = from; i < to; i++) {
            values[i - from] = access.get(i);
        }
        return values;
    }

    /** Sends the values, then the inverted CRC-16 over the access so far and the values. */
    private void sendWithCrc(int... values) {
        int crc = 0;
        for (int value : access) {
            crc = crc16(crc, value);
        }
        for (int value : values) {
            crc = crc16(crc, value);
        }
        send(values);
        send(~crc & 0xFF, (~crc >> 8) & 0xFF);
    }

    static int crc16(int crc, int value) {
        crc ^= value & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** Takes the segment in the FIFO and IPR; after the last one runs the message. */
    private void interrupt() {
        for (int i = 0; i < fifo[1] && i < ipr.length; i++) {
            message.add(ipr[i]);
        }
        fifoUsed = 0;
        if ((fifo[0] & 0x80) != 0) {
            int[] command = new int[message.size()];
            for (int i = 0; i < command.length; i++) {
                command[i] = message.get(i);
            }
            message.clear();
            reply = interpreter.run(command);
            segment = 0;
            checksum = 0;
            loadSegment();
        }
    }

    /** Puts the reply's current segment in the IPR and its header in the FIFO. */
    private void loadSegment() {
        int offset = segment * SEGMENT;
        int remaining = reply.length - offset;
        int length = Math.min(SEGMENT, remaining);
        ipr = new int[length];
        System.arraycopy(reply, offset, ipr, 0, length);
        int crc = crc16(0, length);
        int sum = checksum;
        for (int value : ipr) {
            crc = crc16(crc, value);
            sum += value;
        }
        int[] header = {segment | (remaining <= SEGMENT ? 0x80 : 0), length, remaining & 0xFF,
            (remaining >> 8) & 0xFF, crc & 0xFF, (crc >> 8) & 0xFF, 0, 0};
        for (int i = 0; i < 6; i++) {
            sum += header[i];
        }
        header[6] = sum & 0xFF;
        header[7] = (sum >> 8) & 0xFF;
        checksum = sum + header[6] + header[7];
        fifo = header;
        fifoUsed = 8;
        segmentRead = false;
    }
}
