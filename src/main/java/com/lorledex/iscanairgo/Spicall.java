/*
 * Drives a networked scanner over one TCP socket that spicall_Connect opens and spicall_Disconnect
 * closes; every other public call needs that open connection, because the stream fields stay null
 * until then. Command methods write a 4-byte command, then poll the input stream every 200 ms,
 * read short ASCII replies into a 16-byte buffer and compare their leading bytes against expected
 * words until one matches or a deadline passes. Results come back as int codes: ERROR_OK (1) or a
 * byte count or size on success, and negative ERROR_ values on failure. spicall_GetJpegData reads
 * a caller-given byte count, such as the size spicall_GetJpegSize returns.
 */
package com.lorledex.iscanairgo;

import android.os.SystemClock;
import android.text.format.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Spicall {

    private static final String TAG = "Spicall class";
    
    /**
     * Read once when the class loads, from the spicall.device.address system property with a
     * built-in default; setting the property later has no effect.
     */
    private static String DEVICE_ADDRESS = System.getProperty("spicall.device.address", "192.168.19.33");
    private static int DEVICE_PORT = 23;
    /**
     * Used as the socket read timeout, so a read blocks for at most 3000 ms and then fails with an
     * IOException that h410w_ReadData turns into ERROR_RW_FAILED.
     */
    private static int DEVICE_RW_TIMEOUT = 3000;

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
    
    private static int ERROR_DEV_BUSY = -30;
    private static int ERROR_BATT_LOW = -31;
    private static int ERROR_POWER_OFF = -32;
    
    private static int m_nScanWidth = 2560;
    private static int m_nMaxScanInch = 16;
    
    /**
     * All four stay null until h410w_connect succeeds, and the close helpers set them back to
     * null.
     */
    Socket m_DeviceSocket = null;
    InetSocketAddress m_DeviceISA = null;
    InputStream m_DeviceInputStream	= null;
    OutputStream m_DeviceOutputStream	= null;
    
    /**
     * 16 * 300 = 4800 rows; the preview sizes below are a quarter of each side, 2560 / 4 = 640 by
     * 4800 / 4 = 1200.
     */
    private int m_nScanHeight = m_nMaxScanInch * 300;
   
    public int m_nPreviewWidth = m_nScanWidth / 4;
    public int m_nPreviewHeight = m_nScanHeight / 4;
    
    public int spicall_Connect() {
    	int nErrorCode = ERROR_UNKNOW;

    	nErrorCode = h410w_connect();
    	
    	return nErrorCode;
    }
    
    public int spicall_Disconnect() {
    	int nErrorCode = ERROR_UNKNOW;

    	nErrorCode = h410w_disconnect();

    	return nErrorCode;
    }
    
    /**
     * Sends the calibrate command. Returns ERROR_DEV_BUSY or ERROR_BATT_LOW at once, or
     * ERROR_POWER_OFF or ERROR_OK after "calgo". ERROR_SCAN_TIMEOUT when a wait for either reply
     * passes 30000 ms.
     */
    public int spicall_Calibrate() {
    	int nErrorCode = ERROR_UNKNOW;
    	byte[] szCmd = new byte[4];
    	byte[] szCmdRet = new byte[16];
    	long l_msLimitTimeout = 30000; //ms
    	
    	szCmd[0] = (byte) 0x00;
    	szCmd[1] = (byte) 0xB0;
    	szCmd[2] = (byte) 0x00;
    	szCmd[3] = (byte) 0xA0;
    	
    	nErrorCode = h410w_WriteData(szCmd, 4);
        if (nErrorCode == ERROR_OK) {
        	SystemClock.sleep(500);
        	long l_msStartTime = SystemClock.uptimeMillis();
        	// Replies that match none of the expected words are ignored, and polling goes on until
        	// the deadline.
        	while(true) {
        		if (SystemClock.uptimeMillis() - l_msStartTime > l_msLimitTimeout) {
        			nErrorCode = ERROR_SCAN_TIMEOUT;
        			return nErrorCode;
        		}
        		int nAvailable = h410w_ReadAvailable();
            	// Only reads when the pending count fits the 16-byte reply buffer; -1 from a
            	// failed available() is skipped too.
            	if ((nAvailable > 0) && (nAvailable <= 16)) {
					if (h410w_ReadData(szCmdRet, 16) > 0) {
						if ((szCmdRet[0] == 'd') && (szCmdRet[1] == 'e') && (szCmdRet[2] == 'v') && (szCmdRet[3] == 'b') && 
							(szCmdRet[4] == 'u') && (szCmdRet[5] == 's') && (szCmdRet[6] == 'y')) {
							nErrorCode = ERROR_DEV_BUSY;
							break;
						}
						else if ((szCmdRet[0] == 'b') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 't') && (szCmdRet[3] == 't') && 
							(szCmdRet[4] == 'l') && (szCmdRet[5] == 'o') && (szCmdRet[6] == 'w')) {
							nErrorCode = ERROR_BATT_LOW;
							break;
						}
						else if ((szCmdRet[0] == 'c') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 'l') && (szCmdRet[3] == 'g') && (szCmdRet[4] == 'o')) {
							// Second phase: the 30000 ms clock restarts here, so the whole call
							// can take about twice that.
							SystemClock.sleep(500);
							l_msStartTime = SystemClock.uptimeMillis();
				        	while(true) {
				        		if (SystemClock.uptimeMillis() - l_msStartTime > l_msLimitTimeout) {
				        			nErrorCode = ERROR_SCAN_TIMEOUT;
				        			return nErrorCode;
				        		}
				        		nAvailable = h410w_ReadAvailable();
				            	if ((nAvailable > 0) && (nAvailable <= 16)) {
									if (h410w_ReadData(szCmdRet, 16) > 0) {
										if ((szCmdRet[0] == 'p') && (szCmdRet[1] == 'o') && (szCmdRet[2] == 'w') && (szCmdRet[3] == 'e') && 
											(szCmdRet[4] == 'r') && (szCmdRet[5] == 'o') && (szCmdRet[6] == 'f') && (szCmdRet[7] == 'f')) {
											nErrorCode = ERROR_POWER_OFF;
											break;
										}
										else if ((szCmdRet[0] == 'c') && (szCmdRet[1] == 'a') && (szCmdRet[2] == 'l') && (szCmdRet[3] == 'i') && 
											(szCmdRet[4] == 'b') && (szCmdRet[5] == 'r') && (szCmdRet[6] == 'a') && (szCmdRet[7] == 't') && 
											(szCmdRet[8] == 'e')) {
											nErrorCode = ERROR_OK;
											break;
										}
									}
				            	}
				            	
				            	SystemClock.sleep(200);
				        	}
				        	
				        	// Leaves the outer loop after the inner one ends, keeping the code the
				        	// inner loop set.
				        	break;
						}
					}
            	}
            	
            	SystemClock.sleep(200);
        	}
        }
        
        return nErrorCode;
    }

    /**
     * Writes no command; it only waits up to 15000 ms for a reply that starts with "scango" and
     * returns ERROR_SCANGO_TIMEOUT otherwise.
     */
    public int spicall_StartScan() {
    	int nErrorCode = ERROR_UNKNOW;
    	boolean bStartTransferData = false;
    	byte[] szCmdRet = new byte[16];
    	long l_msScanGoTimeout = 15000;

    	Time startScanTime = new Time();
    	startScanTime.setToNow();
		// Uses wall-clock time from Time rather than SystemClock uptime, so a change of the system
		// clock shifts this deadline.
		long l_msStartScanTime = startScanTime.toMillis(false);
		
		Time timeoutScanTime = new Time();
		
		while(bStartTransferData == false) {
			timeoutScanTime.setToNow();
			long l_msTimeoutScanTime = timeoutScanTime.toMillis(false);
    		long l_msTimeout = l_msTimeoutScanTime - l_msStartScanTime;
    		if (l_msTimeout >= l_msScanGoTimeout) {
    			bStartTransferData = true;
    			nErrorCode = ERROR_SCANGO_TIMEOUT;
    		}
    		else {
    			int nAvailable = h410w_ReadAvailable();
				if ((nAvailable > 0) && (nAvailable <= 16)) {
    				if (h410w_ReadData(szCmdRet, 16) > 0) {
    					if ((szCmdRet[0] == 's') && (szCmdRet[1] == 'c') && (szCmdRet[2] == 'a') && (szCmdRet[3] == 'n') && 
    					(szCmdRet[4] == 'g') && (szCmdRet[5] == 'o')) {
    						bStartTransferData = true;
    						nErrorCode = ERROR_OK;
    					}
        			}
				}
    		}
    		
			// Sleeps only while still waiting, so a match or timeout returns at once.
			if (bStartTransferData == false) {
				SystemClock.sleep(200);
			}
		}
    	
    	return nErrorCode;
    }
    
    public int spicall_SendRequestPreviewDataCommand() {
    	int nErrorCode = ERROR_UNKNOW;
    	byte[] szCmd = new byte[4];
    	
    	szCmd[0] = (byte) 0x40; //'@';
    	szCmd[1] = (byte) 0x40; //'@';
    	szCmd[2] = (byte) 0x30; //'0';
    	szCmd[3] = (byte) 0x30; //'0';
    	
    	nErrorCode = h410w_WriteData(szCmd, 4);
    	
    	return nErrorCode;
    }
    
    public int spicall_ReadAvailable() {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	nErrorCode = h410w_ReadAvailable();
    	
    	return nErrorCode;
    }

    /**
     * Returns the byte count from the stream read, -1 at end of stream, or ERROR_OUT_OF_IDX or
     * ERROR_RW_FAILED.
     */
    public int spicall_RecvRequestPreviewData(byte[] buffer, int length) {
    	int nRecvBytes = 0;
    	
    	nRecvBytes = h410w_ReadData(buffer, length);
    	
    	return nRecvBytes;
    }
    
    /**
     * Counts only whole 20-line blocks of 1920 bytes per line; for 100000 bytes, 100000 / 38400 =
     * 2 blocks, giving 40 lines, and the 23200 leftover bytes are not counted.
     */
    public int spicall_RecvPreviewLines(int nRecvBytes) {
    	int nLines = 0;
    	
    	// Preview data arrives in blocks of 20 lines (38400 bytes each)
    	nLines = (nRecvBytes / 38400) * 20;
    	
    	return nLines;
    }
    
    /**
     * Returns the JPEG size on success, or a negative ERROR_ code if the command cannot be
     * written or no size arrives within 30000 ms.
     */
    public int spicall_GetJpegSize() {
    	int nErrorCode = ERROR_UNKNOW;
    	byte[] szCmd = new byte[4];
    	byte[] szCmdRet = new byte[16];
    	long l_msLimitTimeout = 30000; //ms
    	
    	szCmd[0] = (byte) 0x00;
    	szCmd[1] = (byte) 0xD0;
    	szCmd[2] = (byte) 0x00;
    	szCmd[3] = (byte) 0xC0;
    	
    	// A failed write returns its own error code and skips the reply wait.
    	nErrorCode = h410w_WriteData(szCmd, 4);
        if (nErrorCode == ERROR_OK) {
        	SystemClock.sleep(200);
        	
        	long l_msStartTime = SystemClock.uptimeMillis();
        	while(true) {
        		if (SystemClock.uptimeMillis() - l_msStartTime > l_msLimitTimeout) {
        			nErrorCode = ERROR_SCAN_TIMEOUT;
        			return nErrorCode;
        		}
        		int nAvailable = h410w_ReadAvailable();
            	if ((nAvailable > 0) && (nAvailable <= 16)) {
            		if (h410w_ReadData(szCmdRet, 16) > 0) {
            			if ((szCmdRet[0] == 'j') && (szCmdRet[1] == 'p') && (szCmdRet[2] == 'e') && (szCmdRet[3] == 'g') && 
            				(szCmdRet[4] == 's') && (szCmdRet[5] == 'i') && (szCmdRet[6] == 'z') && (szCmdRet[7] == 'e')){
                			break;
                		}
            		}
            	}
        	}
        	
        	// Decodes bytes 8 to 11 after the "jpegsize" word as a little-endian 32-bit size; the
        	// masks stop sign extension of each byte. For bytes 0x10, 0x27, 0x00, 0x00 the result
        	// is 0x2710 = 10000.
        	nErrorCode = ((szCmdRet[11] << 24) & 0xFF000000) | ((szCmdRet[10] << 16) & 0x00FF0000) | ((szCmdRet[9] << 8) & 0x0000FF00) | (szCmdRet[8] & 0x000000FF);
        }
    	
    	return nErrorCode;
    }
    
    public int spicall_GetJpegData(byte[] lpBuffer, int nJpegSize) {
    	int nErrorCode = ERROR_UNKNOW;
    	int nRemainJpegSize = nJpegSize;
    	int nRecvBytes = 0;
    	byte[] szCmd = new byte[4];
    	byte[] lpReadBuffer = new byte[1024];
    	long l_msLimitTimeout = 30000; //ms
    	
    	szCmd[0] = (byte)0x00;
    	szCmd[1] = (byte)0xF0;
    	szCmd[2] = (byte)0x00;
    	szCmd[3] = (byte)0xE0;
    	
    	nErrorCode = h410w_WriteData(szCmd, 4);
    	if (nErrorCode == ERROR_OK) {
    		SystemClock.sleep(200);
    		
    		Time startTime = new Time();
			startTime.setToNow();
			long l_msStartTime = startTime.toMillis(false);
			
			Time stopTime = new Time();
			
			// A size of zero or less skips the loop and returns ERROR_OK with nothing read.
			while(nRemainJpegSize > 0) {
				stopTime.setToNow();
				long l_msStopTime = stopTime.toMillis(false);
				long l_msTimeout = l_msStopTime - l_msStartTime;
				// The 30000 ms limit counts from the last read that returned data, because each
				// successful read resets the start time.
				if (l_msTimeout > l_msLimitTimeout) {
					nErrorCode = ERROR_SCAN_TIMEOUT;
					return nErrorCode;
				}
				else {
					// Each read is capped by 1024, the bytes still owed and the free room in
					// lpBuffer. For a size of 2500 and a 2048-byte buffer, two 1024-byte reads
					// fill it, then min(1024, 452, 0) = 0 gives ERROR_OUT_OF_IDX.
					int nReadLength = Math.min(Math.min(1024, nRemainJpegSize), lpBuffer.length - nRecvBytes);
					if (nReadLength <= 0) {
						nErrorCode = ERROR_OUT_OF_IDX;
						return nErrorCode;
					}
					
					int nReadRet = h410w_ReadData(lpReadBuffer, nReadLength);
					// A return of 0 or less, from end of stream or a read error, adds nothing, and
					// the loop tries again until the timeout.
					if (nReadRet > 0) {
						l_msStartTime = l_msStopTime;
						for (int j = 0; j < nReadRet; j++) {
							lpBuffer[nRecvBytes + j] = lpReadBuffer[j]; //Copy Data to Jpeg Buffer
						}
						
						nRemainJpegSize = nRemainJpegSize - nReadRet;
						nRecvBytes = nRecvBytes + nReadRet;
					}
					
					SystemClock.sleep(1);
				}
			}
			
			nErrorCode = ERROR_OK;
    	}
    	
    	return nErrorCode;
    }
    
    private int h410w_connect() {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	// Set before the try so that only an exception replaces it.
    	nErrorCode = ERROR_OK;
    	
    	try {
    		m_DeviceSocket = new Socket();
    		m_DeviceISA	= new InetSocketAddress(DEVICE_ADDRESS, DEVICE_PORT);//直接指定目标地址
    		
    		// Waits at most 3000 ms for the connection; a refused or timed-out connection throws
    		// IOException and gives ERROR_CONNECT_SOCKET_FAILED.
    		m_DeviceSocket.connect(m_DeviceISA, 3000);
            m_DeviceSocket.setSoTimeout(DEVICE_RW_TIMEOUT);
            m_DeviceInputStream = m_DeviceSocket.getInputStream();
            m_DeviceOutputStream = m_DeviceSocket.getOutputStream();
    	}
    	catch(IllegalArgumentException e) {
    		// Thrown for an invalid port or address argument.
    		nErrorCode = ERROR_INVALID_SOCKET_INFO;
    	}
    	catch(IOException e ) {
    		nErrorCode = ERROR_CONNECT_SOCKET_FAILED;
    	}
    	
    	return nErrorCode;
    }

    private int h410w_disconnect() {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	// The streams are closed before the socket, and their result codes are discarded; only the
    	// socket close result is returned.
    	h410w_CloseInputStream();
    	h410w_CloseOutputStream();
    	
    	nErrorCode = h410w_CloseSocket();
    	
    	return nErrorCode;
    }
    
    /**
     * Returns the bytes readable without blocking, or -1 if the stream reports an IOException.
     */
    private int h410w_ReadAvailable() {
    	int nRet = -1;
    	
    	try {
    		nRet = m_DeviceInputStream.available();
    	}
    	catch (IOException e) {
    		// keep -1 on failure
    	}
    	
    	return nRet;
    }
    
    private int h410w_ReadData(byte[] buffer, int length) {
        int nReadBytes = 0;
        
        try {
        	// May return fewer bytes than length, or -1 at end of stream; callers treat only
        	// positive values as data.
        	nReadBytes = m_DeviceInputStream.read(buffer, 0, length);
        }
        catch(IndexOutOfBoundsException e) {
        	nReadBytes = ERROR_OUT_OF_IDX;
        }
        catch(IOException e) {
        	nReadBytes = ERROR_RW_FAILED;
        }
        
        return nReadBytes;
    }

    /**
     * Returns ERROR_OK once the bytes are handed to the stream, ERROR_OUT_OF_IDX when length
     * exceeds the buffer, or ERROR_RW_FAILED on an I/O error.
     */
    private int h410w_WriteData(byte[] buffer, int length) {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	nErrorCode = ERROR_OK;
    	
    	try {
    		m_DeviceOutputStream.write(buffer, 0, length);
    	}
    	catch(IndexOutOfBoundsException e) {
    		nErrorCode = ERROR_OUT_OF_IDX;
    	}
    	catch(IOException e) {
    		nErrorCode = ERROR_RW_FAILED;
    	}
    	
    	return nErrorCode;
    }

    private int h410w_CloseInputStream() {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	nErrorCode = ERROR_OK;
        
    	try {
    		// The null check and the reset to null let disconnect run again without error; a
    		// second call finds nothing to close and returns ERROR_OK.
    		if(m_DeviceInputStream != null)
        	{
        		m_DeviceInputStream.close();
        		m_DeviceInputStream = null;
        	}
    	}catch(IOException e) {
    		nErrorCode = ERROR_CLOSE_SOCKET_FAILED;
    	}
    	
    	return nErrorCode;
    }
    
    private int h410w_CloseOutputStream() {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	nErrorCode = ERROR_OK;

    	try {
        	if(m_DeviceOutputStream != null)
        	{
        		m_DeviceOutputStream.close();
        		m_DeviceOutputStream = null;
        	}
    	}catch(IOException e) {
    		nErrorCode = ERROR_CLOSE_SOCKET_FAILED;
    	}
    	
    	return nErrorCode;
    }
    
    /**
     * Closing the socket also ends its streams, so this runs last in h410w_disconnect.
     */
    private int h410w_CloseSocket() {
    	int nErrorCode = ERROR_UNKNOW;
    	
    	nErrorCode = ERROR_OK;

    	try {
        	if(m_DeviceSocket != null)
        	{
        		m_DeviceSocket.close();
        		m_DeviceSocket = null;
        	}
    	}catch(IOException e) {
    		nErrorCode = ERROR_CLOSE_SOCKET_FAILED;
    	}
    	
    	return nErrorCode;
    }
    
}
