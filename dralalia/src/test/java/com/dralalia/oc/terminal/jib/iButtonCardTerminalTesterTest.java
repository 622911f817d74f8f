/*
 * Runs iButtonCardTerminalTester.main as from the command line and searches what it prints. On
 * com1, and with no arguments, the firmware version string must appear. On com7, which has no
 * simulated adapter, the driver's open error must appear and no version.
 */
package com.dralalia.oc.terminal.jib;

import static com.dralalia.TestSupport.output;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The terminal tester program, run as a user runs it. */
public class iButtonCardTerminalTesterTest {
    /**
     * Returns the text that main printed, for the contains checks.
     */
    static String run(final String... args) throws Exception {
        return output(() -> iButtonCardTerminalTester.main(args));
    }

    @Test
    public void printsTheFirmwareVersionStringOnAPortAndByTheParallelScan() throws Exception {
        for (String out : new String[] {run("com1"), run()}) {
            assertTrue(out, out.contains("Get FVS Response:"));
            assertTrue(out, out.contains("FVS:iButton"));
        }
    }

    @Test
    public void aPortWithNoAdapterEndsWithTheDriversMessage() throws Exception {
        String out = run("com7");
        assertTrue(out, out.contains("Unable to open port com7"));
        assertTrue(out, !out.contains("FVS:"));
    }
}
