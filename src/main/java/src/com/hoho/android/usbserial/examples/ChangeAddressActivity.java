/*
 * Lets a user read and rewrite the ID of a device on the first USB serial port found, by sending
 * framed text commands and showing replies in a scrolling log. Each send runs on a worker thread.
 * handshake writes one byte 5 and waits for it to come back, then sendCommand writes the command
 * plus a carriage return and waits for a reply ending in '\r'. Incoming data passes from the
 * SerialInputOutputManager listener to updateReceivedData on the UI thread, which checks the
 * volatile waiting flags and wakes the sender through syncObject. The lock keeps exchanges from
 * interleaving, and the port is opened in onResume and closed in onPause.
 */
package src.com.hoho.android.usbserial.examples;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChangeAddressActivity extends Activity {
	private UsbManager manager;
	private EditText currentIdInput;
	private EditText newIdInput;
	private Button detectIdButton;
	private Button changeIdButton;
	private TextView mDeviceOutput;
	private ScrollView mDeviceOutputScroller;
	/**
	 * Milliseconds that handshake and sendCommand each wait for a reply before treating the
	 * exchange as timed out.
	 */
	private int commandTimeout = 500;
	private static final String ACTION_USB_PERMISSION = "com.mobilemerit.usbhost.USB_PERMISSION";
	private UsbDevice device;
	private PendingIntent mPermissionIntent;
	/**
	 * Static, so the port and its open flag are shared by every instance of this activity; onPause
	 * closes and clears them, and onResume probes and reopens.
	 */
	private static UsbSerialPort sPort = null;
	private static final boolean debug = true;
	private static boolean is_open = false;

	/**
	 * Runs the SerialInputOutputManager read loop; stopIoManager and startIoManager replace the
	 * manager, and onDestroy shuts the executor down.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private SerialInputOutputManager mSerialIoManager;

	/**
	 * Held for a whole handshake or command exchange, so two worker threads cannot mix their
	 * writes, flags and answer.
	 */
	private final Lock lock = new ReentrantLock();
	private volatile boolean waitingForAnswer = false;		// a command expecting an answer has been sent and there has been no timeout
	private volatile boolean waitingForHandshake = false;	// a handshake has been sent and no answer has been received yet
	/**
	 * Reply text collected by updateReceivedData while waitingForAnswer is set; sendCommand clears
	 * it before each send.
	 */
	private volatile String answer = "";
	/**
	 * Monitor on which the worker thread waits with a timeout, and which updateReceivedData
	 * notifies when a reply is complete.
	 */
	private Object syncObject = new Object();
	private List<String> receivedLines = new ArrayList<String>();	// all strings given back by the serial port
	/**
	 * Called from the executor's read loop; each chunk is posted to the UI thread, so
	 * updateReceivedData runs there and not on the sending thread.
	 */
	private SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
        	show_text("Runner stopped.\n");
        }
        @Override public void onNewData(final byte[] data) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    updateReceivedData(data);
                }
            });
        }
	};
	
	/*
	 * Calculates the XOR check sum for a given string	
	 */
	public int compute_FCS(String text){
		int fcs = 0;
		// Each character code is XORed in, so for "AB" the result is 0x41 ^ 0x42 = 0x03; any
		// higher bits are dropped by the final mask.
		for(int i = 0; i < text.length(); i++){
			fcs = fcs ^ text.charAt(i);
		}
		return (fcs & 0xFF); // unsigned BYTE
	}
	
	/*
	 * if ID >= 0, Appends address to command:  "@%02X%s%02X*" 
	 * if ID < 0, Appends * to command
	 * Computes the check sum. 
	 */
	public String appendID(String command, int ID) {
		// Example: command "IW05" with ID 1 gives "@01IW05", whose character XOR is 0x5A, so the
		// result is "@01IW055A*". A negative ID sends the command unaddressed, with only the
		// terminator added.
		if (ID >= 0 ) {
			String new_command;
			new_command = "@" + htoa2(ID) + command;
			new_command += htoa2(compute_FCS(new_command)) + "*";
			return new_command;
		}
		else 
			return command + "*";
	}
	
	/*
	 * Formats an integer to a 2-character string including a leading 0 if necessary
	 * Ex: hexnum = 3 returns 03
	 * Used in appendID
	 */
	public static String htoa2(int hexnum) {
		// Masking keeps only the low byte, so 0x1AB becomes "AB" and -1 becomes "FF"; the loop
		// then pads single digits, so 3 gives "03".
		hexnum = hexnum & 0xFF;
		String temp =  Integer.toHexString(hexnum).toUpperCase();
		while (temp.length() < 2) {
			temp = "0" + temp;
		}
		return temp;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_address);
        
        currentIdInput = (EditText) findViewById(R.id.currentId);
        newIdInput = (EditText) findViewById(R.id.newId);
        detectIdButton = (Button) findViewById(R.id.detectId);
        changeIdButton = (Button) findViewById(R.id.changeId);
        mDeviceOutput = (TextView)findViewById(R.id.deviceOutput);
        mDeviceOutputScroller = (ScrollView)findViewById(R.id.deviceOutputScroller);
        
        device = null;
        // Broadcast sent back when the user answers the permission request made in init_port;
        // onResume recreates it.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        
        detectIdButton.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	Log.i("changeAddress", "Detecting ID thread");
				// Off the UI thread, which has to deliver the replies.
				new Thread(new Runnable() {
                    @Override public void run() {
                    	// The result is shown in the log: the reply, an empty string on timeout,
                    	// or a failure message when the handshake fails.
                    	show_text(sendCommandHandshake("IR*") + "\n");
                    }
                }).start();
            }
        });
        
        changeIdButton.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	String old_id = currentIdInput.getText().toString();
            	String new_id = newIdInput.getText().toString();
            	final String command;
            	try {
            		// The typed current ID is parsed as hex and becomes the address, while the new
            		// ID is inserted into the command exactly as typed.
            		command = appendID("IW" + new_id, Integer.parseInt(old_id, 16));
            	} catch (NumberFormatException e) {
            		show_text("Invalid current ID: " + old_id + "\n");
            		return;
            	}
            	new Thread(new Runnable() {
                    @Override public void run() {
                    	// The reply is discarded, so only errors and timeouts that the exchange
                    	// reports through show_text appear in the log.
                    	sendCommandHandshake(command);
                    }
                }).start();
            }
        });
        
        //get service
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        
        // Only probes here; the port is opened later, in onResume.
        init_port();
	}
	
	private void init_port() {
      	HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
      	Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
       	// Only the first device in the map is used; with no device attached, device stays null and
       	// sPort keeps its previous value.
       	if (deviceIterator.hasNext()){
       	    device = deviceIterator.next();
       	    // The request is asynchronous: its answer arrives later in mUsbReceiver, and probing
       	    // continues without waiting for it.
       	    manager.requestPermission(device, mPermissionIntent);
       	    printDeviceInfo();
       	    UsbSerialDriver sDriver = UsbSerialProber.getDefaultProber().probeDevice(device);
       	    // A device that no driver serves leaves sPort unset.
       	    if (sDriver != null)
       	        sPort = sDriver.getPorts().get(0);
    	}
	}
	
	private void printDeviceInfo() {
		if(device == null)
			show_text("Not connected\n");
		else{
			String text_to_display = "";
			text_to_display += "\nDeviceID: " + device.getDeviceId() + "\n" +
					"DeviceName: " + device.getDeviceName() + "\n" + 
					"DeviceClass: " + device.getDeviceClass() + " - " + "DeviceSubClass: " + device.getDeviceSubclass() + "\n" + 
					"VendorID: " + device.getVendorId() + "\n" + 
					"ProductID: " + device.getProductId() + "\n";
			show_text(text_to_display);
		}
	}
	
	
	  
    @Override
    protected void onPause() {
            super.onPause();
            // Paired with the registration in onResume.
            unregisterReceiver(mUsbReceiver);
	    // The read loop is stopped before the port under it is closed.
	    stopIoManager();
	    if (sPort != null) {
              try {
              	sPort.close();
              	is_open = false;
              } catch (IOException e) {
              }
                  // Cleared even when close throws, so onResume probes the device again instead of
                  // reusing this port.
                  sPort = null;
                  is_open = false;
              }
            // The activity ends whenever it is paused.
            finish();
    }

    @Override
    protected void onDestroy() {
            super.onDestroy();
            mExecutor.shutdown();
    }
    
	/*
	 * Receiver for USB permission request from USB manager
	 */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // A grant takes no further action here; only a denial is reported in the log.
                synchronized (this) {
                    device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                        	//call method to set up device communication
                    	}
                    }
                    else {
                        show_text("ERROR \n permission denied for device " + String.valueOf(device));
                    }
                }
            }
        }
    };
    
    @Override
    protected void onResume() {
            super.onResume();
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(mUsbReceiver, filter);
            // Order matters: probe if no port is held, open it if it is not open, then start a
            // fresh read loop on it.
            if (sPort == null)
            	init_port();
            if (!is_open && (sPort != null))
            	open_port();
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
    		mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
    		mExecutor.submit(mSerialIoManager);
    	}
    }

    /**
     * Replaces any running read loop with a new one on the current port; with no port, none is
     * started.
     */
    private void onDeviceStateChange() {
    	stopIoManager();
    	startIoManager();
    }
   
    private void updateReceivedData(byte[] data) {
    	// Every chunk is kept, whatever state the exchange is in.
    	receivedLines.add(new String(data));
    	// Chunks are routed by state. During a handshake only the first byte is checked, during a
    	// command they are accumulated, and otherwise they are just logged.
    	if (waitingForHandshake) {
    		if(data.length > 1)
    			show_text("more than one byte received while waiting for handshake\n");
    		// got ENQ. Wake up the handshake method
    		if (data[0] == 0x05) {
    			waitingForHandshake = false;
    			synchronized (syncObject) {
    				Log.i("changeAddress", "notifying");
        			syncObject.notify();
        		}
    		}
    	} else if (waitingForAnswer) {
    		// got command answer. Send this to the sendCommand method
    		// Can the answer be several lines? Should I assume no?
    		// should the user be responsible of checking for new line characters?
    		synchronized (syncObject) {
    			answer += new String(data);
    			// A reply may arrive split over several chunks, so completion is judged by the
    			// last character of the accumulated text, not of this chunk.
    			if (answer.charAt(answer.length()-1) == '\r') {
    				waitingForAnswer = false;
    				syncObject.notify();
    			}
    		}
    	} else {
    		// got raw data, just append to Console
    		show_text("RAW DATA = " + new String(data) + "\n");
    	}
    }
    
    private void open_port(){
    	UsbDeviceConnection connection = manager.openDevice(sPort.getDriver().getDevice());
            // A null connection leaves is_open false, so the next onResume tries to open the port
            // again.
            if (connection == null) {
		    show_text("Opening device failed\n");
		    return;
	    }
            try {
        	    sPort.open(connection);
        	    Log.i("changeAddress", "port opened");
        	    // Line settings: 115200 baud, 8 data bits, 1 stop bit, no parity.
        	    sPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
        	    show_text("Error setting up device: " + e.getMessage());
        	    is_open = false;
        	    try {
        	    	sPort.close();
        	    } catch (IOException e2) {
        		    // Ignore
        	    }
        	    // Dropping the port makes the next onResume probe the device again.
        	    sPort = null;
        	    return;
            }
            is_open = true;
    }
   
    /**
     * Called from the exchange's thread too, so the views are touched on the UI thread.
     */
    private void show_text(final String text_to_display){
        runOnUiThread(new Runnable() {
            @Override public void run() {
    	mDeviceOutput.append(text_to_display);
        // Scrolls by the gap between the bottom of the last child, plus bottom padding, and the
        // bottom of the visible area. With bottom 1200, scrollY 300 and height 800, delta is 100
        // pixels down.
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
     * Blocks the calling thread up to commandTimeout milliseconds and returns the reply, or an
     * empty string on a write error, interrupt or timeout. It must run off the UI thread, because
     * updateReceivedData, which completes the reply, runs there.
     */
    public String sendCommand(String cmd){
    	lock.lock();
    	Log.i("changeAddress", "sending command " + cmd);
    	answer = "";
    	// Set before writing, so a reply that starts arriving during the write is still collected
    	// into answer.
    	waitingForAnswer = true;
    	int i;
    	cmd += "\r";
    	while(cmd.length() != 0){
    		try {
    			// write reports how many bytes went out, and the loop resends the remainder until
    			// nothing is left.
    			i = sPort.write(cmd.getBytes(), 100);
    			cmd = cmd.substring(i);
    		}
    		catch (Exception e) {
    			lock.unlock();
    			waitingForAnswer = false;
    			show_text("Error sending to device\n" + e.getMessage() + "\n");
    			return "";
    		}
    	}

    	// waiting for timeout with notification
    	synchronized (syncObject){
    		try {
    			// The flag, not the wake-up, decides the outcome: a reply completed before this
    			// wait begins leaves waitingForAnswer false, so it still counts once the full
    			// timeout has passed.
    			syncObject.wait(commandTimeout);
    		}
    		catch (Exception e) {
    			waitingForAnswer = false;
    			show_text("Interrupt while waiting for answer - " + e.toString() + "\n");
    			answer = "";
    		}
    	}
    	
    	if(waitingForAnswer){
			show_text("Timeout receiving response\n");
			waitingForAnswer = false;
			answer = "";
		}
		// by now answer should have the string we want to send back
    	// no new lines. To each his own. It is read before unlocking, as the next command clears it.
    	String reply = answer;
    	lock.unlock();
    	return reply;
    }
    
    /**
     * The command is sent only after a successful handshake, and its reply is returned.
     */
    public String sendCommandHandshake(String cmd){
    	if (handshake()) {
    		Log.i("changeAddress", "handshake successful");
    		return sendCommand(cmd);
    	} else {
    		return "Failed to send command " + cmd;
    	}
    }
    
    /**
     * Writes the single byte 5 and waits for updateReceivedData to see a byte 5 come back. Returns
     * false on a write error, an interrupt or a timeout.
     */
    private boolean handshake(){
    	boolean res = true;
    	lock.lock();
    	Log.i("changeAddress", "lock acquired");
    	waitingForHandshake = true;
    	byte[] handshake = {5};
    	try {
    		sPort.write(handshake, 100);
    	}
    	catch (Exception e) {
    		Log.i("changeAddress", "exception - sport.write failed");
    		waitingForHandshake = false;
    		show_text("Error sending to device\n" + e.getMessage() + "\n");
    		res = false;
    	}
    	
    	synchronized (syncObject) {
    		try{
    			Log.i("changeAddress", "waiting for command timeout");
    			syncObject.wait(commandTimeout);
    		}
    		catch(Exception e) {
    			waitingForHandshake = false;
    			Log.i("changeAddress", "exception - interrupt while waiting for answer");
    			show_text("Interrupt while waiting for answer - " + e.toString() + "\n");
    			answer = "";
    		}
    	}

    	// Still set means no byte 5 arrived within commandTimeout.
    	if (waitingForHandshake) {
			Log.i("changeAddress", "syncObject handshake failure");
			waitingForHandshake = false;
			res = false;
			show_text("No handshake received\n");
    	} 
    	
    	// Released before sendCommandHandshake calls sendCommand, which takes the lock again.
    	lock.unlock();
    	return res;
    }
}
