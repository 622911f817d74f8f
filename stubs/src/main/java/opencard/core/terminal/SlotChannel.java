/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

/** A channel to the card in one slot; the terminal does the work. */
public class SlotChannel {
    private final CardTerminal terminal;
    private final Slot slot;
    private boolean open = true;

    SlotChannel(CardTerminal terminal, Slot slot) {
        this.terminal = terminal;
        this.slot = slot;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
        check();
        return terminal.internalSendAPDU(slot.getSlotID(), command, 0);
    }

    public CardID reset(int ms) throws CardTerminalException {
        check();
        synchronized (terminal) {
            return terminal.internalReset(slot.getSlotID(), ms);
        }
    }

    private void check() throws InvalidSlotChannelException {
        if (!open) {
            throw new InvalidSlotChannelException("slot channel is closed");
        }
    }

    public void close() throws CardTerminalException {
        terminal.closeSlotChannel(this);
    }

    void closed() {
        open = false;
    }
}
