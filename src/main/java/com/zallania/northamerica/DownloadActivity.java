/*
 * Downloads the guide content in stages while showing a progress dialog. getData fetches a JSON
 * description listing the database URL, version, size and content files. downloadDatabase then
 * saves the database file, startDownload clears the content directories, and each file is fetched
 * and unzipped in turn by DownloadFileAsync. Each stage reports to downloadPhaseEnded, which
 * either moves to the next file or calls downloadError. downloadError retries the current file
 * until errocount reaches kErrorLimit. Progress moves from 1 to 2 after the database, through 2–99
 * across the files, and reaches 100 when done. A finished run stores the version and returns
 * RESULT_OK.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zallania.helper.UtilHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadActivity extends Activity
{
    public static final String dataurl = "http://www.guideapps.example/travel-guide/data/data.txt";
	/**
	 * The number of failed attempts allowed in a whole run. Paths that set errocount to this value
	 * make the next downloadError call give up straight away.
	 */
	public int kErrorLimit = 200;
	UtilHelper util;
	Common common;

	// Download variables
	public ProgressDialog mProgressDialog;
	public DownloadFileAsync asyncTask;
	public int totalDownloaded;
	/**
	 * Path of the zip currently being written; setTempFile deletes it and sets it again before
	 * each attempt.
	 */
	public String tempFile;
	public Button startBtn;
	PowerManager.WakeLock wakelock;
	private DownloadManager downloadManager;
	private long downloadId = 0L;

	// Data variables
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public String dbUrl;
	public int version;
	public int downloadSize;
	public boolean downloadActive = false;
	JSONObject dataobj = null;
	JSONArray files = null;
	int currentFile = 0;
	int filesLength = 0;
	/**
	 * Failures counted across the whole run, not per file; reset only in startDownload.
	 */
	int errocount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		util = new UtilHelper(this);
		common = new Common(this);
		downloadActive = false;
		
		startBtn = (Button) findViewById(R.id.download_button);
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		
		// Check available space
		double downloadSize = 600 * 1024 * 1024; // 600 MB
		double available = util.getExternalAvailableSpaceInBytes();
		{
			if (available < downloadSize)
			{
				startBtn.setEnabled(false);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Memory Full");
		        builder.setMessage("You do not have enough free space on your device to download this. Please clear 600 MB on your device and try again.");
		        builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        });
		        builder.show();
			}
	        else if (util.isNetworkAvailable() == false)
	        {
	        	startBtn.setEnabled(false);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Network Unavailable");
		        builder.setMessage("You are not connected to the Internet. Please try again when you have a network connection.");
		        builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        });
		        builder.show();
	        }
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Any lock still held is released before a new partial wake lock replaces it, which keeps
		// the CPU running during long downloads.
		if (wakelock != null && wakelock.isHeld()) wakelock.release();
		wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakelock.acquire();
	}

	@Override
	protected void onStop()
	{
		SharedPreferences.Editor ed = getSharedPreferences(GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
		// Clears the record of the file in progress; onResume acquires the lock released here
		// again.
		ed.putString("downloadfile", "");
		ed.commit();
		wakelock.release();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBar ab = getActionBar();
		ab.setLogo(R.drawable.logo);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Deletes the three content directories and, if asked, recreates them empty. It also sets the
	 * stored version to 0, so content counts as missing until a full run stores kVersion.
	 */
	public void clearDirectories(boolean createNew)
	{
		File f = common.getHtmlDirectory();
		util.deleteRecursive(f.getAbsolutePath());
		if (createNew) f.mkdirs();

		f = common.getImagesDirectory();
		util.deleteRecursive(f.getAbsolutePath());
		if (createNew) f.mkdirs();

		f = common.getSharedDirectory();
		util.deleteRecursive(f.getAbsolutePath());
		if (createNew) f.mkdirs();

		try
		{
			SharedPreferences.Editor e = getSharedPreferences(GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
			e.putInt("version", 0);
			e.commit();
		}
		catch (Exception e)
		{
			Log.v("debug", "" + e);
		}
	}

	public void setTempFile()
	{
		// The temp zip lives in the main directory, and any leftover file from an earlier attempt
		// is removed.
		File f = new File(common.getMainDirectory(), "temp");
        if (f.exists()) f.delete();
        tempFile = f.getAbsolutePath();
	}

	public void getData()
	{
		startBtn.setEnabled(false);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Downloading, please be patient...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be closed with back; its Cancel button calls cancelDownload instead.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton("Cancel",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				cancelDownload();
		    }
		});
		mProgressDialog.show();
		mProgressDialog.setProgress(1);

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Date d = new Date();
					// The timestamp parameter makes each request URL different, so a cached copy
					// is not returned.
					String urlString = dataurl + "?t=" + d.getTime();
					dataobj = util.getHttpJson(urlString);
					dbUrl = dataobj.getString("database");
                    version = dataobj.getInt("version");
                    downloadSize = dataobj.getInt("size");

					files = dataobj.getJSONArray("files");
					filesLength = files.length();
				}
				catch (Exception e)
				{
					// A null dataobj blocks the database stage below. If no earlier fetch has set
					// files, the retry in downloadError fails in downloadNextFile, which forces
					// the give-up branch.
					dataobj = null;
					Log.v("debug", "download data error " + e);
					runOnUiThread(new Runnable() {
						public void run() {
							downloadError();
						}
					});
				}

				if (dataobj != null)
				{
					runOnUiThread(new Runnable() {
						public void run() {
                            downloadDatabase();
						}
					});
				}
			}
		});
		thread.start();
	}
	
	public void downloadDatabase()
    {
        Thread getdb = new Thread(new Runnable()
        {
            public void run()
            {
                File f = common.getDatabaseFile();
                // Any old database file is deleted before downloading the new one.
                if (f.exists()) f.delete();
                Log.v("debug", dbUrl + " " + f.toString());

                boolean result = util.downloadUrlToFile(dbUrl, f);
                if (result)
                {
                    Log.v("debug", "win");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // mProgressDialog is null once cancelDownload has run, so a cancelled
                            // run stops here instead of continuing.
                            if (mProgressDialog == null) return; // the user cancelled
                            mProgressDialog.setProgress(2);
                            startDownload();
                        }
                    });
                }
                else
                {
                    Log.v("debug", "fail");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A database failure is not retried: the counter is set to the limit,
                            // so downloadError gives up at once.
                            errocount = kErrorLimit;
                            downloadError();
                        }
                    });
                }
            }
        });
        getdb.start();
    }

	public void startDownload()
	{
		if (dataobj == null)
		{
			Log.v("debug", "dataobj == null");
			downloadError();
		}
		else
		{
			downloadActive = true;
			totalDownloaded = 0;
			currentFile = 0;
			errocount = 0;

			// clear directories
			if (currentFile == 0) clearDirectories(true);

			// update the progress
			updateProgress();

			// start the download
			setTempFile();
			downloadNextFile();
		}
	}

	public void downloadNextFile()
	{
		try
		{
			Date d = new Date();
			// currentFile indexes the files array. An index past its end, or a null array, throws
			// and ends the run.
			String url = files.getString(currentFile) + "?t=" + d.getTime();
			asyncTask = new DownloadFileAsync();
			asyncTask.execute(url);
		}
		catch (Exception e)
		{
			Log.v("debug", "downloadNextFile error " + e);
			errocount = kErrorLimit;
			downloadError();
		}
	}

	public void downloadPhaseEnded(boolean success)
	{

		// get the new temp file
		setTempFile();

		// decide whether to continue
		if (success)
		{
			// move onto next file
			currentFile++;

			// update the progress
			updateProgress();

			if (currentFile < filesLength)
			{
				try
				{
					SharedPreferences.Editor e = getSharedPreferences(GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
					// Records the name of the next file to fetch; onStop and a finished run clear
					// it.
					e.putString("downloadfile", files.getString(currentFile));
					e.commit();
				}
				catch (Exception e1){}

				// start the next file
				downloadNextFile();
			}
			else
			{
				mProgressDialog.setProgress(100);

				// save the version into the prefernces
				SharedPreferences.Editor e = getSharedPreferences(GuideActivity.PREFS, Context.MODE_PRIVATE).edit();
				e.putString("downloadfile", "");
				// Storing kVersion marks the content as installed, undoing the 0 set by
				// clearDirectories.
				e.putInt("version", GuideActivity.kVersion);
				e.putString("filename", "");
				e.putInt("pageid", 0);
				e.commit();

				// A half-second pause lets the 100% progress show before the result is returned
				// and the screen closes.
				new Handler().postDelayed(new Runnable() {
				    public void run() {
						Intent resultData = new Intent();
						setResult(Activity.RESULT_OK, resultData);
						mProgressDialog.dismiss();
						mProgressDialog = null;
						finish();
				    }
				}, 500L);
			}
		}
		else
		{
			Log.v("debug", "downloadPhaseEnded success false");
			downloadError();
		}
	}

	public void cancelDownload()
	{
		downloadActive = false;
		if (asyncTask != null)
		{
			// A cancelled AsyncTask does not run onPostExecute, so downloadPhaseEnded is not
			// reached for it.
			asyncTask.cancel(true);
			asyncTask = null;
		}
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		startBtn.setEnabled(true);
	}

	@Override
	public void onBackPressed()
	{
		cancelDownload();
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			cancelDownload();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void downloadError()
	{
		// The same currentFile is tried again. With a limit of 200, the run gives up at the 200th
		// failure.
		errocount++;
		if (errocount < kErrorLimit)
		{
			setTempFile();
			downloadNextFile();
		}
		else
		{
			// Removes partial content without recreating the directories, leaving the stored
			// version at 0.
			clearDirectories(false);

			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			startBtn.setEnabled(true);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Download Error");
	        builder.setMessage("There was an error downloading the guide. Please try again later.");
	        builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        });
	        builder.show();
		}
	}

	public void updateProgress()
	{
		// Example: with 5 files and currentFile 2, 2/5 × 97 = 38.8, which rounds to 39, plus 2
		// gives 41. The cap keeps values at 99 until completion sets 100.
		int progress = Math.round(((float) currentFile / (float) filesLength) * 97f) + 2;
		if (progress > 99) progress = 99;
		mProgressDialog.setProgress(progress);
	}

	/**
	 * Streams one URL into tempFile in 4 KB chunks, then unzips it into the main directory. The
	 * unzip result, or false on any exception, reaches downloadPhaseEnded on the UI thread.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... aurl)
		{
			int count;
			InputStream input = null;
			OutputStream output = null;
			try
			{
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(tempFile);

				byte data[] = new byte[4096];
				while ((count = input.read(data)) != -1)
				{
					// totalDownloaded counts bytes across all files in the run; publishProgress
					// calls the empty onProgressUpdate below.
					totalDownloaded += count;
					publishProgress("");
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				return util.unzipWithTopDirectory(tempFile, common.getMainDirectory().getAbsolutePath());
			}
			catch (Exception e)
			{
				Log.v("debug", "" + e);
				// Both streams are closed on failure, and errors while closing are ignored.
				try { if (output != null) output.close(); if (input != null) input.close(); } catch (Exception e2) {}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(String... progress) {}

		@Override
		protected void onPostExecute(Boolean success)
		{
			downloadPhaseEnded(success);
		}
	}
}
