/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

/** Response data followed by the status words SW1 SW2. */
public class ResponseAPDU extends APDU {
    public ResponseAPDU(byte[] buffer) {
        super(buffer);
    }

    /** The data before the status words, or null when there is none. */
    public byte[] data() {
        return apdu_length > 2 ? java.util.Arrays.copyOf(apdu_buffer, apdu_length - 2) : null;
    }

    public byte sw1() {
        return apdu_buffer[apdu_length - 2];
    }

    public byte sw2() {
        return apdu_buffer[apdu_length - 1];
    }

    public int sw() {
        return ((sw1() & 0xFF) << 8) | (sw2() & 0xFF);
    }
}
