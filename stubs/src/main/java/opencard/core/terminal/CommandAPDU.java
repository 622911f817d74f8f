/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

public class CommandAPDU extends APDU {
    public CommandAPDU(int size) {
        super(size);
    }

    public CommandAPDU(byte[] buffer) {
        super(buffer);
    }
}
