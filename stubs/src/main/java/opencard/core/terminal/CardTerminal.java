/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;

/** A card reader with slots; the subclass talks to the hardware. */
public abstract class CardTerminal {
    protected Vector slots = new Vector();
    protected String type;
    private final Vector<CTListener> listeners = new Vector<CTListener>();

    /**
     * The name and address arguments are ignored in this stub and only the type is kept, unlike
     * the OpenCard Framework class, which stores all three and returns them from getName, getType
     * and getAddress.
     */
    protected CardTerminal(String name, String type, String address) {
        this.type = type;
    }

    protected void addSlots(int count) {
        for (int i = 0; i < count; i++) {
            slots.addElement(new Slot(this, slots.size()));
        }
    }

    public void addCTListener(CTListener listener) {
        listeners.addElement(listener);
    }

    protected void cardInserted(int slotID) {
        notify(slotID, true);
    }

    protected void cardRemoved(int slotID) {
        notify(slotID, false);
    }

    /** Tells the registry's listeners and this terminal's own; a listener's failure is printed. */
    private void notify(int slotID, boolean inserted) {
        CardTerminalEvent event = new CardTerminalEvent(this, (Slot) slots.elementAt(slotID));
        Vector<CTListener> all = new Vector<CTListener>(CardTerminalRegistry.getRegistry().listeners());
        all.addAll(listeners);
        for (CTListener listener : all) {
            try {
                if (inserted) {
                    listener.cardInserted(event);
                } else {
                    listener.cardRemoved(event);
                }
            } catch (CardTerminalException e) {
                e.printStackTrace();
            }
        }
    }

    /** Slot IDs outside the terminal's slots, such as -1, get a slot of their own. */
    public SlotChannel openSlotChannel(int slotID) throws InvalidSlotChannelException, CardTerminalException {
        if (slotID >= 0 && slotID < slots.size()) {
            return openSlotChannel((Slot) slots.elementAt(slotID));
        }
        return openSlotChannel(new Slot(this, slotID));
    }

    public SlotChannel openSlotChannel(Slot slot) throws InvalidSlotChannelException, CardTerminalException {
        return new SlotChannel(this, slot);
    }

    public void closeSlotChannel(SlotChannel channel) throws CardTerminalException {
        channel.closed();
    }

    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    public abstract boolean isCardPresent(int slotID) throws CardTerminalException;

    protected abstract CardID internalReset(int slotID, int ms) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slotID, CommandAPDU command, int ms)
            throws CardTerminalException;
}
