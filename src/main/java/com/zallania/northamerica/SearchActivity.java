/*
 * Lists pages whose title or alttitle contains the search query and reports the chosen page back
 * through the shared preferences keys searchfilename and searchpageid. Those keys are reset to ""
 * and 0 on entry, so a caller reading them sees no choice if the user leaves without picking a
 * page. Results are held in three parallel lists indexed by list position.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallania.helper.DataBaseHelper;
import com.zallania.helper.UtilHelper;

import java.util.ArrayList;

public class SearchActivity extends ListActivity {
	
	UtilHelper util;
	ArrayList<String> titles;
	ArrayList<Integer> ids;
	ArrayList<String> filenames;
	DataBaseHelper dbh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears any earlier choice before the new results are shown.
		SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("searchfilename","");
		editor.putInt("searchpageid", 0);
		editor.commit();	
		
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        
		util = new UtilHelper(this);		
		dbh = DataBaseHelper.getInstance(this, "db" + GuideActivity.kVersion + ".sqlite");
		dbh.openDataBase();
		
		String query = "";
        Intent intent = getIntent();

        // A query is only taken from an ACTION_SEARCH intent; otherwise it stays empty, and no
        // adapter or lists are created.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        if (!query.equals("")) {
        	String sql = "select _id, title, filename from page where title like ? or alttitle like ? order by title asc";
        	// The user's text is bound as a parameter inside % wildcards, so "lake" matches any
        	// title containing it; SQLite LIKE ignores case for ASCII letters.
        	String pattern = "%" + query + "%";
			Cursor c = dbh.rawQuery(sql, new String[] { pattern, pattern });
        	// Filled in cursor order, which is also the adapter's order, so one position indexes
        	// all three lists.
        	titles = new ArrayList<String>(0);
        	ids = new ArrayList<Integer>(0);
        	filenames = new ArrayList<String>(0);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ids.add(c.getInt(0));
				titles.add(c.getString(1));
				filenames.add(c.getString(2));
				c.moveToNext();
			}
			c.close();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, titles);
			setListAdapter(adapter);
        }
    }
	
	protected void onListItemClick (ListView l, View v, int position, long id) {
		SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The choice is committed before finish so the caller can read it when it resumes.
		editor.putString("searchfilename",filenames.get(position));
		editor.putInt("searchpageid", ids.get(position));
		editor.commit();
		finish();
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
            break;
		default:
		}
		// Returns true for every item, so no item reaches the superclass.
		return true;
	}
}
