/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

public interface CTListener {
    void cardInserted(CardTerminalEvent event) throws CardTerminalException;

    void cardRemoved(CardTerminalEvent event) throws CardTerminalException;
}
