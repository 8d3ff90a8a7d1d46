/*
 * Runs device commands on the IntentService worker thread and reports each outcome back to the
 * caller through a Messenger that the caller passes in the start intent. The SPI_IS_MSG extra
 * selects one of three jobs: calibrate, connection test, or scan. All three open a Spicall
 * connection, run their step, and disconnect. A scan streams preview rows into a buffer and keeps
 * writing them out as BMP files so the caller can show progress, then fetches JPEG data and saves
 * it as a time-stamped file. Every reply is built from the intent's own extras, so the caller
 * receives its own values back plus the added result fields.
 */
package com.lorledex.iscanairgo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class SpiIS extends IntentService {
	
    private static final String TAG = "SpiIntentService";
    
    /**
     * Extra key whose string value selects the job in onHandleIntent; the three constants below
     * are the only values it acts on, and any other value does nothing.
     */
    private static final String SPI_IS_MSG = "spi_is_msg";
    private static final String SPI_IS_MSG_SCAN = "spi_is_msg_scan";
    private static final String SPI_IS_MSG_CALIBRATE = "spi_is_msg_calibrate";
    private static final String SPI_IS_MSG_CONNECT_TEST = "spi_is_msg_connect_test";
    
    /**
     * Extra key for the caller's Messenger; every reply helper reads it from the intent extras and
     * sends through it.
     */
    private static final String SPI_MESSENGER = "spi_messenger";
    
    /**
     * Reply codes set as Message.what: the 1x values belong to scan replies, 21 to the connection
     * test and 31 to calibration, so the caller can tell replies apart by code alone.
     */
    private static int SPI_IS_MSG_SCAN_MESSENGER_ERROR = 11;
    private static int SPI_IS_MSG_SCAN_MESSENGER_PREVIEW = 12;
    private static int SPI_IS_MSG_SCAN_MESSENGER_DISP_PREVIEW = 13;
    private static int SPI_IS_MSG_SCAN_MESSENGER_DISP_JPEG = 14;
    private static int SPI_IS_MSG_SCAN_MESSENGER_VISIBLE_PROGRESS = 15;
    private static int SPI_IS_MSG_CONNECT_TEST_MESSENGER = 21;
    private static int SPI_IS_MSG_CALIBRATE_MESSENGER_ERROR = 31;

    /**
     * Status values sent back under ERROR_CODE: ERROR_OK is 1 and every failure is zero or
     * negative; the file codes come from the save helpers and the scan codes from checks inside
     * onHandleIntent.
     */
    private static int ERROR_OK                     		= 1;
    private static int ERROR_FAILED         			   	= 0;
    private static int ERROR_UNKNOW         			   	= -1;

    private static int ERROR_INVALID_SOCKET_INFO          	= -10;
    private static int ERROR_CONNECT_SOCKET_FAILED        	= -11;
    private static int ERROR_CLOSE_SOCKET_FAILED          	= -12;
    private static int ERROR_OUT_OF_IDX                   	= -13;
    private static int ERROR_SCANGO_TIMEOUT               	= -14;
    private static int ERROR_NO_DATA_SEND                 	= -15; 
    private static int ERROR_RW_FAILED                    	= -16;
    private static int ERROR_SCAN_TIMEOUT                 	= -17;

    private static int ERROR_FILE_NOT_FOUND               	= -20;
    private static int ERROR_WRITE_FILE_FAILED            	= -21;
    private static int ERROR_CLOSE_FILE                	   	= -22;

    private static int ERROR_DEV_BUSY                     	= -30;
    private static int ERROR_BATT_LOW                     	= -31;
    private static int ERROR_POWER_OFF                    	= -32;

	/**
	 * Stream shared by SpiIS_CreateFile, SpiIS_WriteFile and SpiIS_CloseFile; it is open only
	 * inside one SpiIS_SaveFile call.
	 */
	private OutputStream m_FileStream = null;
	/**
	 * Set from the scan intent and echoed back in every DispPreview and DispJpeg reply.
	 */
	private String m_strStoragePath = null;
	private String m_strStoragePicturesPath = null;
	
    public SpiIS() {
        super("SpiIS");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return super.onBind(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    public void onStart(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
    }
    
    /**
     * Passing through keeps IntentService's queueing, which hands each intent to onHandleIntent on
     * a single worker thread, one at a time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Stays ERROR_UNKNOW until a Spicall step or a file save replaces it.
    	int nErrorCode = ERROR_UNKNOW;
    	int nProgressOld = 0;
    	int nProgress = 0;
    	int nNumCores = 1;
    	int nCtrlDispPrevW = 0;
    	int nCtrlDispPrevH = 0;
    	int nDispW = 0;
    	int nDispH = 0;
    	int nRecvBytes = 0;
    	int nReadRet = 0;
    	int nRecvLines = 0;
    	int nIdx = 0, nCol = 0;
    	int nJpegSize = 0;
    	
    	byte[] lpBuffer = null;
    	// Each device read fills at most 1024 bytes; szPrevEnd keeps the tail of the latest packet
    	// that was at least 11 bytes long, for the end-marker test.
    	byte lpReadBuffer[] = new byte[1024];
    	byte lpDispBuffer[] = null;
    	byte szPrevEnd[] = new byte[11];
    	
    	boolean bCheckNoDataSend = false;
    	
    	// Thirty seconds of silence ends the scan, because the start time is reset after every
    	// read.
    	long l_msScanTimeout = 30000;
     	long l_msScanTimeStart;
    	long l_msScanTimeStop;
    	
	   	Time time = new Time();
	   	Time scanTimeStart;
	   	Time scanTimeStop;
    	
    	File path = null;

    	// The three checks compare against distinct strings, so at most one branch runs per
    	// intent.
    	String strMsgRecv = intent.getStringExtra(SPI_IS_MSG);
    	if (0 == strMsgRecv.compareTo(SPI_IS_MSG_CALIBRATE)) {    		
    		Spicall spicall = new Spicall();
    		
    		nErrorCode = spicall.spicall_Connect();
    		if (nErrorCode != ERROR_OK) {
    			spicall.spicall_Disconnect();
    			// On failure the connection is still closed before the error goes back, so no
    			// Spicall stays open.
    			SpiIS_MsgrBundleCalibrate_Error(intent, nErrorCode, SPI_IS_MSG_CALIBRATE_MESSENGER_ERROR);
    			return;
    		}
    		
    		nErrorCode = spicall.spicall_Calibrate();
    		spicall.spicall_Disconnect();
    		// The same reply code carries both success and failure; the caller reads ERROR_CODE to
    		// decide.
    		SpiIS_MsgrBundleCalibrate_Error(intent, nErrorCode, SPI_IS_MSG_CALIBRATE_MESSENGER_ERROR);  		
    	}
    	
    	if (0 == strMsgRecv.compareTo(SPI_IS_MSG_CONNECT_TEST)) {
    		
    		Spicall spicall = new Spicall();
    		
    		nErrorCode = spicall.spicall_Connect();
    		// The connect result is saved before the pauses, which hold the link open for 200 ms
    		// and delay the reply 300 ms after disconnecting.
    		SystemClock.sleep(200);
    		spicall.spicall_Disconnect();
    		SystemClock.sleep(300);
    		SpiIS_MsgrBundleConnectTest( intent, nErrorCode, SPI_IS_MSG_CONNECT_TEST_MESSENGER );
    	}
    	
    	if (0 == strMsgRecv.compareTo(SPI_IS_MSG_SCAN)) {
    		
    		Spicall spicall = new Spicall();
    		
    		// The caller's preview control size is used only for its aspect ratio.
    		nCtrlDispPrevW = intent.getIntExtra("DISP_PREV_W", 0);
    		nCtrlDispPrevH = intent.getIntExtra("DISP_PREV_H", 0);
    		nNumCores = getNumCores();
    		m_strStoragePath = intent.getStringExtra("STORAGE_PATH");
    		m_strStoragePicturesPath = intent.getStringExtra("STORAGE_PICTURES_PATH");
    		
    		String strPath = m_strStoragePicturesPath;
        	path = new File(strPath);
    		    		
    		// Connect, start the scan, then request preview data: each step needs the one before
    		// it, and any failure disconnects and reports.
    		nErrorCode = spicall.spicall_Connect();
    		if (nErrorCode != ERROR_OK) {
    			spicall.spicall_Disconnect();
    			SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
    			return;
    		}
    		
    		nErrorCode = spicall.spicall_StartScan();
    		if (nErrorCode != ERROR_OK) {
    			spicall.spicall_Disconnect();
    			SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
    			return;
    		}
    		
    		// Sent before any data arrives so the caller can switch to its preview state.
    		SpiIS_MsgrBundleScan_Preview(intent, SPI_IS_MSG_SCAN_MESSENGER_PREVIEW);
    		
    		nDispW = spicall.m_nPreviewWidth;
    		// Display height keeps the control's aspect at the device width; for example a width
    		// of 800 and a 400x300 control gives 800 * 300 / 400 = 600 rows.
    		nDispH = (int)((float)nDispW * (float)nCtrlDispPrevH / (float)nCtrlDispPrevW);
    		// Three bytes per pixel. The display buffer adds 54 header bytes in front, which is
    		// why every pixel write below is offset by 54; 800x600 gives 1,440,000 + 54 bytes.
    		lpBuffer = new byte[spicall.m_nPreviewWidth * spicall.m_nPreviewHeight * 3];
    		lpDispBuffer = new byte[nDispW * nDispH * 3 + 54];
    		
    		nErrorCode =  spicall.spicall_SendRequestPreviewDataCommand();
    		if (nErrorCode != ERROR_OK) {
    			spicall.spicall_Disconnect();
    			SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
    			return;
    		}
    		
    		// One second passes after the request before polling starts, and the timeout clock
    		// starts after that wait.
    		SystemClock.sleep(1000);
    		scanTimeStart = new Time();  
    		scanTimeStart.setToNow();
    		l_msScanTimeStart = scanTimeStart.toMillis(false);
    		scanTimeStop = new Time();
    		// Polls until the end marker arrives, the timeout expires or an error returns; every
    		// exit disconnects first.
    		do {
    			scanTimeStop.setToNow();
    			l_msScanTimeStop = scanTimeStop.toMillis(false);
    			if (l_msScanTimeStop - l_msScanTimeStart > l_msScanTimeout) {
					spicall.spicall_Disconnect();
					SpiIS_MsgrBundleScan_Error(intent, ERROR_SCAN_TIMEOUT, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
					return;
    			}
    			if (spicall.spicall_ReadAvailable() > 0) {
    				l_msScanTimeStart = l_msScanTimeStop;
    				nReadRet = spicall.spicall_RecvRequestPreviewData(lpReadBuffer, 1024);
					if (nReadRet > 0) {
						// Rejects a packet that would run past the end of lpBuffer; for example
						// 1,439,500 bytes already stored plus a 1024-byte read overflows a
						// 1,440,000-byte buffer.
						if (nReadRet > lpReadBuffer.length || nRecvBytes + nReadRet > lpBuffer.length) {
							spicall.spicall_Disconnect();
							SpiIS_MsgrBundleScan_Error(intent, ERROR_OUT_OF_IDX, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
							return;
						}
						for (nIdx = 0; nIdx < nReadRet; nIdx++) {
							lpBuffer[nRecvBytes + nIdx] = lpReadBuffer[nIdx];
						}
						// the first packet tells whether the device has no data to send
						if (!bCheckNoDataSend) {
							if (lpReadBuffer[0] == 'n' && lpReadBuffer[1] == 'o' && lpReadBuffer[2] == 'd' && lpReadBuffer[3] == 'a' && lpReadBuffer[4] == 't' &&
								lpReadBuffer[5] == 'a' && lpReadBuffer[6] == 's' && lpReadBuffer[7] == 'e' && lpReadBuffer[8] == 'n' && lpReadBuffer[9] == 'd') {
								spicall.spicall_Disconnect();
								SpiIS_MsgrBundleScan_Error(intent, ERROR_NO_DATA_SEND, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
								return;
							}
							// The flag is set after the first packet whether or not it matched, so
							// later packets are never tested for this text.
							bCheckNoDataSend = true;
						}
						nRecvBytes += nReadRet;
						// Spicall turns the running byte total into a count of received preview
						// lines, which drives both the image copy and the progress value.
						nRecvLines = spicall.spicall_RecvPreviewLines(nRecvBytes);
						// Packets shorter than 11 bytes leave szPrevEnd unchanged, so the marker
						// test then sees the tail of an earlier packet.
						if (nReadRet >= 11) {
							for (nIdx = 0; nIdx < 10; nIdx++) {
								szPrevEnd[nIdx] = lpReadBuffer[nReadRet - 11 + nIdx];
							}
						}
						// The text "previewend" at the end of a packet finishes the preview and
						// starts the JPEG stage.
						if( szPrevEnd[0] == 'p' && szPrevEnd[1] == 'r' && szPrevEnd[2] == 'e' && szPrevEnd[3] == 'v' && szPrevEnd[4] == 'i' &&
							szPrevEnd[5] == 'e' && szPrevEnd[6] == 'w' && szPrevEnd[7] == 'e' && szPrevEnd[8] == 'n' && szPrevEnd[9] == 'd') {
							if (nRecvLines < nDispH) {
								for (nIdx = 0; nIdx < nDispH; nIdx++) {
									for (nCol = 0; nCol < nDispW; nCol++) {
										if (nIdx < nRecvLines) {
											lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +    0 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 2];
											lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  1 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 1];
											lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  2 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 +  nCol * 3 + 0];
										}
										else {
											lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 + 0 + 54] = 0;
											lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 + 1 + 54] = 0;
											lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 + 2 + 54] = 0;
										}
									}
								}
							}
							else {
								for (nIdx = 0; nIdx < nDispH; nIdx++) {
									for (nCol = 0; nCol < nDispW; nCol++) {
								lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +    0 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 2];
								lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  1 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 1];
								lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  2 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 +  nCol * 3 + 0];
									}
								}
							}
							SpiIS_WriteBitmapHeader(lpDispBuffer, nDispW, nDispH);
							String strSavePreview = strPath + "/h410wPreview.bmp";
							File fileBmp = new File(path, "h410wPreview.bmp");
							// The final preview always goes to the same file name, replacing any
							// earlier one, unlike the numbered progress previews.
							nErrorCode = SpiIS_SaveFile(fileBmp, lpDispBuffer, nDispW * nDispH * 3 + 54);
							if (nErrorCode != ERROR_OK) {
								spicall.spicall_Disconnect();
								SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
								return;
							}
							SpiIS_MsgrBundleScan_DispPreview(intent, strSavePreview, SPI_IS_MSG_SCAN_MESSENGER_DISP_PREVIEW);
							
							// Asks the caller to show its progress indicator while the JPEG is
							// fetched; it is hidden again only after a successful save.
							SpiIS_MsgrBundleScan_VisibleProgress(intent, true, SPI_IS_MSG_SCAN_MESSENGER_VISIBLE_PROGRESS);
							
							nJpegSize = spicall.spicall_GetJpegSize();
							if (nJpegSize < 0) {
								spicall.spicall_Disconnect();
								SpiIS_MsgrBundleScan_Error(intent, ERROR_OUT_OF_IDX, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
								return;
							}
							// lpBuffer is reused for the JPEG because the preview image has
							// already been written to disk.
							lpBuffer = new byte[nJpegSize];
							nErrorCode = spicall.spicall_GetJpegData(lpBuffer, nJpegSize);
							if (nErrorCode != ERROR_OK) {
								// JPEG errors are only reported here; the disconnect and return
								// below still run on every path.
								SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
							}
							else {
								time.setToNow();
								// The name is the first 15 characters of the current time's string
								// form plus ".jpg", so two saves within the same second produce
								// the same name.
								String strTime = time.toString().substring(0, 15) + ".jpg";
								String strSaveJpeg = strPath + "/" + strTime;
								
								File fileJpg = new File(path, strTime);
								nErrorCode = SpiIS_SaveFile(fileJpg, lpBuffer, nJpegSize);
								if (nErrorCode != ERROR_OK) {
									SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
								}
								else {
								SpiIS_MsgrBundleScan_VisibleProgress(intent, false, SPI_IS_MSG_SCAN_MESSENGER_VISIBLE_PROGRESS);
								SpiIS_MsgrBundleScan_DispJpeg(intent, strSaveJpeg, SPI_IS_MSG_SCAN_MESSENGER_DISP_JPEG);
								}
							}
							
							spicall.spicall_Disconnect();
							return;
						}
						
						// Percent of preview lines received, scaled down by core count. For 600 of
						// 1200 lines the percent is 50, giving 25 on four or more cores, 10 on two
						// or three, and 5 on one.
						nProgress = (int)((float)nRecvLines / (float)(spicall.m_nPreviewHeight) * 100);
						if (nNumCores >= 4) {
							nProgress = nProgress / 2;
						}
						else if (nNumCores >= 2) {
							nProgress = nProgress / 5;
						}
						else {
							nProgress = nProgress / 10;
						}
						
						// A new preview file is written only when the scaled value changes, so a
						// larger divisor means fewer writes; on one core that is about every 10
						// percent.
						if (nProgress != nProgressOld) {
							nProgressOld = nProgress;
    						if (nRecvLines < nDispH) {
    							for (nIdx = 0; nIdx < nDispH; nIdx++) {
    								for (nCol = 0; nCol < nDispW; nCol++) {
    									if (nIdx < nRecvLines) {
    										lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +    0 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 2];
    										lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  1 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 1];
    										lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  2 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 +  nCol * 3 + 0];
    									}
    									else {
    										lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 + 0 + 54] = 0;
    										lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  1 + 54] = 0;
    										lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  2 + 54] = 0;
    									}
    								}
    							}
    						}
    						else {
    							for (nIdx = 0; nIdx < nDispH; nIdx++) {
    								for (nCol = 0; nCol < nDispW; nCol++) {
    							lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +    0 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 2];
    							lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  1 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 + nCol * 3 + 1];
    							lpDispBuffer[nIdx * nDispW * 3 + nCol * 3 +  2 + 54] = lpBuffer[(nRecvLines - 1 - nIdx) * nDispW * 3 +  nCol * 3 + 0];
    								}
    							}
    						}
    						SpiIS_WriteBitmapHeader(lpDispBuffer, nDispW, nDispH);
    						// Each progress preview is named after its line count, so every step
    						// writes a separate file.
    						String strSavePreview = strPath + "/h410wPreview" + String.valueOf(nRecvLines) + ".bmp";
    						File fileBmp = new File(path, "h410wPreview" + String.valueOf(nRecvLines) + ".bmp");	
    						nErrorCode = SpiIS_SaveFile(fileBmp, lpDispBuffer, nDispW * nDispH * 3 + 54);
    						if (nErrorCode != ERROR_OK) {
    							spicall.spicall_Disconnect();
    							SpiIS_MsgrBundleScan_Error(intent, nErrorCode, SPI_IS_MSG_SCAN_MESSENGER_ERROR);
    							return;
    						}
							SpiIS_MsgrBundleScan_DispPreview(intent, strSavePreview, SPI_IS_MSG_SCAN_MESSENGER_DISP_PREVIEW);
						}
					}        				
    			}
    			// A 1 ms pause between polls keeps the loop from spinning at full speed while no
    			// data is waiting.
    			SystemClock.sleep(1);
    		} while(true);
    	}
    	
    }
    
	/**
	 * Adds ERROR_CODE to the intent extras and sends them with the given reply code; a
	 * RemoteException is only logged.
	 */
	private void SpiIS_MsgrBundleCalibrate_Error(Intent intent, int nErrorCode, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	bundle.putInt("ERROR_CODE", nErrorCode);
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleCalibrate_Error");
        	}
        }
		
	}
	
	/**
	 * Sends VISIBLE so the caller can show or hide its progress indicator.
	 */
	private void SpiIS_MsgrBundleScan_VisibleProgress(Intent intent, boolean bVisible, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	bundle.putBoolean("VISIBLE", bVisible);
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleScan_VisibleProgress");
        	}
        }
		
	}
	
	/**
	 * Carries the result of the connect attempt, not of the disconnect.
	 */
	private void SpiIS_MsgrBundleConnectTest(Intent intent, int nErrorCode, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	bundle.putInt("ERROR_CODE", nErrorCode);
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleConnectTest");
        	}
        }
		
	}
	
	/**
	 * Sends the saved JPEG path together with both storage paths so the caller can open the file.
	 */
	private void SpiIS_MsgrBundleScan_DispJpeg(Intent intent, String filepathname, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	bundle.putString("FILE_NAME", filepathname);
        	bundle.putString("STORAGE_PATH", m_strStoragePath);
        	bundle.putString("STORAGE_PICTURES_PATH", m_strStoragePicturesPath);
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleScan_DispJpeg");
        	}
        }
		
	}
	
	/**
	 * Same fields as the JPEG reply, but under the preview reply code.
	 */
	private void SpiIS_MsgrBundleScan_DispPreview(Intent intent, String filepathname, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	bundle.putString("FILE_NAME", filepathname);
        	bundle.putString("STORAGE_PATH", m_strStoragePath);
        	bundle.putString("STORAGE_PICTURES_PATH", m_strStoragePicturesPath);
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleScan_DispPreview");
        	}
        }
		
	}
	
    /**
     * Adds no fields; the reply code alone tells the caller that scanning has started.
     */
    private void SpiIS_MsgrBundleScan_Preview(Intent intent, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleScan_Preview");
        	}
        }
		
	}
    
    /**
     * Shared by every scan failure; the code in ERROR_CODE tells which step failed.
     */
    private void SpiIS_MsgrBundleScan_Error(Intent intent, int nErrorCode, int nMessenger) {
    	
    	Bundle bundle = intent.getExtras();
		Message msg = null;
        Messenger messenger = null;
        
        if (bundle != null) {
        	messenger = (Messenger)bundle.get(SPI_MESSENGER);
        	msg = Message.obtain();
        	
        	bundle.putInt("ERROR_CODE", nErrorCode);
        	
        	msg.what = nMessenger;
        	msg.setData(bundle);
        	
        	try {
        		messenger.send(msg);
        	} catch (android.os.RemoteException e1) {
        		Log.d(TAG, "SpiIS_MsgrBundleScan_Error");
        	}
        }
		
	}
    
	/**
	 * Opening a FileOutputStream creates or truncates the file; when it cannot be opened the field
	 * is left as it was and ERROR_FILE_NOT_FOUND is returned.
	 */
	private int SpiIS_CreateFile(File file) {
		int nError = ERROR_OK;

		try {
			m_FileStream = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			nError = ERROR_FILE_NOT_FOUND;
		}
		
    	return nError;
    }
    
	/**
	 * Must follow a successful SpiIS_CreateFile, because it writes through m_FileStream. Because
	 * the stream is buffered, data may reach the file only when it is closed.
	 */
	private int SpiIS_WriteFile(byte[] buffer, int length) {
		int nError = ERROR_OK;
		
		try {
			m_FileStream.write(buffer, 0, length);
		} catch (IOException e) {
			nError = ERROR_WRITE_FILE_FAILED;
		}
    	
    	return nError;
    }
	
	/**
	 * Clears the field after a successful close, so a later call does nothing; when close throws,
	 * the field keeps the old stream.
	 */
	private int SpiIS_CloseFile() {
		int nError = ERROR_OK;
		
		try {
			if (m_FileStream != null) {
				m_FileStream.close();
				m_FileStream = null;
			}
			
		} catch (IOException e) {
			nError = ERROR_CLOSE_FILE;
		}
    	
    	return nError;
    }
	
	/**
	 * Creates, writes and closes the file; returns ERROR_OK or the first error.
	 */
	private int SpiIS_SaveFile(File file, byte[] buffer, int length) {
		int nError = SpiIS_CreateFile(file);
		if (nError == ERROR_OK) {
			nError = SpiIS_WriteFile(buffer, length);
		}
		// Close runs even after a failed create or write, so no stream is left open in the field.
		// A close error is returned only when the earlier steps succeeded.
		int nCloseError = SpiIS_CloseFile();
		
		return (nError == ERROR_OK) ? nCloseError : nError;
	}
	
	/**
	 * The core count sets the divisor for the scan progress value.
	 */
	private int getNumCores() {
	    // Private Class to display only CPU devices in the directory listing
		
		class CPUFilter implements FileFilter {
		        @Override
		        public boolean accept(File pathname) {
		            //Check if filename is "cpu", followed by a single digit number
		            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
		                return true;
		            }
		            return false;
		        }
		    }
	
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CPUFilter());
	
	        // Only names from cpu0 to cpu9 match, so the count is at most 10. Any exception, such
	        // as listFiles returning null, falls back to 1.
	        return files.length;
	    } catch(Exception e) {
	        //Default to return 1 core
	        return 1;
	    }
	}
	
	/**
	 * Fills the first 54 bytes of buffer in place, and the pixels must already start at offset 54;
	 * the buffer must hold at least 54 bytes.
	 */
	private void SpiIS_WriteBitmapHeader(byte[] buffer, int width, int height)
	{
		buffer[0] = (byte)0x42;
		buffer[1] = (byte)0x4D;
		// Bytes 2 to 5 hold the total file size, little-endian; for 800x600 that is 1,440,054.
		buffer[2] = (byte)((width * height * 3 + 54) & 0xFF);
		buffer[3] = (byte)(((width * height * 3 + 54) & 0xFF00) >> 8);
		buffer[4] = (byte)(((width * height * 3 + 54) & 0xFF0000) >> 16);
		buffer[5] = (byte)(((width * height * 3 + 54) & 0xFF000000) >> 24);
		buffer[6] = (byte)0x00;
		buffer[7] = (byte)0x00;
		buffer[8] = (byte)0x00;
		buffer[9] = (byte)0x00;
		buffer[10] = (byte)0x36;
		buffer[11] = (byte)0x00;
		buffer[12] = (byte)0x00;
		buffer[13] = (byte)0x00;
		buffer[14] = (byte)0x28;
		buffer[15] = (byte)0x00;
		buffer[16] = (byte)0x00;
		buffer[17] = (byte)0x00;
		// Bytes 18 to 21 hold the width and bytes 22 to 25 the height, each as a four-byte
		// little-endian value.
		buffer[18] = (byte)(width & 0xFF);
		buffer[19] = (byte)((width & 0xFF00) >> 8);
		buffer[20] = (byte)((width & 0xFF0000) >> 16);
		buffer[21] = (byte)((width & 0xFF000000) >> 24);
		buffer[22] = (byte)(height & 0xFF);
		buffer[23] = (byte)((height & 0xFF00) >> 8);
		buffer[24] = (byte)((height & 0xFF0000) >> 16);
		buffer[25] = (byte)((height & 0xFF000000) >> 24);
		buffer[26] = (byte)0x01;
		buffer[27] = (byte)0x00;
		buffer[28] = (byte)0x18;
		buffer[29] = (byte)0x00;
		buffer[30] = (byte)0x00;
		buffer[31] = (byte)0x00;
		buffer[32] = (byte)0x00;
		buffer[33] = (byte)0x00;
        // Bytes 34 to 37 hold the pixel data size, width * height * 3, with no row padding added,
        // so rows are packed end to end.
        buffer[34] = (byte)((width * height * 3) & 0xFF);
        buffer[35] = (byte)(((width * height * 3) & 0xFF00) >> 8);
        buffer[36] = (byte)(((width * height * 3) & 0xFF0000) >> 16);
        buffer[37] = (byte)(((width * height * 3) & 0xFF000000) >> 24);
        buffer[38] = (byte)0x00;
        buffer[39] = (byte)0x00;
        buffer[40] = (byte)0x00;
        buffer[41] = (byte)0x00;
        buffer[42] = (byte)0x00;
        buffer[43] = (byte)0x00;
        buffer[44] = (byte)0x00;
        buffer[45] = (byte)0x00;
        buffer[46] = (byte)0x00;
        buffer[47] = (byte)0x00;
        buffer[48] = (byte)0x00;
        buffer[49] = (byte)0x00;
        buffer[50] = (byte)0x00;
        buffer[51] = (byte)0x00;
        buffer[52] = (byte)0x00;
        buffer[53] = (byte)0x00;
	}
}
