/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

public class Slot {
    private final CardTerminal terminal;
    private final int slotID;

    Slot(CardTerminal terminal, int slotID) {
        this.terminal = terminal;
        this.slotID = slotID;
    }

    public int getSlotID() {
        return slotID;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }
}
