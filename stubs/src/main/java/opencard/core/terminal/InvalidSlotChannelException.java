/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

public class InvalidSlotChannelException extends CardTerminalException {
    public InvalidSlotChannelException(String message) {
        super(message);
    }
}
