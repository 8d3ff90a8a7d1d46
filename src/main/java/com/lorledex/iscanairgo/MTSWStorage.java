/*
 * Finds the device's primary external storage and a removable SD card. For each one found, it
 * creates an app pictures folder and records its free space in megabytes. MTSW_init runs both
 * probes and fills the fields that the getters and MTSW_getCurrentStorageStatus read; before it,
 * the flags are false, paths null and free space 0. Separately, the user's storage choice is kept
 * as the presence of one of two empty marker files in a given cache directory, written by
 * MTSW_setStorageSetting and read back by MTSW_getStorageSetting.
 */
package com.lorledex.iscanairgo;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

	public class MTSWStorage {
		
		private static final String TAG = "MTSW Storage";
		private static final String EXTERNAL_STORAGE_SETTING = "/ExternalStorage.cfg";
		private static final String EXTERNAL_SDCARD_SETTING = "/ExternalSDCard.cfg";
		private static final String EXTERNAL_STORAGE_DIR = "/iScanAirGo";
		private static final String EXTERNAL_SDCARD_DIR = "/iScanAirGo_SD";
		/**
		 * Codes 0 to 2 match the switch cases in MTSW_setStorageSetting. Code 3 is only returned
		 * by MTSW_getCurrentStorageStatus.
		 */
		private static int STORAGE_NONE = 0;
		private static int STORAGE_EXTERNAL = 1;
		private static int STORAGE_SDCARD = 2;
		private static int STORAGE_EXTERNAL_AND_SDCARD = 3;
		
		
		private boolean m_bExternalStorageExist;
		private String	m_strExternalStoragePath;
		private String	m_strExternalStoragePicturesPath;
		/**
		 * Free space in MB of the pictures folder, set only when the matching storage is found.
		 */
		private double	m_dbFreeExternalStorage;
		private boolean m_bExternalSDCardExist;
		private String	m_strExternalSDCardPath;
		private String	m_strExternalSDCardPicturesPath;
		private double	m_dbFreeExternalSDCard;

		
		public MTSWStorage () {
			m_bExternalStorageExist = false;
			m_strExternalStoragePath = null;
			m_strExternalStoragePicturesPath = null;
			m_dbFreeExternalStorage = 0;
			m_bExternalSDCardExist = false;
			m_strExternalSDCardPath = null;
			m_strExternalSDCardPicturesPath = null;
			m_dbFreeExternalSDCard = 0;
		}
		
		public void MTSW_init () {
			m_bExternalStorageExist = getExternalStorageExist ();
			m_bExternalSDCardExist = getExternalSDCardExist ();
		}
		
		/**
		 * Keeps at most one marker file: choosing one storage deletes the other's marker. A failed
		 * create is only logged, so the stored choice then reads back as the prior state minus the
		 * deleted file.
		 */
		public void MTSW_setStorageSetting (String strCacheDir, int nStorageSetting) {
			File external_storage_setting = null;
			File external_sdcard_setting = null;
			File cache_dir = new File (strCacheDir);
			
			external_storage_setting = new File (cache_dir, EXTERNAL_STORAGE_SETTING);
			external_sdcard_setting = new File (cache_dir, EXTERNAL_SDCARD_SETTING);
			
			// Values other than 0, 1 and 2, including 3, leave both marker files as they are.
			switch (nStorageSetting) {
				case 0: // STORAGE_NONE
					if (external_storage_setting.exists ())
						external_storage_setting.delete ();
					if (external_sdcard_setting.exists ())
						external_sdcard_setting.delete ();
					break;
				case 1:	// STORAGE_EXTERNAL
					if (false==external_storage_setting.exists ()) {
						try {
							external_storage_setting.createNewFile ();
						} catch (IOException e) {
							Log.d (TAG, "STORAGE_EXTERNAL create failed");
						}
					}
					if (external_sdcard_setting.exists ())
						external_sdcard_setting.delete ();
					break;
				case 2: // STORAGE_SDCARD
					if (external_storage_setting.exists ())
						external_storage_setting.delete ();
					if (false==external_sdcard_setting.exists ()) {
						try {
							external_sdcard_setting.createNewFile ();
						} catch (IOException e) {
							Log.d (TAG, "STORAGE_SDCARD create failed");
						}
					}
					break;
			}			
		}
		
		/**
		 * Reads the choice back purely from which marker files exist in strCacheDir.
		 */
		public int MTSW_getStorageSetting (String strCacheDir) {
			int nStorageSetting = STORAGE_NONE;
			
			boolean bExtStorageSetting = false;
			File external_storage_setting = null;
			boolean bExtSDCardSetting = false;
			File external_sdcard_setting = null;
			
			File cache_dir = new File (strCacheDir);
			
			external_storage_setting = new File (cache_dir, EXTERNAL_STORAGE_SETTING);
			if (external_storage_setting.exists ())
				bExtStorageSetting = true;
			external_sdcard_setting = new File (cache_dir, EXTERNAL_SDCARD_SETTING);
			if (external_sdcard_setting.exists ())
				bExtSDCardSetting = true;
			// Both markers present or both absent count as no choice, so the result is only ever
			// 0, 1 or 2.
			if (bExtStorageSetting && !bExtSDCardSetting)
				nStorageSetting = STORAGE_EXTERNAL;
			else if (!bExtStorageSetting && bExtSDCardSetting)
				nStorageSetting = STORAGE_SDCARD;
			else
				nStorageSetting = STORAGE_NONE;
						
			return nStorageSetting;
		}
		
		/**
		 * Combines the two flags from the last MTSW_init into 0 (neither), 1 (primary only), 2
		 * (card only) or 3 (both).
		 */
		public int MTSW_getCurrentStorageStatus () {
			int nCurrentStorageStatus = STORAGE_NONE;
			if (!m_bExternalStorageExist && !m_bExternalSDCardExist)
				nCurrentStorageStatus = STORAGE_NONE;
			else if (m_bExternalStorageExist && !m_bExternalSDCardExist)
				nCurrentStorageStatus = STORAGE_EXTERNAL;
			else if (!m_bExternalStorageExist && m_bExternalSDCardExist)
				nCurrentStorageStatus = STORAGE_SDCARD;
			else
				nCurrentStorageStatus = STORAGE_EXTERNAL_AND_SDCARD;
			
			return nCurrentStorageStatus;
		}
		
		public boolean MTSW_getExternalStorageExist () {
			return m_bExternalStorageExist;
		}
		
		public String MTSW_getExternalStoragePath () {
			return m_strExternalStoragePath;
		}
		
		public String MTSW_getExternalStoragePicturesPath () {
			return m_strExternalStoragePicturesPath;
		}
		
		public double MTSW_getExternalStorageFreeSpace () {
			return m_dbFreeExternalStorage;
		}
		
		public boolean MTSW_getExternalSDCardExist () {
			return m_bExternalSDCardExist;
		}
		
		public String MTSW_getExternalSDCardPath () {
			return m_strExternalSDCardPath;
		}
		
		public String MTSW_getExternalSDCardPicturesPath () {
			return m_strExternalSDCardPicturesPath;
		}
		
		public double MTSW_getExternalSDCardFreeSpace () {
			return m_dbFreeExternalSDCard;
		}
		
		/**
		 * Sets the card path, pictures path and free space as side effects. When no card is found,
		 * both paths may be left holding the primary storage path or null, so callers should check
		 * the returned flag first.
		 */
		private boolean getExternalSDCardExist () {
			boolean bReturn = false;
			
			File tempF;
			File[] theFiles;
			
				String model = Build.MODEL;
				
				// GT-N7000 keeps the removable card under external_sd
				if ( model.toUpperCase ().contains ("GT-N7000") ) {
					m_strExternalSDCardPath = Environment.getExternalStorageDirectory ().toString () + "/external_sd";
					m_strExternalSDCardPicturesPath = m_strExternalSDCardPath + "/Pictures" + EXTERNAL_SDCARD_DIR;
					File sdCard = new File (m_strExternalSDCardPath);
					bReturn = sdCard.exists ();
					if (bReturn) {
						File sdPictures = new File (m_strExternalSDCardPicturesPath);
						sdPictures.mkdirs ();
						// Returns early only when the card folder exists; otherwise it falls
						// through to the general search below.
						m_dbFreeExternalSDCard = getStorageFreeSpaceMB (m_strExternalSDCardPicturesPath);
						return bReturn;
					}
				} 
				
				// Otherwise look for an "sd" directory beside the primary storage
				m_strExternalSDCardPath = null;
				m_strExternalSDCardPicturesPath = null;
				m_strExternalSDCardPath = Environment.getExternalStorageDirectory ().toString ();
				// Cuts the primary path just before its first "sd" to find the parent folder:
				// "/mnt/sdcard" gives index 5, minus 1 is 4, so the parent is "/mnt".
				int nLastIndex = m_strExternalSDCardPath.indexOf ("sd");
				if (nLastIndex != -1) {
					nLastIndex -= 1;
					String strExternalSDCardParent = null;
					strExternalSDCardParent = m_strExternalSDCardPath.substring (0, nLastIndex);
					File parent = new File (strExternalSDCardParent);
					theFiles = parent.listFiles ();
					// listFiles gives null when the parent cannot be listed, which counts as no
					// card.
					if (theFiles == null)
						return bReturn;
					for (int x=0; x<theFiles.length; x++) {
					    tempF = theFiles[x];
					    if (tempF.isHidden ())
					    	continue;
				        // Takes the first non-hidden directory whose path contains "sd" in any
				        // case and is not the primary storage itself, e.g. "/mnt/extSdCard" beside
				        // "/mnt/sdcard".
				        if ((tempF.toString ().toLowerCase ().contains ("sd")) &&
		            		(tempF.exists ()) && (tempF.isDirectory ()) &&
		            		(false==tempF.toString ().equalsIgnoreCase (Environment.getExternalStorageDirectory ().toString ()))) {
				        	m_strExternalSDCardPath = tempF.toString ();
				        	m_strExternalSDCardPicturesPath = m_strExternalSDCardPath + "/Pictures" + EXTERNAL_SDCARD_DIR;
							File sdPictures = new File (m_strExternalSDCardPicturesPath);
							sdPictures.mkdirs ();
							m_dbFreeExternalSDCard = getStorageFreeSpaceMB (m_strExternalSDCardPicturesPath);
				        	bReturn = true;
			                break;
				        }
					}
				}
			
			return bReturn;
		}
		
		/**
		 * Primary storage counts as present when its root directory exists. The app folder goes
		 * under the public Pictures directory and is created with any missing parents.
		 */
		private boolean getExternalStorageExist () {
			boolean bReturn = false;
			
			String externalPicturesPath = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES).toString ();			
			m_strExternalStoragePath = Environment.getExternalStorageDirectory ().toString ();
			m_strExternalStoragePicturesPath = externalPicturesPath + EXTERNAL_STORAGE_DIR;
			File externalDir = new File (m_strExternalStoragePath);
			bReturn = externalDir.exists ();
			if (bReturn) {
				File externalPictures = new File (m_strExternalStoragePicturesPath);
				externalPictures.mkdirs ();
				m_dbFreeExternalStorage = getStorageFreeSpaceMB (m_strExternalStoragePicturesPath);
			}
			
			return bReturn;
		}
				
		@SuppressWarnings("deprecation")
		private double getStorageFreeSpaceMB (String sdcard_path) {
			double freespace_mb = 0.0;
			
			// StatFs needs the folder to exist, which is why callers run mkdirs first.
			StatFs stat = new StatFs (sdcard_path); 
			int nBlock = stat.getAvailableBlocks ();
			int nBlockSize = stat.getBlockSize ();
			// Both factors are widened to double before multiplying, so large cards do not
			// overflow int: 1000 blocks of 4096 bytes give 4096000 / 1048576, about 3.91 MB.
			freespace_mb = ((double)nBlock*(double)nBlockSize)/(1024.0*1024.0);

			return freespace_mb;
		}
	}
