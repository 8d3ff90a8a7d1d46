/*
 * Runs one scan session. On creation it works out the space left for the preview image, then
 * starts SpiIS with a Messenger and reacts to the numbered messages the service sends back.
 * Message 12 updates the status text, 15 toggles the transfer progress bar, and 13 decodes a
 * preview JPEG scaled to the view and then deletes it. Message 14 opens PageSave with the saved
 * file, and 11 shows an error toast and returns to PageScan. Back is ignored, so only 14 and 11
 * leave the page; both finish it and clear the handler.
 */
package com.lorledex.iscanairgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;

public class PagePreview extends Activity {
    // Error code for Socket, file access
	static private int ERROR_OK = 1;
	/**
	 * The handler switches on literal numbers equal to these values, so changing a constant here
	 * does not change which case runs.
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
	static private int ERROR_FILE_NOT_FOUND					= -20;
	static private int ERROR_WRITE_FILE_FAILED				= -21;
	static private int ERROR_CLOSE_FILE						= -22;

	static private final String	TAG = "PagePreview";
	/**
	 * Extra names and the scan command value for the Intent that starts SpiIS.
	 */
	static private final String SPI_MESSENGER		= "spi_messenger";
	static private final String SPI_IS_MSG			= "spi_is_msg";
	static private final String SPI_IS_MSG_SCAN		= "spi_is_msg_scan";	

	/**
	 * Extras from the calling page; onCreate reads BUTTON_H, TEXTVIEW_H and both storage paths
	 * from it. getExtras returns null when no extras were set, and the reads below would then
	 * throw.
	 */
	private Bundle 	m_bundleInfo;
	private int 	m_nScreenWidth = 0;
	private int 	m_nScreenHeight = 0;
	private String m_strStoragePath = null;
	private String m_strStoragePicturesPath = null;

	private Handler   m_hPrevHandler = null;
	/**
	 * Bitmap currently shown. It is recycled before each new decode, so only one preview bitmap is
	 * held at a time.
	 */
	private Bitmap m_Disp  	 = null;
	private String m_strFile = null;
	/**
	 * Decode options shared by the bounds pass and the pixel pass of one image.
	 */
	private BitmapFactory.Options m_opt	 = null;
	private int m_nPicW;
	private int m_nPicH;
	private int m_nButtonH;
	private int m_nTextViewH;
	
	/**
	 * Target area for the preview: the full screen width, and the height left after the title bar
	 * and the status TextView. These values are also sent to SpiIS as DISP_PREV_W and DISP_PREV_H.
	 */
	private int m_nCtrlImageViewW;
	private int m_nCtrlImageViewH;
	
	ImageView  m_ctrlImageViewDispPreview  = null;
	TextView   m_ctrlTextViewPreviewStatus = null;
	ProgressBar m_ctrlProgressBarTransJpeg = null;
	
