/*
 * Manages one USB serial link and a request and reply exchange over it. init_port takes the first
 * attached USB device, requests permission, probes a driver and keeps that driver's first port in
 * the static sPort. open_sPort opens the port and sets the static is_open flag. sendCommand and
 * sendCommandHandshake write under lock and then wait on syncObject for up to commandTimeout
 * milliseconds. Meanwhile the reader started by startIoManager passes incoming bytes through
 * mListener to updateReceivedData, which fills answer and notifies. The volatile waiting flags are
 * the state both threads read to decide what incoming bytes mean. The protocol helpers frame
 * commands with an address, an XOR checksum and a trailing asterisk, and convert numbers to and
 * from fixed-width text.
 */
package ralnoNor;

import android.app.Activity;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import src.com.hoho.android.usbserial.examples.MainActivity;

public class SerialConnectionManager {

    /**
     * When true, errors, timeouts and unsolicited bytes are also passed to show_text; the Log
     * calls run regardless.
     */
    private static boolean debug = false;

    /**
     * Static, so every instance shares one port and one open flag.
     */
    private static UsbSerialPort sPort = null;
    private static boolean is_open = false;

    private UsbDevice device;
    private UsbManager manager;
    private MainActivity mainActivity;
    private Activity activity;
    private SerialInputOutputManager mSerialIoManager;
    private PendingIntent mPermissionIntent;

    /**
     * Holds the last text given to show_text, which includes status and error messages, not only
     * device data.
     */
    private String lastReceivedLine = "";
    /**
     * Milliseconds each wait on syncObject may last, for the handshake and for the answer alike.
     */
    private int commandTimeout = 150;
    /**
     * Serializes handshake and command exchanges, so only one caller at a time sets the flags,
     * clears answer and waits.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * These flags are written by the calling thread and read on the reader thread. Each is set
     * before the write, so a fast reply is not treated as raw data.
     */
    private volatile boolean waitingForAnswer = false;
    private volatile boolean waitingForHandshake = false;
    private volatile boolean waitForCurrentId = false;
    private volatile String answer = "";
    /**
     * Both the waiting caller and updateReceivedData synchronize on this monitor for wait and
     * notify.
     */
    private Object syncObject = new Object();
    /**
     * Single thread, so a reader submitted while another still runs is queued behind it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();



    /**
     * Only stores the activity. manager and mPermissionIntent must be set through their setters
     * before init_port or open_sPort, which use manager directly.
     */
    public SerialConnectionManager(Activity activity) {
        this.activity = activity;
    }

    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    public String getLastReceivedLine() {
        return lastReceivedLine;
    }

    public void setLastReceivedLine(String lastReceivedLine) {
        this.lastReceivedLine = lastReceivedLine;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        SerialConnectionManager.debug = debug;
    }

    public int getCommandTimeout() {
        return commandTimeout;
    }

