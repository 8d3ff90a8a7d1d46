/*
 * Shows the page just scanned as a preview and lets the user keep or discard it. onCreate reads
 * the JPEG path and layout heights from the launching intent's extras. It decodes a down-sampled
 * bitmap sized to the space under the title bar and buttons, and deletes old preview bitmaps. Save
 * asks the media scanner to index the file, while Cancel and Back delete it; each of the three
 * recycles the bitmap, shows a toast, starts PageScan and finishes this activity. When the share
 * flag is set, the options menu sends the JPEG, or a PDF built by Jpeg2Pdf.
 */
package com.lorledex.iscanairgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class PageSave extends Activity {

	private static final String TAG = "PageSave";
	
	/**
	 * When false, the image view is hidden and no bitmap is decoded; every recycle step also
	 * checks this flag.
	 */
	private boolean m_bUsedImageView = true;
	private boolean m_bSupportShareMenu = false;
	  
	private Button m_ctrlButtonCancel = null;
	private Button m_ctrlButtonSave = null;
	private ImageView m_ctrlImageViewJpeg = null;
	/**
	 * Holds the decoded preview; each exit path recycles it so its pixel memory is freed before
	 * the activity finishes.
	 */
	private Bitmap m_drawJpeg = null;
	
	private String m_strJpegFile = null;
	private String m_strPdfFile = null;
	private File m_jpegFile = null;
	/**
	 * Byte length of the JPEG, taken once in onCreate and later passed to the PDF converter.
	 */
	private long m_lJpegSize = 0;
	
	private int m_nScreenWidth = 0;
	private int m_nScreenHeight = 0;
	private int m_nDispWidth = 0;
	private int m_nDispHeight = 0;
	private int m_nButtonH = 0;
	private int m_nTextViewH = 0;

	private String m_strStoragePath = null;
	private String m_strStoragePicturesPath = null;
	
	/**
	 * Full-size pixel dimensions from the bounds-only decode, passed to the PDF converter; they
	 * stay 0 when the image view is not used.
	 */
	int m_nPicW = 0;
	int m_nPicH = 0;
	BitmapFactory.Options m_opt = new BitmapFactory.Options();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_save);
		
		Bundle bundlePagePreview = this.getIntent().getExtras();
		// The launching intent must carry these extras, and FILE_NAME must be non-null, because
		// new File(null) throws a NullPointerException.
		m_strJpegFile = bundlePagePreview.getString("FILE_NAME");
		m_nButtonH = bundlePagePreview.getInt("BUTTON_H");
		m_nTextViewH = bundlePagePreview.getInt("TEXTVIEW_H");
		m_strStoragePath = bundlePagePreview.getString("STORAGE_PATH");
		m_strStoragePicturesPath = bundlePagePreview.getString("STORAGE_PICTURES_PATH");
			
		m_jpegFile = new File(m_strJpegFile);
		m_lJpegSize = m_jpegFile.length();
		// The File is only needed for its length, so the reference is dropped.
		m_jpegFile = null;
		
		//get screen width and height
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_nScreenWidth = dm.widthPixels;
		m_nScreenHeight = dm.heightPixels;
		m_nDispWidth = m_nScreenWidth;
		// Height left for the picture, for example 1920 minus a 96 pixel title bar minus 144 pixel
		// buttons gives 1680.
		m_nDispHeight = m_nScreenHeight - getTitleBarHeight() - m_nButtonH;

		//delete all preview bitmap file
		deletePreviewBitmap();
		
		//Show the scan page
		m_ctrlImageViewJpeg = (ImageView) findViewById(R.id.imageView_Jpeg);
		
		if (m_bUsedImageView == false)
		{
			m_ctrlImageViewJpeg.setVisibility(View.INVISIBLE);
		}
		if (m_bUsedImageView)
		{
			//Draw JPEG
			if (m_drawJpeg != null)
			{
				m_drawJpeg.recycle();
				m_drawJpeg = null;
			}
			m_opt = new BitmapFactory.Options();
			// A bounds-only decode returns null and only fills outWidth and outHeight, so no pixel
			// memory is allocated for the full image.
			m_opt.inJustDecodeBounds = true;
			m_opt.inPurgeable = true;
			
			//get image width and height
			m_drawJpeg = BitmapFactory.decodeFile(m_strJpegFile, m_opt);
			m_nPicW = m_opt.outWidth;
			m_nPicH = m_opt.outHeight;
			
			m_opt.inSampleSize = 1;
			// The longer side picks the divisor, and a square image takes the height branch;
			// integer division truncates, so a portrait 3000x4000 page with 1680 rows available
			// gives 4000/1680 = 2.
			if (m_nPicW > m_nPicH) //width
			{
				if (m_nPicW > m_nDispWidth)
				{
					m_opt.inSampleSize = (m_nPicW / m_nDispWidth);
				}
			}
			else //height
			{
				if (m_nPicH > m_nDispHeight)
				{
					m_opt.inSampleSize = (m_nPicH / m_nDispHeight);
				}
			}
			
			//decode the scaled-down bitmap
			m_opt.inJustDecodeBounds = false;
			// Same options object, now with inJustDecodeBounds off, so the sample size from above
			// applies to the real decode.
			m_drawJpeg = BitmapFactory.decodeFile(m_strJpegFile, m_opt);
			m_ctrlImageViewJpeg.setImageBitmap(m_drawJpeg);
		}
		
		//Show Cancel button
		m_ctrlButtonCancel = (Button)findViewById(R.id.button_cancel);
		// The two buttons split the screen width evenly.
		m_ctrlButtonCancel.setWidth((m_nScreenWidth)/2);
		m_ctrlButtonCancel.setTextSize(18);
		m_ctrlButtonCancel.setEnabled(true);
		m_ctrlButtonCancel.setFocusable(false);
		m_ctrlButtonCancel.setFocusableInTouchMode(false);

		//Show Save button
		m_ctrlButtonSave = (Button)findViewById(R.id.button_save);
		m_ctrlButtonSave.setWidth((m_nScreenWidth)/2);
		m_ctrlButtonSave.setTextSize(18);
		m_ctrlButtonSave.setEnabled(true);
		// Only Save is focusable at start, so it takes the initial focus.
		m_ctrlButtonSave.setFocusable(true);
		m_ctrlButtonSave.setFocusableInTouchMode(true);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu items for use in the action bar
		if (m_bSupportShareMenu)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.page_save, menu);
		}
		// With the flag off nothing is inflated, and the menu stays empty.
		return true;
	}
	  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (m_bSupportShareMenu)
		{
		    // JPG and PDF share items are always enabled
		    MenuItem jpgItem = menu.findItem(R.id.menu_jpg);
		    jpgItem.setEnabled(true);
		    MenuItem pdfItem = menu.findItem(R.id.menu_pdf);
		    pdfItem.setEnabled(true);
		}
	    return true;
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (m_bSupportShareMenu)
		{
		    switch (item.getItemId())
		    {
		        // Share
		        case R.id.menu_jpg:
		        	File fileJpg = new File(m_strJpegFile);
					Intent shareJpg = new Intent(Intent.ACTION_SEND);
					shareJpg.setType("image/jpeg");
					shareJpg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileJpg));
		            shareJpg.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(Intent.createChooser(shareJpg , getTitle()));
		            return true;
		        case R.id.menu_pdf:
		       	 	//Convert JPG to PDF file; a failed conversion shares nothing
		        	if (convertJpg2Pdf(m_strJpegFile) != 1)
		        	{
		        		return true;
		        	}
		        	
		       	 	//Share the PDF file
		        	File fileJpg2Pdf = new File(m_strPdfFile);
					Intent sharePdf = new Intent(Intent.ACTION_SEND);
					sharePdf.setType("application/pdf");
					sharePdf.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileJpg2Pdf));
		            sharePdf.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(Intent.createChooser(sharePdf , getTitle()));

		            return true;
		        
		        default:
		            return true;
		    }
		}
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// Does the same work as onCancelClick but does not call super, so the activity ends only
		// through the explicit finish below.
		if ((m_bUsedImageView) && (m_drawJpeg != null))
		{
			m_drawJpeg.recycle();
			m_drawJpeg = null;
		}
		
		//delete file
		File file = new File(m_strJpegFile);
		file.delete();
		
		//Pop up message.
		String strMsg = getString(R.string.msg_File_Not_Save);
		Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		//Go back to the scan page to start next scan
		Intent intentScan = new Intent();
		intentScan.setClass(PageSave.this, PageScan.class);
		startActivity(intentScan);
		PageSave.this.finish();
	}
	
	public void onCancelClick(View view)
	{
		// Both buttons are disabled first, so a second tap cannot run delete or save again while
		// the activity is leaving.
		m_ctrlButtonCancel.setFocusable(true); 
		m_ctrlButtonCancel.setFocusableInTouchMode(true);
		m_ctrlButtonCancel.setEnabled(false);
		m_ctrlButtonSave.setFocusable(false);
		m_ctrlButtonSave.setFocusableInTouchMode(false);
		m_ctrlButtonSave.setEnabled(false);
		
		if ((m_bUsedImageView) && (m_drawJpeg != null))
		{
			m_drawJpeg.recycle();
			m_drawJpeg = null;
		}
		
		//delete file
		File file = new File(m_strJpegFile);
		file.delete();
		
		//Pop up message.
		String strMsg = getString(R.string.msg_File_Not_Save);
		Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		//Go back to the scan page to start next scan
		Intent intentScan = new Intent();
		intentScan.setClass(PageSave.this, PageScan.class);
		startActivity(intentScan);
		PageSave.this.finish();
	}
	
	public void onSaveClick(View view)
	{
		m_ctrlButtonSave.setEnabled(false);
		m_ctrlButtonCancel.setEnabled(false);
		
		if ((m_bUsedImageView) && (m_drawJpeg != null))
		{
			m_drawJpeg.recycle();
			m_drawJpeg = null;
		}
		
		//Keep the file and ask the media scanner to scan it
		Uri uri = Uri.parse("file://" + m_strJpegFile);
		PageSave.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		
		//Pop up message.
		String strMsg = getString(R.string.msg_Save_To);
		Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		//Go back to the scan page to start next scan
		Intent intentScan = new Intent();
		intentScan.setClass(PageSave.this, PageScan.class);
		startActivity(intentScan);
		PageSave.this.finish();
	}
	
    //Convert JPG to PDF
	private int convertJpg2Pdf(String strJpgFile)
    {
       	//Build the PDF file name from the JPG file name
       	int nIndex = strJpgFile.indexOf("jpg");
       	// The first "jpg" found is used, and the character before it, normally the dot, is
       	// dropped: "/sdcard/Pictures/scan.jpg" becomes "/sdcard/Pictures/scan.pdf". Without a
       	// match, m_strPdfFile keeps its previous value.
       	if (nIndex != -1)
       	{
       		m_strPdfFile = (strJpgFile.substring(0, (nIndex-1)) + ".pdf");
       	}
       	
       	//Convert JPG to PDF
        Jpeg2Pdf jpg2pdf = new Jpeg2Pdf();
        // Converts the JPEG at m_strJpegFile, using the dimensions and size recorded in onCreate,
        // into the path built above.
        jpg2pdf.Jpeg2Pdf_Init(m_strJpegFile, m_nPicW, m_nPicH, m_lJpegSize, m_strPdfFile);
        return jpg2pdf.Jpeg2Pdf_Convert();
    }
	
	//Delete all preview bitmap file
	private void deletePreviewBitmap()
	{
		// Scans the public Pictures directory, not the passed storage path, and deletes each file
		// whose name contains both "h410wPreview" and ".bmp". listFiles returns null when the path
		// is not a readable directory, hence the early return.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File [] theFiles = path.listFiles(); 
		if (theFiles == null)
		{
			return;
		}
		for (File tempF : theFiles) 
		{
			//Check filename
			if(tempF.isFile() && (tempF.getName().contains("h410wPreview") && tempF.getName().contains(".bmp")))
			{
				tempF.delete();
			}
		}
	}
	
	private int getStatusBarHeight() 
	{ 
        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the window's visible frame is the height taken by the status bar.
        return r.top; 
    } 
    private int getTitleBarHeight()
    {  
        // The content view's top offset minus the status bar height gives the title bar height;
        // for example, 171 minus 75 gives 96.
        int viewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return (viewTop - getStatusBarHeight());
    }   
}
