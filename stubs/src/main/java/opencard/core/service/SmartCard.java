/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.service;

import java.util.Enumeration;
import java.util.StringTokenizer;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;

/** Starts and stops OpenCard for the process. */
public class SmartCard {
    private static boolean started = false;

    public static synchronized boolean isStarted() {
        return started;
    }

    /**
     * Reads the system property OpenCard.terminals: entries separated by white space, each
     * factoryClass|name|type|address. Each factory is loaded and makes its terminals from the
     * fields after the class name.
     */
    public static synchronized void start() throws CardTerminalException, ReflectiveOperationException {
        // Only the system property is read in this stub; OpenCard also takes OpenCard.terminals
        // from opencard.properties files.
        String terminals = System.getProperty("OpenCard.terminals", "");
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        for (StringTokenizer entries = new StringTokenizer(terminals); entries.hasMoreTokens(); ) {
            String[] fields = entries.nextToken().split("\\|");
            CardTerminalFactory factory =
                (CardTerminalFactory) Class.forName(fields[0]).getDeclaredConstructor().newInstance();
            factory.open();
            String[] info = new String[fields.length - 1];
            System.arraycopy(fields, 1, info, 0, info.length);
            factory.createCardTerminals(registry, info);
        }
        started = true;
    }

    /** Removes every terminal. */
    public static synchronized void shutdown() throws CardTerminalException {
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        for (Enumeration e = registry.getCardTerminals(); e.hasMoreElements(); ) {
            registry.remove((CardTerminal) e.nextElement());
        }
        started = false;
    }
}
