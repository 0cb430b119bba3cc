/*
 * Shows a single list row; tapping it looks for an update package at a path built from system
 * properties and asks the user to confirm. On OK, VerifyTask checks the package signature in the
 * background while a horizontal progress dialog tracks it. onPackageVerifyFinish then copies a
 * verified package to /cache/update.zip and compares the MD5 digests of source and copy. Only when
 * they match is the copy passed to RecoverySystem.installPackage; other outcomes show an alert. A
 * leftover cache copy is deleted in onCreate, and a running task is cancelled in onStop.
 */
package com.tp101.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoftwareUpgradeActivity extends ListActivity {

	/**
	 * Most recent verification task; the OK handler checks its state before starting another, so
	 * two verifications never run at once from this activity.
	 */
	private VerifyTask	mVerifyTask;
	/**
	 * Rows for the SimpleAdapter: one map whose "1st" and "2nd" entries fill text1 and text2.
	 */
	private final List<Map<String, String>>	mData = new ArrayList<Map<String, String>>();
	/**
	 * Created by onCreateDialog(1) and updated from VerifyTask.onProgressUpdate.
	 */
	private ProgressDialog	mProgressDialog;
	private MD5Checksum mMd5Check;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same target path that onPackageVerifyFinish copies the verified package into.
		final File DEF_DST_UPDATE_FILE = new File("/cache/update.zip");
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("1st", getString(R.string.storage_software_update_title));
		map.put("2nd", getString(R.string.storage_software_update_summary));
		mData.add(map);
		
		String keys[] = { "1st", "2nd" };
        ListAdapter adapter = new SimpleAdapter(this, mData,
                android.R.layout.simple_list_item_2, keys, new int[] {
                        android.R.id.text1, android.R.id.text2 });
        setListAdapter(adapter);

        // Remove any leftover copy in /cache
    	if (DEF_DST_UPDATE_FILE.exists()){
    		Log.i("SoftwareUpgradeActivity", "DEF_DST_UPDATE_FILE exist: delete it !!" );
    		DEF_DST_UPDATE_FILE.delete();
		}
	}
	
	@Override
	protected void onDestroy() {
		mProgressDialog = null;
		mVerifyTask = null;
		mMd5Check = null;
		mData.clear();
		super.onDestroy();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Position 0 is the only row in mData.
    	switch (position) {
    	case 0:
    		prepareUpdate();
    		break;
    	default:
    		break;
    	}
    }
    
	private void prepareUpdate() {
		Log.i("SoftwareUpgradeActivity", "prepareUpdate(): ENTER");
		try {
			// With updatepath "/sdcard" and fixname unset, the file is "/sdcard/update.zip"; with
			// neither set it is "/update.zip".
			final String DEF_UPDATE_PATH = SystemProperties.get("ro.recovery.updatepath", "");
			final String DEF_UPDATE_FILENAME = SystemProperties.get("ro.config.update.fixname", "update.zip");
			final File updateFile = new File(DEF_UPDATE_PATH + "/" + DEF_UPDATE_FILENAME);
			if (updateFile.exists()) {
				Log.d("SoftwareUpgradeActivity","#### File exist: " + updateFile.getAbsolutePath());
				AlertDialog mAlertDialog = new AlertDialog.Builder(SoftwareUpgradeActivity.this)
		        .setTitle(R.string.storage_update_warning_title)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(getString(R.string.storage_update_warning_summary))
		        .setCancelable(true)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// A new task is started only when none exists or the last one was
	                	// cancelled or finished, since an AsyncTask instance can execute only
	                	// once; a tap while one is still running is ignored.
	                	if (mVerifyTask == null){
	                		mVerifyTask = new VerifyTask();
	                		mVerifyTask.execute(updateFile);
	                	} else {
	                		if (mVerifyTask.isCancelled()||mVerifyTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	                			mVerifyTask = new VerifyTask();
			                	mVerifyTask.execute(updateFile);
	                		}
	                	}
	                }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
		        })
		        .create();
				mAlertDialog.show();
			} else {
				Log.w("SoftwareUpgradeActivity", "#### File not exist = " + updateFile.getAbsolutePath());
				Toast.makeText(this, R.string.msg_no_file_exist, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Copies the whole source by transferring inputChannel.size() bytes starting at position 0;
	 * FileOutputStream creates or truncates dest first. The caller's MD5 comparison is what
	 * detects an incomplete copy.
	 */
	private static void copyFileUsingFileChannels(File source, File dest)
	        throws Exception {
	    FileChannel inputChannel = null;
	    FileChannel outputChannel = null;
	    try {
	        inputChannel = new FileInputStream(source).getChannel();
	        outputChannel = new FileOutputStream(dest).getChannel();
	        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
	    } finally {
	    	if (inputChannel != null) inputChannel.close();
	        if (outputChannel != null) outputChannel.close();
	    }
	}
	
    private class VerifyTask extends AsyncTask<File, Integer, Boolean>  {
    	private File _updateFile;
    	
		@Override
		protected Boolean doInBackground(File... params) {
			// Kept in a field so onPostExecute can pass the same file to onPackageVerifyFinish.
			_updateFile = params[0];	// only params[0] is valid (for single File)
			Exception exception = null;
			try {
				// verifyPackage throws when the signature does not match a certificate in
				// otacerts.zip; its progress callbacks are forwarded through publishProgress so
				// the dialog is updated on the UI thread.
				RecoverySystem.verifyPackage(_updateFile, new RecoverySystem.ProgressListener() {
					@Override
					public void onProgress(int progress) {
						publishProgress(progress);
					}
				}, new File("/system/etc/security/otacerts.zip"));
			} catch (IOException e) {
				exception = e;
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				exception = e;
				e.printStackTrace();
			}
			// True only when neither checked exception was caught; a runtime exception leaves the
			// method without a result.
			return (exception == null)? true : false ;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				// dismissDialog throws IllegalArgumentException when dialog 1 was never shown,
				// which is caught and logged.
				dismissDialog(1);
			} catch (IllegalArgumentException e) {
				Log.w("SoftwareUpgradeActivity", "VerifyTask.onPostExecute(): Fail when dismissDialog(), " + e.getMessage(), e);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				dismissDialog(1);
			} catch (IllegalArgumentException e) {
				Log.w("SoftwareUpgradeActivity", "VerifyTask.onPostExecute(): Fail when dismissDialog(), " + e.getMessage(), e);
			}
			// Not reached after a cancel, since onCancelled runs instead, so installation only
			// follows a completed verification.
			onPackageVerifyFinish(_updateFile, result.booleanValue());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first showDialog(1) builds the dialog through onCreateDialog, which sets
			// mProgressDialog before any progress arrives.
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.d("SoftwareUpgradeActivity", "VerifyTask.onProgressUpdate(" + values[0] + ")");
			// The dialog maximum is 100, matching the percentage that verifyPackage reports.
			mProgressDialog.setProgress(values[0].intValue());
		}
    }
    
	/**
	 * Runs on the UI thread from onPostExecute, so the copy and both hash computations block the
	 * UI for the size of the package.
	 */
	private void onPackageVerifyFinish(File updateFile, boolean result) {
		boolean ret = result;
		final File DEF_DST_UPDATE_FILE = new File("/cache/update.zip");
		
		if(ret)
		{
			String source_file_md5 = "";
			String dest_file_md5 = "";
			try
			{
				// A failed copy is only printed; the differing digest of the destination then
				// turns ret false.
				copyFileUsingFileChannels(updateFile, DEF_DST_UPDATE_FILE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mMd5Check = new MD5Checksum();
			
			if(mMd5Check != null)
			{
				try
				{
					 source_file_md5 = mMd5Check.getMD5Checksum(updateFile.getAbsolutePath());
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					dest_file_md5 = mMd5Check.getMD5Checksum(DEF_DST_UPDATE_FILE.getAbsolutePath());
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// A mismatch clears ret, which leads to the package-verify-fail alert instead of
				// installation.
				if(source_file_md5.equals(dest_file_md5))
				{
					Log.e("SoftwareUpgradeActivity", " Md5 check ok ");
				}
				else
				{
					Log.e("SoftwareUpgradeActivity", " Md5 check error ");
					ret = false;
				}
				
				mMd5Check = null;		
			}
			else
			{
				Log.e("SoftwareUpgradeActivity", " Create md5 error ");
				ret = false;
			}
		}
		
		if (ret) {
			try {
				// installPackage hands the cache copy to recovery and restarts the device; an
				// IOException instead shows the update-fail alert.
				RecoverySystem.installPackage(this, DEF_DST_UPDATE_FILE);
			} catch (IOException e) {
    			Log.e("SoftwareUpgradeActivity", "RecoverySystem.installPackage() Fail: " + e.getMessage(), e);
    			AlertDialog mAlertDialog = new AlertDialog.Builder(SoftwareUpgradeActivity.this)
                .setTitle(R.string.storage_update_warning_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.storage_update_fail))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                	}
                })
                .create();
    			mAlertDialog.show();
			}
		} else {
			// Reached when signature verification or the MD5 comparison failed.
			AlertDialog mAlertDialog = new AlertDialog.Builder(SoftwareUpgradeActivity.this)
	        .setTitle(R.string.storage_update_warning_title)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage(getString(R.string.storage_update_package_verify_fail))
	        .setCancelable(true)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
	        })
	        .create();
			mAlertDialog.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only a running, not yet cancelled task is cancelled; cancel(true) interrupts the worker,
		// and onCancelled then dismisses the progress dialog.
		if (mVerifyTask != null) {
			if (!mVerifyTask.isCancelled()) {
				if (mVerifyTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					mVerifyTask.cancel(true);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 yields null.
		Dialog dialog = null;
		switch (id) {
		case 1:		// ProgressDialog
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.storage_update_package_verify));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Backing out closes only the dialog; the task keeps running, and its result still
			// reaches onPostExecute.
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		}
		return dialog;
	}
	
	public class MD5Checksum {

		/**
		 * Reads the file in 1024-byte chunks until read returns -1, feeding each chunk to the
		 * digest.
		 */
		public byte[] createChecksum(String filename) throws Exception {
			InputStream fis =  new FileInputStream(filename);

			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			fis.close();
			return complete.digest();
		}

		public String getMD5Checksum(String filename) throws Exception {
			byte[] b = createChecksum(filename);
			String result = "";

			for (int i=0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// every byte gives two lowercase digits: 0x0a becomes 266, "10a", then "0a"; the
				// 16-byte digest gives 32 characters.
				result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			return result;
		}
	}		
    
}
