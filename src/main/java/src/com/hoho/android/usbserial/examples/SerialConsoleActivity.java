/*
 * Runs a console for a serial device attached over USB host: it takes the first attached USB
 * device, requests permission, probes a driver and opens the driver's first port at 115200 baud, 8
 * data bits, one stop bit, no parity. A SerialInputOutputManager on a single-thread executor reads
 * the port and passes each chunk to the UI thread. There, updateReceivedData either completes a
 * pending handshake or command reply or prints the bytes raw. Worker threads send commands ended
 * by a carriage return, optionally after a one-byte 0x05 handshake the device must echo, and block
 * on a shared monitor until the reply arrives or the timeout passes. Menu items and dialogs read
 * and change a two-digit hex device ID using addressed commands that carry an XOR checksum.
 */
package src.com.hoho.android.usbserial.examples;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class SerialConsoleActivity extends Activity {

    // Debug flag
    private final static boolean debug = true;

    // Set the timeout for waiting for a command answer
    private int commandTimeout = 150;

    // Last serial received data line
    private volatile String lastReceivedLine = "";

    // Current device ID, empty until retrieved
    private String currentId = "";

    private UsbManager manager;
    /**
     * Static, so the port outlives one activity instance. onPause closes it and sets it to null,
     * and onResume probes again only while it is null.
     */
    private static UsbSerialPort sPort = null;

    /**
     * Runs the port reader. With a single thread, a newly submitted reader starts only after the
     * previous reader's run has returned.
     */
    private final ExecutorService mExecutor = Executors
            .newSingleThreadExecutor();

    public TextView mDeviceOutput;
    private EditText mUserInput;
    private Button mSendButton;
    private Button mSetBaudButton;
    private Button mDevInfoButton;
    private EditText mCurrentId;
    private EditText mNewId;
    private Button mDetectIdButton;
    private Button mChangeIdButton;
    private TextView mNote;
    private ScrollView mDeviceOutputScroller;
    private Spinner mBaudSpinner;
    private Button mSendHandshake;
    /**
     * Static and set true only by open_port on success. send_to_device checks it before writing;
     * onPause and open_port's failure path clear it.
     */
    private static boolean is_open = false;

    /**
     * Serializes the write-then-wait round trips of handshake and sendCommand so that two worker
     * threads never share answer or the flags. Every return path in both methods releases it.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Set by the sending thread and cleared by updateReceivedData on the UI thread when the
     * expected bytes arrive. After its wait, the sender reads its flag; a flag still set means no
     * reply came.
     */
    private volatile boolean waitingForAnswer = false;
    private volatile boolean waitingForHandshake = false;
    private volatile boolean waitForCurrentId = false;
    private volatile String answer = "";
    /**
     * Monitor that senders wait on and updateReceivedData notifies; answer is also appended while
     * holding it.
     */
    private Object syncObject = new Object();
    private PendingIntent mPermissionIntent;

    private UsbDevice device;
    private static final String ACTION_USB_PERMISSION = "com.mobilemerit.usbhost.USB_PERMISSION";

    private AlertDialog alertD;
    
    private SerialInputOutputManager mSerialIoManager;

    /**
     * Callbacks from the reader thread. New data is posted to the UI thread, so updateReceivedData
     * always runs there, and the UI thread must stay free while a sender waits.
     */
    private SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

        public void onRunError(Exception e) {
            show_text("Runner stopped.\n");
        }

        public void onNewData(final byte[] data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateReceivedData(data);
                }
            });
        }
    };

    /**
     * Receives the result of the permission request made in init_port. It records the device and,
     * when permission is refused, prints a message naming it. Registered in onResume and
     * unregistered in onPause.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    device = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {

                        }
                    } else {
                        show_text("ERROR \n permission denied for device "
                                + String.valueOf(device));
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serial_console);

        mDeviceOutput = (TextView) findViewById(R.id.deviceOutput);
        mUserInput = (EditText) findViewById(R.id.userInput);
        mSendButton = (Button) findViewById(R.id.sendButton);
        mSetBaudButton = (Button) findViewById(R.id.setBaudButton);
        mDevInfoButton = (Button) findViewById(R.id.devinfoButton);
        mDeviceOutputScroller = (ScrollView) findViewById(R.id.deviceOutputScroller);
        mBaudSpinner = (Spinner) findViewById(R.id.baudChooser);
        mSendHandshake = (Button) findViewById(R.id.buttonSendHandshake);
        device = null;

        // Broadcast that carries the permission answer back to mUsbReceiver; init_port passes it
        // with each request, and onResume builds it again.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                ACTION_USB_PERMISSION), 0);

        // Returning false lets the text field handle every key itself, Enter included.
        mUserInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                }
                return false;
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Off the UI thread, as for the handshake button, so the reply can be delivered.
                new Thread(new Runnable() {
                    public void run() {
                        send_to_device();
                    }
                }).start();
            }
        });
        mDevInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                printDeviceInfo();
            }
        });
        mSetBaudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                set_baud();
            }
        });
        // Handshake, send the typed text, then print the reply. This runs on a new thread because
        // the waits inside need the UI thread free to deliver the echo and the reply.
        mSendHandshake.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (debug)
                            Log.i("SERIAL", "Contents of user input: " + mUserInput.getText().toString()
                                    + " on thread " + Long.toString(Thread.currentThread().getId()));
                        lastReceivedLine = sendCommandHandshake(mUserInput.getText().toString());
                        show_text(lastReceivedLine + "\n");
                    }

                });
                t.start();
            }
        });

        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Runs before onResume, so onResume skips its own probe when this call already found a
        // port.
        init_port();
    }


    /**
     * Posts the toast to the UI thread because its callers run on worker threads.
     */
    public void deviceNotConnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), "Sorry, the device is not connected", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs on a new thread because sendCommandHandshake blocks until the UI thread delivers the
     * reply. If the last shown line already begins with "IR", the loop sends nothing and that line
     * is used.
     */
    public void getCurrentId() {

        Thread t = new Thread(new Runnable() {
            public void run() {
                if (debug)
                    Log.i("SERIAL", "Get Current ID on thread " + Long.toString(Thread.currentThread().getId()));
                try {
                    // Sends "IR*" over and over until the shown line starts with "IR".
                    // lastReceivedLine is set by show_text on the UI thread, so each check sees
                    // the text posted by an earlier show_text. The loop ends only on such a line,
                    // on a request that gets no reply at all, as with no device, or on an
                    // exception.
                    while (lastReceivedLine.length() <= 2 || !lastReceivedLine.substring(0,2).equals("IR") ) {
                        String reply = sendCommandHandshake("IR*");
                        show_text(reply + "\n");
                        // An empty reply means the handshake or command failed; throwing leaves
                        // the loop through the catch below.
                        if (reply.length() == 0)
                            throw new IOException("No reply");
                    }
                    if (debug)
                        Log.i("SERIAL", lastReceivedLine.substring(0, 2));
                } catch (Exception e) {
                    // After a failure, the dialog below still opens when it was requested, and it
                    // then reports that no ID was retrieved.
                    deviceNotConnected();
                }

                // Set true only by the Current ID menu item, so calls made from the change-ID form
                // open no dialog here.
                if (waitForCurrentId) {
                    if (debug)
                        Log.i("SERIAL", "Calling showCurrentId from thread " + Long.toString(Thread.currentThread().getId()));
                    showCurrentId();
                }
            }
        });
        t.start();
    }

    public void changeId(final int currentIdInt, final String newIdStr) {
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (debug)
                        Log.i("SERIAL", "Changing ID on thread " + Long.toString(Thread.currentThread().getId()));

                    if (debug)
                        Log.i("SERIAL", "Sending command " + appendID("IW" + newIdStr, currentIdInt));
                    try {
                        show_text(sendCommand(appendID("IW" + newIdStr, currentIdInt)) + "\n");
                    } catch (Exception e) {
                        deviceNotConnected();
                    }
                }
            });
            t.start();
        } catch (Exception e1) {
            deviceNotConnected();
        }
    }

    public int compute_FCS(String command) {

        int xorsum = 0;
        for (int i = 0; i < command.length(); i++) {
            xorsum ^= command.charAt(i);
        }
        int fcs = xorsum & 0xFF;

        return fcs;
    }

    public String appendID(String command, int ID) {
        String devcommand;

        if (ID >= 0) {// Addressed device
            // Assemble device command
            devcommand = "@" + htoa2(ID) + command;
            // Compute and append checksum
            devcommand += htoa2(compute_FCS(devcommand));
            // Add terminator
            devcommand += "*";
        } else { // No address: no prefix, no checksum
            devcommand = command + "*";
        }

        return devcommand;
    }

    /**
     * Examples: 10 gives "a", then "A", padded to "0A"; 300 keeps 300 & 0xFF = 44, giving "2C"; -1
     * gives "FF".
     */
    public static String htoa2(int hexnum) { // Converts the low byte of a number to
        // uppercase hex ASCII, always 2 chars long
        String hexAscii = Integer.toHexString(hexnum & 0xFF).toUpperCase();
        while (hexAscii.length() < 2) hexAscii = "0" + hexAscii;

        return hexAscii;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.troubleshoot_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuClearOutput:
				// show_text("") below also empties lastReceivedLine, so the next Current ID
				// request sends the read command instead of reusing an old "IR" line.
				mDeviceOutput.setText("");
				show_text("");
				return true;
			case R.id.menuCurrentId:
				// Set before the thread starts; the thread checks it when done to decide whether
				// to open the ID dialog.
				waitForCurrentId = true;
				getCurrentId();
				return true;
			case R.id.menuChangeAddr:
                Intent intent_changeAddr = new Intent(SerialConsoleActivity.this, HomepageActivity.class);
                try {
                    // Any exception here is ignored, including one from a port that is null;
                    // finish then leads to the teardown in onPause.
                    sPort.close();
                } catch (Exception e1) {
                }
                startActivity(intent_changeAddr);
                finish();
                return true;
            default:
                return true;
		}
	}

    /**
     * Builds the ID dialog on the UI thread from lastReceivedLine; a line such as "IR3F\r\n" gives
     * currentId "3F". A line shorter than four characters or without the "IR" prefix leaves
     * currentId unchanged and shows a retry note instead.
     */
    public void showCurrentId() {
        if (waitForCurrentId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (debug)
                        Log.i("SERIAL", "Begin Dialog Box Creation on thread " + Long.toString(Thread.currentThread().getId()));
                    LayoutInflater li = LayoutInflater.from(SerialConsoleActivity.this);
                    View promptsView = li.inflate(R.layout.current_id_prompt, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SerialConsoleActivity.this);

                    // Set the prompt layout on the alert dialog builder
                    alertDialogBuilder.setView(promptsView);
                    mCurrentId = (EditText) promptsView.findViewById(R.id.currentId);


                    if (lastReceivedLine.length() > 3 && lastReceivedLine.substring(0, 2).equals("IR")) {
                        currentId = lastReceivedLine.substring(2,4);
                        mCurrentId.setText(currentId);
                    } else {
                        mCurrentId.setText("ID not retrieved. Please try again.");
                    }

                    // Setting dialog message
                    alertDialogBuilder
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // Do Nothing
                                        }
                                    });

                    alertD = alertDialogBuilder.create();
                    if (debug)
                        Log.i("SERIAL", "Dialog Box Created on thread " + Long.toString(Thread.currentThread().getId()));

                    // show alert
                    alertD.show();
                    // Reset after showing, so later getCurrentId calls from the form do not open
                    // this dialog again.
                    waitForCurrentId = false;
                }
            });
        }
    }

    /**
     * Builds the detect-and-change dialog. alertD is replaced, so onPause and onDestroy dismiss
     * only the latest dialog.
     */
    public void changeIdForm() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (debug)
                    Log.i("SERIAL", "Begin Change Id Form Creation on thread " + Long.toString(Thread.currentThread().getId()));
                LayoutInflater li = LayoutInflater.from(SerialConsoleActivity.this);
                View promptsView = li.inflate(R.layout.change_id_prompt, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SerialConsoleActivity.this);

                // Set the prompt layout on the alert dialog builder
                alertDialogBuilder.setView(promptsView);

                mCurrentId = (EditText) promptsView.findViewById(R.id.currentId);
                mNewId = (EditText) promptsView.findViewById(R.id.newId);
                mDetectIdButton = (Button) promptsView.findViewById(R.id.detectIdButton);
                mChangeIdButton = (Button) promptsView.findViewById(R.id.changeIdButton);
                mNote = (TextView) promptsView.findViewById(R.id.note);

                mDetectIdButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // getCurrentId gets its reply on its own thread, so the check below reads
                        // lastReceivedLine as it stands at this click, before the new request's
                        // reply is shown.
                        getCurrentId();
                        if (lastReceivedLine.length() > 3 && lastReceivedLine.substring(0, 2).equals("IR")) {
                            currentId = lastReceivedLine.substring(2,4);
                            mCurrentId.setText(currentId);
                        } else {
                            mCurrentId.setText("ID not retrieved. Please try again.");
                        }
                    }
                });

                mChangeIdButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // A single typed character is padded, so "5" becomes "05". Empty input,
                        // "00" and "FF" in any case are refused; other text passes as typed.
                        String newIdStr = mNewId.getText().toString();
                        if (newIdStr.length() == 1) {
                            newIdStr = "0" + newIdStr;
                        }
                        if (newIdStr == "" || newIdStr.length() < 1 || newIdStr.equals("00") || newIdStr.equalsIgnoreCase("FF")) {
                            Toast.makeText(getApplicationContext(), "Sorry, Invalid Value(s)!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        int currentIdInt;
                        try {
                            // currentId starts empty, so parseInt throws and the user is told to
                            // fetch the ID first; a detected "3F" gives 63.
                            currentIdInt = Integer.parseInt(currentId, 16);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "You need the current ID first.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        try {
                            changeId(currentIdInt, newIdStr);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Sorry, Invalid Value(s)!", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Setting dialog message
                alertDialogBuilder
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                alertD = alertDialogBuilder.create();
                if (debug)
                    Log.i("SERIAL", "Change ID Form Created on thread " + Long.toString(Thread.currentThread().getId()));

                // show alert
                alertD.show();
                // Clears a pending request so that the detect button's thread does not also open
                // the plain ID dialog.
                waitForCurrentId = false;

            }
        });
    }

    /**
     * Must run off the UI thread, because the reply arrives through updateReceivedData on the UI
     * thread, which a waiting caller would block until the timeout. Returns the reply including
     * its final carriage return, or "" on write failure, interrupt or timeout.
     */
    public String sendCommand(String command) {
        lock.lock();
        if (debug)
            Log.i("SERIAL", "Sending cmd: " + command + " on thread " + Long.toString(Thread.currentThread().getId()));

        // Cleared and armed before writing, so that bytes arriving right after the write are
        // collected as this reply.
        answer = "";
        waitingForAnswer = true;
        command = command + "\r";
        // write returns how many bytes went out; the loop drops that many characters and retries
        // the rest. For example, "IR*\r" with a return of 4 ends after one pass.
        while (command.length() != 0) {
            try {
                int x = sPort.write(command.getBytes(), 100);
                command = command.substring(x);
            } catch (Exception e) {
                lock.unlock();
                waitingForAnswer = false;
                show_text("Error sending to device\n" + e.getMessage() + "\n");
                return "";
            }
        }

        synchronized (syncObject) {
            try {
                if (debug)
                    Log.i("SERIAL", "syncObject wait for Answer on thread " + Long.toString(Thread.currentThread().getId()));
                // Ends on notify or after commandTimeout. A reply that completes before the wait
                // starts has already cleared the flag, so it is still returned, after the full
                // timeout.
                syncObject.wait(commandTimeout);
            } catch (Exception e) {
                waitingForAnswer = false;
                show_text("Interrupt while waiting for answer - " + e.toString() + "\n");
                answer = "";
            }
        }

        // The flag, not how the wait ended, decides whether a reply arrived.
        if (waitingForAnswer) {
            show_text("Timeout receiving response\n");
            waitingForAnswer = false;
            answer = "";
        }

        // Read before unlocking, as the next command clears answer once it holds the lock.
        String reply = answer;
        lock.unlock();
        return reply;
    }

    /**
     * Writes the single byte 0x05 and expects the device to echo it. Returns false when the write
     * fails or no echo arrives within commandTimeout. The lock is released before returning, so
     * sendCommand then takes it on its own.
     */
    private boolean handshake() {
        lock.lock();
        boolean res = true;
        if (debug)
            Log.i("SERIAL", "Started handshake command on thread " + Long.toString(Thread.currentThread().getId()));

        waitingForHandshake = true;
        byte[] h = {0x05};
        try {
            sPort.write(h, 100);
        } catch (Exception e) {
            if (debug)
                Log.i("SERIAL", "sPort write failed on thread " + Long.toString(Thread.currentThread().getId()));
            lock.unlock();
            waitingForHandshake = false;
            show_text("Error sending to device\n" + e.getMessage() + "\n");
            return false;
        }
        synchronized (syncObject) {
            try {
                if (debug)
                    Log.i("SERIAL", "syncObject wait for Handshake on thread " + Long.toString(Thread.currentThread().getId()));
                syncObject.wait(commandTimeout);
            } catch (Exception e) {
                if (debug)
                    Log.i("SERIAL", "syncObject wait for Handshake failed on thread " + Long.toString(Thread.currentThread().getId()));
                waitingForHandshake = false;
                show_text("Interrupt while waiting for answer - " + e.toString() + "\n");
                answer = "";
            }
        }

        if (waitingForHandshake) {
            waitingForHandshake = false;
            if (debug)
                Log.i("SERIAL", "No handshake received on thread " + Long.toString(Thread.currentThread().getId()));
            res = false;
            show_text("No handshake received\n");
        }
        lock.unlock();
        return res;

    }

    /**
     * Runs on the UI thread. While a handshake is pending, only the first byte of the chunk is
     * checked and the rest are dropped. While a reply is pending, chunks are appended until one
     * ends with a carriage return, so "IR0" then "5\r" give "IR05\r". With neither pending, the
     * bytes are printed raw.
     */
    private void updateReceivedData(byte[] data) {
        if (waitingForHandshake) {
            if (data.length > 1)
                show_text("more than one byte received while waiting for handshake\n");
            if (data[0] == 0x05) {
                waitingForHandshake = false;
                synchronized (syncObject) {
                    if (debug)
                        Log.i("SERIAL", "updateReceivedData syncObject notify Handshake on thread "
                                + Long.toString(Thread.currentThread().getId()));
                    syncObject.notify();
                }
            }
        } else if (waitingForAnswer) {
            synchronized (syncObject) {
                answer += new String(data);

                if (answer.charAt(answer.length() - 1) == '\r') {
                    waitingForAnswer = false;
                    if (debug)
                        Log.i("SERIAL", "updateReceivedData syncObject notify Answer on thread "
                                + Long.toString(Thread.currentThread().getId()));
                    syncObject.notify();
                }
            }

        } else {
            show_text("RAW DATA = " + new String(data) + "\n");
        }
    }

    public String sendCommandHandshake(String command) {
        // The command is sent only after a successful handshake; otherwise "" is returned and
        // nothing is written.
        return (handshake() == true) ? sendCommand(command) : "";
    }

    private void send_to_device_with_handshake() {
        if (!is_open) {
            show_text("Not connected\n");
        } else {
            String u = mUserInput.getText().toString();
            // Blocks like sendCommand, and prints the reply without adding a newline.
            show_text(sendCommandHandshake(u));
        }
    }

    private void send_to_device() {
        if (!is_open) {
            show_text("Not connected\n");
        } else {
            String u = mUserInput.getText().toString();
            // The reply already ends with the device's carriage return, so no newline is added
            // when printing it.
            lastReceivedLine = sendCommand(u);
            show_text(lastReceivedLine);
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread may use it; the text becomes
     * lastReceivedLine only once the post runs.
     */
    private void show_text(final String t) {
        runOnUiThread(new Runnable() {
            public void run() {
                SerialConsoleActivity.this.mDeviceOutput.append(t);
                SerialConsoleActivity.this.lastReceivedLine = t;
                if (debug)
                    Log.i("SERIAL", "Last Received Line is " + lastReceivedLine);

                // Scrolls so the bottom of the last child is just visible. For example, a bottom
                // of 1200 with padding 0, scroll 300 and height 800 gives a delta of 100.
                View lastChild = mDeviceOutputScroller.getChildAt(mDeviceOutputScroller.getChildCount() - 1);
                int bottom = lastChild.getBottom() + mDeviceOutputScroller.getPaddingBottom();
                int sy = mDeviceOutputScroller.getScrollY();
                int sh = mDeviceOutputScroller.getHeight();
                int delta = bottom - (sy + sh);

                mDeviceOutputScroller.smoothScrollBy(0, delta);
            }
        });
    }

    /**
     * Takes whichever device the map's iterator yields first, and probes it right after requesting
     * permission without waiting for the answer. Only the driver's first port is used.
     */
    private void init_port() {
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            manager.requestPermission(device, mPermissionIntent);
            printDeviceInfo();
            UsbSerialDriver sDriver = UsbSerialProber.getDefaultProber().probeDevice(device);
            // A device that no driver serves leaves sPort unset.
            if (sDriver != null)
                sPort = sDriver.getPorts().get(0);
        }
    }

    /**
     * Prints the identifiers of the device set by init_port or by the permission receiver.
     */
    private void printDeviceInfo() {
        if (device == null) {
            show_text("Not connected\n");
        } else {
            String i = "";
            i += "\n"
                    + "DeviceID: " + device.getDeviceId() + "\n"
                    + "DeviceName: " + device.getDeviceName() + "\n"
                    + "DeviceClass: " + device.getDeviceClass()
                    + " - "
                    + "DeviceSubClass: " + device.getDeviceSubclass() + "\n"
                    + "VendorID: " + device.getVendorId() + "\n"
                    + "ProductID: " + device.getProductId() + "\n";
            show_text(i);
        }

    }

    @Override
    protected void onPause() {
        try {
            if (debug)
                Log.i("SERIAL", "Dismissing Dialog");
            // alertD stays null until a dialog has been shown; the resulting exception is caught
            // and printed.
            alertD.dismiss();
            alertD.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

        if (debug)
            Log.i("SERIAL", "Triggered onPause method");

        // Pairs with the registration in onResume.
        unregisterReceiver(mUsbReceiver);

        // Stops the reader before closing the port it reads from.
        stopIoManager();

        if (sPort != null) {
            try {
                sPort.close();
                is_open = false;
            } catch (IOException ignore) {
            }
            if (debug)
                Log.i("SERIAL", "Port closed");
            // Clearing the static port makes the next onCreate or onResume probe again.
            sPort = null;
            is_open = false;
        }

        if (debug)
            Log.i("SERIAL", "Finish onPause method");
        // Closes this activity
        finish();
    }

    private void set_baud() {
        // Takes the baud rate from the spinner text, for example "9600", and keeps 8 data bits,
        // one stop bit and no parity. The switch message is shown after either outcome.
        String s = mBaudSpinner.getSelectedItem().toString();
        Integer b = Integer.parseInt(s);
        try {
            sPort.setParameters(
                    b,
                    8,
                    UsbSerialPort.STOPBITS_1,
                    UsbSerialPort.PARITY_NONE
            );
        } catch (Exception e1) {
            show_text("Error setting up device: " + e1.getMessage());
        }
        show_text("Baud switch to " + b.toString() + "\n");

    }

    private void open_port() {

        // Requires sPort to be set. A null connection leaves is_open false and keeps sPort, so the
        // next resume tries again. A failing open or setup closes the port and clears sPort, so
        // the next resume probes again.
        UsbDeviceConnection connection = manager.openDevice(sPort.getDriver().getDevice());
        if (connection == null) {
            show_text("Opening device failed\n");
        } else {
            try {
                sPort.open(connection);
                sPort.setParameters(
                        115200,
                        8,
                        UsbSerialPort.STOPBITS_1,
                        UsbSerialPort.PARITY_NONE
                );
                if (debug)
                    Log.i("SERIAL", "Port opened");
            } catch (IOException e) {
                show_text("Error setting up device: " + e.getMessage());
                is_open = false;
                try {
                    sPort.close();
                } catch (IOException e1) {
                }
                sPort = null;
                if (debug)
                    Log.i("SERIAL", "Failed to open port");
                return;
            }
            is_open = true;
        }
    }

    @Override
    protected void onResume() {
        if (debug)
            Log.i("SERIAL", "Resuming activity");
        // Order: register the receiver, probe if no port is held, open if not open, then restart
        // the reader.
        super.onResume();
        mPermissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);

        if (sPort == null) {
            init_port();
        }

        // Skipped when the port is already open or no port was found.
        if (!is_open && sPort != null) {
            open_port();
        }

        if (debug)
            Log.i("SERIAL", "state change");
        onDeviceStateChange();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (sPort != null) {
            // Without a port, no reader is created and incoming data is never delivered.
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Stops before starting, so at most one reader created here is attached to the port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    @Override
    protected void onDestroy() {
        if (debug)
            Log.i("SERIAL", "Destroying Activity");
        try {
            // A dialog may have been shown after the last pause, so it is dismissed again here.
            alertD.dismiss();
            alertD.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // Takes no new readers; the running one was already stopped in onPause.
        mExecutor.shutdown();
    }
}
