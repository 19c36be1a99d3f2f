/*
 * Lets a signed-in user copy their favorites and page notes to a web service and merge a saved
 * copy back into local storage. onCreate takes the user id and token from the launching intent,
 * builds the app id from the package name, and opens the page database. backupClick gathers
 * favorites from a comma-separated file and notes from one file per page, then posts them as JSON.
 * restoreClick fetches the saved data and merges it into those same files. Both run on a worker
 * thread and return to the UI thread through runOnUiThread, where setButtons and showAlert report
 * the result.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallania.helper.DataBaseHelper;
import com.zallania.helper.UtilHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupActivity extends Activity {
	UtilHelper util;
	Common common;
	DataBaseHelper dbh;
	Button backupButton;
	Button restoreButton;
	ProgressBar progress;
	TextView text;
	String msg = "";
	int userid;
	String token;
	String id;
	Boolean doFinish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		// A missing "userid" extra reads as 0; the id and token are sent unchanged with every
		// request.
		userid = bundle.getInt("userid");
		token = bundle.getString("token");
		
		id = this.getApplicationContext().getPackageName();
		// Two substring swaps turn the package name into the id the service expects, e.g. a name
		// containing "worldguide" gets "travelguide" there; backup sends it as "googleid" and
		// restore as "placeid".
		id = id.replace("worldguide", "travelguide").replace("europeguide", "europe");
		
		setContentView(R.layout.activity_backup);
		
		// The database file name includes GuideActivity.kVersion; backupClick reads its page table
		// to find which notes files to collect.
		dbh = DataBaseHelper.getInstance(this, "db" + GuideActivity.kVersion + ".sqlite");
		dbh.openDataBase();
		util = new UtilHelper(this);
		common = new Common(this);
		
		backupButton = (Button) findViewById(R.id.button_backup);
		restoreButton = (Button) findViewById(R.id.button_restore);
		text = (TextView) findViewById(R.id.backup_text);
		progress = (ProgressBar) findViewById(R.id.progress_backup);
		
		progress.setVisibility(View.INVISIBLE);
		progress.setIndeterminate(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setLogo(R.drawable.logo);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public void backupClick(View view) {
		// Both buttons are disabled before the thread starts, so a second tap cannot start a
		// parallel request.
		setButtons(false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try
				{
					JSONObject data = new JSONObject();
					data.put("googleid", id);
					
					// add favorites
					JSONArray favorites = new JSONArray();
					// get saved favorites
					String f = util.readFile("favorties");
					if (f != null)
					{
						// The -1 limit keeps trailing empty entries, which the check below then
						// skips, e.g. "3,7," gives [3, 7]. A non-numeric entry makes parseInt
						// throw, which ends in the error alert.
						String[] savedfavorites = f.split("\\,",-1);
						for (int i = 0; i < savedfavorites.length; i++)
						{
							if (savedfavorites[i].equals("") == false)
							{
								Integer favint = Integer.parseInt(savedfavorites[i]);
								favorites.put(favint);
							}
						}
					}
					data.put("favorites",favorites);
					
					// add all notes
					JSONObject notes = new JSONObject();
					
					// Page 0 has no row in the page table, so its notes are read on their own.
					String note = util.readFile("notes0");
					if (note != null && !note.equals(""))
					{
						// Saved notes store line breaks as this marker; they are turned back into
						// real newlines for upload, and restore encodes them again.
						note = note.replace("[[[[[n]]]]]","\n");
						notes.put("0",note);
					}
					
					// Each page id whose notes file is non-empty is added to the notes object,
					// keyed by the id as a string.
					String sql = "select _id from page";
					Cursor data2 = dbh.rawQuery(sql, null);
					data2.moveToFirst();
					while(!data2.isAfterLast())
					{
						int pageid = data2.getInt(0);
						note = util.readFile("notes" + pageid);
						if (note != null && !note.equals(""))
						{
							note = note.replace("[[[[[n]]]]]","\n");
							notes.put(Integer.toString(pageid), note);
						}
						data2.moveToNext();
					}
					data2.close();
					data.put("notes", notes);
					
					// The payload is an array holding the single data object.
					JSONArray postdata = new JSONArray();
					postdata.put(data);
					
					// create post data
					String poststring = "userid=" + userid + "&token=" + token + "&data=" + URLEncoder.encode(postdata.toString(), "utf-8");
					
					String urlstring = "http://www.guideapps.example/cityguide/api/backup.php";
					
					// send to server
					JSONObject jobj = util.getHttpPostJson(urlstring, poststring);
					// The reply must contain an integer "success"; if the key is missing, getInt
					// throws and the catch shows the error alert.
					if (jobj.getInt("success") == 1)
					{
						// The alert and buttons must be touched on the UI thread, because this
						// code runs on the worker thread.
						runOnUiThread(new Runnable() {
						    public void run() {
						    	setButtons(true);
						    	showAlert("Backup has been completed.", true);
						    }
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
						    public void run() {
						    	setButtons(true);
						    	showAlert("The app encountered an error backing up.", false);
						    }
						});
					}
				}
				catch (Exception e)
				{
					Log.v(GuideActivity.TAG,e.toString());
					runOnUiThread(new Runnable() {
					    public void run() {
					    	setButtons(true);
					    	showAlert("The app encountered an error backing up.", false);
					    }
					});
				}
			}
		});
		thread.start();
	}
	
	public void restoreClick(View view) {
		setButtons(false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try
				{
					String urlstring = "http://www.guideapps.example/cityguide/api/restore.php?userid=" + userid + "&token=" + token + "&placeid=" + id;
					JSONObject jobj = util.getHttpJson(urlstring);
					if (jobj.getInt("success") == 1)
					{
						// get existing favorites
						ArrayList<Integer> favorites = new ArrayList<Integer>(0);
						String f = util.readFile("favorties");
						if (f != null)
						{
							String[] savedfavorites = f.split("\\,",-1);
							for (int i = 0; i < savedfavorites.length; i++)
							{
								if (savedfavorites[i].equals("") == false)
								{
									Integer favint = Integer.parseInt(savedfavorites[i]);
						            favorites.add(favint);
								}
							}
						}
						
						// restore favorites
						JSONArray favs = jobj.getJSONObject("data").getJSONArray("favorites");
						// Server ids not already present are appended after the local ones, e.g.
						// local [3, 7] and server [7, 9] give [3, 7, 9].
						for (int i = 0; i < favs.length(); i++)
						{
							int favid = favs.getInt(i);
							if (favorites.contains(favid) == false) favorites.add(favid);
						}
						
						// save favorites
						StringBuffer sb = new StringBuffer();
				        // The list is written back joined by commas, with no trailing comma.
				        for (int i = 0; i < favorites.size(); i++) {
				            if (i != 0) sb.append(",");
				            sb.append(favorites.get(i));
				        }
						util.writeFile("favorties", sb.toString());
						
						// restore all notes
						JSONObject notes = jobj.getJSONObject("data").getJSONObject("notes");
						// names() returns null for an empty object, which is why the loop
						// condition checks for null.
						JSONArray pageids = notes.names();
						for (int i = 0; pageids != null && i < pageids.length(); i++)
						{
							String pageid = pageids.getString(i);
							String newnote = notes.getString(pageid);
							Log.v(GuideActivity.TAG,pageid + " : " + newnote);
							newnote = newnote.replace("\n", "[[[[[n]]]]]");
							
							String oldnote = util.readFile("notes" + pageid);
							// If the local note already contains the restored text, the local note
							// is kept as it is.
							if (oldnote != null && oldnote.contains(newnote.trim())) newnote = oldnote;
							// Otherwise a differing restored note is appended after a blank line,
							// e.g. old "A" and new "B" become "A" + two markers + "B". An empty or
							// missing local note is simply replaced.
							if (oldnote != null && !oldnote.equals("") && !oldnote.equals(newnote)) newnote = oldnote + "[[[[[n]]]]][[[[[n]]]]]" + newnote;
							newnote = newnote.trim();
							
							util.writeFile("notes" + pageid, newnote);
						}
						
						runOnUiThread(new Runnable() {
						    public void run() {
						    	setButtons(true);
						    	showAlert("You data has been restored.", true);
						    }
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
						    public void run() {
						    	setButtons(true);
						    	showAlert("The app encountered an error restoring.", false);
						    }
						});
					}
				}
				catch (Exception e)
				{
					Log.v("debug",e.toString());
					runOnUiThread(new Runnable() {
					    public void run() {
					    	setButtons(true);
					    	showAlert("The app encountered an error restoring.", false);
					    }
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Disabling the buttons shows the spinner, and enabling them hides it again.
	 */
	public void setButtons(Boolean enabled)
	{
		backupButton.setEnabled(enabled);
		restoreButton.setEnabled(enabled);
		
		if (enabled) progress.setVisibility(View.INVISIBLE);
		else progress.setVisibility(View.VISIBLE);
	}
	
	public void showAlert(String message, Boolean fin)
	{
		// The flag is kept in a field so the OK handler can read it later; true means the
		// operation succeeded.
		doFinish = fin;
		setButtons(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
				// After a success, OK closes the screen. After an error, it only dismisses the
				// dialog so the user can try again.
				if (doFinish) finish();
				else dialog.cancel();
            }
        });
		builder.show();
	}
}
