/*
 * Wraps a jSSC serial port: it opens the port at fixed settings, receives bytes through an event
 * listener, and either hands them to registered observers or parses them into a reply for the
 * current receive mode. A request starts with startReceive, which clears the target value, stamps
 * the start time and raises the wait flag. Bytes from the listener thread then fill time, version,
 * the unlock flag or the yes/no flag, and clear the flag when the reply ends. The caller polls
 * isWaitForData(), which also ends the wait with an error after 8000 ms. Only isWaitForData is
 * volatile among the fields shared by the two threads.
 */
package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Handles all serial communication over a Serial port.
 */
public class SerialConnection extends Observable implements ISerialConnection {
    /**
     * True while at least one observer is registered; serialEvent2 then forwards bytes and skips
     * parsing.
     */
    private boolean isObservable;
    /**
     * Raised by startReceive on the caller's thread and lowered by the listener thread when a
     * reply ends, or by the timeout check in isWaitForData().
     */
    public volatile boolean isWaitForData;
    public boolean isReceived;
    public String receivedData;
    /**
     * Set only by the timeout in isWaitForData() and cleared again by startReceive.
     */
    private boolean   isReceiveError = false;
    private boolean   open;
    private SerialParameters parameters;
    private SerialPort serialPort;
    private boolean   isUnlocked;
    /**
     * Collects reply characters in VERSION mode, holding at most 8 before the reply is treated as
     * complete.
     */
    private StringBuffer version;

    private int nFree;
    private int mFree;

    /**
     * Numeric version supplied to the constructor, separate from the text version read from the
     * device.
     */
    private int versionInt;
    private OutputStream myOs;
    private static final long RECEIVE_TIMEOUT_MS = 8000;
    private boolean isYES;
    /**
     * Accumulates decimal digits in TIME mode, so it must be reset before each request.
     */
    private long time;
    /**
     * Chooses how serialEvent2 parses bytes; startReceive sets it before raising the wait flag, so
     * the switches never see it unset while waiting.
     */
    private ReceiveMode receiveMode;

    @Override
    public boolean isReceiveError() {
        return isReceiveError;
    }

    @Override
    public boolean isWaitForData() {
        // Polling this method enforces the timeout. Once more than RECEIVE_TIMEOUT_MS (8000 ms)
        // has passed since startReceive while still waiting, the wait ends and isReceiveError is
        // set, so callers must keep calling it rather than read the field.
        if (isWaitForData && System.currentTimeMillis() - startReceiveTime > RECEIVE_TIMEOUT_MS) {
            Log.logger.log(Level.WARNING, "Error while receiving - " + receiveMode);
            switch (receiveMode) {
                case TIME:
                    Log.logger.log(Level.WARNING, "time = " + time);
                    break;
                case VERSION:
                    Log.logger.log(Level.WARNING, "version = " + version);
                    break;
                default:
                    try {
                        Log.logger.log(Level.WARNING, "receiveMode " + receiveMode + " not defined" +
                                "\nis.avail = " + serialPort.getInputBufferBytesCount());
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                    }
            }

            isWaitForData = false;
            isReceiveError  = true;
        }
        return isWaitForData;
    }

    @Override
    public ReceiveMode getReceiveMode() {
        return this.receiveMode;
    }

    @Override
    public boolean isUnlocked() {
        return isUnlocked;
    }

