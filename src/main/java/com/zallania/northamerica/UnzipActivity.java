/*
 * Extracts a zip archive, whose path comes in the launching intent, into the app's main data
 * directory and reports the outcome to the caller as an activity result. On its first resume the
 * activity may ask whether to store data on the SD card. It then checks free space, clears and
 * recreates the html, images and shared directories on the UI thread, and unzips on a background
 * thread. That thread posts progress and completion back to the UI thread. The success and
 * filesunzipped fields are shared between the background thread and the UI callbacks.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallania.helper.UtilHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipActivity extends Activity {
	Common common;
	UtilHelper util;
	PowerManager.WakeLock wakelock;
	/**
	 * Counts every non-directory entry reached, including ignored and skipped ones; showProgress
	 * reads it.
	 */
	int filesunzipped=0;
	boolean success = false;
	/**
	 * Set on the first resume and cleared only after a successful extraction, so later resumes
	 * never start a second run.
	 */
	boolean unzipping = false;
	String expansionPath="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unzip);

		common = new Common(this);
		util = new UtilHelper(this);
		
		// The launching intent must carry an "expansionPath" string extra naming the archive that
		// unzipExpansion opens.
		expansionPath = getIntent().getExtras().getString("expansionPath");
		
    	// Keeps the display on while this activity is visible during the long extraction.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Releases any lock left from an earlier resume before taking a new one, so one resume
        // leaves one lock held; onStop releases it.
        if(wakelock != null && wakelock.isHeld()) wakelock.release();
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakelock.acquire();
        
        if(unzipping == false) {
	        unzipping = true;
	        
	        // A non-empty path from Common means a card was found; either button stores the choice
	        // under "sdpath" before continuing. The dialog cannot be cancelled, so one of the two
	        // buttons must be pressed.
	        if(common.getSdPath().equals("") == false) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("It looks like your device has an SD card. Do you want to put the data for the app on it?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										SharedPreferences.Editor editor = getSharedPreferences(
												GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
					        			editor.putString("sdpath", common.getSdPath());
					        			editor.commit();
					        			
										dialog.cancel();
										checkForSpaceAndUnzip();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										SharedPreferences.Editor editor = getSharedPreferences(
												GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
					        			editor.putString("sdpath", "");
					        			editor.commit();
					        			
										dialog.cancel();
										checkForSpaceAndUnzip();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
	        	
	        } else {
	        	checkForSpaceAndUnzip();
	        }
        }

	}
	
    public void checkForSpaceAndUnzip() {
    	// 800 × 1,048,576 gives 838,860,800 bytes, compared with the free space at the main
    	// directory's path.
    	double downloadSize = 800.0 * 1048576.0;
    	String path = common.getMainDirectory().getPath();
    	double available = util.getExternalAvailableSpaceInBytesForPath(path);
    	if(available < downloadSize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Memory Full");
            builder.setMessage("You do not have enough free space for the data. Please clear 800 MB on your device and try again.");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Failure is still sent as RESULT_OK; the caller tells outcomes apart by the
            	// "success" extra.
            	Intent resultData = new Intent();
        		resultData.putExtra("success", false);
        		setResult(Activity.RESULT_OK, resultData);
                
        		finish();
            }
         });
         builder.show();
    	} else {
    		doUnzipDelayed();
    	}
    }
    
    public void doUnzipDelayed() {
    	Handler handler = new Handler();
    	// The Handler is created on the UI thread, because this runs from onResume or a dialog
    	// click. The deletion therefore runs there after 500 ms, and only the extraction moves to
    	// a new thread.
    	handler.postDelayed(new Runnable() { 
    	     public void run() { 
    	    	// delete previous
    	     	File htmldir = common.getHtmlDirectory();
    	     	File imagesdir = common.getImagesDirectory();
    	     	File shareddir = common.getSharedDirectory();
    	     	util.deleteRecursive(htmldir.getAbsolutePath());
    	     	util.deleteRecursive(imagesdir.getAbsolutePath());
    	     	util.deleteRecursive(shareddir.getAbsolutePath());
    	     	
    	     	// make sure directories exist
    	     	htmldir.mkdirs();
    	     	// Recreates the directories emptied just above so extraction has them in place.
    	     	imagesdir.mkdirs();
    	     	shareddir.mkdirs();
    	     	
    	     	final Thread thread = new Thread(new Runnable() {
        			public void run() {
        				unzipExpansion();
        			}
        		});
        		thread.start();
    	     } 
    	}, 500);
    }
   
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        }
    }
    
    @Override
    protected void onStop() {
    	// Pairs with the acquire in onResume.
    	wakelock.release();
        super.onStop();
    }
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {   
        // Turns off home and up navigation so the action bar offers no way out mid-extraction.
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
	    return super.onCreateOptionsMenu(menu);
	}
    
    public void unzipExpansion() {
    	success = false;
    	filesunzipped = 0;
 	 	
    	// Each entry name is appended to this path with a "/" separator.
    	String destinationDirectory = common.getMainDirectory().getAbsolutePath();
        ZipEntry ze;
        ZipInputStream zis = null;
        try {
        	FileInputStream fin = new FileInputStream(expansionPath);
        	zis = new ZipInputStream(fin);
        	ze = zis.getNextEntry();
        	while(ze != null) {
	        	// unzip current file
                String outfilename;
                boolean isDirectory = false;
                if(ze.isDirectory()) {
                    isDirectory = true;
                }
                outfilename =  ze.getName();
                
                if(isDirectory == false) {
                	boolean ignore = false;
                	// Any name containing "_MACOSX" or ".DS_Store" is not written, but it still
                	// counts toward progress below.
                	if(outfilename.indexOf("_MACOSX") != -1 || outfilename.indexOf(".DS_Store") != -1) {
                		ignore = true;
                	}
                	
                	if(ignore == false) {
	                	// fix the path to the filename
	                	outfilename = destinationDirectory + "/" + outfilename;
	
	                	// skip entries that would land outside the destination directory
	                	String canonicalDestination = new File(destinationDirectory).getCanonicalPath() + File.separator;
	                	// The trailing separator stops a sibling such as "main2" from matching
	                	// "main". An entry like "../x" resolves above the destination and is
	                	// skipped without error.
	                	if(new File(outfilename).getCanonicalPath().startsWith(canonicalDestination)) {
		                	// try to unzip the file 5 times
		                	int numTries = 5;
		                	boolean success = false;
		                	while(numTries > 0) {
		                		// This local shadows the field, and unzipFile also writes the
		                		// field, so the field only holds the overall result once it is set
		                		// at the end of unzipExpansion. A try counts only when the whole entry
		                		// is written. The loop stops on the first success; after five failures
		                		// the extraction fails.
		                		success = unzipFile(zis, outfilename) && new File(outfilename).length() == ze.getSize();
		                		if(success == true) {
		                			numTries = 0;
		                		} else {
		                			numTries--;
		                		}
		                	}
		                	// The thrown exception lands in the catch below, which reports failure
		                	// for the whole archive.
		                	if(success == false) throw new Exception("could not unzip " + outfilename);
	                	}
                	}
                	
                	// check if we need to update progress
	        		filesunzipped++;
	        		// Updates on the 1st, 201st, 401st… file, since 1 % 200 == 1, so the label
	        		// changes right away without flooding the UI thread.
	        		if(filesunzipped % 200 == 1) {
	    				runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showProgress();
							}
	        			});
	    			}
	        	}
                
	        	// get next file
	        	ze = zis.getNextEntry();
        	}
        	zis.close();
        	Log.v(GuideActivity.TAG, "unzip complete total files = " + filesunzipped);
        } catch (Exception e) {
			// Any failure in opening, reading or writing closes the stream and reports failure
			// through unzipComplete on the UI thread; unzipping stays true.
			Log.v("debug", e.toString());
			e.printStackTrace();
			try { if(zis != null) zis.close(); } catch (Exception e2) {}
			
			// error
        	success = false;
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					unzipComplete();
				}});
        	return;
        }
    	
    	// success, call complete on ui thread
    	success = true;
    	// Only a full pass through all entries reaches here.
    	unzipping = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				unzipComplete();
			}});
    }
    
    /**
     * Copies the rest of the current entry from zis into outfilename in 4096-byte chunks until
     * read returns no bytes. It returns true only if every write and the close succeed. The zip
     * stream stays open so the caller can move to the next entry.
     */
    public boolean unzipFile(ZipInputStream zis, String outfilename) {
    	// Writes the shared field as well as returning the result; unzipExpansion sets the field
    	// again before completion.
    	success = false;
    	FileOutputStream fos = null;
    	
        try {
        	// buffer for reading from the zip file
            byte[] buf = new byte[4096];
            int numread;
            	
        	// unzip current file
            File outfile = new File(outfilename);
        	fos = new FileOutputStream(outfile);
        	outfile.createNewFile();
            numread = zis.read(buf);
            while(numread > 0) {
                fos.write(buf, 0, numread);
                numread = zis.read(buf);
            }
            fos.close();
            
            success = true;
        } catch (Exception e) {
			Log.v("debug", e.toString());
			e.printStackTrace();
			try { if(fos != null) fos.close(); } catch (Exception e2) {}
        	
			// error
			success = false;
        }
        
        return success;
    }
    
    public void showProgress() {
    	// For example, 401 files of 2000 gives 20.05, rounded to 20%.
    	int percentage = Math.round(((float)filesunzipped / (float)(GuideActivity.totalzipfiles))*100.0f);
		TextView tv = (TextView) findViewById(R.id.unzip_progress);
    	tv.setText(percentage + "% Complete");
    }
    
    public void unzipComplete() {
    	// Reads the field set last by unzipExpansion just before posting this call.
    	if(success == true) {
        	// set preference for version
	    	SharedPreferences.Editor editor = getSharedPreferences(GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
	    	// Storing kVersion under "version" records which data version is now on disk.
	    	editor.putInt("version", GuideActivity.kVersion);
	    	editor.commit();
			
			// return to previous activity
			Intent resultData = new Intent();
			resultData.putExtra("success", true);
			// "download" false goes with "success" true, the only path that reports success.
			resultData.putExtra("download", false);
			setResult(Activity.RESULT_OK, resultData);
			finish();
			return;
    	} else {
    		showError();
    	}
    }
    
    /**
     * Reached only after a failed extraction. Its OK button returns "success" and "download" both
     * false, then closes the activity.
     */
    public void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage("There was an error initializing the data. Please delete the app in settings, clear 1.2 GB on your device, and try downloading it again.");
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    			
	    			Intent resultData = new Intent();
	    			resultData.putExtra("success", false);
	    			resultData.putExtra("download", false);
	    			setResult(Activity.RESULT_OK, resultData);
	        		
	        		finish();
	           }
	       });
		builder.show();
	}
}
