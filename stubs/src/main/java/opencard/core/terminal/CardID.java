/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

/** The answer to reset of the card in a slot. */
public class CardID {
    private final byte[] atr;

    public CardID(Slot slot, byte[] atr) {
        // The slot is dropped here, while OpenCard's CardID keeps it for getSlot.
        this.atr = atr.clone();
    }

    public byte[] getATR() {
        return atr.clone();
    }
}