    public void setCommandTimeout(int commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public static UsbSerialPort getsPort() {
        return sPort;
    }

    public static void setsPort(UsbSerialPort sPort) {
        SerialConnectionManager.sPort = sPort;
    }

    public static boolean is_open() {
        return is_open;
    }

    public static void setIs_open(boolean is_open) {
        SerialConnectionManager.is_open = is_open;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public UsbManager getManager() {
        return manager;
    }

    public void setManager(UsbManager manager) {
        this.manager = manager;
    }

    public SerialInputOutputManager getmSerialIoManager() {
        return mSerialIoManager;
    }

    public void setmSerialIoManager(SerialInputOutputManager mSerialIoManager) {
        this.mSerialIoManager = mSerialIoManager;
    }

    public PendingIntent getmPermissionIntent() {
        return mPermissionIntent;
    }

    public void setmPermissionIntent(PendingIntent mPermissionIntent) {
        this.mPermissionIntent = mPermissionIntent;
    }

    public Lock getLock() {
        return lock;
    }

    public boolean isWaitingForAnswer() {
        return waitingForAnswer;
    }

    public void setWaitingForAnswer(boolean waitingForAnswer) {
        this.waitingForAnswer = waitingForAnswer;
    }

    public boolean isWaitingForHandshake() {
        return waitingForHandshake;
    }

    public void setWaitingForHandshake(boolean waitingForHandshake) {
        this.waitingForHandshake = waitingForHandshake;
    }

    public boolean isWaitForCurrentId() {
        return waitForCurrentId;
    }

    public void setWaitForCurrentId(boolean waitForCurrentId) {
        this.waitForCurrentId = waitForCurrentId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public Object getSyncObject() {
        return syncObject;
    }

    public void setSyncObject(Object syncObject) {
        this.syncObject = syncObject;
    }

    public ExecutorService getmExecutor() {
        return mExecutor;
    }

    /**
     * Sends the single ENQ byte 0x05 and waits for the device to return 0x05. Returns true only if
     * updateReceivedData cleared waitingForHandshake before the wait ended. A timeout leaves the
     * flag set and yields false. The lock is released on every return path.
     */
    private boolean handshake(){
        lock.lock();
        Log.i("ALEC", "Started handshake command on thread " + Long.toString(Thread.currentThread().getId()));
        boolean res = true;
        waitingForHandshake = true;
        //send command (only ENQ control character)
        byte h[] = {(byte) 0x05};
        try {
            sPort.write(h, 100);
        } catch (Exception e) {
            Log.i("ALEC", "sPort write failed on thread " + Long.toString(Thread.currentThread().getId()));
            lock.unlock();
            waitingForHandshake = false;
            if (debug)
                show_text("Error sending to device\n" + e.getMessage() + "\n");
            return false;
        }
        //wait for answer
        synchronized (syncObject) {
            try {
                Log.i("ALEC", "syncObject wait for Handshake on thread " + Long.toString(Thread.currentThread().getId()));
                // The wait ends on notify or at the timeout. The flag checked below, not how the
                // wait ended, decides the result.
                syncObject.wait(commandTimeout);

            } catch (Exception e) {
                Log.i("ALEC", "syncObject wait for Handshake failed on thread " + Long.toString(Thread.currentThread().getId()));
                waitingForHandshake = false;
                if(debug)
                    show_text("Interrupt while waiting for answer - " + e.toString() + "\n");
                answer = "";
            }
        }
        //check timeout
        if (waitingForHandshake) {
            waitingForHandshake = false;
            Log.i("ALEC", "No handshake received on thread " + Long.toString(Thread.currentThread().getId()));
            res = false;
            if(debug)
                show_text("No handshake received\n");
        }
        lock.unlock();
        return res;
    }

    public String sendCommand(String cmd) {
        if(sPort != null) {
            if(getsPort() != null && !is_open())
                open_sPort();
            lock.lock();
            Log.i("SERIAL", "Sending cmd: " + cmd + " on thread " + Long.toString(Thread.currentThread().getId()));
            answer = "";
            waitingForAnswer = true;
            cmd += "\r";
            while (cmd.length() != 0) {
                try {
                    // write returns how many bytes were sent, and substring drops them, so a
                    // partial write resends only the rest. If 3 of 9 are sent, the last 6 go next.
                    int x = sPort.write(cmd.getBytes(), 100);
                    cmd = cmd.substring(x);
                } catch (Exception e) {
                    lock.unlock();
                    waitingForAnswer = false;
                    if (debug) show_text("Error sending to device\n" + e.getMessage() + "\n");
                    return "";
                }
            }
            synchronized (syncObject) {
                try {
                    Log.i("SERIAL", "syncObject wait for Answer on thread " + Long.toString(Thread.currentThread().getId()));
                    syncObject.wait(commandTimeout);
                } catch (Exception e) {
                    waitingForAnswer = false;
                    if (debug) {
                        Log.i("SERIAL", "Interrupt while waiting for answer");
                        show_text("Interrupt while waiting for answer - " + e.toString() + "\n");
                    }
                    answer = "";
                }
            }
            // Still waiting means no CR-terminated reply came in time. Any partial text is
            // discarded so the caller gets "".
            if (waitingForAnswer) {
                Log.i("SERIAL", "Timeout receiving response from device");
                if(debug)
                    show_text("Timeout receiving response from device\n");
                waitingForAnswer = false;
                answer = "";
            }
            // Read before unlocking, as the next command clears answer once it holds the lock.
            String reply = answer;
            lock.unlock();

            return reply;
        }
        else{
            Log.i("ALEC", "Serial port not connected");
            show_text("Serial Port Not Connected");
            return "";
        }
    }

    /**
     * Runs the ENQ exchange first and sends the command only when the device echoes it; otherwise
     * returns "" without sending. The lock is not held between the two steps.
     */
    public String sendCommandHandshake(String cmd){
        if(sPort != null) {
            if (getsPort() != null && !is_open())
                open_sPort();
            if (handshake()) {
                return sendCommand(cmd);
            } else {
                return "";
            }
        }else{
            Log.i("ALEC", "Serial port not connected");
            show_text("Serial Port Not Connected");
            return "";
        }
    }

    /**
     * Does nothing when no reader is running. The reference is cleared so the next start creates a
     * new manager.
     */
    public void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Does nothing until sPort is set, so init_port must find a port first.
     */
    public void startIoManager(SerialInputOutputManager.Listener mListener) {
        if (sPort != null) {
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Restarts the reader with mListener, which routes incoming bytes to updateReceivedData.
     */
    public void onDeviceStateChange() {
        stopIoManager();
        startIoManager(mListener);
    }

    /**
     * Runs on the reader thread. A pending handshake takes precedence, and only the first byte is
     * checked. Any byte other than 0x05 is ignored and the handshake times out. While an answer is
     * awaited, chunks accumulate until the text ends in CR. For example, "OK" then "\r" yields
     * "OK\r", and only the second chunk notifies.
     */
    public void updateReceivedData(byte[] data) {
        if(waitingForHandshake){
            //consume proper bytes of handshake
            if(data.length > 1)
                show_text("more than one byte received while waiting for handshake\n");
            if(data[0] == 0x05){
                waitingForHandshake = false;
                synchronized (syncObject){
                    Log.i("ALEC", "updateReceivedData syncObject notify Handshake on thread " + Long.toString(Thread.currentThread().getId()));
                    syncObject.notify();
                }
            }
        }
        else{
            if(waitingForAnswer){
                synchronized (syncObject) {
                    // Appending inside the monitor keeps answer consistent with the notify that
                    // follows.
                    answer += new String(data);
                    //answer ends with <CR>
                    if (answer.charAt(answer.length() - 1) == 0x0D) {
                        waitingForAnswer = false;
                        Log.i("ALEC", "updateReceivedData syncObject notify Answer on thread " + Long.toString(Thread.currentThread().getId()));
                        syncObject.notify();
                    }
                }
            } else if (debug)
                show_text("RAW DATA = "+new String(data)+"\n");

        }
    }

    /**
     * Uses only the first device in the map's iteration order; with no device attached, nothing
     * changes. The permission result arrives later through mPermissionIntent, so opening may still
     * fail here.
     */
    public void init_port() {

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            manager.requestPermission(device, mPermissionIntent);
            printDeviceInfo();

            // Probe the driver of the first attached device.
            UsbSerialProber prober = UsbSerialProber.getDefaultProber();

            // probeDevice returns null when no known driver matches the device.
            UsbSerialDriver sDriver = prober.probeDevice(device);

            // Only the driver's first port is used. A device that no driver serves leaves sPort
            // unset.
            if (sDriver != null)
                sPort = sDriver.getPorts().get(0);
        }
    }

    /**
     * Records the text even when no MainActivity is set, so getLastReceivedLine still reports it.
     */
    public void show_text(String t){
        lastReceivedLine = t;
        if(mainActivity != null) {
            mainActivity.show_text(t);
        }
    }

    /**
     * Requires sPort to be set. If openDevice returns null, is_open keeps its previous value. On
     * an IOException the port is closed and sPort cleared, so commands report no port until
     * init_port runs again.
     */
    public void open_sPort(){
        UsbDeviceConnection connection = manager.openDevice(sPort.getDriver().getDevice());
        if (connection == null) {
            // You probably need to call UsbManager.requestPermission(driver.getDevice(), ..)
            show_text("Opening device failed\n");
        }
        else {
            try {
                sPort.open(connection);
                // 115200 baud, 8 data bits, 1 stop bit, no parity.
                sPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                Log.i("ALEC", "Port opened");
            } catch (IOException e){
                show_text("Error setting up device: " + e.getMessage());
                is_open = false;
                try {
                    sPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                sPort = null;
                is_open = false;
                Log.i("ALEC", "Failed to open port");
                show_text("Failed to open serial port");
                return;
            }
            is_open = true;
        }
    }

    /**
     * Keeps sPort, so the next sendCommand sees is_open false and reopens the same port.
     */
    public void close_sPort(){
        if(sPort != null){
            try {
                sPort.close();
            } catch (IOException e) {
                // ignore ..
            }
            is_open = false;
        }
    }

    /**
     * Builds one multi-line text from the USB descriptor fields and shows it through show_text.
     */
    private void printDeviceInfo(){
        if(device == null) {
            show_text("Not connected\n");
        }
        else{
            String s = "";
            s+= "DeviceID: " + device.getDeviceId() + "\nDeviceName: " + device.getDeviceName() + "\n" +
                    "DeviceClass: " + device.getDeviceClass() + " - " + "DeviceSubClass: " + device.getDeviceSubclass() + "\n" +
                    "VendorID: " + device.getVendorId() + "\n" +
                    "ProductID: " + device.getProductId() + "\n";
            show_text(s);
        }
    }

    /* *******************************************************************
                             PROTOCOL COMMANDS
        ********************************************************************
     */

    public String appendID(String command, int ID){
        // For ID 1 and command "RS", s is "@01RS". XOR of 0x40, 0x30, 0x31, 0x52 and 0x53 is 0x40,
        // giving "@01RS40*". A negative ID returns the command plus "*" with no address or
        // checksum.
        if(ID >= 0){
            String s = "@"+htoa2(ID)+command;
            s+=htoa2(compute_FCS(s))+"*";
            return s;
        }
        return command+"*";
    }

    /**
     * XOR of every character; an empty string gives 0. The mask keeps the low byte, since
     * characters above 0xFF could set higher bits.
     */
    public int compute_FCS(String string) {
        int result = 0;
        for (int i = 0; i < string.length(); i++)
        {
            result = result ^ string.charAt(i);
        }
        /* Return the result. Must be 255 max. */
        return (result & 0xFF);
    }

    /**
     * Low byte as two uppercase hex digits: 10 gives "0A", and 300 (0x12C) gives "2C".
     */
    public String htoa2(int hexnum)
    {
        String answer = Integer.toHexString(hexnum & 0xFF).toUpperCase();
        while(answer.length() < 2)
            answer = "0" + answer;

        return answer;
    }

    /**
     * Low 16 bits as four uppercase hex digits: 255 gives "00FF".
     */
    public String htoa4(int hexnum)
    {
        String answer = Integer.toHexString(hexnum & 0xFFFF).toUpperCase();
        while(answer.length() < 4)
            answer = "0" + answer;

        return answer;
    }

    /**
     * Unmasked, so a negative value prints its full two's complement form: -1 gives "FFFFFFFF",
     * and 26 gives "0000001A".
     */
    public String htoa8(int hexnum)
    {
        String answer = Integer.toHexString(hexnum).toUpperCase();
        while(answer.length() < 8)
            answer = "0" + answer;

        return answer;
    }

    /**
     * Zero-pads a decimal to two characters. Any result longer than two becomes "00": 7 gives
     * "07", 123 gives "00", and -5 stays "-5".
     */
    public String itoa2(int num)
    {
        String answer = Integer.toString(num).toUpperCase();
        while(answer.length() < 2)
            answer = "0" + answer;
        if(answer.length() > 2)
            answer = "00";
        return answer;

    }

    /**
     * Same rule with four characters: 42 gives "0042", and 12345 gives "0000".
     */
    public String itoa4(int num)
    {
        String answer = Integer.toString(num).toUpperCase();
        while(answer.length() < 4)
            answer = "0" + answer;
        if(answer.length() > 4)
            answer = "0000";
        return answer;

    }

    /**
     * Parses hex, so "1A" gives 26. Null or invalid text also yields 0, which cannot be told apart
     * from "0".
     */
    public int atoh(String s)
    {
        int data = 0;
        try {
            data = Integer.parseInt(s, 16);
        }
        catch (Exception e) {
        }
        return data;
    }

    /**
     * Parses only the first four characters: "00FF99" gives 255. A shorter string throws inside
     * the try and yields 0.
     */
    public int atoh4(String s) {
        int data = 0;
        try {
            data = Integer.parseInt(s.substring(0, 4), 16);
        } catch (Exception e) {
        }
        return data;
    }

    /* ********************************************************************
               SERIAL MANAGER
       ********************************************************************
     */

    private SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

        // Called when the reader loop stops with an error. The port is closed and is_open cleared
        // so the next command reopens it through open_sPort; sPort itself is kept.
        @Override
        public void onRunError(Exception e) {
            show_text("Runner stopped.\n");
            // Closes the port when the reader stops with an error, so the next command reopens it.
            try{ sPort.close(); }catch (Exception ignored){}
            is_open = false;
        }

        // Called on the reader thread for each chunk read from the port.
        @Override
        public void onNewData(final byte[] data) {
            updateReceivedData(data);
        }
    };

}
