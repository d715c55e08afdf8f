package src.com.hoho.android.usbserial.examples;

import ralnoNor.SerialConnectionManager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

public class SetRTCActivity extends Activity {

	SerialConnectionManager alecConn;
	MainActivity mainActivity;
	/**
	 * Both fields start at FF and are replaced on every successful ID read.
	 */
	String currentIDstr = "FF";
	int currentIDint = 0xFF;
	/**
	 * Index 0 is a placeholder. Day numbers 1 to 7 map Monday to Sunday, matching the numbering
	 * setDeviceRTC writes.
	 */
	final String dayName3[] = {"Non", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
	private static final String ACTION_USB_PERMISSION = "com.mobilemerit.usbhost.USB_PERMISSION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_rtc);
		
		// Initialize connection with USB
		alecConn = new SerialConnectionManager(this);
		alecConn.setDevice(null);
		// The permission reply is broadcast as ACTION_USB_PERMISSION and handled by mUsbReceiver,
		// which is registered in onResume.
		alecConn.setmPermissionIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0)); // For acquiring user permission for USB usage
		alecConn.setManager((UsbManager) getSystemService(Context.USB_SERVICE));
		alecConn.init_port();
		
		mMessageLabel = (TextView) findViewById(R.id.messageLabel);
	}
	
	// get current rtc on the device and print it accordingly
	public void readDeviceRTC(){
		try{
			String response = alecConn.sendCommandHandshake("IR*");
	
			// The reply must start with "IR", followed by the device ID as two hex digits. For
			// example, "IR0A" gives ID 10.
			if(response.length() > 3 && response.substring(0,2).equals("IR")){
				currentIDstr = response.substring(2, 4);
				currentIDint = Integer.parseInt(currentIDstr, 16);
				String command = "RR05120008";
				command = alecConn.appendID(command, currentIDint);
				response = alecConn.sendCommand(command);
				
				// A reply counts as success only when its first five characters equal those of the
				// command sent.
				if(response.startsWith(command.substring(0, 5))){
					String time = "";
					String date = "";
					// The reply fields are four characters each, starting at offset 7: hour,
					// minute and second at 7 to 19. The fourth slot at 19 to 23 is skipped. Year,
					// month, date and day follow at 23 to 39.
					time = time + 
							alecConn.itoa2(alecConn.atoh4(response.substring(7, 11))) + ":" +
							alecConn.itoa2(alecConn.atoh4(response.substring(11, 15))) + ":" +
							alecConn.itoa2(alecConn.atoh4(response.substring(15, 19)));
					
					date = date +
							alecConn.itoa4(alecConn.atoh4(response.substring(23, 27))) + "/" +
							alecConn.itoa2(alecConn.atoh4(response.substring(27, 31))) + "/" +
							alecConn.itoa2(alecConn.atoh4(response.substring(31, 35)));
					int day = alecConn.atoh4(response.substring(35, 39));
					date = date + "(" + dayName3[day] + ")";
					this.show_text("ZC001's Current RTC:\n" + date + " - " + time);
				}
				else{
					this.displayToast("Error Reading Device RTC");
				}
			}
			else{
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		    			mMessageLabel.setText("Error reading device ID");
		            }
		        });
			}
		}
		catch (Exception e1){
			// A reply too short for its fields ends here, and the user is told.
			System.out.println(e1);
			this.displayToast("Error Reading Device RTC");
		}// end catch

	}

	// set the device RTC to the phone's current date and time
	public void setDeviceRTC(View view) {
		
		try{
			String response = alecConn.sendCommandHandshake("IR*");
	
			if(response.length() > 3 && response.substring(0,2).equals("IR")){
				currentIDstr = response.substring(2, 4);
				currentIDint = Integer.parseInt(currentIDstr, 16);
				mMessageLabel.setText("response="+response);
				// Prepare date and time to be changed to device
				int [] dateTime = {0, 0, 0, 0, 0, 0, 0, 0};
				Calendar cal = Calendar.getInstance();
				dateTime[0] = cal.get(Calendar.HOUR_OF_DAY); // hour
				dateTime[1] = cal.get(Calendar.MINUTE); // min
				dateTime[2] = cal.get(Calendar.SECOND); // sec
				dateTime[3] = 0;
				dateTime[4] = cal.get(Calendar.YEAR); // year
				// Calendar.MONTH counts from 0, so January becomes 1.
				dateTime[5] = cal.get(Calendar.MONTH)+1; // month
				dateTime[6] = cal.get(Calendar.DATE); // date
				// DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting 1 gives Monday=1 and
				// Sunday=0, and Sunday is then moved to 7. For example, Sunday gives 1, then 0,
				// then 7.
				int day = cal.get(Calendar.DAY_OF_WEEK)-1; // day of week: Monday is 1, Sunday becomes 7
				if(day==0){ day=7; };
				dateTime[7] = day;
				
				// The command is "WR0512" followed by eight values in this order: hour, minute,
				// second, 0, year, month, date, day of week. readDeviceRTC reads the reply fields
				// back in the same order.
				String command = "WR0512";
				for(int i = 0; i < 8; i++){
					command += alecConn.htoa4(dateTime[i]);
				}
				command = alecConn.appendID(command, currentIDint);
				response = alecConn.sendCommand(command);
				if(response.startsWith(command.substring(0, 5))){
					this.displayToast("Successfully Set ZC001 RTC");
					
					// Read the clock back so the label shows what the device now holds.
					readDeviceRTC();
				}
				else{
					this.displayToast("Error Setting RTC");
				}
			}
			else{
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		    			mMessageLabel.setText("Error reading device ID");
		            }
		        });
			}
		}
		catch (Exception e1){
			System.out.println(e1);
			this.displayToast("Error Setting RTC");
		}// end catch
		
		// Result code 1234 is set on every exit, including errors, because it comes after the
		// try/catch.
		Intent intent = getIntent();
		setResult(1234, intent);
	} //end setDeviceRTC()

	// display a toast message containing 'message'
	public void displayToast(final String s){ 
		final String message = s;
		runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	String text = message;
            	int duration = Toast.LENGTH_LONG;
            	Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            	toast.show();
            }                     
        });
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
	            synchronized (this) {// Get the device that the user just pressed or rejected
	                // Assign it to device instance variable
	            	alecConn.setDevice( (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
	                // If the user just selected OK
	                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    // Make sure the device isn't unassigned; the port is initialized in onResume
	                    if (alecConn.getDevice() != null) {
	                    }
	                } else {
	                    // User denied permission
	                	alecConn.show_text("ERROR \n permission denied for device " + alecConn.getDevice());
	                }
	            }
	        }
	    }
	};
	
	public void show_text(final String t){
		runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	mMessageLabel.setText(t+"\n");
            }                     
        });
	}

    @Override
    protected void onPause() { // Disconnect from the device
    	// closes the connection when the activity is paused
        super.onPause();
        Log.i("SERIALAPP", "Triggered onPause method");

        // This pairs with the registerReceiver call in onResume. Every pause must follow a resume
        // that registered the receiver.
        unregisterReceiver(mUsbReceiver);
        alecConn.stopIoManager();
        if (SerialConnectionManager.getsPort() != null) {
			try {
				SerialConnectionManager.getsPort().close();
				SerialConnectionManager.setIs_open(false);
			} catch (IOException e) {
			}
			Log.i("SERIALAPP", "Port closed");
        	// The port is static and shared. Clearing it here makes onResume call init_port again.
        	SerialConnectionManager.setsPort(null);
        	SerialConnectionManager.setIs_open(false);
        }
        Log.i("SERIALAPP", "Finish onPause method");
    }
    
    @Override
    protected void onResume() {
    	// Re-establishes a connection
    	
    	Log.i("SERIALAPP", "Resuming activity");
    	super.onResume();
    	
        alecConn.setmPermissionIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0)); // For acquiring user permission for USB usage
	    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	    this.registerReceiver(mUsbReceiver, filter); // Lets the system know that the class registered is a receiver of stuff
	    
	    if (SerialConnectionManager.getsPort() == null) {
	        alecConn.init_port();
	    }

	    if (SerialConnectionManager.getsPort() != null){
	    	// Open the port only if it is not already open, so a resume does not reopen it.
	    	if(!SerialConnectionManager.is_open()){
	    		alecConn.open_sPort();
	    	}
	    }
    			
		Log.i("SERIALAPP", "state change");
	    alecConn.onDeviceStateChange();
	    
	    // read the device rtc when app resumes
		readDeviceRTC();
    }
    
    @Override
    protected void onDestroy() {
    	Log.i("SERIALAPP", "Destroying Activity");
    	super.onDestroy();
    }

	private TextView mMessageLabel;

}
