/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

public class TerminalInitException extends CardTerminalException {
    public TerminalInitException(String message) {
        super(message);
    }
}
