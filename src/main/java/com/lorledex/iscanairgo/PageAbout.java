/*
 * Shows the app's version name after a localized label. On Back, it opens PageScan and finishes
 * itself, rather than returning to whatever screen lay below.
 */
package com.lorledex.iscanairgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

	public class PageAbout extends Activity {
			
		TextView	m_ctrlTextViewVersion = null;
		String 		m_strAppVersion = null;
	
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_page_about);
			
			m_ctrlTextViewVersion = (TextView) findViewById (R.id.textView_disp_version);
			
		    try {
				PackageInfo pInfo = getPackageManager ().getPackageInfo (getPackageName (), 0);
				m_strAppVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// The label is still set below, so a failed lookup shows the text "null" after the
				// colon.
				m_strAppVersion = null;
			}
		    
		    m_ctrlTextViewVersion.setText (getString (R.string.string_Version)+" : "+m_strAppVersion);
		    
		}
		
		/**
		 * Replaces the default Back behaviour by explicitly starting PageScan and then finishing
		 * this screen.
		 */
		@Override
		public void onBackPressed () {
			Intent intentPageScan = new Intent ();
	        intentPageScan.setClass (PageAbout.this, PageScan.class);
	        PageAbout.this.startActivity (intentPageScan);
	        PageAbout.this.finish ();
		}
	}
