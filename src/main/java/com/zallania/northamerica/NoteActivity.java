/*
 * Edits the note for one page, stored through UtilHelper in a file named "notes" plus the page id.
 * Newlines are kept in the file as the [[[[[n]]]]] marker and restored when the note loads. The
 * note is saved when the user leaves by back or home.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.zallania.helper.UtilHelper;

public class NoteActivity extends Activity {
	
	UtilHelper util;

	int pageid;
	String filename;
	EditText notestext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        
		util = new UtilHelper(this);		
		
		Bundle extras = getIntent().getExtras();
		pageid = extras.getInt("pageid");
		
		String filename = "notes" + pageid;
		String notes = util.readFile(filename);
		if (notes == null) {
			notes = "";
		}
		// Turns the stored marker back into real line breaks before the text is shown.
		notes = notes.replace("[[[[[n]]]]]", "\n");

		notestext = (EditText) findViewById(R.id.notestext);
		notestext.append(notes);
		
    }

	public void saveNotes() {
		String notes = notestext.getText().toString();
		// Newlines are encoded before trimming, so trailing line breaks survive as markers and
		// only other whitespace at the ends is removed.
		notes = notes.replace("\n", "[[[[[n]]]]]").trim();
		util.writeFile("notes" + pageid,notes);
	}
	
	@Override
	public void onBackPressed() {
		saveNotes();
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			saveNotes();
            finish();
            break;
		default:
		}
		// Returns true for every item, including ones the switch ignores.
		return true;
	}	
	
}