    @Override
    public void onCreate(Bundle prevInstanceState) {
        super.onCreate(prevInstanceState);
        setContentView(R.layout.activity_page_preview);
        
        // Get parameters from the calling page
        m_bundleInfo = this.getIntent().getExtras();
        // m_nButtonH is only forwarded to PageSave; m_nTextViewH also shrinks the preview area.
        m_nButtonH 			= m_bundleInfo.getInt("BUTTON_H");
        m_nTextViewH		= m_bundleInfo.getInt("TEXTVIEW_H");
        m_strStoragePath = m_bundleInfo.getString("STORAGE_PATH");
        m_strStoragePicturesPath = m_bundleInfo.getString("STORAGE_PICTURES_PATH");
        
        //---------------------------------------------------------------------------------------    	
    	// Get screen dimensions
    	//---------------------------------------------------------------------------------------
    	DisplayMetrics previewDispMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(previewDispMetrics);
        m_nScreenWidth = previewDispMetrics.widthPixels;
        m_nScreenHeight = previewDispMetrics.heightPixels;        
        
        
        //---------------------------------------------------------------------------------------    	
    	// Create ImageView m_ctrlImageViewDispPreview
    	//---------------------------------------------------------------------------------------
        m_ctrlImageViewDispPreview = (ImageView)findViewById(R.id.imageView_disp_preview);
        m_ctrlTextViewPreviewStatus = (TextView)findViewById(R.id.textView_preview_status);
        m_ctrlProgressBarTransJpeg = (ProgressBar)findViewById(R.id.progressBar_trans_jpeg);
        // Placeholder image and prompt shown until the first preview arrives.
        m_ctrlImageViewDispPreview.setImageResource(R.drawable.android_press);
        m_ctrlTextViewPreviewStatus.setText(getString(R.string.msg_Press_ScanBtn_Start));
        m_ctrlProgressBarTransJpeg.setVisibility(View.INVISIBLE);
        
        
    	//---------------------------------------------------------------------------------------    	
    	// Create SpiIS message handler
    	//---------------------------------------------------------------------------------------
		m_hPrevHandler = new Handler() {
			String strToastMsg = null;	// Show the error string 
			Toast toastError;
			
			Bundle bundle;
			int nErrorCode;
			
			private boolean bVisible = false;
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 13:	// Display preview
        			// Get preview file name
					m_opt = new BitmapFactory.Options();
        			bundle = msg.getData();
        			m_strFile = bundle.getString("FILE_NAME");
               		// Recycling the old bitmap releases its pixels before the next decode.
               		if(m_Disp != null) {
            			m_Disp.recycle();
            			m_Disp = null;        				
            		}
        			// With inJustDecodeBounds the first pass reads only the header: it returns no
        			// bitmap and fills outWidth and outHeight.
        			m_opt.inJustDecodeBounds = true;
        			m_opt.inPurgeable = true;
            		m_Disp = BitmapFactory.decodeFile(m_strFile, m_opt);
                	m_nPicW = m_opt.outWidth;
                	m_nPicH = m_opt.outHeight;
           			// Sample size is the integer ratio of the longer side to the matching view
           			// side. Example: a 2480x3508 page into a 1080x1704 area is taller than wide,
           			// so 3508/1704 = 2, decoding about 1240x1754; the floor can leave it slightly
           			// larger than the area. A fitting image keeps the default and decodes at full
           			// size.
           			if( (m_nPicW > m_nCtrlImageViewW) || (m_nPicH > m_nCtrlImageViewH) ) {
           				m_opt.inSampleSize = 1;
           				if(m_nPicW > m_nPicH) {
               				if(m_nPicW > m_nCtrlImageViewW) m_opt.inSampleSize = m_nPicW / m_nCtrlImageViewW;
               			} else {
               				if(m_nPicH > m_nCtrlImageViewH) m_opt.inSampleSize = m_nPicH / m_nCtrlImageViewH;               				
               			}
           				
           			}
           			m_opt.inJustDecodeBounds = false;
            		// The second pass decodes the pixels with the chosen sample size; inPurgeable
            		// stays set from the first pass.
            		m_Disp = BitmapFactory.decodeFile(m_strFile, m_opt);            		
        			m_ctrlImageViewDispPreview.setImageBitmap(m_Disp);

        			// The preview file is deleted right after decoding, so each FILE_NAME is shown
        			// once and is not left on storage.
        			File fileDispPreview = new File(m_strFile);
        			fileDispPreview.delete();
        			break;
        			
				case 12:	// Display progress
        			// Message 12 carries no data; it only switches the prompt to the stop text.
        			m_ctrlTextViewPreviewStatus.setText(getString(R.string.msg_Press_ScanBtn_Stop));
    	    		break;
    	    		
				case 15:	// Display SPI transfer progress
	    	    	bundle 		= msg.getData();
	    			// A missing VISIBLE key reads as false and hides the bar.
	    			bVisible 	= bundle.getBoolean("VISIBLE");
	    			if(bVisible) {
	    				m_ctrlProgressBarTransJpeg.setVisibility(View.VISIBLE);	    				
	    			} else {
	    				m_ctrlProgressBarTransJpeg.setVisibility(View.INVISIBLE);
	    			}
	    	    	break;	    	
    	    		
				case 14:	// To save
        			// Get Preview File Name 
    	        	bundle 	= msg.getData();
    	    		// The paths passed to PageSave come from this message, not from the values
    	    		// this page received in onCreate.
    	    		String strFile		    = bundle.getString("FILE_NAME");
    	    		String strStoragePath 	= bundle.getString("STORAGE_PATH");
    	    		String strStoragePicturesPath = bundle.getString("STORAGE_PICTURES_PATH");
    	    		
    	    		//---------------------------------------------------------------------------------------
    	    		// Go to PageSave
    	    		//---------------------------------------------------------------------------------------
                	Intent intentSave = new Intent();
                	intentSave.setClass(PagePreview.this, PageSave.class);    	        		
                	// Pass parameters to PageSave
                	Bundle bundleSave = new Bundle();
                	bundleSave.putString("FILE_NAME", strFile);
                	bundleSave.putInt("BUTTON_H", m_nButtonH);
                	bundleSave.putInt("TEXTVIEW_H", m_nTextViewH);
                	bundleSave.putString("STORAGE_PATH", strStoragePath);
                	bundleSave.putString("STORAGE_PICTURES_PATH", strStoragePicturesPath);
                	intentSave.putExtras(bundleSave);
                	
                	startActivity(intentSave);
                	// finish first, then clear the handler, so later queued messages such as
                	// progress updates are not handled after leaving.
                	finish();
                	if(m_hPrevHandler != null) {
        				m_hPrevHandler.removeCallbacksAndMessages(null);
        				m_hPrevHandler = null;        		        				
        			}
					break;
    	    		
				case 11:	// Preview error
	        		// Get error code
	        		bundle = msg.getData();
	        		nErrorCode = bundle.getInt("ERROR_CODE");        		
	        		// Only the timeout, no-data and connect errors show a toast; ERROR_FAILED and
	        		// unknown codes return silently. Every code goes back to PageScan.
	        		switch (nErrorCode) {
	        		case -17:	// ERROR_SCAN_TIMEOUT
	        			// Scan timeout
	        			strToastMsg = getString(R.string.msg_Scan_Timeout);
	        			toastError = Toast.makeText(getApplicationContext(), strToastMsg, Toast.LENGTH_LONG);
	        			toastError.setGravity(Gravity.CENTER, 0, 0);
	        			toastError.show();    	    				
	        			break;

	        		case -15:	// ERROR_NO_DATA_SEND
	        			// No scan data send
	        			strToastMsg = getString(R.string.msg_No_Scan_Data);
	        			toastError = Toast.makeText(getApplicationContext(), strToastMsg, Toast.LENGTH_LONG);
	        			toastError.setGravity(Gravity.CENTER, 0, 0);
	        			toastError.show();    	    				
	        			break;

	        		case -14:	// ERROR_SCANGO_TIMEOUT
	        			// Press iScan AirGo ScanGo Button
	        			strToastMsg = getString(R.string.msg_ScanGo_Timeout);
	        			toastError = Toast.makeText(getApplicationContext(), strToastMsg, Toast.LENGTH_LONG);
	        			toastError.setGravity(Gravity.CENTER, 0, 0);
	        			toastError.show();    	    				
	        			break;

	        		case -10:	// ERROR_INVALID_SOCKET_INFO
	        		case -11:	// ERROR_CONNECT_SOCKET_FAILED
		        		// Connect socket server failed
		    			strToastMsg = getString(R.string.msg_Connect_Failed);
		            	toastError = Toast.makeText(getApplicationContext(), strToastMsg, Toast.LENGTH_LONG);
		            	toastError.setGravity(Gravity.CENTER, 0, 0);
		            	toastError.show();
		            	break;
		            	
	        		case 0:	// ERROR_FAILED
	                default:
		        		break;
	        		}
	        		// Return to PageScan
                	Intent intentScan = new Intent();
                	intentScan.setClass(PagePreview.this, PageScan.class); 
                	startActivity(intentScan);
                	finish();
                	
                	// Remove all pending messages, callbacks.
                	if(m_hPrevHandler != null) {
        				m_hPrevHandler.removeCallbacksAndMessages(null);
        				m_hPrevHandler = null;        		        				
        			}
        			break;
        		
        		default:
        			break;
				}		
			}
			
		};
        
       // Computed after the handler exists but before SpiIS starts. A message 13 runs later on the
       // same main thread, so these sizes are set by then.
       m_nCtrlImageViewW = m_nScreenWidth;
       // Example: a 1920-pixel screen, a 96-pixel title bar and a 120-pixel TextView leave 1704
       // pixels.
       m_nCtrlImageViewH = m_nScreenHeight - getTitleBarHeight() - m_nTextViewH;
		
       // Call SpiIS
		Intent spiISIntent = new Intent(this, SpiIS.class);
		spiISIntent.putExtra(SPI_MESSENGER, new Messenger(m_hPrevHandler));
		spiISIntent.putExtra(SPI_IS_MSG, SPI_IS_MSG_SCAN);
		spiISIntent.putExtra("DISP_PREV_W", m_nCtrlImageViewW);
		spiISIntent.putExtra("DISP_PREV_H", m_nCtrlImageViewH);
		spiISIntent.putExtra("STORAGE_PATH", m_strStoragePath);
		spiISIntent.putExtra("STORAGE_PICTURES_PATH", m_strStoragePicturesPath);
		startService(spiISIntent);
	}
	
    /** Called when the user click the Back key. */
    @Override
    public void onBackPressed() {
        // Prevent press the Back key when in PagePreview.
    }
    
	/**
	 * Does the same two-pass scaled decode as message 13, for m_strFile as last set by that
	 * message. It first tries to set inNativeAlloc by reflection; a missing or inaccessible field
	 * is only logged, and decoding continues.
	 */
	private void drawBGPhoto() {
		m_opt = new BitmapFactory.Options();
		if(m_Disp != null) { 
            m_Disp.recycle();
            m_Disp = null;
		}

		m_opt.inJustDecodeBounds = true;
		m_opt.inPurgeable = true;
		try {
			// getField finds only public fields; where inNativeAlloc does not exist it throws
			// NoSuchFieldException, which is caught below.
			Field nativefield = BitmapFactory.Options.class.getField("inNativeAlloc");
			nativefield.setBoolean(m_opt, true);
		}catch(IllegalArgumentException e1) {
			Log.d(TAG, "BitmapFactory.Options.class.getField: IllegalArgumentException");
		}catch(IllegalAccessException e2) {
			Log.d(TAG, "BitmapFactory.Options.class.getField: IllegalAccessException");
		}catch(NoSuchFieldException e2) {
			Log.d(TAG, "BitmapFactory.Options.class.getField: NoSuchFieldException");
		}
		// Both calls run in bounds-only mode and return no bitmap. The second overwrites outWidth
		// and outHeight, so only the file's size feeds the sample size below.
		m_Disp = BitmapFactory.decodeResource(getResources(), R.drawable.android_press, m_opt);
		m_Disp = BitmapFactory.decodeFile(m_strFile, m_opt);
    	m_nPicW = m_opt.outWidth;
    	m_nPicH = m_opt.outHeight;
		if( (m_nPicW > m_nCtrlImageViewW) || (m_nPicH > m_nCtrlImageViewH) ) {
			m_opt.inSampleSize = 1;
			if(m_nPicW > m_nPicH) {
   				if(m_nPicW > m_nCtrlImageViewW) m_opt.inSampleSize = m_nPicW / m_nCtrlImageViewW;
   			} else {
   				if(m_nPicH > m_nCtrlImageViewH) m_opt.inSampleSize = m_nPicH / m_nCtrlImageViewH;               				
   			}
			
		}
		m_opt.inJustDecodeBounds = false;
		m_Disp = BitmapFactory.decodeFile(m_strFile, m_opt);            		
		m_ctrlImageViewDispPreview.setImageBitmap(m_Disp);
	}
	
	/**
	 * Returns the top of the window's visible display frame, which is the height the status bar
	 * takes above the window.
	 */
	private int getStatusBarHeight() { 
		Rect rect = new Rect();
		Window window = getWindow();  
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	} 
	
	/**
	 * Returns the content view's top offset minus getStatusBarHeight. For example, a top of 171
	 * and a status bar of 75 give 96.
	 */
	private int getTitleBarHeight() {  
		int viewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		return (viewTop - getStatusBarHeight());   
	} 
	
}
