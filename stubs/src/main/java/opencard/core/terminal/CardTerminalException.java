/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

public class CardTerminalException extends Exception {
    public CardTerminalException(String message) {
        super(message);
    }
}
