/*
 * Exercises iButtonCardTerminal directly: a terminal on com1, the default simulated port, is added
 * to the registry, which polls it, and a CTListener records slot events as text. The main test
 * follows button 0 through insertion, ATR caching, one command over a slot channel, removal and
 * reinsertion. The other test opens a terminal on com7, which has no simulated adapter unless
 * sim.ports names it, and expects the reset to fail. close removes the terminal and puts button 0
 * back.
 */
package com.dralalia.oc.terminal.jib;

import static com.dralalia.TestSupport.javaButton;
import static com.dralalia.TestSupport.output;
import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralalia.TestSupport;

import java.util.List;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

import org.junit.After;
import org.junit.Test;

/** The OpenCard terminal on the simulated adapter behind com1, polled by the registry. */
public class iButtonCardTerminalTest {
    /**
     * Built but not yet opened; adding it to the registry at the start of the test is what gets it
     * polled.
     */
    final iButtonCardTerminal terminal =
        new iButtonCardTerminal("iButtonAdapter", "iBUTTON_PORT_TYPE_SERIAL", "com1");
    final List<String> events = new Vector<String>();

    @After
    public void close() throws Exception {
        // Removes the terminal from the process-wide registry, so later tests find only their own
        // terminals.
        CardTerminalRegistry.getRegistry().remove(terminal);
        javaButton(0).setPresent(true);
    }

    @Test
    public void pollFillsAndEmptiesSlotsAndSlotZeroAnswersApdus() throws Exception {
        terminal.addCTListener(new CTListener() {
            public void cardInserted(CardTerminalEvent event) {
                events.add("inserted " + event.getSlot().getSlotID());
            }

            public void cardRemoved(CardTerminalEvent event) {
                events.add("removed " + event.getSlot().getSlotID());
            }
        });
        CardTerminalRegistry.getRegistry().add(terminal);
        // Slot 0 is filled on a later poll, not at once, hence the wait on its ID.
        waitFor("slot 0", () -> terminal.getiButtonId(0) != null);
        assertEquals("[inserted 0]", events.toString());
        // The slot ID must equal the simulated button's ROM bytes.
        assertArrayEquals(javaButton(0).getRom(), terminal.getiButtonId(0));
        assertEquals(0x09, terminal.getAdapterId()[0]);

        // Holding the terminal's monitor keeps the presence checks and both ATR reads in one
        // block. The second getATR must print Returning cached ATR and return the same bytes, so
        // the ATR is not fetched twice.
        synchronized (terminal) {
            assertTrue(terminal.isCardPresent(0));
            assertFalse(terminal.isCardPresent(1));
            final byte[] atr = terminal.getCardID(0).getATR();
            assertTrue(output(() -> assertArrayEquals(atr, terminal.getCardID(0).getATR()))
                .contains("Returning cached ATR"));
        }
        SlotChannel channel = terminal.openSlotChannel(0);
        // Sends a four-byte command through the channel; only the success status 0x9000 and a
        // non-empty reply are checked.
        ResponseAPDU response = channel.sendAPDU(new CommandAPDU(new byte[] {(byte) 0xD0, (byte) 0x95, 1, 0}));
        assertEquals(0x9000, response.sw());
        assertTrue(response.data().length > 0);
        channel.close();

        javaButton(0).setPresent(false);
        // The removal is seen on a later poll, so again the test waits on the slot ID.
        waitFor("removal", () -> terminal.getiButtonId(0) == null);
        assertEquals("[inserted 0, removed 0]", events.toString());
        synchronized (terminal) {
            assertFalse(terminal.isCardPresent(0));
        }
        javaButton(0).setPresent(true);
        // The third event is the reinsertion, after inserted 0 and removed 0.
        waitFor("slot 0 again", () -> events.size() == 3);
        assertEquals("inserted 0", events.get(2));
    }

    @Test
    public void aTerminalWhoseAdapterDoesNotOpenRefusesAReset() throws Exception {
        // com7 has no simulated adapter by default, yet open does not throw; the missing driver
        // only shows when slot 0 is reset.
        iButtonCardTerminal none = new iButtonCardTerminal("iButtonAdapter", "iBUTTON_PORT_TYPE_SERIAL", "com7");
        none.open();
        try {
            none.openSlotChannel(0).reset(0);
            fail();
        } catch (CardTerminalException e) {
            assertEquals("Driver is not installed", e.getMessage());
        }
    }
}
