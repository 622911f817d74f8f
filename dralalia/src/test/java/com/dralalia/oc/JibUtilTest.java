/*
 * Checks JibUtil's insert and remove events for button 0 through RecordingListener, whose kinds
 * list gives the order and whose events list keeps the JibEvent objects. In native mode the insert
 * event's channel must carry commands through a JibAPI, and the removal event has no channel. In
 * OpenCard mode the terminal comes from the OpenCard.terminals entry that is set before polling
 * starts. stop clears that property and restores button 0 for the next test.
 */
package com.dralalia.oc;

import static com.dralalia.TestSupport.javaButton;
import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import opencard.core.terminal.CardTerminalRegistry;

import org.junit.After;
import org.junit.Test;

/** JibUtil's events for the button in slot 0, in native and in OpenCard mode. */
public class JibUtilTest {
    final RecordingListener listener = new RecordingListener();
    final List<JibEvent> events = listener.events;
    final List<String> kinds = listener.kinds;
    JibUtil util;

    @After
    public void stop() {
        util.shutDown();
        CardTerminalRegistry.getRegistry().removeCTListener(util);
        System.clearProperty("OpenCard.terminals");
        javaButton(0).setPresent(true);
    }

    @Test
    public void nativeModeOnAPortGivesEventsWithAWorkingChannel() throws Exception {
        util = new JibUtil("com1");
        util.addJiBListener(listener);
        util.startPolling();
        waitFor("insert", () -> kinds.size() == 1);
        assertEquals("inserted", kinds.get(0));
        // The insert event's channel alone is enough to build a working API.
        JibAPI api = new JibAPI(events.get(0).getChannel());
        assertEquals(0x9000, api.getFirmwareVersionString().sw());
        assertArrayEquals(new String[16], util.getCardApplets());

        javaButton(0).setPresent(false);
        waitFor("removal", () -> kinds.size() == 2);
        assertEquals("removed", kinds.get(1));
        // The removal event's channel is null, so a listener cannot send through it.
        assertNull(events.get(1).getChannel());
    }

    @Test
    public void openCardModeListensToTheTerminalsOpenCardStarts() throws Exception {
        // SmartCard.start hands the factory the fields after the class name: terminal name, model
        // and port.
        System.setProperty("OpenCard.terminals",
            "com.dralalia.oc.terminal.jib.iButtonCardTerminalFactory|iButtonTerminal|DS1402|com1");
        util = new JibUtil();
        util.addJiBListener(listener);
        // true starts in OpenCard mode, which reads the property set above.
        util.startPolling(true);
        waitFor("insert", () -> kinds.size() == 1);
        assertEquals(0x9000, util.getATR().sw());
    }
}
