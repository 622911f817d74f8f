/*
 * Stand-in for the hardware: a device on the simulated 1-Wire bus of sim.Adapter, taking the
 * bus one time slot at a time. After a reset it takes a ROM command: search ROM (0xF0), match
 * ROM (0x55) or overdrive skip ROM (0x3C). A device selected by one of them goes on to its
 * function bytes; this one, an adapter-ID chip, has none and keeps quiet until the next reset.
 */
package sim;

import java.util.LinkedList;

public class Device {
    private static final int IDLE = 0, ROM_COMMAND = 1, SEARCH = 2, MATCH = 3, FUNCTION = 4;

    private final int[] rom;
    private boolean present = true;
    private int state = IDLE;
    private int bits, count, searchStep, outBit;
    private final LinkedList<Integer> out = new LinkedList<Integer>();

    public Device(int family, int serial) {
        // Real 1-Wire ROMs carry a unique 48-bit serial; here only its low byte varies and the
        // other serial bytes are fixed.
        rom = new int[] {family, serial & 0xFF, 0x42, 0x13, 0, 0, 0, 0};
        int crc = 0;
        for (int i = 0; i < 7; i++) {
            crc ^= rom[i];
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        rom[7] = crc;
    }

    public int[] getRom() {
        return rom.clone();
    }

    public synchronized boolean isPresent() {
        return present;
    }

    /** Takes the device off the reader or puts it back; it takes part again after a reset. */
    public synchronized void setPresent(boolean present) {
        this.present = present;
        state = IDLE;
    }

    private int romBit(int n) {
        return (rom[n / 8] >> (n % 8)) & 1;
    }

    synchronized void reset() {
        state = ROM_COMMAND;
        bits = 0;
        count = 0;
        out.clear();
        outBit = 0;
        selected();
    }

    /** The level this device puts on the line in this slot: 0 holds it low, 1 leaves it. */
    synchronized int drive() {
        if (state == SEARCH && searchStep < 2) {
            return romBit(count) ^ searchStep;
        }
        if (state == FUNCTION && !out.isEmpty()) {
            return (out.getFirst() >> outBit) & 1;
        }
        return 1;
    }

    /** The level of the line at the end of the slot. */
    synchronized void sample(int line) {
        switch (state) {
            case ROM_COMMAND:
                if (collect(line)) {
                    // Read ROM (0x33) and skip ROM (0xCC), which real 1-Wire devices take, leave
                    // this one idle.
                    state = bits == 0xF0 ? SEARCH : bits == 0x55 ? MATCH : bits == 0x3C ? FUNCTION : IDLE;
                    bits = 0;
                    count = 0;
                    searchStep = 0;
                }
                break;
            case SEARCH:
                if (searchStep < 2) {
                    searchStep++;
                    break;
                }
                searchStep = 0;
                // fall through: the third slot carries the master's bit, as in a match
            case MATCH:
                if (line != romBit(count)) {
                    state = IDLE;
                } else if (++count == 64) {
                    state = FUNCTION;
                    count = 0;
                }
                break;
            case FUNCTION:
                if (!out.isEmpty()) {
                    if (++outBit == 8) {
                        out.removeFirst();
                        outBit = 0;
                    }
                } else if (collect(line)) {
                    int value = bits;
                    bits = 0;
                    count = 0;
                    functionByte(value);
                }
                break;
            default:
                break;
        }
    }

    /** Shifts in one bit, low bit first; true once eight are in. */
    private boolean collect(int line) {
        bits |= line << count;
        return ++count == 8;
    }

    /** Called after each reset, before a ROM command. */
    protected void selected() {
    }

    /** A function byte from the master; this chip has none. */
    protected void functionByte(int value) {
        state = IDLE;
    }

    /** Queues bytes that go out in the slots the master reads next, low bit first. */
    protected void send(int... values) {
        for (int value : values) {
            out.addLast(value & 0xFF);
        }
    }
}
