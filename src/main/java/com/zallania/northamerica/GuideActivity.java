/*
 * Shows offline guide pages in a WebView, building each one from a shared HTML template, a content
 * file in storage and a row of the SQLite page table. On resume it checks whether the guide data
 * is ready, which means the files are bundled, or the unpacked directories exist and the stored
 * version equals kVersion. If only the expansion file exists it opens an unzip screen, and if
 * nothing is there on first run it reports a failed download. BrowserClient catches every link
 * click and sends internal file links into loadFile. loadFile renders the page, saves it in the
 * PREFS preferences and pushes it on an in-memory history that the back key walks. Favorites and
 * history are read from files before the first page load and written back in onPause.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;
import android.widget.Toast;

import com.zallania.helper.DataBaseHelper;
import com.zallania.helper.UtilHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GuideActivity extends Activity {

	/**
	 * When true, the store link, the promo block and the template's [[[PLATFORM]]] value use the
	 * amazon variants.
	 */
	static public boolean amazon = false;
	/**
	 * When true, the content is treated as bundled with the app. onResume skips the expansion
	 * checks, and displayHtml resolves pages against the asset folder.
	 */
	static public boolean filesincluded = false;
	
	/**
	 * Data version. onResume compares it with the stored "version" preference, and it names the
	 * versioned database file "db" + kVersion + ".sqlite".
	 */
	static public int kVersion = 14;
	static public int totalzipfiles = 58500;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	static public int ACTIVITY_DOWNLOAD = 0;
	static public int ACTIVITY_MAP = 1;
	static public int ACTIVITY_NOTES = 2;
	static public int ACTIVITY_SETTINGS = 3;
	static public int ACTIVITY_FAVORITES = 4;
	static public int ACTIVITY_HELP = 5;
	static public int ACTIVITY_UNZIP = 6;
	static public int ACTIVITY_BACKUP = 7;
	static public String PREFS = "PREFS";
	static public String TAG = "debug";
	/**
	 * Relative path of the home page for this package, set in onCreate. loadFile also uses it to
	 * detect the world-guide build and the home article.
	 */
	static public String homefile = "";
	WebView browser;
	Common common;
	/**
	 * Back stack of page filenames, with "" for the home page. loadFile pushes onto it and caps it
	 * at 100 entries, and goBack pops from it.
	 */
	ArrayList<String> history = new ArrayList<String>(0);
	/**
	 * Page ids of favorited pages. It is compared against the "pageid" preference to pick the star
	 * image and the add/remove menu items.
	 */
	ArrayList<Integer> favorites = new ArrayList<Integer>(0);
    UtilHelper util;
    /**
     * 999 marks "no coordinates". loadFile sets it on the home page, and onPrepareOptionsMenu
     * hides the map item while lat is 999.
     */
    double lat = 999;
    double lon = 999;
    DataBaseHelper dbh;
    /**
     * Last filename passed to loadFile. It lets loadFile skip re-rendering the same non-home page
     * unless the reload flag is set.
     */
    String currentFilename = "";
    String expansionPath = "";

	/**
	 * Sets up the WebView and its link router, removes older versioned database files and picks
	 * homefile from the package name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		common = new Common(this);
        util = new UtilHelper(this);

        //Cleanup old kVersions
        for (int i=0; i<kVersion; i++) {
        	// With kVersion 14 this deletes db0.sqlite through db13.sqlite from the external files
        	// directory, leaving only the current db14.sqlite name in use.
        	File dbfile = new File(this.getExternalFilesDir(null), "db"+i+".sqlite");
            if (dbfile.exists()) { dbfile.delete(); }
        } 
        
		browser = (WebView)findViewById(R.id.webview);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        browser.setWebViewClient(new BrowserClient());
        
        // Bundled builds store kVersion as the version right away, so onResume's version check and
        // loadFile's version-dependent branches see current data.
        if (filesincluded) {
    		SharedPreferences settings2 = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings2.edit();
    		editor.putInt("version", kVersion);
    		editor.commit();
        }
        
		Context mycontext = getApplicationContext();
		String packagename = mycontext.getPackageName();
		// Any package name not listed here falls back to shared/guide.html, which loadFile treats
		// as the world-guide build.
		if (packagename.equals("com.zallania.africa")) {
			homefile = "html/Africa.html";
		} else if (packagename.equals("com.zallania.asia")) {
			homefile = "html/Asia.html";
		} else if (packagename.equals("com.zallania.europeguide")) {
			homefile = "html/Europe.html";
		} else if (packagename.equals("com.zallania.northamerica")) {
			homefile = "html/North_America.html";
		} else if (packagename.equals("com.zallania.oceania")) {
			homefile = "html/Oceania.html";
		} else if (packagename.equals("com.zallania.southamerica")) {
			homefile = "html/South_America.html";
		} else {
			homefile = "shared/guide.html";
		}

	}
	
	/**
	 * Opens the versioned database, then either loads the saved page, schedules the unzip screen
	 * or shows the download error, depending on which data is present.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The file name carries kVersion, so each data version gets its own database file.
		dbh = DataBaseHelper.getInstance(this, "db" + kVersion + ".sqlite");
		
		dbh.createDataBase("db.sqlite");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
    	File htmldir = common.getHtmlDirectory();
    	File imagesdir = common.getImagesDirectory();
		File shareddir = common.getSharedDirectory();
		
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int version = settings.getInt("version", 0);
        String filename = settings.getString("filename", "");
        // A nonzero "searchpageid" makes the saved "searchfilename" win over the last viewed
        // "filename" for this load.
        int searchpageid = settings.getInt("searchpageid", 0);
        if (searchpageid != 0) {
        	filename = settings.getString("searchfilename", "");
        }
    	
		boolean hasgooddb = false;
        if (version == kVersion) {
        	hasgooddb = true;
        }
        
        //Check for expansion file
        expansionPath = getExpansionPath();
        // expansionFile keeps this placeholder path unless filesincluded is false and
        // expansionPath is non-empty. The unzip branch below also requires expansionPath to be
        // non-empty.
        File expansionFile = new File("thisdoesnotexist");
        if (!filesincluded) {
        	Log.v(TAG, "expansionPath="+expansionPath);
        	if (!expansionPath.equals("")) {
	        	expansionFile = new File(expansionPath);
        	}
        }
        
        boolean hasdownload = false;
		// Ready data means bundled files, or all three directories present together with a stored
		// version equal to kVersion. A stale version falls through to the unzip path even when the
		// directories exist.
		if (filesincluded) { //Full download
			hasdownload = true;
		} else if (htmldir.exists() && imagesdir.exists() && shareddir.exists() && hasgooddb) {
			hasdownload = true;
		}
		
        if (hasdownload) {
        	
        	//Make sure we have the database
			dbh.openDataBase();
        	
        	//Load home page or saved page
        	getFavorites(); //run this, before loading the page
        	// The filename is "" on first run, which renders the home page. Passing true lets
        	// loadFile push it onto the history that getFavorites just restored.
        	loadFile(filename, true);
        	
        } else if (!expansionPath.equals("") && expansionFile.exists()) {
        	
			//Show a small loading window about unzipping
			Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
			
        	// Waits 2000 ms after the toast before starting the unzip screen.
        	final Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    		    @Override
    		    public void run() {
    	            /**
    	             * Updating parent UI views should run on the main thread
    	             * of the parent activity.
    	             */
    				runOnUiThread(new Runnable() {
    				    @Override
    				    public void run() {
    				    	showUnzip();
    				    }
    				});
    		    }
    		}, 2000);
        	
        } else {
        	
        	//Only shown when no version has been stored yet
        	if (version == 0) {
            	// The dialog's only button closes the activity, so the app exits after a failed
            	// first download.
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("Error");
            	builder.setMessage("The data did not fully download. Please delete the app in settings, clear 1.2 GB on your device, and try downloading it again");			
            	builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int id) {
               			dialog.cancel();
               			finish();
               		}
            	});
            	builder.show();
        	}
        	
        }
        
        
	}
	
	/**
	 * Deletes the current database file before handing the expansion path to UnzipActivity. The
	 * result comes back to onActivityResult under ACTIVITY_UNZIP.
	 */
	public void showUnzip() {
		//Delete existing database
        File dbfile = new File(dbh.getDbFullPath());
        if (dbfile.exists()) { dbfile.delete(); }
		
    	Intent intent = new Intent(GuideActivity.this, UnzipActivity.class);
    	Bundle bundle = new Bundle();
		bundle.putString("expansionPath", expansionPath);
		intent.putExtras(bundle);
    	startActivityForResult(intent, ACTIVITY_UNZIP);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	
        }
    }
    
	/**
	 * Extracts a single entry from the expansion zip into the main directory when that file is not
	 * already there. It returns true only when an entry was written during this call. It returns
	 * false when the file exists, when the zip has no such entry, or when an exception is caught
	 * and printed.
	 */
	public boolean unzipFileIfNeeded(String filename) {
		boolean unzipped = false;
		try {
			File contentfile = new File(common.getMainDirectory(), filename);
			if (!contentfile.exists()) {
				//Unzip needed file now
				ZipFile zf = new ZipFile(expansionPath);
				ZipEntry ze = zf.getEntry(filename);
				if (ze != null) {
					Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
					InputStream is = zf.getInputStream(ze);
				    String outfilename = common.getMainDirectory().getAbsolutePath() + "/" + filename;
				    byte[] buf = new byte[4096];
				    File outfile = new File(outfilename);
				    FileOutputStream fos = new FileOutputStream(outfile);
				    outfile.createNewFile();
				    // read returns -1 at end of stream, which ends the copy loop, and each chunk
				    // is at most 4096 bytes.
				    int numread = is.read(buf);
				    while (numread > 0) {
				        fos.write(buf, 0, numread);
				        numread = is.read(buf);
				    }
				    fos.close();
				    is.close();
				    unzipped = true;
				}
				zf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unzipped;
	}
	
	/**
	 * Scans the HTML for each "../images/…jpg" reference and extracts the matching image through
	 * unzipFileIfNeeded.
	 */
	public void unzipImages(String html) {
		//Unzip image files
	    int icount=html.indexOf("../images/", 0);
	    while (icount != -1 ) {
	    	String imagefile = "";
	    	// Skipping 3 characters drops the leading "../". For "../images/Paris.jpg" at index 0,
	    	// icount becomes 3, jcount is 16 and imagefile is "images/Paris.jpg". The next search
	    	// starts at 13.
	    	icount = icount + 3;
	    	int jcount = html.indexOf(".jpg", icount);
	    	imagefile = html.substring(icount, jcount) + ".jpg";
	    	unzipFileIfNeeded(imagefile);
		    icount=html.indexOf("../images/", icount+10);
	    }
		
	}
	
	/**
	 * Persists favorites and history on every pause, so getFavorites in a later onResume sees the
	 * latest lists.
	 */
	@Override
	protected void onPause() {
		saveFavorites();
		super.onPause();
	}
	
	/**
	 * Closes the database opened in onResume. Only the ready-data path in onResume reopens it.
	 */
	@Override
	protected void onStop() {
		dbh.closeDataBase();
		super.onStop();
	}
	
	/**
	 * Runs before onResume when a child screen returns. Values written here are picked up by the
	 * onResume that follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if (requestCode == ACTIVITY_DOWNLOAD) {
			
		} else if (requestCode == ACTIVITY_FAVORITES) {
			// The chosen favorite is stored as the current page, and onResume then loads it with
			// loadFile(filename, true).
			if(resultCode == RESULT_OK){
				String filename = data.getStringExtra("filename");
				int pageid = data.getIntExtra("pageid", 0);
				editor.putString("filename", filename);
		        editor.putInt("pageid", pageid);
		        editor.commit();
			}
		} else if (requestCode == ACTIVITY_NOTES) {

			// Setting "reload" to 1 makes the next loadFile re-render the current page even though
			// its filename has not changed, so edited notes appear.
			editor.putInt("reload", 1);
			editor.commit();
			
		} else if (requestCode == ACTIVITY_BACKUP) {
			
			editor.putInt("reload", 1);
			editor.commit();
			
		} else if (requestCode == ACTIVITY_UNZIP) {
			// The unzip screen can ask for the download screen through its "download" extra.
			if(resultCode == RESULT_OK){
				boolean success = data.getBooleanExtra("success", false);
				boolean download = data.getBooleanExtra("download", false);
				
				if (download) { //Offer the download screen
					showDownload();
				}
			}
		} else if (requestCode == ACTIVITY_SETTINGS) {
			editor.putInt("reload", 1);
			editor.commit();
		}
		
		
	}
	
    /**
     * The back key is consumed here and never reaches the default handler, which would finish the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Walks the in-memory history first, then falls back to the home page, and on the home page
     * asks whether to exit.
     */
    public void goBack() {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prevfilename = settings.getString("filename", "");
    	// With history [A, B, C] this loads B without pushing it, then drops C, leaving [A, B].
    	if (history.size() > 1) {
    		loadFile(history.get(history.size() - 2), false);
    		history.remove(history.size() - 1);
    	} else {
    		// A non-empty saved filename means a content page is showing, so back goes home.
    		// loadFile then saves "" as the filename, and the next back press reaches the exit
    		// dialog.
    		if (!prevfilename.equals("")) {
    			loadFile("", false);
			} else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Do you want to exit this app?")
		    	       .setCancelable(false)
		    	       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	        		finish();
		    	           }
		    	       })
		    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
    		}
    	}    	
    }
	
	/**
	 * Wires the search action view to this activity's searchable configuration and sets the action
	 * bar logo.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		getActionBar().setLogo(R.drawable.logo);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Recomputes item visibility each time the menu is shown. invalidateOptionsMenu calls
	 * elsewhere trigger this after favorites or page changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setQuery("", false);
		
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int pageid = settings.getInt("pageid", 0);
        String filename = settings.getString("filename", "");

        // The help item is always hidden, although onOptionsItemSelected still handles it.
        menu.findItem(R.id.help).setVisible(false);
		if (favorites.contains(pageid)) {
			menu.findItem(R.id.add).setVisible(false);
			menu.findItem(R.id.remove).setVisible(true);	
		} else {
			menu.findItem(R.id.add).setVisible(true);	
			menu.findItem(R.id.remove).setVisible(false);	
		}

    	// This check runs after the favorites toggle, so on the home page it overrides it and
    	// hides both add and remove along with reload.
    	if (filename.equals("")) {
			menu.findItem(R.id.add).setVisible(false);
			menu.findItem(R.id.remove).setVisible(false);
    		menu.findItem(R.id.reload).setVisible(false);
    	} else {
    		menu.findItem(R.id.reload).setVisible(true);
    	}
    	
    	// A lat of 999 is the "no coordinates" value set by loadFile, so the map item only appears
    	// for pages whose row was found.
    	if (lat == 999) {
			menu.findItem(R.id.map).setVisible(false);

    	} else {
			menu.findItem(R.id.map).setVisible(true);
    	}
		
		return true;
	}

	/**
	 * Reads the saved page id once, for the notes screen. Every listed item returns true, and
	 * unlisted items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int pageid = settings.getInt("pageid", 0);
    	
		// Handle presses on the action bar items
		boolean ishandled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Clearing first means the home page becomes the only history entry, so the next back
			// press shows the exit dialog.
			history.clear();
			loadFile("", true);
			ishandled = true;
			break;
		case R.id.action_search:
			ishandled = true;
			break;
		case R.id.map:
			Intent mapintent = new Intent(GuideActivity.this, MapActivity.class);
   			Bundle mapbundle = new Bundle();
   			mapbundle.putDouble("lat", lat);
        	mapbundle.putDouble("lon", lon);
   			mapintent.putExtras(mapbundle);
        	startActivityForResult(mapintent, ACTIVITY_MAP);
			ishandled = true;
			break;
		case R.id.notes:
			Intent notesintent = new Intent(GuideActivity.this, NoteActivity.class);
			Bundle notesbundle = new Bundle();
			notesbundle.putInt("pageid", pageid);
			notesintent.putExtras(notesbundle);
        	startActivityForResult(notesintent, ACTIVITY_NOTES);
			ishandled = true;
			break;
		case R.id.backup:
			Intent loginintent = new Intent(GuideActivity.this, LoginActivity.class);
        	startActivityForResult(loginintent, ACTIVITY_BACKUP);
			ishandled = true;
			break;
		case R.id.favorites:
			Intent favoritesintent = new Intent(GuideActivity.this, FavoritesActivity.class);
        	startActivityForResult(favoritesintent, ACTIVITY_FAVORITES);
			ishandled = true;
			break;
		case R.id.add:
			addToFavorites();
			ishandled = true;
			break;
		case R.id.remove:
			removeFromFavorites();
			ishandled = true;
			break;
		case R.id.reload:
			// The reload flag is written before loadFile reads it, which bypasses the early return
			// for an unchanged filename.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("reload", 1);
			editor.commit();
			String reloadfilename = settings.getString("filename", "");
			loadFile(reloadfilename, false);
			ishandled = true;
			break;
		case R.id.help:
			Intent helpintent = new Intent(GuideActivity.this, HelpActivity.class);
        	startActivityForResult(helpintent, ACTIVITY_HELP);
			ishandled = true;
			break;
		case R.id.settings:
			Intent settingsintent = new Intent(GuideActivity.this, Settings.class);
			startActivityForResult(settingsintent, ACTIVITY_SETTINGS);
			ishandled = true;
			break;
		}
		if (ishandled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The returned path feeds onResume's existence check and the ZipFile opened in
	 * unzipFileIfNeeded.
	 */
	public String getExpansionPath() {
		String expansionPath = "";
		try {
		    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    File expfile = this.getExternalFilesDir(null);
		    // Derives the .obb location from the external files directory. For example,
		    // ".../Android/data/com.zallania.northamerica/files" with versionCode 14 becomes
		    // ".../Android/obb/com.zallania.northamerica/main.14.com.zallania.northamerica.obb".
		    // Returns "" if the package lookup fails.
		    expansionPath = expfile.toString().replace("data/" + pinfo.packageName + "/files", "obb/" + pinfo.packageName) + "/main." + pinfo.versionCode + "." + pinfo.packageName + ".obb";
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, e.toString());
		}
		return expansionPath;
	}
	
	/**
	 * Writes "downloadfile" as "x" before launching DownloadActivity.
	 */
	public void showDownload() {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("downloadfile", "x");
		editor.commit();
    	Intent intent = new Intent(GuideActivity.this, DownloadActivity.class);
    	startActivityForResult(intent, ACTIVITY_DOWNLOAD);		
	}
	
	/**
	 * Restores favorites from the "favorties" file and history from "history3". It must run before
	 * loadFile so that the star image, the menu and the back stack are right.
	 */
	public void getFavorites() {
		favorites = new ArrayList<Integer>(0);
        String filestring = util.readFile("favorties");
        if (filestring != null) {
	        // With limit -1 the split keeps trailing empty pieces, which the check below skips, so
	        // "3,7," yields [3, 7]. A non-numeric piece throws NumberFormatException out of this
	        // method.
	        String[] savedfavorites = filestring.split("\\,", -1);
	        for (int i=0; i<savedfavorites.length; i++) {
	        	if (!savedfavorites[i].equals("")) {
		        	Integer favint = Integer.parseInt(savedfavorites[i]);
		        	favorites.add(favint);
	        	}
	        }
        }
        
		history = new ArrayList<String>(0);
        filestring = util.readFile("history3");
        if (filestring != null) {
	        // "_guide_" is turned back into "", which the next check then skips. So
	        // "_guide_|Paris|Rome" restores as [Paris, Rome] and home entries are not restored.
	        String[] savedhistory = filestring.split("\\|", -1);
	        for (int i=0; i<savedhistory.length; i++) {
	        	String filename = savedhistory[i];
	        	if (filename.equals("_guide_")) {
	        		filename = "";
	        	}
	        	if (!filename.equals("")) {
	        		history.add(filename);
	        	}
	        }
        }
	}
	
	/**
	 * Writes the two lists in the formats getFavorites parses. Empty lists write an empty string.
	 */
	public void saveFavorites() {
		//Saving favorites
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<favorites.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(favorites.get(i));
		}
        util.writeFile("favorties", sb.toString());
	
        //Saving history
		StringBuffer sbhistory = new StringBuffer();
		for (int i=0; i<history.size(); i++) {
			if (i != 0) {
				sbhistory.append("|");
			}
			String filename = history.get(i);
			// The home page's empty name is written as "_guide_", so [“”, Paris] saves as
			// "_guide_|Paris" and no empty segment is written for it.
			if (filename.equals("")) {
				filename = "_guide_";
			}
			sbhistory.append(filename);
		}
        util.writeFile("history3", sbhistory.toString());
	}
	
	/**
	 * Adds the current page id only if it is absent, then re-renders the page with the reload flag
	 * set so the star image switches to star_on.
	 */
	public void addToFavorites() {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int pageid = settings.getInt("pageid", 0);
    	if (!favorites.contains(pageid)) {
    		favorites.add(pageid);
            Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT).show();
    		invalidateOptionsMenu();
    		
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("reload", 1);
    		editor.commit();
    		
    		String filename = settings.getString("filename", "");
    		loadFile(filename, false);
    	}
	}
	
	/**
	 * Removes the first entry equal to the saved page id, then shows the toast and reloads even if
	 * no entry matched.
	 */
	public void removeFromFavorites() {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int pageid = settings.getInt("pageid", 0);
        for (int i=0; i<favorites.size(); i++) {
        	// favorites.get(i) is unboxed to int for the comparison, so values are compared, not
        	// Integer references.
        	if (favorites.get(i) == pageid) {
        		favorites.remove(i);
        		break;
        	}
        }
        Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
        
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("reload", 1);
		editor.commit();
		
		String filename = settings.getString("filename", "");
		loadFile(filename, false);
	}
	
	/**
	 * Builds the page HTML from the template, the content file, notes, promo and attribution
	 * blocks and generated CSS. It saves the page as the current one and updates history, then
	 * hands the result to displayHtml. An empty filename means the home page.
	 */
	public void loadFile(String filename, boolean addToHistory) {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int reload = settings.getInt("reload", 0);
		int version = settings.getInt("version", 0);
		int homeviews = settings.getInt("homeviews", 1);

        //Load page
        if (filename.equals(currentFilename) && !filename.equals("") && reload != 1) {
        	return; //already loaded
        }
        // The name is recorded before the content is checked. A missing page therefore also makes
        // the next identical call return early unless the reload flag is 1.
        currentFilename = filename;
        
		boolean error = false;
		// "New York/Manhattan" becomes "New_York%2FManhattan", read from
		// "html/New_York%2FManhattan.html". The same encoded name is used in the database lookup.
		String fixedfilename = filename.replace("/", "%2F").replace(",", "%2C").replace(" ", "_");
		String fullfilename = "html/" + fixedfilename + ".html";

		if (filename.equals("")) {
			// A stored version of exactly 5 uses shared/guide-new.html in place of homefile.
			if (version == 5) {
				fullfilename = "shared/guide-new.html";
			} else {
				fullfilename = homefile;
			}
			//Increment homeviews, so we can only show screen occasionally
	    	homeviews++;
			// homeviews defaults to 1, so the first home view stores 2. The count later decides
			// when the bottom link is placed at the home page's marker.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("homeviews", homeviews);
			editor.commit();
		}
		int pageid = 0;
		// The home page has no row in the page table, so it keeps page id 0 and the "no
		// coordinates" value 999.
		if (filename.equals("")) {
			lat = 999;
			lon = 999;

			ActionBar actionBar = getActionBar();
	        actionBar.setHomeButtonEnabled(false);
	        actionBar.setDisplayHomeAsUpEnabled(false);
			
		} else {
			
			ActionBar actionBar = getActionBar();
	        actionBar.setHomeButtonEnabled(true);
	        actionBar.setDisplayHomeAsUpEnabled(true);

	        // Looks up the page by its encoded filename to get the id used for favorites and notes
	        // and the coordinates used for the map.
	        String sql = "select _id, lat, lon from page where filename=?";
	        Cursor data = dbh.rawQuery(sql, new String[] { fixedfilename });
	        data.moveToFirst();
	        // When no row matches, pageid stays 0 and lat and lon keep the previous page's values.
	        if (!data.isAfterLast()) {
	        	pageid = data.getInt(0);
	        	lat = data.getDouble(1);
	        	lon = data.getDouble(2);
	        }
	        data.close();
		}

		//Setting favorites image
		File templatefile = new File(common.getSharedDirectory() , "template.html");
		// The template must contain the [[[favoriteimg]]], [[[PLATFORM]]] and [[[CONTENT]]]
		// placeholders filled below.
		String html = common.readGuideFile(templatefile);
		if (favorites.contains(pageid)) {
			html = html.replace("[[[favoriteimg]]]", "../shared/star_on.png");
		} else {
			html = html.replace("[[[favoriteimg]]]", "../shared/star_off.png");
		}
		if (amazon) {
			html = html.replace("[[[PLATFORM]]]", "amazon");
		} else {
			html = html.replace("[[[PLATFORM]]]", "android");
		}
		File contentfile = new File(common.getMainDirectory() , fullfilename);
		String content = common.readGuideFile(contentfile);
		// An empty read is treated as a missing page. A fallback message is shown, nothing is
		// saved as current, and nothing is pushed onto history.
		if (content.equals("")) {
			content = "<p>That page cannot be found.</p><p>Try using search.</p>";
			error = true;
			addToHistory = false;
		}
		
		// Saving the filename and page id lets onResume and the menu restore this page. It also
		// clears the reload flag and the pending search page.
		if (!error) {
			//Remember for automatic reload onResume
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("filename", filename);
	        editor.putInt("pageid", pageid);
	        editor.putInt("reload", 0);
		    editor.putInt("searchpageid", 0);
			editor.putString("searchfilename", "");
	        editor.commit();
		}

		//Don't allow duplicate recent history
		if (history.size() > 0) {
			// Reloading the page already on top of history does not push it again, for example
			// after adding a favorite.
			String recentfilename = history.get(history.size()-1);
			if (recentfilename.equals(filename)) {
				addToHistory = false;
			}
		}
		
		//Add to back button history
		if (addToHistory) {
			history.add(filename);
			// Past 100 entries the oldest is dropped, so the back stack never exceeds 100.
			if (history.size() > 100) { //Don't let history grow too big
				history.remove(0);
			}
		}
		
		//Show a message about upgrading
		boolean isworldguide = false;
		// World-guide detection depends only on homefile being the fallback from onCreate.
		if (homefile.equals("shared/guide.html")) {
			isworldguide = true;
		}
		boolean ishomepage = false;
		if (filename.equals("")) {
			ishomepage = true;
		} else if (filename.equals(homefile.replace("html/", "").replace(".html", ""))) {
			// The home article opened by name also counts, for example "North_America" for
			// homefile "html/North_America.html".
			ishomepage = true;
		}
		if (!error) {
			if (ishomepage && !isworldguide) {
				String promo = "";
				if (amazon) {
					promo = "<img src='promo_logo.png' class='skipresize' style='float:left;height:24px;width:33px;'/>";
					promo += "<div style='margin:0 0 1em 40px;font-size:18px;'><a href='worldguide://#'>Get World Travel Guide Offline</a></div>";
				} else {
					promo = "<div style='padding:20px;background-color:#a11d1f;color:#ffffff;text-align:center;margin:0 0 1em 0;font-size:20px;" + 
							"border-radius:5px;' onclick='top.location.href=\"worldguide://#\";'>";
						promo += "<img class='skipresize' src='promo_android.png' style='width:100px;height:72px;'/>";
						promo += "<div style='font-weight:bold;margin:10px 0 10px 0;font-size:22px;'>World Travel Guide</div>";
						promo += "Upgrade to World Travel Guide Offline for guides to the whole world with larger photos.";
					promo += "</div>";
					
					promo += "<style type='text/css'>.favorite{display:none;}</style>";
				}
				// The promo is prepended only on home pages of builds that are not the world
				// guide. The non-amazon variant also hides .favorite elements with an inline
				// style.
				content = promo + content;
			}
		
			//Add Wikitravel attribution at bottom
			if (!ishomepage || !isworldguide) {
				// This condition is false only on the world-guide home page. The raw, unencoded
				// filename is used inside both attribution links.
				content += "\n<p class='credit'>A <a href='http://wikitravel.org/wiki/en/index.php?title=" + filename;
				content += "&action=credits'>list of contributors</a> is available at the <a href='http://wikitravel.org/en/" + filename + "'>original article</a> on Wikitravel. ";
				content += "Text is available under <a href='http://creativecommons.org/licenses/by-sa/3.0/'>Creative Commons Attribution-ShareAlike 3.0 license</a>, images are available under various licenses.</p>";
			}
		
			//Add notes
			String note = util.readFile("notes"+pageid);
		
	        // Notes come from a file named "notes" plus the page id. A null or empty read adds
	        // nothing.
	        if (note!= null && !note.equals("")) {
	        	// The note is encoded before the line-break marker is swapped for a br tag, so the
	        	// inserted tag itself stays unescaped.
	        	note = TextUtils.htmlEncode(note);
	        	note = note.replace("[[[[[n]]]]]", "<br/>\n");
	        	if (content.indexOf("<!--note-->") != -1) {
	        		content = content.replace("<!--note-->", "<div class='usernote'>" + note + "</div>");
	        	} else {
	        		// No note marker, so place the note after the heading
	        		content = content.replace("/h1>", "/h1><div class='usernote'>" + note + "</div>");
	        	}
	        }
	    
			//Bottom links
			if (!ishomepage || !isworldguide) {
			    String bottomlink = "<div style='margin:1em 0 1em 0;font-size:0.9em;'><a href='rate://#'>Rate This App on ";
			    if (amazon) {
			    	bottomlink += "Amazon</a>";
			    } else {
			    	bottomlink += "Google Play</a>";
			    }
		   		// On the home page the link goes into the <!--bottomlink--> marker only when
		   		// homeviews is a multiple of 12, for example 12 or 24. Every other time it is
		   		// appended to the end.
		   		if (filename.equals("") && (homeviews % 12 == 0)) {
		   			content = content.replace("<!--bottomlink-->", bottomlink);
		   		} else {
		   			content += bottomlink;
		   		}
		   		
			}
		}
	   	
		//CSS
		content += "\n<style type='text/css'>\n";

		// The font size comes from the default preference file, not PREFS, with "16" used when
		// unset.
		SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(this);
		String fontsize = sharedprefs.getString("fontsize", "16");
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // Converts the screen width from pixels to density-independent units, for example 1080 px
	    // at density 3 gives 360.
	    int adjustedwidth = (int) Math.floor(metrics.widthPixels / metrics.density);
	    
	    // At 360 wide maxw is 330. At 800 wide the formula below gives (740 × 0.6) − 10 = 434. At
	    // 1280 wide it gives 722, which the cap reduces to 438.
	    int maxw = adjustedwidth - 30;
	    if (adjustedwidth > 468) {
			//	Max photo size for tablets: (ADJUSTEDWIDTH - 60) X 0.60 - 10, at most 438
	    	maxw = (int) Math.round((adjustedwidth-60)*0.6-10);
	    	if (maxw > 438) {
	    		maxw = 438;
	    	}
	    }
		
		content += "body{font-size:"+fontsize+"pt;}\n";
		content += "img{max-width:"+maxw+"px;}\n";
		content += ".ios{display:none;}\n";
		// Data versions below 5 get overrides that flatten the .note styling.
		if (version < 5) {
			content += ".note{border:0!important;border-radius:0!important;padding:0!important;background-color:#ffffff!important;margin:0!important;}\n";
		}
		content += "</style>\n";
		// Filled last, after all content and CSS have been appended.
		html = html.replace("[[[CONTENT]]]", content);

		//Display the HTML
		displayHtml(html, filename);

		//Making sure favorites stars are correct
		invalidateOptionsMenu();
	}
	
	/**
	 * Picks the base URL that relative paths such as ../shared/star_on.png resolve against, then
	 * loads the HTML with the filename as the history URL.
	 */
	public void displayHtml(String html, String filename) {

		int version = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("version", 0);
		
		// Bundled builds resolve against the asset folder. Stored versions below 5 use the html
		// directory, and all others use the shared directory.
		String baseurl="file://";
		if (filesincluded) {
			baseurl += "/android_asset/shared/";
		} else if (version < 5) {
			baseurl += common.getHtmlDirectory().getAbsolutePath() + "/";
		} else {
			baseurl += common.getSharedDirectory().getAbsolutePath() + "/";
		}
		
		// Clearing the cache, including disk files, before each load keeps images from a previous
		// render from being reused.
		browser.clearCache(true);
		browser.loadDataWithBaseURL(baseurl, html, "text/html", "utf-8", filename);

	}
	
	/**
	 * Asks for confirmation before leaving the app, then opens the URL with an ACTION_VIEW intent.
	 */
	public void loadExternalUrl(final String exturl) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Do you want to exit this app and open that link?")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exturl));
    	        		startActivity(intent);
    	           }
    	       })
    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	/**
	 * Routes every URL the page tries to open, matching on a substring anywhere in the URL, in the
	 * order below.
	 */
	private class BrowserClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.indexOf("file://") != -1) {
				loadFile(url.replace("file:///", ""), true);
			} else if (url.indexOf("app://") != -1) {
				String appname = url.replace("app://", "");
				String appurl = util.getAppUrl(appname, amazon);
				loadExternalUrl(appurl);
			} else if (url.indexOf("rate://") != -1) {
				String appurl = util.getAppUrl(getPackageName(), amazon);
				loadExternalUrl(appurl);
			} else if (url.indexOf("worldguide://") != -1) {
				String appurl = util.getAppUrl("com.zallania.worldguide", amazon);
				loadExternalUrl(appurl);
			} else if (url.indexOf("favorite://") != -1) {
				
				SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				int pageid = settings.getInt("pageid", 0);
				
				if (favorites.contains(pageid)) {
					removeFromFavorites();
				} else {
					addToFavorites();
				}
			} else if (url.indexOf("update://") != -1) {
				showDownload();
			} else {
				loadExternalUrl(url);
			}
			// Returning true for every URL means the WebView never navigates on its own, so each
			// page change goes through these branches.
			return true;
		}
		/**
		 * Each page is loaded into the same WebView, so the view is scrolled back to the top once
		 * loading finishes.
		 */
		@Override
		public void onPageFinished(WebView view, String url){
			view.scrollTo(0, 0);
		}

	}
    
}
