/*
 * Runs a one-step calibration screen for the scanner. A Calibrate click locks both buttons, shows
 * a progress bar and starts the SpiIS service, handing it a Messenger that wraps a main-thread
 * Handler. SpiIS answers with message code 31 carrying an ERROR_CODE. The handler turns that code
 * into a toast, restores the idle UI, and on success or power-off moves on to PageScan. Each exit
 * to PageScan also removes pending handler messages and nulls the handler field, and
 * m_bCalibrating is shared by the Calibrate click, the reply handler and onBackPressed.
 */
package com.lorledex.iscanairgo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class PageCalibrate extends Activity {
	// Error code for Socket, file access
	static private int ERROR_OK = 1;
	/**
	 * The reply handler switches on literal numbers equal to these values, and only ERROR_OK and
	 * ERROR_POWER_OFF are read by name, so changing a value here does not change which case runs.
	 */
	static private int ERROR_FAILED = 0;
	static private int ERROR_UNKNOW = -1;
	static private int ERROR_INVALID_SOCKET_INFO			= -10;
	static private int ERROR_CONNECT_SOCKET_FAILED			= -11;
	static private int ERROR_CLOSE_SOCKET_FAILED			= -12;
	static private int ERROR_OUT_OF_IDX						= -13;
	static private int ERROR_SCANGO_TIMEOUT					= -14;
	static private int ERROR_NO_DATA_SEND					= -15;
	static private int ERROR_RW_FAILED						= -16;
	static private int ERROR_SCAN_TIMEOUT					= -17;
    static private int ERROR_DEV_BUSY						= -30;
    static private int ERROR_BATT_LOW						= -31;
    static private int ERROR_POWER_OFF						= -32;

	static private final String	TAG = "PageCalibrate";
	/**
	 * Extra names and the command value put into the Intent that starts SpiIS: SPI_MESSENGER
	 * carries the reply channel and SPI_IS_MSG selects calibration.
	 */
	static private final String SPI_MESSENGER			= "spi_messenger";
	static private final String SPI_IS_MSG				= "spi_is_msg";
	static private final String SPI_IS_MSG_CALIBRATE	= "spi_is_msg_calibrate";	

	/**
	 * Screen size in pixels, read once in onCreate and used to size the widgets.
	 */
	private int m_nScreenWidth = 0;
	private int m_nScreenHeight = 0;

	@SuppressLint("HandlerLeak")	
    private Handler m_hCalibrateHandler = null;
	/**
	 * True from the Calibrate click until the code-31 reply arrives; while it is true
	 * onBackPressed ignores the Back key.
	 */
	private boolean m_bCalibrating = false;
	
	private Button m_ctrlButtonCancelCalibrate = null;
	private Button m_ctrlButtonCalibrate       = null;
	private TextView m_ctrlTextViewCalibrateStatus = null;
	private ProgressBar m_ctrlProgressBarCalibrate = null;
	private TextView m_ctrlTextViewCalibrateDescription = null;
	
	@Override
	public void onCreate(Bundle calibrateInstanceState) {
    	super.onCreate(calibrateInstanceState);
        setContentView(R.layout.activity_page_calibrate);
        
        //---------------------------------------------------------------------------------------    	
    	// Get screen dimensions
    	//---------------------------------------------------------------------------------------
    	DisplayMetrics calibrateDispMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(calibrateDispMetrics);
    	m_nScreenWidth = calibrateDispMetrics.widthPixels;
    	m_nScreenHeight = calibrateDispMetrics.heightPixels;


    	//---------------------------------------------------------------------------------------    	
    	// Create widgets
    	//---------------------------------------------------------------------------------------
        m_ctrlButtonCancelCalibrate = (Button)findViewById(R.id.button_cancel_calibrate);
        m_ctrlButtonCancelCalibrate.setEnabled(true);
        // Cancel starts non-focusable and Calibrate focusable, so Calibrate holds the initial
        // focus; the cancel click and the reply handler later swap or restore these flags.
        m_ctrlButtonCancelCalibrate.setFocusable(false);
        m_ctrlButtonCancelCalibrate.setFocusableInTouchMode(false);
        // Each button gets half the screen width, e.g. 540 pixels on a 1080-pixel screen; the
        // description below gets 1080*3/5 = 648.
        m_ctrlButtonCancelCalibrate.setWidth(m_nScreenWidth/2);
        m_ctrlButtonCancelCalibrate.setTextSize(18);
        
        m_ctrlButtonCalibrate = (Button)findViewById(R.id.button_calibrate);
        m_ctrlButtonCalibrate.setEnabled(true);
        m_ctrlButtonCalibrate.setFocusable(true);
        m_ctrlButtonCalibrate.setFocusableInTouchMode(true);
        m_ctrlButtonCalibrate.setWidth(m_nScreenWidth/2);
        m_ctrlButtonCalibrate.setTextSize(18);
        
        m_ctrlTextViewCalibrateStatus = (TextView)findViewById(R.id.textView_calibrate_status);
        // Idle state: empty status text, hidden progress bar and instruction-sheet text. The reply
        // handler returns to exactly this state after every result.
        m_ctrlTextViewCalibrateStatus.setText(getString(R.string.string_Empty));
        
        m_ctrlProgressBarCalibrate = (ProgressBar)findViewById(R.id.progressBar_calibrate);
        m_ctrlProgressBarCalibrate.setVisibility(View.INVISIBLE);
        
        m_ctrlTextViewCalibrateDescription = (TextView)findViewById(R.id.textView_calibrate_description);
        m_ctrlTextViewCalibrateDescription.setWidth(m_nScreenWidth*3/5);
        m_ctrlTextViewCalibrateDescription.setText(getString(R.string.msg_Calibrate_Sheet));
        

    	//---------------------------------------------------------------------------------------    	
    	// Create SpiIS message handler
    	//---------------------------------------------------------------------------------------
        m_hCalibrateHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		int nErrorCode = ERROR_UNKNOW;
        		Toast toastCalibrateErrMsg;
        		String strCalibrateErrorMsg = null;
        		
        		switch(msg.what) {
        		// Code 31 is the only message this page acts on; any other what value falls to
        		// default and is ignored.
        		case 31:	// Calibrate done
        	        // Received the message from SpiIS handler
        			nErrorCode = msg.getData().getInt("ERROR_CODE");
        			switch(nErrorCode) {
        			case 1:	// ERROR_OK, calibrate done
                	    strCalibrateErrorMsg = getString(R.string.msg_Calibrate_Done);
                	    toastCalibrateErrMsg = Toast.makeText(getApplicationContext(), strCalibrateErrorMsg, Toast.LENGTH_LONG);
                	    toastCalibrateErrMsg.setGravity(Gravity.CENTER, 0, 0);
                	    toastCalibrateErrMsg.show();
                	    break;
        			// Socket errors, the index and read/write errors (-13, -16) and device busy
        			// (-30) all show the same connect-failed text; they sit in separate groups
        			// only.
        			case -10:	// ERROR_INVALID_SOCKET_INFO
        			case -11:	// ERROR_CONNECT_SOCKET_FAILED
        			case -12:	// ERROR_CLOSE_SOCKET_FAILED
            			strCalibrateErrorMsg = getString(R.string.msg_Connect_Failed);
                	    toastCalibrateErrMsg = Toast.makeText(getApplicationContext(), strCalibrateErrorMsg, Toast.LENGTH_LONG);
                	    toastCalibrateErrMsg.setGravity(Gravity.CENTER, 0, 0);
                	    toastCalibrateErrMsg.show();
        				break;
        				
        			case -13:	// ERROR_OUT_OF_IDX
        			case -16:	// ERROR_RW_FAILED
                        strCalibrateErrorMsg = getString(R.string.msg_Connect_Failed);
                        toastCalibrateErrMsg = Toast.makeText(getApplicationContext(), strCalibrateErrorMsg, Toast.LENGTH_LONG);
                        toastCalibrateErrMsg.setGravity(Gravity.CENTER, 0, 0);
                        toastCalibrateErrMsg.show();
        				break;
        				
        			case -30:	// ERROR_DEV_BUSY, iScan AirGo conflict
        				strCalibrateErrorMsg = getString(R.string.msg_Connect_Failed);
                	    toastCalibrateErrMsg = Toast.makeText(getApplicationContext(), strCalibrateErrorMsg, Toast.LENGTH_LONG);
                	    toastCalibrateErrMsg.setGravity(Gravity.CENTER, 0, 0);
                	    toastCalibrateErrMsg.show();
        				break;
        				
        			case -31:	// ERROR_BATT_LOW, iScan AirGo battery low
        				strCalibrateErrorMsg = getString(R.string.msg_Battery_Low);
                	    toastCalibrateErrMsg = Toast.makeText(getApplicationContext(), strCalibrateErrorMsg, Toast.LENGTH_LONG);
                	    toastCalibrateErrMsg.setGravity(Gravity.CENTER, 0, 0);
                	    toastCalibrateErrMsg.show();
        				break;
        				
        			case -32:	// ERROR_POWER_OFF, iScan AirGo powered off
        				strCalibrateErrorMsg = getString(R.string.msg_Calibrate_Power_Off);
                	    toastCalibrateErrMsg = Toast.makeText(getApplicationContext(), strCalibrateErrorMsg, Toast.LENGTH_LONG);
                	    toastCalibrateErrMsg.setGravity(Gravity.CENTER, 0, 0);
                	    toastCalibrateErrMsg.show();
        				break;
        				
        			// Unlisted codes, such as ERROR_FAILED or the timeouts, show no toast but
        			// still reset the UI below.
        			default:
        				break;
        			}
        			
        			// The reset runs for every result, so after a failure the user can retry or
        			// cancel from the same page.
        			m_bCalibrating = false;
        			m_ctrlButtonCancelCalibrate.setEnabled(true);
        	        m_ctrlButtonCancelCalibrate.setFocusable(false);
        	        m_ctrlButtonCancelCalibrate.setFocusableInTouchMode(false);
        	        m_ctrlButtonCalibrate.setEnabled(true);
        	        m_ctrlButtonCalibrate.setFocusable(true);
        	        m_ctrlButtonCalibrate.setFocusableInTouchMode(true);
        	        m_ctrlProgressBarCalibrate.setVisibility(View.INVISIBLE);
        	        m_ctrlTextViewCalibrateDescription.setText(getString(R.string.msg_Calibrate_Sheet));
        	        m_ctrlTextViewCalibrateStatus.setText(getString(R.string.string_Empty));
        			// Success and power-off both leave for PageScan, and any other result keeps
        			// this page open and idle. Example: -31 shows the low-battery toast and stays;
        			// -32 shows the power-off toast and then opens PageScan.
        			if(nErrorCode == ERROR_OK || nErrorCode == ERROR_POWER_OFF) {
        				//---------------------------------------------------------------------------------------
        				// call PageScan
        				//---------------------------------------------------------------------------------------            	
    		        	Intent intentScan = new Intent();
    		        	intentScan.setClass(PageCalibrate.this, PageScan.class);
    		        	startActivity(intentScan);
    		        	// finish comes first, then removeCallbacksAndMessages(null) drops every
    		        	// message and callback still queued on this handler so none is handled
    		        	// after leaving.
    		        	finish();
    		        	
    		        	if(m_hCalibrateHandler != null) {
        					m_hCalibrateHandler.removeCallbacksAndMessages(null);
        					m_hCalibrateHandler = null;        		        				
        				}
        			}   			
        			break;
        			
        		default:
        			break;
        		}		
        	}	
        	
        };
	}
	
    /** Called when the user click the Back key. */
    @Override
    public void onBackPressed() {
        // Prevent Go Back while calibrating.
    	if(!m_bCalibrating) {
        	//---------------------------------------------------------------------------------------
    		// Back to PageScan
        	//---------------------------------------------------------------------------------------
        	Intent intentPageScan = new Intent();
        	// Reached only when no calibration is running: opens PageScan, finishes this page and
        	// clears the handler like the other exits.
        	intentPageScan.setClass(this, PageScan.class);
        	startActivity(intentPageScan);
        	finish();
        	
        	if(m_hCalibrateHandler != null) {
				m_hCalibrateHandler.removeCallbacksAndMessages(null);
				m_hCalibrateHandler = null;        		        				
			}
    	}
    }
    
	//---------------------------------------------------------------------------------------
	// Lifecycle Callbacks
	//---------------------------------------------------------------------------------------
    protected void onStop() {
    	// Any stop, such as pressing Home, finishes this activity instead of leaving it in the
    	// background, and clears the handler the same way.
    	Log.d(TAG, "home, home, home");
    	
	    finish();
	    
	    if(m_hCalibrateHandler != null) {
			m_hCalibrateHandler.removeCallbacksAndMessages(null);
			m_hCalibrateHandler = null;
		}
	    
    	super.onStop();
    }
    

    /**
     * Moves focus to Cancel, then leaves for PageScan without contacting SpiIS. The button is
     * disabled while calibrating, so this runs only when idle.
     */
    public void onCancelCalibrateButtonClick(View v) {
    	// Set Cancel Calibrate Button Focused
        m_ctrlButtonCancelCalibrate.setFocusable(true);
        m_ctrlButtonCancelCalibrate.setFocusableInTouchMode(true);
        m_ctrlButtonCalibrate.setFocusable(false);
        m_ctrlButtonCalibrate.setFocusableInTouchMode(false);
        
        //---------------------------------------------------------------------------------------
        // Back to PageScan
        //---------------------------------------------------------------------------------------
        Intent intentPageScan = new Intent();
        intentPageScan.setClass(this, PageScan.class);
        startActivity(intentPageScan);
	    finish();
	    
	    if(m_hCalibrateHandler != null) {
			m_hCalibrateHandler.removeCallbacksAndMessages(null);
			m_hCalibrateHandler = null;        		        				
		}
        
    }

    /**
     * Sets m_bCalibrating first so Back is blocked, and disables both buttons so neither a second
     * request nor a cancel can be made. It then hands SpiIS a Messenger over m_hCalibrateHandler;
     * the result arrives later as message 31.
     */
    public void onCalibrateButtonClick(View v) {
    	m_bCalibrating = true;
    	m_ctrlButtonCancelCalibrate.setEnabled(false);
        m_ctrlButtonCalibrate.setEnabled(false);
        m_ctrlProgressBarCalibrate.setVisibility(View.VISIBLE);
        m_ctrlTextViewCalibrateDescription.setText(getString(R.string.msg_Calibrate_Description));
        m_ctrlTextViewCalibrateStatus.setText(getString(R.string.msg_Calibrate_Progress));
        //---------------------------------------------------------------------------------------
		// Calibrate iScan AirGo
        //---------------------------------------------------------------------------------------
		Intent spiIntent = new Intent(this, SpiIS.class);
		// Messenger is Parcelable, which lets the handler's reply channel travel to the service as
		// an Intent extra.
		spiIntent.putExtra(SPI_MESSENGER, new Messenger(m_hCalibrateHandler));
		spiIntent.putExtra(SPI_IS_MSG, SPI_IS_MSG_CALIBRATE);
		startService(spiIntent);
    }
}
