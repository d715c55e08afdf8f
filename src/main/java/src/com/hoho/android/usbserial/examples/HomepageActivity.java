/*
 * Main screen that reads a device's ID and writes a new one through a SerialConnectionManager. The
 * activity gives it the UsbManager and permission intent and asks it to find and open the port.
 * Incoming data comes from a SerialInputOutputManager read loop on a single-thread executor and
 * reaches alecConn.updateReceivedData on the UI thread through the listener. Detect and change
 * requests run on new threads that call alecConn's send methods. The detected ID is kept in
 * currentId and becomes the address for the change command. onResume opens the port and starts the
 * read loop, and onPause closes it and ends the activity.
 */
package src.com.hoho.android.usbserial.examples;

import ralnoNor.SerialConnectionManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HomepageActivity extends Activity {
	private UsbManager manager;
	private EditText mCurrentId;
	private EditText mNewId;
	private Button mDetectIdButton;
	private Button mChangeIdButton;
	
	private int commandTimeout = 150;
	private static final String ACTION_USB_PERMISSION = "com.mobilemerit.usbhost.USB_PERMISSION";
	private UsbDevice device;
	private PendingIntent mPermissionIntent;
	private static UsbSerialPort sPort = null;
	private static final boolean debug = true;
	private static boolean is_open = false;
	private AlertDialog alertD;
	
	private String lastReceivedLine = ""; 
	/**
	 * Two hex characters taken from the last "IR" reply; changeId's caller parses this as the
	 * address, so while it is empty no change can be sent.
	 */
	private String currentId = "";
	private final Lock lock = new ReentrantLock();
	private volatile boolean waitingForAnswer = false;		// a command expecting an answer has been sent and there has been no timeout
	private volatile boolean waitingForHandshake = false;	// a handshake has been sent and no answer has been received yet
	/**
	 * Set by a detect click and cleared once showCurrentId has posted the result, so the result is
	 * shown once per click.
	 */
	private volatile boolean waitForCurrentId = false;
	private volatile String answer = "";
	
	private Object syncObject = new Object();				// synchronization object used for waiting for answers
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private SerialConnectionManager alecConn = new SerialConnectionManager(this);
	private SerialInputOutputManager mSerialIoManager;
	private Spinner mBaudSpinner;
	private TextView mNote;
	
	/**
	 * Forwards each chunk from the read loop to alecConn on the UI thread.
	 */
	private SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
        	alecConn.show_text("Runner stopped.\n");
        }
        @Override public void onNewData(final byte[] data) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    alecConn.updateReceivedData(data);
                }
            });
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        device = null;
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        
        mCurrentId = (EditText) findViewById(R.id.currentId);
        mNewId = (EditText) findViewById(R.id.newId);
        mDetectIdButton = (Button) findViewById(R.id.detectIdButton);
        mChangeIdButton = (Button) findViewById(R.id.changeIdButton);

        mNote = (TextView) findViewById(R.id.note);
        
        mDetectIdButton.setOnClickListener(new Button.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	// getCurrentId only starts a thread, which shows the reply through showCurrentId once
            	// it is in. This check reads whatever reply is already in lastReceivedLine.
            	waitForCurrentId = true;
            	getCurrentId();
            	// A reply such as "IR1A" passes, and characters 2 to 3 give the ID "1A"; the
            	// length check keeps substring(2, 4) in range.
            	if (alecConn.getLastReceivedLine().length() > 3 && alecConn.getLastReceivedLine().substring(0, 2).equals("IR")) {
            		currentId = alecConn.getLastReceivedLine().substring(2, 4);
            		mCurrentId.setText(currentId);
            	} else {
            		mCurrentId.setText("ID not retrieved. Please try again.");
            	}
            }
        });
        
        mChangeIdButton.setOnClickListener(new Button.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	String newId = mNewId.getText().toString();
            	// One typed character is zero-padded, so "5" becomes "05".
            	if (newId.length() == 1) {
            		newId = "0" + newId;
            	}
            	// "00" and "FF" are refused as new IDs, in either letter case.
            	if(newId == "" || newId.length() < 1 || newId.equals("00") || newId.equalsIgnoreCase("FF")) {
            		Toast.makeText(getApplicationContext(), "Sorry, Invalid Value(s)!", Toast.LENGTH_LONG).show();
            	} else {
        			int currentIdInt;
                	try {
                		// currentId is hex, so "1A" gives 26; an empty value fails to parse and
                		// the user is told to detect the ID first.
                		currentIdInt = Integer.parseInt(currentId, 16);
                	} catch (Exception e) {
                		Toast.makeText(getApplicationContext(), "You need the current ID first.", Toast.LENGTH_LONG).show();
                		return;
                	}
                	
                	try {
                		changeId(currentIdInt, newId);	
                	} catch (Exception e) {
                		Toast.makeText(getApplicationContext(), "Sorry, Invalid Value(s)!", Toast.LENGTH_LONG).show();
                	}
            	} 
            }
        });
        
        //get service
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        alecConn.setManager(manager);
        alecConn.setmPermissionIntent(mPermissionIntent);
        alecConn.init_port();
	}
	
	public void deviceNotConnected() {
        // Called from worker threads, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		Toast.makeText(getApplicationContext(), "Sorry, the device is not connected", Toast.LENGTH_LONG).show();
            }
        });
	}
	
	public void getCurrentId() {
		// The exchange runs on its own thread, so the UI thread stays free to deliver incoming
		// data through the listener.
		Thread t = new Thread(new Runnable() {
		    @Override
		    public void run() {		    	
				Log.i("SERIAL", "Get Current ID on thread " + Long.toString(Thread.currentThread().getId()));
				try {
					// "IR*" is sent again until a reply starting with "IR" has been received. No
					// reply at all, as with no device, or any exception ends the loop.
					while(alecConn.getLastReceivedLine().length() <= 2 || !alecConn.getLastReceivedLine().substring(0, 2).equals("IR")) {
						String reply = alecConn.sendCommandHandshake("IR*");
						alecConn.show_text(reply);
						if (reply.length() == 0)
							throw new IOException("No reply");
					}
				} catch(Exception e) {
					deviceNotConnected();
				} 
				// Shows the outcome, including failure, unless the flag has already been cleared
				// by an earlier showCurrentId.
				if (waitForCurrentId) {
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
			    @Override
			    public void run() {
					Log.i("SERIAL", "Changing ID on thread " + Long.toString(Thread.currentThread().getId()));
					Log.i("SERIAL", "Sending command " + appendID("IW" + newIdStr, currentIdInt));
					try {
						// Unlike getCurrentId, no handshake comes before this command, and the
						// reply is shown in the log. Example: currentIdInt 1 and "05" give
						// "@01IW055A*".
						alecConn.show_text(alecConn.sendCommand(appendID("IW" + newIdStr, currentIdInt)) + "\n");
					} catch(Exception e) {
						deviceNotConnected();
					}
			    }
			});
			t.start();
		} catch (Exception e) {
			deviceNotConnected();
		}
		
	}

	/*
	 * Calculates the XOR check sum for a given string	
	 */
	public int compute_FCS(String text){
		int fcs = 0;
		// XOR of all character codes; for "IW" this is 0x49 ^ 0x57 = 0x1E.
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
		// Example: "IR" with ID 0x1A gives "@1AIR", whose character XOR is 0x2B, so the result is
		// "@1AIR2B*".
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
		// Only the low byte is kept, so 256 gives "00", 0xAB gives "AB", and 10 is padded to "0A".
		hexnum = hexnum & 0xFF;
		String temp =  Integer.toHexString(hexnum).toUpperCase();
		while (temp.length() < 2) {
			temp = "0" + temp;
		}
		return temp;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.top_menu, menu); 
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
        switch (item.getItemId()) {
                case R.id.menuTroubleshoot:
                	Log.i("SERIAL", "Enter troubleshoot mode");
            		// Opens SerialConsoleActivity and ends this one, whose onPause then closes the
            		// port.
            		Intent myIntent = new Intent(HomepageActivity.this, SerialConsoleActivity.class);
            		HomepageActivity.this.startActivity(myIntent);
            		HomepageActivity.this.finish();
                    break;
                
        }
        // Every item, recognised or not, is reported as handled.
        return true;
    }
    
    public void showCurrentId() {
    	if (waitForCurrentId) {
        	runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	mCurrentId = (EditText) findViewById(R.id.currentId);
            		// Same "IR" check and two-character extraction as the detect click, run on the
            		// UI thread after the worker's exchange ends.
            		if (alecConn.getLastReceivedLine().length() > 3 && alecConn.getLastReceivedLine().substring(0, 2).equals("IR")) {
                		currentId = alecConn.getLastReceivedLine().substring(2, 4);
                		mCurrentId.setText(currentId);
                	} else {
                		mCurrentId.setText("ID not retrieved. Please try again.");
                	}
            		// Cleared here so the result is posted once per detect click.
            		waitForCurrentId = false;
                }
            });    		
    	}
    }
	  
    @Override
    protected void onPause() {
    		super.onPause();
            Log.i("SERIAL", "Triggered onPause method");
            unregisterReceiver(mUsbReceiver);
            stopIoManager();
            // The port held by alecConn is cleared even if close throws, so onResume probes the
            // device afresh.
            if (alecConn.getsPort() != null) {
	            try {
	                alecConn.getsPort().close();
	                alecConn.setIs_open(false);
	            } catch (IOException e) {
	            }
	            Log.i("SERIAL", "Port closed");
	            alecConn.setsPort(null);
	            alecConn.setIs_open(false);
            }
            Log.i("SERIAL", "Finish onPause method");
            // Pausing always ends this activity.
            finish();
    }
    
	/**
	 *  Receiver for USB permission request from USB manager
	 */    
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                        	//call method to set up device communication
                    	}
                    }
                    else {
                        // A grant takes no further action; only a denial is reported.
                        alecConn.show_text("ERROR \n permission denied for device " + String.valueOf(device));
                    }
                }
            }
        }
    };
    
    @Override 
    protected void onDestroy() {
    	Log.i("SERIAL", "Destroying Activity");
    	super.onDestroy();
    	mExecutor.shutdown();
    }
    
    @Override
    protected void onResume() {
		Log.i("SERIAL", "Resuming activity");
            super.onResume();
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(mUsbReceiver, filter);
            // Order matters: find a port if none is held, open it if it is closed, then start the
            // read loop on it.
            if (alecConn.getsPort() == null)
            	alecConn.init_port();
            if (!alecConn.is_open() && (alecConn.getsPort() != null))
            	alecConn.open_sPort();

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
    	if (alecConn.getsPort() != null) {
    		mSerialIoManager = new SerialInputOutputManager(alecConn.getsPort(), mListener);
    		mExecutor.submit(mSerialIoManager);
    	}
    }

    /**
     * Replaces any running read loop; with no port, none is started.
     */
    private void onDeviceStateChange() {
    	stopIoManager();
    	startIoManager();
    }
}
