/*
 * Drives JibMultiFactory against the simulated adapter and records each slot event as text such as
 * "inserted 0", so the assertions compare plain strings. A test either builds the factory on com1
 * or with no port, or starts OpenCard first. insertCommandRemove is the shared path: an insert
 * event, a command to slot 0, then a removal event. Each test leaves its factory in the field so
 * that stop can shut it down, and stop puts button 0 back so the next test starts with it present.
 */
package com.dralalia.oc;

import static com.dralalia.TestSupport.javaButton;
import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import com.dralalia.oc.terminal.jib.iButtonCardTerminal;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.After;
import org.junit.Test;

/** JibMultiFactory's events per slot in native mode, on a given port and over every port. */
public class JibMultiFactoryTest {
    /**
     * A Vector, because the listener may append from a thread other than the test's while the test
     * thread reads the size.
     */
    final List<String> events = new Vector<String>();
    final JibMultiListener listener = new JibMultiListener() {
        public void iButtonInserted(JibMultiEvent event) {
            events.add("inserted " + event.getSlotID());
        }

        public void iButtonRemoved(JibMultiEvent event) {
            events.add("removed " + event.getSlotID());
        }
    };
    JibMultiFactory factory;

    @After
    public void stop() {
        factory.shutDown();
        // Also detaches the factory from the process-wide registry, so it hears nothing from
        // terminals that later tests add.
        CardTerminalRegistry.getRegistry().removeCTListener(factory);
        javaButton(0).setPresent(true);
    }

    void insertCommandRemove() throws Exception {
        factory.addJiBListener(listener);
        // false selects native mode, so OpenCard is not started.
        factory.startPolling(false);
        waitFor("insert", () -> events.size() == 1);
        assertEquals("inserted 0", events.get(0));
        // Commands go to the slot set here; 0x9000 is the ISO 7816 success status word.
        factory.setSlot(0);
        assertEquals(0x9000, factory.getFirmwareVersionString().sw());
        javaButton(0).setPresent(false);
        waitFor("removal", () -> events.size() == 2);
        assertEquals("removed 0", events.get(1));
    }

    @Test
    public void nativeModeOnThePathGiven() throws Exception {
        factory = new JibMultiFactory("com1");
        insertCommandRemove();
    }

    @Test
    public void aButtonInsertedBeforeAnyListenerIsLeftOutOfItsRemoval() throws Exception {
        factory = new JibMultiFactory("com1");
        factory.startPolling(false);
        // Takes the first terminal in the registry, which this test expects the factory to have
        // registered once polling starts.
        iButtonCardTerminal terminal =
            (iButtonCardTerminal) CardTerminalRegistry.getRegistry().getCardTerminals().nextElement();
        // Button 0 is already seen before the listener is added, so its insert is never reported.
        waitFor("slot 0", () -> terminal.getiButtonId(0) != null);
        factory.addJiBListener(listener);
        javaButton(0).setPresent(false);
        // No event can mark this removal, so the test watches the terminal's slot ID instead.
        waitFor("removal", () -> terminal.getiButtonId(0) == null);
        javaButton(0).setPresent(true);
        waitFor("insert", () -> events.size() == 1);
        // Only the reinsertion shows: the removal of a button that was inserted before the
        // listener joined goes unreported.
        assertEquals("[inserted 0]", events.toString());
    }

    @Test
    public void openCardModeUsesTheFrameworkAlreadyRunning() throws Exception {
        // With OpenCard.terminals unset, SmartCard.start registers no terminals and only marks
        // OpenCard as started, so the insert awaited below comes from what startPolling sets up.
        SmartCard.start();
        try {
            factory = new JibMultiFactory();
            factory.addJiBListener(listener);
            factory.startPolling(true, "iBUTTON_PORT_TYPE_SERIAL", "com1");
            waitFor("insert", () -> events.size() == 1);
            factory.setSlot(0);
            assertEquals(0x9000, factory.getFirmwareVersionString().sw());
        } finally {
            // shutdown removes every registered terminal; stop still runs afterwards and shuts the
            // factory down.
            SmartCard.shutdown();
            System.clearProperty("OpenCard.terminals");
        }
    }

    @Test
    public void nativeModeOverEveryPort() throws Exception {
        factory = new JibMultiFactory();
        insertCommandRemove();
        javaButton(0).setPresent(true);
        // Three events are expected: inserted 0 and removed 0 from insertCommandRemove, then
        // inserted 0 again.
        waitFor("insert", () -> events.size() == 3);
        factory.setSlot(0);
        // Expects 16 entries, all null, from the reinserted button.
        assertArrayEquals(new String[16], factory.getCardApplets());
    }
}
