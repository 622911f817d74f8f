/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.event.CTListener;

/**
 * The one registry of the process: the terminals, the listeners to card events, and a daemon
 * thread that polls each pollable every poll interval.
 */
public class CardTerminalRegistry {
    private static final CardTerminalRegistry registry = new CardTerminalRegistry();

    private final Vector<CardTerminal> terminals = new Vector<CardTerminal>();
    private final Vector<CTListener> listeners = new Vector<CTListener>();
    private final Vector<Pollable> pollables = new Vector<Pollable>();
    private int pollInterval = 500;
    private Thread poller;

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    /** Registers the terminal and opens it. */
    public void add(CardTerminal terminal) throws CardTerminalException {
        terminals.addElement(terminal);
        terminal.open();
    }

    /** Closes the terminal and drops it. */
    public void remove(CardTerminal terminal) throws CardTerminalException {
        terminals.removeElement(terminal);
        if (terminal instanceof Pollable) {
            removePollable((Pollable) terminal);
        }
        terminal.close();
    }

    public Enumeration getCardTerminals() {
        return new Vector<CardTerminal>(terminals).elements();
    }

    public void addCTListener(CTListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeCTListener(CTListener listener) {
        listeners.removeElement(listener);
    }

    Vector<CTListener> listeners() {
        return listeners;
    }

    public void setPollInterval(int milliseconds) {
        pollInterval = milliseconds;
    }

    public synchronized void addPollable(Pollable pollable) {
        if (!pollables.contains(pollable)) {
            pollables.addElement(pollable);
        }
        if (poller == null) {
            poller = new Thread("CardTerminalRegistry poller") {
                public void run() {
                    pollLoop();
                }
            };
            poller.setDaemon(true);
            poller.start();
        }
    }

    public synchronized void removePollable(Pollable pollable) {
        pollables.removeElement(pollable);
    }

    private void pollLoop() {
        while (true) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                return;
            }
            for (Object pollable : pollables.toArray()) {
                try {
                    ((Pollable) pollable).poll();
                } catch (Exception e) {
                    // a failed poll is tried again at the next interval
                }
            }
        }
    }
}
