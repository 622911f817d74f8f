/*
 * Stand-in for javax.comm (the serial port API), written for this project's callers only.
 */
package javax.comm;

public class PortInUseException extends Exception {
    public String currentOwner;

    public PortInUseException(String currentOwner) {
        super("Port currently owned by " + currentOwner);
        this.currentOwner = currentOwner;
    }
}
