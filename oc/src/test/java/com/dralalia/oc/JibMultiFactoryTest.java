/*
 * Runs JibMultiFactory in OpenCard mode on com1, where the simulated adapter carries two Java
 * iButtons, and records slot events as text. Commands go to the slot last chosen with setSlot, and
 * removing button 1 must leave slot 0 still answering. stop shuts the factory down, detaches it
 * from the registry, clears the property that startPolling wrote and puts button 1 back.
 */
package com.dralalia.oc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import opencard.core.terminal.CardTerminalRegistry;

import org.junit.After;
import org.junit.Test;

/** JibMultiFactory in OpenCard mode on a port type and name, with two Java iButtons. */
public class JibMultiFactoryTest {
    final List<String> events = new Vector<String>();
    final JibMultiFactory factory = new JibMultiFactory();

    @After
    public void stop() {
        factory.shutDown();
        CardTerminalRegistry.getRegistry().removeCTListener(factory);
        System.clearProperty("OpenCard.terminals");
        sim.Adapter.get("com1").getJavaButton(1).setPresent(true);
    }

    void waitForEvents(int count) throws Exception {
        // Checks every 50 ms for up to 300 rounds, about 15 seconds, then asserts the exact count,
        // so extra events fail the test as well.
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, events.size());
    }

    @Test
    public void eventsPerSlotAndCommandsToTheSlotSet() throws Exception {
        factory.addJiBListener(new JibMultiListener() {
            public void iButtonInserted(JibMultiEvent event) {
                events.add("inserted " + event.getSlotID());
            }

            public void iButtonRemoved(JibMultiEvent event) {
                events.add("removed " + event.getSlotID());
            }
        });
        factory.startPolling(true, "iBUTTON_PORT_TYPE_SERIAL", "com1");
        // startPolling writes the OpenCard.terminals entry itself, ending in the name, port type
        // and port it was given.
        assertTrue(System.getProperty("OpenCard.terminals").endsWith("|iButtonAdapter|iBUTTON_PORT_TYPE_SERIAL|com1"));
        waitForEvents(2);
        // Slot 0 must be reported before slot 1.
        assertEquals("[inserted 0, inserted 1]", events.toString());
        factory.setSlot(1);
        assertEquals(0x9000, factory.getFirmwareVersionString().sw());
        sim.Adapter.get("com1").getJavaButton(1).setPresent(false);
        waitForEvents(3);
        // Only slot 1 empties; slot 0 keeps its button and must still answer below.
        assertEquals("removed 1", events.get(2));
        factory.setSlot(0);
        assertEquals(0x9000, factory.getFirmwareVersionString().sw());
    }
}
