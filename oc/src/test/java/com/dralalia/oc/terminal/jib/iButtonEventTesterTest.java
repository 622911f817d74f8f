/*
 * Starts iButtonEventTester on com1, where two Java iButtons sit, and captures System.out in a
 * byte buffer to compare its lines. Once both inserts are printed it removes button 1 and expects
 * only that removal, after helper lines beginning Getting, Setting, internalReset or getCardID are
 * stripped. stop restores the console, unhooks the tester, shuts OpenCard down and puts button 1
 * back.
 */
package com.dralalia.oc.terminal.jib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.After;
import org.junit.Test;

/** The event tester on part two's factory, with two Java iButtons on the bus. */
public class iButtonEventTesterTest {
    final iButtonEventTester tester = new iButtonEventTester();
    /**
     * Collects everything printed; the test reads it from its own thread while events may print
     * from others.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real console, kept so that stop can restore it.
     */
    final PrintStream out = System.out;

    @After
    public void stop() throws Exception {
        // Restored first, so anything printed during shutdown reaches the console again.
        System.setOut(out);
        CardTerminalRegistry.getRegistry().removeCTListener(tester);
        SmartCard.shutdown();
        System.clearProperty("OpenCard.terminals");
        sim.Adapter.get("com1").getJavaButton(1).setPresent(true);
    }

    void waitFor(String text) throws Exception {
        // Up to 300 checks 50 ms apart, about 15 seconds, before the assertion names the text that
        // never came.
        for (int i = 0; i < 300 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + text, printed.toString().contains(text));
    }

    @Test
    public void printsEachSlotsInsertAndRemove() throws Exception {
        System.setProperty("OpenCard.terminals",
            iButtonCardTerminalFactoryTest.FACTORY + "|iButtonAdapter|iBUTTON_PORT_TYPE_SERIAL|com1");
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(printed, true));
        tester.setup("");
        // Waiting for card 1 is enough, since the expected output has card 0 inserted before it.
        waitFor("card 1 inserted");
        sim.Adapter.get("com1").getJavaButton(1).setPresent(false);
        waitFor("card 1 removed");
        assertEquals("No applet installed\ncard 0 inserted\nNo applet installed\ncard 1 inserted\ncard 1 removed\n",
            printed.toString().replaceAll("(?m)^(Getting|Setting|internalReset|getCardID).*\n", ""));
    }
}
