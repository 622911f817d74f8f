/*
 * Stand-in for javax.comm (the serial port API), written for this project's callers only.
 */
package javax.comm;

public abstract class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;
    public static final int FLOWCONTROL_NONE = 0;

    private boolean dtr;
    private boolean rts;

    SerialPort(CommPortIdentifier identifier) {
        super(identifier);
    }

    /** The simulated adapter does not compare baud rates. */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
    }

    /** Dropping DTR and RTS together takes the adapter's power: it comes back reset. */
    public void setDTR(boolean dtr) {
        this.dtr = dtr;
        powerCheck();
    }

    public void setRTS(boolean rts) {
        this.rts = rts;
        powerCheck();
    }

    private void powerCheck() {
        if (!dtr && !rts) {
            clearReceived();
            deviceReset();
        }
    }

    abstract void deviceReset();

    /**
     * The mode is ignored in this stub, while javax.comm applies it to the port.
     */
    public void setFlowControlMode(int mode) {
    }
}
