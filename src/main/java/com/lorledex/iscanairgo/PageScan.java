/*
 * Runs the scanner's start page, which watches for a Wi-Fi network whose SSID contains both
 * DIRECT- and _iScanAirGo, and picks where scans are stored. A Timer posts a tick every 3 seconds
 * to a main-thread Handler. On each change of connection state, the Handler updates the status
 * text and rebuilds the storage state through MTSWStorage. The storage choice (external or SD
 * card) is saved through the cache directory path and can be changed from the menu or by tapping
 * the storage icon. The scan button checks Wi-Fi, storage presence and free space, then starts the
 * SpiIS service with a Messenger for the Handler. An OK reply opens PagePreview with the measured
 * view heights and storage paths; that path, back, stop, calibrate and about all finish the page
 * and shut down the timer and Handler.
 */
package com.lorledex.iscanairgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PageScan extends Activity {
	
	private static final String TAG = "PageScan";
	/**
	 * The Wi-Fi check accepts an SSID only when it contains both this text and WIFI_DEV_SSID_SUB,
	 * anywhere in the name.
	 */
	private static String WIFI_DEV_SSID_MAIN = "DIRECT-";
	private static String WIFI_DEV_SSID_SUB = "_iScanAirGo";
	private static final String SPI_MESSENGER = "spi_messenger";
	private static final String SPI_IS_MSG = "spi_is_msg";
	private static final String SPI_IS_MSG_CONNECT_TEST = "spi_is_msg_connect_test";
	/**
	 * Result codes read from the ERROR_CODE extra of the service reply. These fields are not
	 * final, so the handler's switch cannot use them as case labels and repeats their values as
	 * literals instead.
	 */
	private static int ERROR_OK = 1;
	private static int ERROR_FAILED = 0;
	private static int ERROR_UNKNOW = -1;
	private static int ERROR_INVALID_SOCKET_INFO = -10;
	private static int ERROR_CONNECT_SOCKET_FAILED = -11;
	private static int ERROR_CLOSE_SOCKET_FAILED = -12;
	private static int ERROR_OUT_OF_IDX = -13;
	private static int ERROR_SCANGO_TIMEOUT = -14;
	private static int ERROR_NO_DATA_SEND = -15;
	private static int ERROR_RW_FAILED = -16;
	private static int ERROR_SCAN_TIMEOUT = -17;
	/**
	 * Message.what value the timer posts; the handler matches it as the literal 1.
	 */
	private static int TIMER_WIFI_SSID = 1;
	/**
	 * The current status is compared against NONE, EXTERNAL and EXTERNAL_AND_SDCARD, while a saved
	 * setting is handled as 0, 1 or 2; a setting of n is shown as dialog item n - 1.
	 */
	private static int STORAGE_NONE = 0;
	private static int STORAGE_EXTERNAL = 1;
	private static int STORAGE_SDCARD = 2;
	private static int STORAGE_EXTERNAL_AND_SDCARD = 3;
	
	/**
	 * Free space below this, in the unit MTSWStorage's free-space getters return, makes the scan
	 * button refuse to start.
	 */
	private double m_dbLimitStorageSpace = 10.0;
	
	private int m_nScreenWidth = 0;
	private int m_nScreenHeight = 0;
	/**
	 * Measured when the scan button is pressed and passed to PagePreview as BUTTON_H and
	 * TEXTVIEW_H.
	 */
	private int m_nButtonH;
	private int m_nTextViewH;
	
	private Handler m_hScanHandler = null;
	Button m_ctrlButtonScan;
	TextView m_ctrlTextViewStatus;
	ImageView m_ctrlImageViewStorage;
	/**
	 * Latest Wi-Fi check result; it also decides whether the storage and calibrate menu items are
	 * enabled.
	 */
	private boolean m_bConnect = false;
	/**
	 * 1 connected, 0 not. m_nConnectOld starts at -1, so the first timer tick always differs and
	 * refreshes the status text and storage icon.
	 */
	private int m_nConnect = -1;
	private int m_nConnectOld = -1;
	private Timer m_timer_ssid = null;
	/**
	 * Replaced on each updateStorageStatus call; the storage dialogs and the low-space fallback
	 * call into it, so they depend on a refresh having run while connected.
	 */
	private MTSWStorage m_storage = null;
	/**
	 * Cache directory path, passed to each MTSW_getStorageSetting and MTSW_setStorageSetting call
	 * to read or save the storage choice.
	 */
	private String m_strCache = null;
	private boolean m_bExternalStorageExist = false;
	private boolean m_bExternalSDCardExist = false;
	/**
	 * -1 until updateStorageStatus runs, then the status code MTSWStorage reports.
	 */
	private int m_nCurrentStorageStatus = -1;
	/**
	 * Saved choice: 0 none, 1 external, 2 SD card. The two paths and free space below are set
	 * together with it.
	 */
	private int m_nStorageSetting = -1;
	private String m_strStoragePath = null;
	private String m_strStoragePicturesPath = null;
	/**
	 * While this is 0.0, it is below m_dbLimitStorageSpace, so a scan attempt in that state
	 * reports low space.
	 */
	private double m_dbStorageFreeSpace = 0.0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_scan);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_nScreenWidth = dm.widthPixels;
        m_nScreenHeight = dm.heightPixels;
        
        m_ctrlButtonScan = (Button) findViewById(R.id.button_scan);
        m_ctrlButtonScan.setText(R.string.string_Start);
        m_ctrlButtonScan.setEnabled(true);
        m_ctrlButtonScan.setFocusable(true);
        m_ctrlButtonScan.setFocusableInTouchMode(true);
        // Integer division happens before multiplying: a 1080-pixel screen gives 1080/5 = 216,
        // times 3 = 648 pixels.
        m_ctrlButtonScan.setWidth(m_nScreenWidth/5*3);
        m_ctrlButtonScan.setTextSize(24);
        
        m_ctrlTextViewStatus = (TextView) findViewById(R.id.textView_status);
        m_ctrlTextViewStatus.setText(R.string.string_TextView);
        
        m_ctrlImageViewStorage = (ImageView) findViewById(R.id.imageView_storage);
        m_ctrlImageViewStorage.setVisibility(View.INVISIBLE);
        
        /* wifi */
        m_bConnect = getWifiConnect();
        // The dialog's OK button only closes it; the timer keeps checking and switches the text
        // once a matching SSID appears.
        if(true == m_bConnect) {
        	m_ctrlTextViewStatus.setText(getString(R.string.msg_Wifi_Connect));
		} else {
			m_ctrlTextViewStatus.setText(getString(R.string.msg_Wifi_Disconnect));
			AlertDialog.Builder wifiAlertDialog = new AlertDialog.Builder(PageScan.this);
			wifiAlertDialog.setMessage(getString(R.string.msg_Wifi_Disconnect_Description));
			//No Click
			DialogInterface.OnClickListener OkClick = 
				new DialogInterface.OnClickListener(){ 		 
			 		public void onClick(DialogInterface dialog, int which) { }
				};
				wifiAlertDialog.setNegativeButton(R.string.string_OK, OkClick);
				wifiAlertDialog.show();
		}
        
        /* storage */
        if(true == m_bConnect) {
        	// Storage is only inspected while connected; otherwise m_storage stays null until a
        	// timer tick sees a connection.
        	updateStorageStatus();
        	drawStorageIcon(m_nStorageSetting);
        	if(STORAGE_NONE == m_nCurrentStorageStatus) {
        		AlertDialog.Builder storageAlertDialog = new AlertDialog.Builder(PageScan.this);
        		storageAlertDialog.setMessage(getString(R.string.msg_No_External_Storage));
    			//No Click
    			DialogInterface.OnClickListener OkClick = 
    				new DialogInterface.OnClickListener(){ 		 
    					public void onClick(DialogInterface dialog, int which) { }
    				};
    				storageAlertDialog.setNegativeButton(R.string.string_OK, OkClick);
    				storageAlertDialog.show();
        	}
        }
          
        /* wifi ssid timer, update every 3 sec. */
        if(null != m_timer_ssid) {
			m_timer_ssid.cancel();
			m_timer_ssid = null;
		}
		// A timer from an earlier call is cancelled above, so only one timer posts ticks.
		m_timer_ssid = new Timer();
		// The Timer thread only posts a message and never touches views. The handler applies it on
		// the main thread. The first tick comes 1000 ms after scheduling, and onCreate assigns
		// m_hScanHandler below before then. A tick that runs after the handler is dropped posts
		// nothing.
		m_timer_ssid.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				Message msg_ssid = new Message();
				msg_ssid.what = TIMER_WIFI_SSID;
				Handler hScanHandler = m_hScanHandler;
				if(null != hScanHandler) {
					hScanHandler.sendMessage(msg_ssid);
				}
	        }
		}, 1000, 3000);
		
		/* Scan Handler */
		m_hScanHandler = new Handler() {
			// Scratch fields reused across messages rather than per-message locals.
			Bundle bundle;
			int nErrorCode = ERROR_UNKNOW;			
			String strToastMsg = null;
			Toast toast;
			@Override
			public void handleMessage(Message msg) {
				// Literal case values stand in for the constants because those fields are not
				// final and so are not constant expressions.
				switch(msg.what) {
				case 1: // TIMER_WIFI_SSID
					m_bConnect = getWifiConnect();
					if(true == m_bConnect) {
						m_nConnect = 1;
					} else {
						m_nConnect = 0;
					}
					// Views change only on a transition, so a steady state costs one SSID read per
					// tick. Example: old -1, now 1 gives text, storage refresh and icon; the next
					// tick has 1 == 1 and does nothing.
					if(m_nConnect != m_nConnectOld) {
						if(true == m_bConnect) {
							m_ctrlTextViewStatus.setText(getString(R.string.msg_Wifi_Connect));
							updateStorageStatus();
							drawStorageIcon(m_nStorageSetting);
						} else {
							m_ctrlTextViewStatus.setText(getString(R.string.msg_Wifi_Disconnect));
							// Losing Wi-Fi hides the icon but keeps the last storage fields; the
							// next reconnect rebuilds them.
							m_ctrlImageViewStorage.setVisibility(View.INVISIBLE);
						}
						m_nConnectOld = m_nConnect;
					}
					break;
				case 21: // result of the connect test sent by SpiIS
					bundle = msg.getData();
					// getInt returns 0 when the key is absent, which equals ERROR_FAILED and takes
					// the failure path without a toast.
					nErrorCode = bundle.getInt("ERROR_CODE");
					if(ERROR_OK != nErrorCode) {
						// Only the two socket-level codes get a toast; any other non-OK code, such
						// as ERROR_SCANGO_TIMEOUT, just re-enables the button.
						switch(nErrorCode) {
						case -10: // ERROR_INVALID_SOCKET_INFO
						case -11: // ERROR_CONNECT_SOCKET_FAILED
							strToastMsg = getString(R.string.msg_Connect_Failed);
							toast = Toast.makeText(getApplicationContext(), strToastMsg, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						default:
							break;
						}
						// Re-enables the button that onScanButtonClick disabled, so the user can
						// try again.
						m_ctrlButtonScan.setEnabled(true);
					} else {
						Intent intentPagePreview = new Intent();
						intentPagePreview.setClass(PageScan.this, PagePreview.class);
						Bundle bundleInfo = new Bundle();
						// The heights captured at button press travel with the storage paths
						// chosen at that time.
						bundleInfo.putInt("BUTTON_H", m_nButtonH);
						bundleInfo.putInt("TEXTVIEW_H", m_nTextViewH);
						bundleInfo.putString("STORAGE_PATH", m_strStoragePath);
						bundleInfo.putString("STORAGE_PICTURES_PATH", m_strStoragePicturesPath);
						intentPagePreview.putExtras(bundleInfo);
						startActivity(intentPagePreview);
						// After finish, the timer and handler are shut down so no tick or late
						// message reaches the finished page; clearing m_hScanHandler also makes
						// the TimerTask skip posting.
						finish();
						if(null != m_timer_ssid) {
							m_timer_ssid.cancel();
							m_timer_ssid = null;
						}
						if(null != m_hScanHandler) {
								m_hScanHandler.removeCallbacksAndMessages(null);
								m_hScanHandler = null;
						}
					}
					break;
				default:
					break;
				}
			}			
		};
    }
    
    @Override
    public void onBackPressed() {
    	// Same teardown as the other exits; dropping m_storage means a later updateStorageStatus
    	// builds a fresh one.
    	finish();
		if(null != m_storage) {
			m_storage = null;
		}
		if(null != m_timer_ssid) {
			m_timer_ssid.cancel();
			m_timer_ssid = null;
		}
		if(null != m_hScanHandler) {
				m_hScanHandler.removeCallbacksAndMessages(null);
				m_hScanHandler = null;
		}
		super.onBackPressed();	
    }
    
    @Override
	protected void onStop() {
    	// Runs whenever the page is no longer visible, the Home key included, so the page is
    	// finished there rather than kept in the background.
    	Log.d(TAG,"home, home, home");
    	finish();
		if(null != m_storage) {
			m_storage = null;
		}
		if(null != m_timer_ssid) {
			m_timer_ssid.cancel();
			m_timer_ssid = null;
		}
		if(null != m_hScanHandler) {
				m_hScanHandler.removeCallbacksAndMessages(null);
				m_hScanHandler = null;
		}
		super.onStop();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.page_scan, menu);
        return true;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		// Storage and calibrate need the device connection, while about stays enabled either way.
		// Android calls this before showing the menu, so it reflects the latest m_bConnect.
		if(true == m_bConnect) {
			item = menu.findItem(R.id.menu_storage);
			item.setEnabled(true);
			item = menu.findItem(R.id.menu_calibrate);
			item.setEnabled(true);
			item = menu.findItem(R.id.menu_about);
			item.setEnabled(true);
		} else {
			item = menu.findItem(R.id.menu_storage);
			item.setEnabled(false);
			item = menu.findItem(R.id.menu_calibrate);
			item.setEnabled(false);
			item = menu.findItem(R.id.menu_about);
			item.setEnabled(true);			
		}
		return true;
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_storage:
        	// At most one of the two dialogs opens, since they need opposite SD card flags; with
        	// no external storage, neither opens.
        	if((true == m_bExternalStorageExist) && (true == m_bExternalSDCardExist)) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(PageScan.this);
            	builder.setTitle(R.string.menu_Storage);
            	String[] items = {
            			getString(R.string.string_NormalSD), getString(R.string.string_ExpansionSD)
            	};
            	// checkedItem is setting - 1: setting 1 marks item 0, setting 2 marks item 1, and
            	// setting 0 gives -1, which leaves nothing checked.
            	builder.setSingleChoiceItems(items, m_nStorageSetting-1, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			// Provisional value; each case below overwrites it with the setting read
            			// back after saving.
            			m_nStorageSetting = which + 1;
            			switch(which) {
            			case 0:
            				//setting, change storage path.
            				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
            				// Reading back after the set makes the field match whatever
            				// MTSWStorage returns for the saved choice.
            				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
            				m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
            				m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
            				m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
            				//draw icon.
            				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_internal));
            				break;
            			case 1:
            				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_SDCARD);
            				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
            				m_strStoragePath = m_storage.MTSW_getExternalSDCardPath();
            				m_strStoragePicturesPath = m_storage.MTSW_getExternalSDCardPicturesPath();
            				m_dbStorageFreeSpace = m_storage.MTSW_getExternalSDCardFreeSpace();
            				//draw icon.
            				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card));
            				break;
            			default:
            				break;
            			}
            			// Picking an item also confirms it and closes the dialog; Cancel leaves
            			// every field unchanged.
            			dialog.dismiss();
            		}
            	});
            	builder.setNegativeButton(R.string.string_Cancel, null);
            	builder.show();
        	} 
        	// The list has a single item, so only which 0 can arrive in this handler.
        	if((true == m_bExternalStorageExist) && (false == m_bExternalSDCardExist)) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(PageScan.this);
            	builder.setTitle(R.string.menu_Storage);
            	String[] items = {
            			getString(R.string.string_NormalSD)
            	};
            	builder.setSingleChoiceItems(items, m_nStorageSetting-1, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			m_nStorageSetting = which + 1;
            			switch(which) {
            			case 0:
            				//setting, change storage path.
            				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
            				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
            				m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
            				m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
            				m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
            				//draw icon.
            				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_internal));
            				break;
            			default:
            				break;
            			}
            			dialog.dismiss();
            		}
            	});
            	builder.setNegativeButton(R.string.string_Cancel, null);
            	builder.show();
        	}
            break;
        case R.id.menu_calibrate:
        	Intent intentPageCalibrate = new Intent();
			intentPageCalibrate.setClass(this, PageCalibrate.class);
			startActivity(intentPageCalibrate);
			// Like the preview path, leaving for calibrate or about finishes this page and stops
			// its timer and handler.
			finish();
			if(null != m_timer_ssid) {
				m_timer_ssid.cancel();
				m_timer_ssid = null;
			}
			if(null != m_hScanHandler) {
					m_hScanHandler.removeCallbacksAndMessages(null);
					m_hScanHandler = null;
			}
            break;
        case R.id.menu_about:
        	Intent intentPageAbout = new Intent();
			intentPageAbout.setClass(this, PageAbout.class);
			startActivity(intentPageAbout);
			finish();
			if(null != m_timer_ssid) {
				m_timer_ssid.cancel();
				m_timer_ssid = null;
			}
			if(null != m_hScanHandler) {
					m_hScanHandler.removeCallbacksAndMessages(null);
					m_hScanHandler = null;
			}
            break;
        default:
            break;
        }
         
        return true;
    }
        
    public void onScanButtonClick(View view) {
    	// Heights are read on click rather than in onCreate, because views have no laid-out size
    	// during onCreate; they are forwarded only on success.
    	m_nButtonH = m_ctrlButtonScan.getHeight();
    	m_nTextViewH = m_ctrlTextViewStatus.getHeight();
    	
    	// Stays disabled until the outcome is known. Each refusal branch below and any non-OK
    	// reply re-enable it, and success finishes the page.
    	m_ctrlButtonScan.setEnabled(false);
    	// Wi-Fi is checked afresh rather than read from m_bConnect, which can be up to 3 seconds
    	// old.
    	boolean bConnect = getWifiConnect();
    	if(false == bConnect) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(PageScan.this);
			alertDialog.setMessage(getString(R.string.msg_Wifi_Disconnect_Description));
			//No Click
			DialogInterface.OnClickListener OkClick = 
				new DialogInterface.OnClickListener(){ 		 
			 		public void onClick(DialogInterface dialog, int which) { }
				};
				alertDialog.setNegativeButton(R.string.string_OK, OkClick);
				alertDialog.show();
			m_ctrlButtonScan.setEnabled(true);
		} else if(STORAGE_NONE == m_nCurrentStorageStatus) {
			//can't go ahead, no external storage on the phone.
			AlertDialog.Builder storageAlertDialog = new AlertDialog.Builder(PageScan.this);
    		// The saved status is used as is; a storage inserted since the last refresh is not
    		// seen until the next connection change.
    		storageAlertDialog.setMessage(getString(R.string.msg_No_External_Storage));
			//No Click
			DialogInterface.OnClickListener OkClick = 
				new DialogInterface.OnClickListener(){ 		 
					public void onClick(DialogInterface dialog, int which) { }
				};
				storageAlertDialog.setNegativeButton(R.string.string_OK, OkClick);
				storageAlertDialog.show();
			m_ctrlButtonScan.setEnabled(true);
		} else if(m_dbStorageFreeSpace < m_dbLimitStorageSpace) {
			//can't go ahead, storage space is not enough.
			Toast toast;
			// If external is the choice, is short of space and an SD card exists, the setting
			// switches to the card and the user is told. The scan still does not start, so a
			// second tap checks the card's free space.
			if((STORAGE_EXTERNAL == m_nStorageSetting) && (true == m_bExternalSDCardExist)) {
				toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_No_Storage_Space) + "\n" + getString(R.string.msg_Change2ExternalSD), Toast.LENGTH_LONG);
				//set storage
				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_SDCARD);
				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
				m_strStoragePath = m_storage.MTSW_getExternalSDCardPath();
				m_strStoragePicturesPath = m_storage.MTSW_getExternalSDCardPicturesPath();
				m_dbStorageFreeSpace = m_storage.MTSW_getExternalSDCardFreeSpace();
				//draw icon.
				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card));
			} else {
				toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_No_Storage_Space), Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			m_ctrlButtonScan.setEnabled(true);
		} else {
	    	// The Messenger wraps m_hScanHandler so SpiIS can reply with what 21 and ERROR_CODE;
	    	// the button stays disabled meanwhile.
	    	Intent spiISIntent = new Intent(PageScan.this, SpiIS.class);
	    	spiISIntent.putExtra(SPI_MESSENGER, new Messenger(m_hScanHandler));
	    	spiISIntent.putExtra(SPI_IS_MSG, SPI_IS_MSG_CONNECT_TEST);
	    	startService(spiISIntent);
		}
    }
    
    public void onStorageIconClick(View view) {
    	// Same dialogs as the storage menu item, but without the provisional which + 1 assignment
    	// before saving.
    	if((true == m_bExternalStorageExist) && (true == m_bExternalSDCardExist)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(PageScan.this);
        	builder.setTitle(R.string.menu_Storage);
        	String[] items = {
        			getString(R.string.string_NormalSD), getString(R.string.string_ExpansionSD)
        	};
        	builder.setSingleChoiceItems(items, m_nStorageSetting-1, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			switch(which) {
        			case 0:
        				//setting, change storage path.
        				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
        				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
        				m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
        				m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
        				m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
        				//draw icon.
        				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_internal));
        				break;
        			case 1:
        				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_SDCARD);
        				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
        				m_strStoragePath = m_storage.MTSW_getExternalSDCardPath();
        				m_strStoragePicturesPath = m_storage.MTSW_getExternalSDCardPicturesPath();
        				m_dbStorageFreeSpace = m_storage.MTSW_getExternalSDCardFreeSpace();
        				//draw icon.
        				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card));
        				break;
        			default:
        				break;
        			}
        			dialog.dismiss();
        		}
        	});
        	builder.setNegativeButton(R.string.string_Cancel, null);
        	builder.show();
    	} 
    	if((true == m_bExternalStorageExist) && (false == m_bExternalSDCardExist)) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(PageScan.this);
        	builder.setTitle(R.string.menu_Storage);
        	String[] items = {
        			getString(R.string.string_NormalSD)
        	};
        	builder.setSingleChoiceItems(items, m_nStorageSetting-1, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			switch(which) {
        			case 0:
        				//setting, change storage path.
        				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
        				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
        				m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
        				m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
        				m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
        				//draw icon.
        				m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_internal));
        				break;
        			default:
        				break;
        			}
        			dialog.dismiss();
        		}
        	});
        	builder.setNegativeButton(R.string.string_Cancel, null);
        	builder.show();
    	}
    }
    
    private void updateStorageStatus() {
    	// A new MTSWStorage replaces the old one on every call, so every flag below is re-read
    	// from the current device state.
    	if(null != m_storage) {
			m_storage = null;
		}
    	m_strCache = getCacheDir().toString();
    	m_storage = new MTSWStorage();
		m_storage.MTSW_init();
		m_nCurrentStorageStatus = m_storage.MTSW_getCurrentStorageStatus();
		m_bExternalStorageExist = m_storage.MTSW_getExternalStorageExist();
		m_bExternalSDCardExist = m_storage.MTSW_getExternalSDCardExist();
		// The saved setting comes from the cache directory, and the switch below derives paths and
		// free space from it.
		m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
		switch(m_nStorageSetting) {
		// 0: no saved choice. External is chosen and saved when present; otherwise paths and free
		// space keep their previous values.
		case 0: // STORAGE_NONE
			if((STORAGE_EXTERNAL == m_nCurrentStorageStatus) || (STORAGE_EXTERNAL_AND_SDCARD == m_nCurrentStorageStatus)) {
				//setting, change storage path.
				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
				m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
				m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
				m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
			}
			break;
		// 1: external is saved again and its paths loaded; m_nStorageSetting already holds 1, so
		// it is not re-read.
		case 1: // STORAGE_EXTERNAL
			//setting, change storage path.
			m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
			m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
			m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
			m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
			break;
		// 2: SD card paths load first, then fall back if the status shows external only. Example:
		// saved 2 with status 1 saves 1 and loads external paths.
		case 2: // STORAGE_SDCARD
			//setting, change storage path.
			m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_SDCARD);
			m_strStoragePath = m_storage.MTSW_getExternalSDCardPath();
			m_strStoragePicturesPath = m_storage.MTSW_getExternalSDCardPicturesPath();
			m_dbStorageFreeSpace = m_storage.MTSW_getExternalSDCardFreeSpace();
			if(STORAGE_EXTERNAL == m_nCurrentStorageStatus) { //current storage status is external, set to external
				//setting, change storage path.
				m_storage.MTSW_setStorageSetting(m_strCache, STORAGE_EXTERNAL);
				m_nStorageSetting = m_storage.MTSW_getStorageSetting(m_strCache);
				m_strStoragePath = m_storage.MTSW_getExternalStoragePath();
				m_strStoragePicturesPath = m_storage.MTSW_getExternalStoragePicturesPath();
				m_dbStorageFreeSpace = m_storage.MTSW_getExternalStorageFreeSpace();
			}
			break;
		// Any other setting value leaves paths and free space as they were.
		default:
			break;
			
		}
    }
    
    private void drawStorageIcon(int nStorageSetting) {
    	// The switch reads the field m_nStorageSetting, which both callers also pass. If the
    	// chosen storage is absent, visibility is left as it was.
    	switch(m_nStorageSetting) {
    	case 0: // STORAGE_NONE
    		m_ctrlImageViewStorage.setVisibility(View.INVISIBLE);
    		break;
    	case 1: // STORAGE_EXTERNAL
    		if(true == m_bExternalStorageExist) {
    			m_ctrlImageViewStorage.setVisibility(View.VISIBLE);
        		m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_internal));
    		}
    		break;
    	case 2: // STORAGE_SDCARD
    		if(true == m_bExternalSDCardExist) {
    			m_ctrlImageViewStorage.setVisibility(View.VISIBLE);
        		m_ctrlImageViewStorage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card));
    		}
    		break;
    	default:
    		break;
    	}
    }
        
    private boolean getWifiConnect() {
    	WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The SSID is matched by substring, so the quotes Android can put around it do not affect
		// the result.
		String strSSID = wm.getConnectionInfo().getSSID();
		boolean bConnect = false;
		if(null != strSSID) {
			if((true == strSSID.contains(WIFI_DEV_SSID_MAIN)) && (true == strSSID.contains(WIFI_DEV_SSID_SUB))) {
				bConnect = true;
			}
		}
		return bConnect;   	
    }
    
    private int getStatusBarHeight() { 
        // The visible display frame's top edge sits just below the status bar, so its y offset
        // equals the bar's height.
        Rect r = new Rect(); 
        Window w = getWindow(); 
        w.getDecorView().getWindowVisibleDisplayFrame(r); 
        return r.top;  
    }
    //TitleBar 的高度
    private int getTitleBarHeight() {
        // The content view's top is measured from the window top, which includes the status bar,
        // so subtracting the bar's height leaves the title bar's.
        int viewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return (viewTop - getStatusBarHeight());
    }

}
