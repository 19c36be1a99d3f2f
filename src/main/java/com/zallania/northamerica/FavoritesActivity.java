/*
 * Shows the pages the user has marked as favorites and hands the chosen one back to whichever
 * screen started this one. onCreate reads a list of page ids from the "favorties" file and looks
 * those rows up in the page table, sorted by title. It fills three parallel lists that share their
 * indexes with the list view's positions. Tapping a row, or picking a favorite page on the map
 * screen, returns that page's id and filename through setResult and closes the screen. When no
 * favorites are found, a dialog explains this and closes the screen.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallania.helper.DataBaseHelper;
import com.zallania.helper.UtilHelper;

import java.util.ArrayList;

public class FavoritesActivity extends ListActivity {

	UtilHelper util;
	DataBaseHelper dbh;
	/**
	 * titles, filenames and ids are parallel lists: index i in each describes the same row, in
	 * query order, which is also the row's list position.
	 */
	ArrayList<String> titles;
	ArrayList<String> filenames;
	ArrayList<Integer> ids;
	/**
	 * Request code for the map screen, checked again in onActivityResult.
	 */
	public static int ACTIVITY_MAP = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean hasfavorties = false;
		
		// Helpers
		util = new UtilHelper(this);
		
		// Database
		dbh = DataBaseHelper.getInstance(this, "db" + GuideActivity.kVersion + ".sqlite");
		dbh.openDataBase();
		
		// Favorites
		String favorites = util.readFile("favorties");
		// The file's text goes as-is between the parentheses of the in clause, so it must be a
		// list such as 3,17,42; when the file is missing, "0" keeps the clause complete.
		if (favorites == null) { favorites = "0"; }
		titles = new ArrayList<String>(0);
		filenames  = new ArrayList<String>(0);
		ids  = new ArrayList<Integer>(0);
		// Columns 0, 1 and 2 are _id, title and filename, read in that order below; ordering by
		// title makes the list alphabetical.
		Cursor data = dbh.rawQuery("select _id, title, filename from page where _id in (" + favorites + ") order by title asc", null);
		for (data.moveToFirst();!data.isAfterLast();data.moveToNext()) {
			// Set by any row, so it stays false only when the query returned nothing.
			hasfavorties = true;
			titles.add(data.getString(1));
			filenames.add(data.getString(2));
			ids.add(data.getInt(0));
        }
		data.close();
		// Set list adapter
		ArrayAdapter<String> fileList = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, titles);
		setListAdapter(fileList);
		
		// The dialog cannot be cancelled, and its OK button finishes the activity, so the user
		// never stays on an empty list.
		if (!hasfavorties) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You have no favorites. Add to favorites by selecting the action button or menu when on a page.")
			       .setCancelable(false)
			       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                finish();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		Intent resultData = new Intent();
	    // The adapter was built from titles in the same order, so position indexes all three
	    // lists.
	    resultData.putExtra("pageid", ids.get(position));
	    resultData.putExtra("filename", filenames.get(position));
	    setResult(RESULT_OK, resultData);
	    finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favorites, menu);
		final ActionBar actionBar = this.getActionBar();
		actionBar.setLogo(R.drawable.logo);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
        case android.R.id.home:
            // No setResult has been called, so the caller receives RESULT_CANCELED.
            finish();
            break;
            
        case R.id.map:
			Intent mapIntent = new Intent(this, MapActivity.class);
			Bundle mapBundle = new Bundle();
		    mapBundle.putDouble("lat", 999);
		    mapBundle.putDouble("lon", 999);
		    mapIntent.putExtras(mapBundle);
		    startActivityForResult(mapIntent, ACTIVITY_MAP);
			break;
			
        default:
            // Other items go to the framework, and its return value is passed on.
            result = super.onOptionsItemSelected(item);
            break;
	    }
	    return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A page was picked on the map. Return it if it is one of the favorites.
		if (requestCode == ACTIVITY_MAP) {
			if (resultCode == RESULT_OK) {
				// Defaults to 0 when the extra is absent.
				int pageid = data.getIntExtra("pageid", 0);
				for (int i = 0; i < ids.size(); i++) {
					// ids.get(i) is unboxed for ==, so this compares the int values, not Integer
					// objects.
					if (ids.get(i) == pageid) {
						Intent resultData = new Intent();
					    resultData.putExtra("pageid", ids.get(i));
					    resultData.putExtra("filename", filenames.get(i));
					    setResult(RESULT_OK, resultData);
					    finish();
					}
				}
			}
		}
	}
	
}
