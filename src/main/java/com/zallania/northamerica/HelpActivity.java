package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallania.helper.UtilHelper;

import java.io.File;

public class HelpActivity extends Activity {

	UtilHelper util;
	WebView browser;

	Common common;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		util = new UtilHelper(this);
		
		common = new Common(this);
		
		browser = (WebView) findViewById(R.id.webview);
		browser.setWebViewClient(new BrowserClient());
		
		// Get content of specific article from asset
		String content = util.readAsset("help/help.html");
		
		// Add overriding stylesheet to html
		content += "\n<style type='text/css'>\n";
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string and defaults to "16"; a value of "20" produces
		// body{font-size:20pt;padding:20px;}.
		String fontsize = mySharedPreferences.getString("fontsize", "16");
		content += "body{font-size:" + fontsize + "pt;padding:20px;}\n";
		content += "</style>\n";
		
		// Get html wrapper
		File templatefile = new File(common.getSharedDirectory(), "template.html");
		String html = common.readGuideFile(templatefile);
		
		// Replace content
		html = html.replace("[[[CONTENT]]]", content);
		
		// Load content into webview
		browser.loadDataWithBaseURL("file:///android_asset/help/", html, "text/html", "utf-8", "historyurl");
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		final ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.logo);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every item reports handled; only the home button acts.
	    switch (item.getItemId()) {
        case android.R.id.home:
            finish();
	    }
	    return true;
	}

	private class BrowserClient extends WebViewClient {
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// local files load in the webview
			if (url.indexOf("file://") != -1) {
				return false; 
			}
				
			// launch browser
			Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			startActivity(browserIntent);
			
			// Returning true tells the WebView the URL was handled, so it does not load it itself.
			return true; 
	    }
		
	}

}
