/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

public interface Pollable {
    void poll() throws CardTerminalException;
}
