/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.event;

import java.util.EventObject;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.Slot;

public class CardTerminalEvent extends EventObject {
    private final Slot slot;

    public CardTerminalEvent(CardTerminal terminal, Slot slot) {
        super(terminal);
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }
}
