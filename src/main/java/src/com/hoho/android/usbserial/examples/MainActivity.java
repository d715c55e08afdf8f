/*
 * An Android activity that reads, writes and calibrates the settings of a device on a USB serial
 * link, using SerialConnectionManager for all port traffic. Each button starts a worker thread.
 * That thread first sends the "IR*" handshake to learn the device's current ID, then sends a read
 * or write command with that ID appended. Results reach the screen only through runOnUiThread.
 * Sensitivity and EEPAddr17 come from the last successful read and are sent back unchanged on
 * write, so a read should come before a write. onResume registers the permission receiver and
 * opens the port; onPause undoes both.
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
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity {

    /**
     * Static, so it keeps its value across instances of this activity in the same process; when
     * true, each command and its reply are echoed into the message label.
     */
    private static boolean debug = false;
	private static final String ACTION_USB_PERMISSION = "com.mobilemerit.usbhost.USB_PERMISSION";
    private SerialConnectionManager alecConn;
	private int commandTimeout = 150;
	private TextView mMessageLabel;
	private EditText mCurrentId;
	private Button mChangeIdButton;
	private EditText mNewId;
    private String lastReceivedLine = "";
	/**
	 * Taken from reply characters 30 to 34 by a read and written back as is by writeDataToDevice;
	 * it stays 0 until a read succeeds.
	 */
	private int EEPAddr17;
	private String currentIDstr = "";
	/**
	 * Set from each "IR*" reply and passed to appendID; writeIDtoDevice does no handshake, so it
	 * uses 0xFF unless a handshake has already run.
	 */
	private int currentIDint = 0xFF;
	private EditText mVacancyOffDly;
	/**
	 * Taken from reply characters 18 to 22 by a read and sent back unchanged in the settings
	 * write; 0 until a read succeeds.
	 */
	private int OccSensitivity;
	private CheckBox mUseDayLiteHvst;
	private EditText mNoRTCVacancyLevel;
	private EditText mNoRTCOccDly;
	private EditText mNoRTCSwDly;
	private EditText mUserSetLevel;
	private EditText mForcedManualDuration;
    private CheckBox debugMenuCheckBox;
    /**
     * readSettings clears the message label once while debug is off, then drops this flag; turning
     * debug off in the menu sets it again.
     */
    boolean clearDebugLog = true;
    private TextView mNote;
    private Spinner mBaudSpinner;
    private CheckBox mMotionTurnOnLite;
    private AlertDialog alertD;

    
    /**
     * Handles the permission result broadcast by the PendingIntent given to the connection
     * manager; it is registered only between onResume and onPause.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // The device is stored before the grant is checked, so the denial message can
                    // name it.
                    alecConn.setDevice((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(alecConn.getDevice() != null){
                        }
                    }
                    else {
                    	show_text("ERROR \n permission denied for device " + alecConn.getDevice());
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_rtc_default);
        alecConn = new SerialConnectionManager(this);
        alecConn.setDevice(null);
        alecConn.setMainActivity(this);
        // Any broadcast sent through this intent carries ACTION_USB_PERMISSION, which is the one
        // action mUsbReceiver acts on.
        alecConn.setmPermissionIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
    	mCurrentId = (EditText) findViewById(R.id.currentIDeditText);
         mMotionTurnOnLite = (CheckBox) findViewById(R.id.motionOnLite);
    	mUseDayLiteHvst = (CheckBox) findViewById(R.id.useDayLiteHvst);
    	mVacancyOffDly  = (EditText) findViewById(R.id.vacancyOffDly);
    	mNoRTCSwDly  = (EditText) findViewById(R.id.timerSwitchOffDelay);
    	// Bound to the same view id as mVacancyOffDly, so the occupancy delay is shown and read
    	// through that one field.
    	mNoRTCOccDly  = (EditText) findViewById(R.id.vacancyOffDly);
    	mNoRTCVacancyLevel  = (EditText) findViewById(R.id.autoOffDimLevel);
    	mUserSetLevel  = (EditText) findViewById(R.id.lightONLevel);
    	mForcedManualDuration  = (EditText) findViewById(R.id.forcedManualModeDuration);
        mMessageLabel = (TextView) findViewById(R.id.messageLabel);
        mMessageLabel.setMovementMethod(new ScrollingMovementMethod());
        mMessageLabel.requestFocus();
        
        // The USB manager and permission intent are handed to the connection manager before
        // init_port is called.
        alecConn.setManager((UsbManager) getSystemService(Context.USB_SERVICE));
        
        alecConn.init_port();

        // On a key event for Enter, the soft keyboard is hidden; IME actions arrive with a null
        // event and are ignored. Returning false lets the default editor action still run. The
        // next five fields use the same listener.
        mCurrentId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null){
                	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		in.hideSoftInputFromWindow(mCurrentId.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}            		
                }
                return false;
            }
        });

        mVacancyOffDly.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null){
                	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		in.hideSoftInputFromWindow(mVacancyOffDly.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}            		
                }
                return false;
            }
        });

        mNoRTCSwDly.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null){
                	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		in.hideSoftInputFromWindow(mNoRTCSwDly.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}            		
                }
                return false;
            }
        });

        mNoRTCVacancyLevel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null){
                	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		in.hideSoftInputFromWindow(mNoRTCVacancyLevel.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}            		
                }
                return false;
            }
        });

        mUserSetLevel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null){
                	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		in.hideSoftInputFromWindow(mUserSetLevel.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}            		
                }
                return false;
            }
        });

        mForcedManualDuration.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null){
                	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		in.hideSoftInputFromWindow(mForcedManualDuration.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}            		
                }
                return false;
            }
        });
        
    }
    
    /**
     * Saves the line, logs it and appends it to the label on the UI thread, so worker threads and
     * the permission receiver can call it directly.
     */
    public void show_text(final String t) {
    	lastReceivedLine = t;
    	Log.i("ALEC", "Message from USB port="+lastReceivedLine);
    	runOnUiThread(new Runnable() {public void run()
		{mMessageLabel.setText(mMessageLabel.getText() + "\n" + t);}});
    }

    /**
     * Takes a View so it can act as a click handler; it hides the keyboard, then hands off to the
     * worker thread.
     */
    public void changeIDactionPerformed(View view){
    	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(mCurrentId.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	writeIDtoDevice();
    }
    
    /**
     * Sends "IW" plus the new ID, with the current ID appended. A reply of at least 8 characters
     * whose first five match the command counts as success, and the settings are then read again.
     */
    private void writeIDtoDevice(){
    	Thread t = new Thread(new  Runnable(){public void run(){
    		int newID  = alecConn.atoh(mCurrentId.getText().toString()); 
        	// Only IDs 1 to 255 are sent; anything else, including a failed parse, replaces the
        	// field text with "Invalid ID".
        	if ((newID < 1)||(newID > 255)){
        		runOnUiThread(new Runnable() {public void run()
        		{mCurrentId.setText("Invalid ID");}});
        		return;
        	}
        	String command = "IW" + alecConn.htoa2(newID);
        	// append currentID to command
        	command =  alecConn.appendID(command,currentIDint);
        	
    		String response = alecConn.sendCommand(command);
    		if (debug){show_text("Command=" + command);show_text("Response="+response);}
    		// The length check keeps substring(0,5) from throwing on a short or empty reply.
    		if (response.length()>=8){
    			if (response.substring(0,5).equals(command.substring(0,5))){
    				displayToast("ZC001's ID Changed to " + alecConn.htoa2(newID));
    	    		// The read runs its own handshake, so currentIDint and the ID field now pick
    	    		// up the new ID.
    	    		retrieveDataFromDevice();
    			}
    			else{
    				displayToast("Error changing ID");
    			}
    		}
    		else{
    			displayToast("Error changing ID");
    		}
    	}});
    	t.start();
    }

    public void testMethod(){
    	Log.d("ALEC", "123456");
    }
    
    public void readSettings(View view) {
    	if (clearDebugLog && ! debug) {
    		clearDebugLog =false;
    		runOnUiThread(new Runnable() {public void run()
    		{mMessageLabel.setText("");}});
    	}
    	retrieveDataFromDevice();
	}
		
    /**
     * Runs the handshake, then sends "RXI000B08". The reply holds eight 4-character fields from
     * offset 6: daylight flag, switch delay, occupancy delay, sensitivity, vacancy level, forced
     * manual duration, EEPAddr17 and user level.
     */
    private void retrieveDataFromDevice(){
    	Thread t = new Thread(new  Runnable(){public void run(){
    		String command = "IR*";
    		String response = alecConn.sendCommandHandshake(command);
    		// More than 3 characters ensures substring(2,4) can take the two-character ID.
    		if (response.length() > 3){
    			if (response.substring(0,2).equals("IR")){
    				// device responded with its current ID
    				currentIDstr = response.substring(2,4);
    				currentIDint = Integer.parseInt(currentIDstr,16);
    				command = "RXI000B08";
    				// append current ID to command
    	    			command = alecConn.appendID(command, currentIDint);
    	    		try{
    	    		response = alecConn.sendCommand(command );
    				if (debug){show_text("command=" + command );show_text("response="+response);}
    				// The last field ends at character 38, so at least 39 characters are required.
    				if( response.length() > 38){
    					//received settings. Fill the data in
    					int useDayLiteHvst = alecConn.atoh4(response.substring(6,10));
    					int val = alecConn.atoh4(response.substring(10,14));
    					// The raw value is read as signed 16-bit: 0xFFFB (65531) is above 0x7FFF
    					// and becomes 65531 - 0x10000 = -5.
    					if (val> 0x7FFF){ // two's complement;
    						val = val - 0x10000;
    					}
    					// Final copies are needed because the UI Runnable below captures them.
    					final int noRTCSwDly = val;
    					
    					val = alecConn.atoh4(response.substring(14,18));
    					if (val> 0x7FFF){ // two's complement;
    						val = val - 0x10000;
    					}
    					// A negative occupancy delay marks motion turn-on. The UI shows its
    					// absolute value and ticks mMotionTurnOnLite.
    					final int noRTCOccDly = val;
    					OccSensitivity = alecConn.atoh4(response.substring(18,22));
    					val = alecConn.atoh4(response.substring(22,26));
    					// Clamped to 0..1000 so convInt2Float10th only sees non-negative tenths:
    					// 1234 becomes 1000 and shows as "100.0".
    					if (val > 1000){val = 1000;}
    					if (val<0){val = 0;}
    					final String noRTCVacantLevel =  convInt2Float10th(val);
    					final int forcedManualDuration = alecConn.atoh4(response.substring(26,30));
    					EEPAddr17 = alecConn.atoh4(response.substring(30,34));
    					val = alecConn.atoh4(response.substring(34,38));
    					if (val > 1000){val = 1000;}
    					if (val<0){val = 0;}
    					final String userSetLevel = convInt2Float10th(val);
    					
    					// Views may only be touched on the UI thread, and this code runs on the
    					// worker thread.
    					runOnUiThread(new Runnable() {public void run()
    					{
    			    	mCurrentId.setText(currentIDstr);
    					mUseDayLiteHvst.setChecked(useDayLiteHvst != 0);
    					mNoRTCSwDly.setText(String.valueOf(noRTCSwDly));
    					mNoRTCOccDly.setText(String.valueOf(Math.abs(noRTCOccDly)));
    					mMotionTurnOnLite.setChecked(noRTCOccDly < 0);
    					mNoRTCVacancyLevel.setText(noRTCVacantLevel);
    					mUserSetLevel.setText(userSetLevel);
    					mForcedManualDuration.setText(String.valueOf(forcedManualDuration));
    					}
    					});

    					displayToast("Received settings from ZC001");
    				}
    	    		}
    	    		catch (Exception e){
    	    			//no response
    	    			deviceNotConnected();
    	    		}
    			}
    			else{
    				// The handshake reply did not start with "IR", so no settings are read.
    				runOnUiThread(new Runnable() {public void run()
    				{mCurrentId.setText("(Error)");}});
    			}
    		}
    		else{
    			runOnUiThread(new Runnable() {public void run()
    			{mCurrentId.setText("(Error)");}});
    		}
        
    	}});
    	t.start();
    }
    
    
    public void writeSettings(View view) {
    	writeDataToDevice();
    }

    /**
     * Runs the handshake, sends "Wb0414FF", then polls up to 100 times. Each round sends "RV$1"
     * and shows part of the reply, sleeps 100 ms, then sends "RR02" and stops once status bit 0x10
     * is clear. That is about 10 seconds at most.
     */
    public void calibrateActionPerformed(View view){
       	Thread t = new Thread(new  Runnable(){public void run(){
    		String command = "IR*";
    		String response = alecConn.sendCommandHandshake(command);
    		if (response.length()>3){
        		if (response.substring(0,2).equals("IR")){
        			currentIDstr = response.substring(2,4);
        			currentIDint = Integer.parseInt(currentIDstr,16);
        			runOnUiThread(new Runnable() {public void run()
            				{mMessageLabel.setText("Auto-calibrating Light Sensor.\n" +
            						"Please wait for 10 seconds"); 
            				}
        		});
                    command = "Wb0414FF";

                    command = alecConn.appendID(command, currentIDint);
        			response=alecConn.sendCommand(command);
        			//run RV$1 command every 100ms for 10 seconds.
        			for (int i=0;i<100;i++){
        				command ="RV$1";
	        			command = alecConn.appendID(command, currentIDint);
	        			response=alecConn.sendCommand(command);
	        			if (response.length()> 10){
	        				// The length check above 10 ensures the slice from 6 to length-4 holds
	        				// at least one character.
	        				final String lcdStr=response.substring(6, response.length()-4);
	        				runOnUiThread(new Runnable() {public void run()
	                				{mMessageLabel.setText(lcdStr); 
	                				}						
	        				});
	        			}
	        			try{Thread.sleep(100);}catch(Exception e) {};
	        			command ="RR02";
	        			command = alecConn.appendID(command, currentIDint);
	        			response=alecConn.sendCommand(command);
	        			// The status byte is read from reply characters 5 and 6 as hex. A reply too
	        			// short to hold it means the device has gone, and calibration stops there.
	        			if (response.length() < 7){
	        				deviceNotConnected();
	        				return;
	        			}
	        			// Bit 0x10 set means calibration is still running: 0x15 keeps polling,
	        			// 0x05 ends the loop.
	        			int val = alecConn.atoh(response.substring(5,7));
	        			if ((val & 0x10) == 0){
	        				break;
	        			}
        			}
        			// Reached both when the bit clears and when all 100 rounds pass without it
        			// clearing.
        			show_text("PID Auto Settings Completed");
        		}
        	}
    	}});
    	t.start();
    
    }
    /**
     * Builds "WXI000B08" plus eight 4-character fields, in the order the read parses them. The ID
     * is appended and the command sent. Only if the reply echoes the first six characters is
     * "Wb0413FF" sent. Any invalid field stops with a toast before anything is written.
     */
    private void writeDataToDevice (){
    	Thread t = new Thread(new  Runnable(){public void run(){
    		String command = "IR*";
    		String response = alecConn.sendCommandHandshake(command);
    		if (response.length()>3){
        		if (response.substring(0,2).equals("IR")){
        			currentIDstr = response.substring(2,4);
        			currentIDint = Integer.parseInt(currentIDstr,16);
        				// send command WXI000B08 with useDayLite, timer switch off delay, occ sensor delay, occ sensitivity, vacancy level, forcedManualDuration, EEP address 17, userset level
        				command = "WXI000B08";
        				if (mUseDayLiteHvst.isChecked()){
        					// The read side treats any nonzero value as on, so "55AA" reads back
        					// as checked.
        					command = command + "55AA";
        				}
        				else{
        					command = command + "0000";
        				}
        				// A failed parse leaves the -9999 sentinel, so the check below rejects
        				// non-numeric text and negative numbers alike.
        				int val = -9999;
        				try{
        					val = Integer.parseInt(mNoRTCSwDly.getText().toString());
        				}
    					catch (Exception e){
    						
    					}
    					if (val < 0){
    						displayToast("Invalid Timer Switch OFF Delay");
    						return;
    					}
    					command = command + alecConn.htoa4(val);
	    				try{
	    					// A typed negative value passes this parse; the checkbox below then
	    					// decides the sign.
	    					val = Integer.parseInt(mNoRTCOccDly.getText().toString());
	    				}
        				catch (Exception e){
        					displayToast("Invalid Vacancy OFF Delay");
        					return;
        				}
    					if(mMotionTurnOnLite.isChecked()){
    						// Stores motion turn-on as a negative delay, the form the read
    						// expects: 30 with the box ticked is sent as -30.
    						val = Math.abs(val) * -1;
    					}
	    				command = command + alecConn.htoa4(val);
	    				command = command + alecConn.htoa4(OccSensitivity);
	    				try{
	    					// Text in tenths: "12.5" becomes 125.
	    					val = convFloat10thStr2Int(mNoRTCVacancyLevel.getText().toString());
	    				}
        				catch (Exception e){
        					displayToast("Vacancy OFF Light Level is invalid");
        					return;
        				}
	    				// convFloat10thStr2Int returns -1 for text that is not a number
	    				if (val < 0){
	    					displayToast("Vacancy OFF Light Level is invalid");
	    					return;
	    				}
	    				command = command + alecConn.htoa4(val);
	    				// Forced Manual Mode Duration below
	    				try{
	    					val = Integer.parseInt(mForcedManualDuration.getText().toString());
	    					// Clamped to 0..32767, the positive range of a signed 16-bit field.
	    					if (val > 32767){val = 32767;}
	    					if (val < 0){val = 0;}
	   					}
        				catch (Exception e){
        					displayToast("Forced Manual Mode Duration is invalid");
        					return;
        				}
	    				command = command + alecConn.htoa4(val);
	    				command = command + alecConn.htoa4(EEPAddr17);
	    				try{
	    					val = convFloat10thStr2Int(mUserSetLevel.getText().toString());
	    				}
        				catch (Exception e){
        					displayToast("Light On Brightness is invalid");
        					return;
        				}
	    				if (val < 0){
	    					displayToast("Light On Brightness is invalid");
	    					return;
	    				}
	    				command = command + alecConn.htoa4(val);

	    				command = alecConn.appendID(command, currentIDint);
            			try{
	            			response=alecConn.sendCommand(command);
		              		 if (debug){show_text("command=" + command);show_text("response="+response);}
		               		// A reply shorter than six characters makes substring throw. The catch
		               		// then reports the device as not connected.
		               		if (! response.substring(0,6).equals( command.substring(0, 6))){
		               			displayToast("Error writing settings!");
		               		}
		               		else{
		    					//Accepted settings.
		            			command = "Wb0413FF";

		                        // The second command is sent only after the settings write has
		                        // been accepted, and its reply must echo the first five
		                        // characters.
		                        command = alecConn.appendID(command, currentIDint);
		            			response=alecConn.sendCommand(command);
		            			 if (debug){show_text("command=" + command);show_text("response="+response);}
		            			 if (response.substring(0,5).equals(command.substring(0, 5))){
		  		    				displayToast("New settings written to ZC001");
		  		               		}
		  		               		else{
		  		               			displayToast("Error writing settings!");
		  		               		}
		               		}
            			}
            			catch (Exception e){
            				
            				deviceNotConnected();            	            	}
           			}
        		else{
        			runOnUiThread(new Runnable() {public void run()
    				{mCurrentId.setText("(Error)");}});
        		}
        	}
        
    	}});
    	t.start();
    }

    /**
     * Multiplies by 10 and truncates toward zero: "12.34" gives 123, and "-0.05" gives 0.
     * Unparsable or null text is caught and returns -1.
     */
    public int convFloat10thStr2Int(String s){
    	int i = -1;
    	try{
	    float f = Float.parseFloat(s);
	    i = (int)( f * 10f);
    	}
    	catch (Exception e){
    	}
    	return i;
    }
    
    /**
     * Splits tenths into whole and decimal digits: 55 gives "5.5", 1000 gives "100.0". The shown
     * callers pass only 0..1000.
     */
    public String convInt2Float10th(int val){
    	String rStr = ""; 
    	rStr = String.valueOf(val/10)+"."+Integer.toString(val%10);
    	return rStr;
    }
    
    /**
     * Posts to the UI thread, so worker threads can call it.
     */
    public void displayToast(String s) {
    	final String message = s;
    	runOnUiThread(new Runnable() {public void run()
    	{Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();}
    	});
    }

    public void deviceNotConnected(){
    	displayToast("ZC001 is Not Connected");
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.alecmenu, menu);
      return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menuDebug:
		// Turning debug off also clears the label and sets clearDebugLog again.
		debug = ! debug;
		item.setChecked(debug);
    	if (!debug) {
    		clearDebugLog =true;
    		runOnUiThread(new Runnable() {public void run()
    		{mMessageLabel.setText("");}});
    	}
    	Log.i("ALEC", "Debug="+debug);
        break;
      case R.id.menuSetRTC:
    	  	Intent intent = new Intent(this, SetRTCActivity.class);
    	  	// The port is closed before the other activity starts. On return, onResume reopens it
    	  	// if it is not open.
    	  	alecConn.close_sPort();
        	startActivityForResult(intent, 1);
        break;
      case R.id.menuClearOutput:{
    	  runOnUiThread(new Runnable() {public void run()
    	    {mMessageLabel.setText("");}});
      }
      }
      return true;
    }
    
    /**
     * Only logs the return; the result and its data are not read.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       Log.i("ALEC", "Returned from SetRTC");
    }
        
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ALEC", "Triggered onPause method");
    	unregisterReceiver(mUsbReceiver);
    	alecConn.stopIoManager();
    	if (alecConn.getsPort() != null){
            try {
            	alecConn.getsPort().close();
            	alecConn.setIs_open(false);
            } catch (IOException e) {
                // Ignore.
            }
    		Log.i("ALEC", "Port closed");
        	alecConn.setsPort(null);
        	// Repeated so the flag is cleared even when close threw and skipped the first
        	// assignment.
        	alecConn.setIs_open(false);
    	}
    	Log.i("ALEC", "Finish onPause method");
    }

    @Override
    protected void onResume() {
    	Log.i("ALEC", "Resuming activity");
        super.onResume();
        alecConn.setmPermissionIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0)); 
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        // initialise the port if none is present, then open it
        if (alecConn.getsPort() == null){
        	alecConn.init_port();
        }
        if (alecConn.getsPort() != null){
            if (!alecConn.is_open()){
            	alecConn.open_sPort();
            }
        }        
        Log.i("ALEC", "state change");
        alecConn.onDeviceStateChange();
    }

    @Override
    protected void onDestroy() {
        // Only logs; the port is released in onPause, not here.
        Log.i("ALEC", "Destroying Activity");
    	super.onDestroy();
    }

}
