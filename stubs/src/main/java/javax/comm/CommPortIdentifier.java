/*
 * Stand-in for javax.comm (the serial port API), written for this project's callers only.
 * The ports listed are the simulated adapters of sim.Adapter: com1 by default, more with the
 * system property sim.ports (names separated by commas).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import sim.Adapter;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private static Map<String, CommPortIdentifier> ports;

    private final String name;
    private final Adapter device;
    private final Vector<CommPortOwnershipListener> listeners = new Vector<CommPortOwnershipListener>();
    private String owner;
    private CommPort openPort;

    private CommPortIdentifier(String name, Adapter device) {
        this.name = name;
        this.device = device;
    }

    private static synchronized Map<String, CommPortIdentifier> ports() {
        if (ports == null) {
            ports = new LinkedHashMap<String, CommPortIdentifier>();
            for (Adapter adapter : Adapter.all()) {
                ports.put(adapter.getName(), new CommPortIdentifier(adapter.getName(), adapter));
            }
        }
        return ports;
    }

    public static Enumeration getPortIdentifiers() {
        return new Vector<CommPortIdentifier>(ports().values()).elements();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        // Every port reports PORT_SERIAL in this stub, while javax.comm reports each port's own
        // type, such as PORT_PARALLEL.
        return PORT_SERIAL;
    }

    Adapter device() {
        return device;
    }

    public synchronized boolean isCurrentlyOwned() {
        return owner != null;
    }

    public synchronized String getCurrentOwner() {
        return owner;
    }

    public void addPortOwnershipListener(CommPortOwnershipListener listener) {
        listeners.addElement(listener);
    }

    public void removePortOwnershipListener(CommPortOwnershipListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Asks the owner to give the port up (PORT_OWNERSHIP_REQUESTED) if it is owned, and waits up
     * to timeout ms for that; then opens it for appName and tells the listeners PORT_OWNED.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        if (isCurrentlyOwned()) {
            fire(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
            long end = System.currentTimeMillis() + timeout;
            while (isCurrentlyOwned() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        CommPort port;
        synchronized (this) {
            if (owner != null) {
                throw new PortInUseException(owner);
            }
            owner = appName;
            port = new SerialPort(this) {
                void deviceReset() {
                    device.powerOnReset();
                }
            };
            openPort = port;
        }
        fire(CommPortOwnershipListener.PORT_OWNED);
        return port;
    }

    void released(CommPort port) {
        synchronized (this) {
            if (openPort != port) {
                return;
            }
            openPort = null;
            owner = null;
        }
        fire(CommPortOwnershipListener.PORT_UNOWNED);
    }

    private void fire(int type) {
        for (Object listener : listeners.toArray()) {
            ((CommPortOwnershipListener) listener).ownershipChange(type);
        }
    }
}
