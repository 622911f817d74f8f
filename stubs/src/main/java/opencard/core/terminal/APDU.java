/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

/** An APDU in a byte buffer; apdu_length bytes of it are filled. */
public abstract class APDU {
    protected byte[] apdu_buffer;
    protected int apdu_length;

    public APDU(int size) {
        apdu_buffer = new byte[size];
    }

    public APDU(byte[] buffer) {
        apdu_buffer = buffer;
        apdu_length = buffer.length;
    }

    public void setLength(int length) {
        apdu_length = length;
    }

    public void append(byte value) {
        // A full buffer grows by one byte in this stub, while OpenCard's APDU throws
        // IndexOutOfBoundsException.
        if (apdu_length == apdu_buffer.length) {
            apdu_buffer = java.util.Arrays.copyOf(apdu_buffer, apdu_length + 1);
        }
        apdu_buffer[apdu_length++] = value;
    }

    public void append(byte[] values) {
        for (byte value : values) {
            append(value);
        }
    }

    /** The buffer itself. */
    public byte[] getBuffer() {
        return apdu_buffer;
    }

    /** A copy of the filled part. */
    public byte[] getBytes() {
        return java.util.Arrays.copyOf(apdu_buffer, apdu_length);
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < apdu_length; i++) {
            text.append(i == 0 ? "" : " ").append(String.format("%02X", apdu_buffer[i] & 0xFF));
        }
        return text.toString();
    }
}
