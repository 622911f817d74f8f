package com.dralalia;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/** Waiting for the registry's poller, and capturing what a program prints. */
public class TestSupport {
    public interface Action {
        void run() throws Exception;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15 s. A condition that is already true returns without
        // sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Shared by all callers. printed() throws until output() has run at least once.
     */
    private static ByteArrayOutputStream captured;

    /** What the action printed, from any thread; printed() reads it while the action runs. */
    public static String output(Action action) throws Exception {
        PrintStream out = System.out;
        captured = new ByteArrayOutputStream();
        // Autoflush, so printed() sees each println while the action is still running.
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action does not leave System.out redirected.
            System.setOut(out);
        }
        return printed();
    }

    public static String printed() {
        return captured.toString();
    }

    /** The first Java iButton that iButtonFactory finds on com1, selected. */
    public static com.dralalia.jib.JibButton selectedJavaButton(Access access) {
        access.SetAdapterType(0, "com1");
        assertTrue(access.iBSetup(1));
        com.dralalia.jib.JibButton button =
            (com.dralalia.jib.JibButton) new iButtonFactory(access).getButtons(22, "JiB").nextElement();
        assertTrue(button.select());
        return button;
    }

    public static sim.JavaButton javaButton(int index) {
        return sim.Adapter.get("com1").getJavaButton(index);
    }
}
