/*
 * Stand-in for javax.comm (the serial port API), written for this project's callers only.
 * A port's bytes go to the simulated 1-Wire adapter behind it (sim.Adapter), whose answers
 * come back on the input stream.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public abstract class CommPort {
    protected String name;
    private final CommPortIdentifier identifier;
    private final LinkedList<Integer> received = new LinkedList<Integer>();
    private int receiveTimeout = 0;
    private boolean closed;

    CommPort(CommPortIdentifier identifier) {
        this.identifier = identifier;
        this.name = identifier.getName();
    }

    public String getName() {
        return name;
    }

    /** Called by the device behind the port with each byte it answers. */
    void deliver(int value) {
        synchronized (received) {
            received.addLast(value & 0xFF);
            received.notifyAll();
        }
    }

    /** Drops the answers not yet read, as a powered-down device sends none. */
    void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    public InputStream getInputStream() throws IOException {
        return new InputStream() {
            public int read() throws IOException {
                synchronized (received) {
                    // With the timeout never enabled (0), an empty port gives -1 at once in this
                    // stub, while javax.comm blocks until a byte arrives when no timeout is
                    // enabled.
                    long end = System.currentTimeMillis() + receiveTimeout;
                    while (received.isEmpty() && !closed) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            return -1;
                        }
                        try {
                            received.wait(left);
                        } catch (InterruptedException e) {
                            return -1;
                        }
                    }
                    return received.isEmpty() ? -1 : received.removeFirst();
                }
            }

            public int available() {
                synchronized (received) {
                    return received.size();
                }
            }
        };
    }

    public OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            public void write(int value) throws IOException {
                if (closed) {
                    throw new IOException("port " + name + " is closed");
                }
                for (int answer : identifier.device().write(value & 0xFF)) {
                    deliver(answer);
                }
            }
        };
    }

    /** Reads return whatever has arrived; the threshold is not needed to do that. */
    public void enableReceiveThreshold(int threshold) {
    }

    public void enableReceiveTimeout(int milliseconds) {
        receiveTimeout = milliseconds;
    }

    public void close() {
        if (!closed) {
            closed = true;
            synchronized (received) {
                received.notifyAll();
            }
            identifier.released(this);
        }
    }
}