    public boolean isYes() {
        return isYES;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getVersion() {
        // Returns a String snapshot of the buffer at call time.
        return version + "";
    }

    @Override
    public void startReceive( ReceiveMode mode) {
        Log.logger.log(Level.INFO, "start receive - " + mode);
        receiveMode = mode;
        switch (receiveMode) {
            // TIME and VERSION results are built up incrementally and are cleared here; UNLOCK and
            // YESNO keep their old value until a byte arrives.
            case TIME:
                time = 0;
                break;
            case VERSION:
                version.setLength(0);
                break;
            default:
                break;
        }
        this.startReceiveTime = System.currentTimeMillis();

        // The volatile flag is written after the mode, the cleared value and the start time, so a
        // thread that sees it true also sees those writes.
        isWaitForData = true;
        isReceiveError = false;
    }

    /**
     * Creates a SerialConnection object and initilizes variables passed in as
     * params.
     *
     * @param parameters A SerialParameters object.
     * @param version The numeric version stored for this connection.
     */
    public SerialConnection(SerialParameters parameters,int version) {
        // The stream is built over this connection and handed out by getOs.
        this.myOs = new MyOutputStream(this);

        this.parameters = parameters;
        this.setVersionInt(version);
        this.version = new StringBuffer(20);
        this.open = false;
    }

    /**
     * Attempts to open the serial port named in the SerialParameters object
     * and registers the event listener. The connection is marked as open
     * only on success.
     *
     * @throws SerialConnectionException if the port or its parameters are
     *           refused.
     */
    @SuppressWarnings("resource")
    public void openConnection() throws SerialConnectionException {
        // A new SerialPort object is created on every call, for the name held in parameters.
        serialPort = new SerialPort(parameters.getPortName());
        try {
            if (serialPort.openPort()) {

                // Set serial port to 57600 bps, 8 data bits, 1 stop bit, no parity

                if (serialPort.setParams(SerialPort.BAUDRATE_57600,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE)) {
                    // The masks are separate bits, so adding them equals OR-ing them; Reader only
                    // acts on RXCHAR and RXFLAG events.
                    int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_RXFLAG
                            + SerialPort.MASK_CTS + SerialPort.MASK_DSR + SerialPort.MASK_RLSD;
                    serialPort.addEventListener(new Reader(), mask);
                    if (serialPort.isCTS()) {
                    }
                    if (serialPort.isDSR()) {
                    }
                    if (serialPort.isRLSD()) {
                    }
                    // These calls run for their effect of raising the RTS and DTR lines; their
                    // results are not used.
                    if (serialPort.setRTS(true)) {
                    }
                    if (serialPort.setDTR(true)) {
                    }

                } else {
                    // The port is closed before throwing so a parameter failure does not leave it
                    // open.
                    serialPort.closePort();
                    throw new SerialConnectionException("Setting parameters - Can't set selected parameters.");
                }
            } else {
                throw new SerialConnectionException("Port opening - Can't open port. Maybe port in use.");
            }
        } catch (SerialPortException e) {
            throw new SerialConnectionException(e.getMessage());
        }

        // Reached only when every step above succeeded, so open is never true after an exception.
        open = true;

    }

    /**
     * Closes the port and resets class level variables to initial values
     *
     */
    public void closeConnection() {
        // If port is alread closed just return.
        open = false;
        // serialPort is null before the first open and after a previous close, so a second call
        // returns here.
        if (serialPort == null) {
            return;
        }
        // Check to make sure sPort has reference to avoid a NPE.
        if (serialPort != null) {
            try {
                // The listener is removed before closing so no events arrive during close;
                // failures in either step are printed and closing continues.
                serialPort.removeEventListener();
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
            Log.logger.log(Level.INFO, "before port close");
            try {
                serialPort.closePort();
            } catch (SerialPortException e) {
                e.printStackTrace();
            }

            Log.logger.log(Level.INFO, "after port close");
            serialPort = null;
        }
    }

    /**
     * Sends a break signal of 1000 ms on the serial port.
     */
    public void sendBreak() {
        try {
            // Needs an open port, since serialPort is null before openConnection and after
            // closeConnection.
            serialPort.sendBreak(1000);
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    public void serialEvent2(byte[] bytes) {
        setChanged();
        // Observers always get the raw buffer first. While any observer is registered the parsing
        // below is skipped.
        notifyObservers(bytes);
        if (isObservable) {
            return;
        }
        Log.logger.log(Level.INFO, "serial event");

        // Bytes are signed, so b runs from -128 to 127 and -1 is the byte 0xFF, which stops the
        // rest of the buffer.
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b == -1)
                break;

            // Carriage returns are dropped in every mode, so a "\r\n" ending acts like "\n".
            if (b == '\r') {
            } else if (isWaitForData) {
                // Bytes that arrive while no request is waiting are discarded.
                switch (receiveMode) {
                    case TIME:
                        if (b == '\n') {
                            iter = 0;
                            this.receivetTimeMS = System.currentTimeMillis();
                            isWaitForData = false;
                        } else {
                            // Builds the number digit by digit; "123\n" gives 0, 1, 12, 123, and
                            // the newline ends the reply.
                            time = time * 10 + b - '0';
                            iter++;
                            // iter counts characters since the last newline and is reset only by
                            // one; going past 20 only logs, and parsing goes on.
                            if (iter > 20) {
                                Log.logger.log(Level.WARNING, "TIME read error");
                            }
                        }
                        break;
                    case VERSION:
                        if (b == '\n') {
                            iter = 0;
                            Log.logger.log(Level.INFO, "version length:" + version.length());
                            this.receivetTimeMS = System.currentTimeMillis();
                            isWaitForData = false;
                        } else {
                            version.append((char) b);
                            // The reply ends at a newline or at the eighth character, whichever
                            // comes first; bytes after that in the same buffer are ignored because
                            // the flag is now down.
                            if (version.length() >= 8) {
                                Log.logger.log(Level.INFO, "version length:" + version.length());
                                this.receivetTimeMS = System.currentTimeMillis();
                                isWaitForData = false;
                            }
                            iter++;
                            if (iter > 20) {
                                Log.logger.log(Level.WARNING, "VERSION read error");
                            }
                        }
                        break;
                    case UNLOCK:
                        Log.logger.log(Level.INFO, "UNLOCK received = " + b);
                        this.receivetTimeMS = System.currentTimeMillis();
                        // The first non-CR byte decides: '1' means unlocked, any other byte means
                        // locked.
                        if (b == '1') {
                            isWaitForData = false;
                            isUnlocked  = true;
                        } else {
                            isWaitForData = false;
                            isUnlocked  = false;
                        }
                        break;
                    case YESNO:
                        // Any byte ends the wait; '1' and '0' set the answer, and other bytes
                        // leave the previous value.
                        if (b == '1') {
                            isYES = true;
                        }
                        if (b == '0') {
                            isYES = false;
                        }
                        this.receivetTimeMS = System.currentTimeMillis();
                        isWaitForData = false;
                        break;
                }
            }
        }
    }

    /**
     * Character count for the current TIME or VERSION reply, shared by both modes.
     */
    private int iter = 0;

    private long startReceiveTime;
    private long receivetTimeMS;

    @Override
    public long getReceivetTimeMS() {
        // Milliseconds from startReceive to the last completed reply, e.g. start 1000 and reply
        // 1250 give 250; before a reply to the current request it still holds the old stamp, so it
        // can be negative.
        return this.receivetTimeMS - this.startReceiveTime;
    }
    @Override
    public int getNFree() {
        return nFree;
    }
    public int getMFree() {
        return mFree;
    }

    /**
     * Runs on the jSSC event thread, so everything serialEvent2 sets is written from that thread.
     */
    private class Reader implements SerialPortEventListener { 
        public void serialEvent(SerialPortEvent se) {
            Log.logger.log(Level.INFO, "serialEvent = " + se.getPortName());
            if (se.isRXCHAR() || se.isRXFLAG()) {
                // For RX events the event value is the number of bytes waiting.
                if (se.getEventValue() > 0) {
                    try {
                        // Reads exactly the byte count reported by the event. Read failures are
                        // logged and the bytes are lost.
                        byte[] buffer = serialPort.readBytes(se.getEventValue());
                        serialEvent2(buffer);
                    } catch (Exception e) {
                        Log.logger.log(Level.WARNING, "read error: " + e);
                    }
                }
            }
        }
    }

    /**
     * Only logs; the argument is not used.
     */
    public void ownershipChange(int i) {
        Log.logger.log(Level.INFO, "sbIn - PORT_OWNERSHIP_REQUESTED");
    }

    @Override
    public void setConnectionParameters() throws SerialConnectionException {
    }


    /**
     * Registers an observer. Once an observer is registered, received bytes
     * are only passed on to the observers.
     *
     * @param o The observer to add.
     */
    @Override
    public synchronized void addObserver(Observer o) {
        // The flag is set before the observer is added, so parsing stops from the next buffer on.
        isObservable = true;
        super.addObserver(o);
    }

    @Override
    public void addSerialEventObserver(Observer o) {
        this.addObserver(o);
    }

    @Override
    public void close() {
        // Closing is handed to the ConnectionManager singleton, keyed by the port name.
        ConnectionManager.getInstance().close(parameters.getPortName());
    }

    @Override
    public void removeSerialEventObserver(Observer o) {
        super.deleteObserver(o);
        // Recomputed rather than cleared, so parsing resumes only when the last observer is gone.
        isObservable = countObservers() > 0;
    }

    @Override
    public int getVersionInt() {
        return versionInt;
    }

    public void setVersionInt(int versionInt) {
        this.versionInt = versionInt;
    }

    @Override
    public void sendByte(byte b) throws SerialPortException {
        // Writes straight to the port, apart from any receive state.
        serialPort.writeByte(b);
    }

    @Override
    public void sendByte(char ch) throws SerialPortException {
        // The cast keeps the low 8 bits of the char, so characters above 0xFF lose their high
        // bits.
        serialPort.writeByte((byte)ch);
    }

    @Override
    public OutputStream getOs() {
        return myOs;
    }

    /**
     * Forwards each typed key character to the given stream, logging write failures instead of
     * throwing.
     */
    class KeyHandler extends KeyAdapter {
        OutputStream os;

        public KeyHandler(OutputStream os) {
            this.os = os;
        }

        public void keyTyped(KeyEvent event) {
            char newCharacter = event.getKeyChar();
            try {
                // OutputStream.write(int) writes only the low 8 bits of the character code.
                os.write(newCharacter);
            } catch (IOException e) {
                Log.logger.log(Level.WARNING, "OutputStream write error: " + e);
            }
        }

    }}
