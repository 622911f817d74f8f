/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

/** The answer to reset of the card in a slot. */
public class CardID {
    private final Slot slot;
    private final byte[] atr;

    public CardID(Slot slot, byte[] atr) {
        this.slot = slot;
        this.atr = atr.clone();
    }

    public Slot getSlot() {
        return slot;
    }

    public byte[] getATR() {
        return atr.clone();
    }
}
