package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zallania.helper.DataBaseHelper;
import com.zallania.helper.UtilHelper;

import java.util.Date;

public class MapActivity extends Activity implements LocationListener {
	
	Common common;
	UtilHelper util;
	/**
	 * Read from the intent extras; when both are 999 the map shows favourites instead of one
	 * point.
	 */
	double lat, lon;
	WebView leaflet;
	DataBaseHelper dbh;
	/**
	 * Set once a location has been drawn; onPrepareOptionsMenu hides the location action while it
	 * is true.
	 */
	boolean locationshowing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		leaflet = (WebView) findViewById(R.id.leaflet);
		leaflet.getSettings().setJavaScriptEnabled( true );
		leaflet.setWebViewClient( new BrowserClient() );
		
		// The database is opened here and closed in onStop.
		dbh = DataBaseHelper.getInstance(this, "db" + GuideActivity.kVersion + ".sqlite");
		dbh.openDataBase();

		common = new Common(this);
		util = new UtilHelper(this);		
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 for a missing key.
		lat = extras.getDouble("lat");
		lon = extras.getDouble("lon");
		
		locationshowing = false;
	}
	
	public void onResume() {
		super.onResume();
		loadMap();
	}
	
	public void onStop() {
		dbh.closeDataBase();
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
        ActionBar actionBar = getActionBar();
        actionBar.setLogo(R.drawable.logo);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Runs again after each invalidateOptionsMenu call, which is how locationshowing changes reach
	 * the menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (locationshowing) {
			menu.findItem(R.id.action_location).setVisible(false);		
		} else {
			menu.findItem(R.id.action_location).setVisible(true);
		}
	    return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_location:
			showLocation();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
		
	public void loadMap() {
		leaflet.clearCache(true);
		leaflet.loadUrl("file:///android_asset/leaflet/leaflet.html");			
	}
	
	public void onMapReady() {
		String zoom = "5";
		// The tile template points at bundled assets; zoom is passed into the script call as text.
		String url = "javascript:addTileLayer('file:///android_asset/tiles/{z}/{x}/{y}.png',1," + zoom + ")"; 
		leaflet.loadUrl(url);		
		if ((lat == 999) && (lon == 999)) {
			// The file's text is spliced in as the IN list; "0" keeps the SQL well formed when the
			// file is missing.
			String favorties = util.readFile("favorties");
			if (favorties == null) {
				favorties = "0";
			}
			// Bounds start inverted so the first plotted row sets all four sides, e.g. one
			// favourite at 40,-100 gives north=south=40 and east=west=-100.
			double north=-90, south=90, east=-180, west=180;
			String sql = "select _id, lat, lon, title from page where _id in (" + favorties + ")";
			Cursor c = dbh.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				double mlat = c.getDouble(1);
				double mlon = c.getDouble(2);
				// Rows with 999 in either coordinate get no marker and do not widen the bounds.
				if ((mlat != 999) && (mlon != 999)) {
					if (mlat > north) {north = mlat;}
					if (mlat < south) {south = mlat;}
					if (mlon > east) {east = mlon;}
					if (mlon < west) {west = mlon;}
					// The title is HTML-encoded before it goes inside a single-quoted script
					// string, and the page id is passed as the last argument.
					url = "javascript:addMarker(" + mlat + "," + mlon + ",'" + TextUtils.htmlEncode(c.getString(3)) + "','" + c.getInt(0) + "')";
					leaflet.loadUrl(url);
				}
				c.moveToNext();
			}
			c.close();
			// Pads each side by 2 degrees and clamps to valid ranges, so the example above becomes
			// 42/38 and -98/-102.
			north += 2;
			south -= 2;
			east += 2;
			west -= 2;
			if (north > 90) { north = 90; }
			if (south < -90) { south = -90; }
			if (east > 180) { east = 180; }
			if (west < -180) { west = -180; }
			url = "javascript:fitBounds(" + north + "," + south + "," + east + "," + west + ")";
			leaflet.loadUrl(url);        					
		} else {
			SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, MODE_PRIVATE);
			// onMapChanged stores zoom as a float; it is cast back to int here, with 4 used when
			// nothing is stored yet.
			int sizeZoom = (int)settings.getFloat("zoom",4);
			url = "javascript:setCenterZoom(" + lat + "," + lon + "," + sizeZoom + ")";
			leaflet.loadUrl(url);
			url = "javascript:addMarker(" + lat + "," + lon + ",'','')";
			leaflet.loadUrl(url);
		}
		// Check to see if there is a recent location and if so, show it on the map
		Date now = new Date();
		Location loc = util.getRecentLocation(this);
		if (loc != null) {
			// A fix counts as recent when it is less than 1800000 ms (30 minutes) old; the flag is
			// set and the menu refreshed so the location action disappears.
			long diff = now.getTime() - loc.getTime();
			long mindiff = 1800000;
			if (diff < mindiff) {
				locationshowing = true;
				url = "javascript:showLocation(" + loc.getLatitude() + "," + loc.getLongitude() + ")";
				leaflet.loadUrl(url);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Only the zoom level is persisted.
	 */
	public void onMapChanged(int zoom, float lat, float lon) {
		SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("zoom",zoom);
		editor.commit();		
	}
	
	public void showLocation() {
		// Cleared first so that, when no provider is enabled, the refreshed menu shows the action
		// again.
		locationshowing = false;
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
				!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Toast.makeText(getApplicationContext(), "Location Not Available", Toast.LENGTH_SHORT).show();
			invalidateOptionsMenu();
		} else {
			Criteria c = new Criteria();
			c.setCostAllowed(true);
			c.setAltitudeRequired(false);
			c.setSpeedRequired(false);
			c.setBearingRequired(false);
			c.setAccuracy(Criteria.ACCURACY_COARSE);
			c.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
			c.setPowerRequirement(Criteria.POWER_HIGH);
			// A null looper delivers the single fix to onLocationChanged on the calling thread's
			// looper, here the main thread.
			lm.requestSingleUpdate(c, this, null);
		}
	}

	public void onLocationChanged(Location loc) {
		locationshowing = true;
		String url = "javascript:showLocation(" + loc.getLatitude() + "," + loc.getLongitude() + ")";
		// Draws the marker first, then pans to it, then refreshes the menu to hide the action.
		leaflet.loadUrl(url);
		url = "javascript:panTo(" + loc.getLatitude() + "," + loc.getLongitude() + ")";
		leaflet.loadUrl(url);
		invalidateOptionsMenu();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private class BrowserClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			
			boolean handled = false;
			if (url.indexOf("file://") == -1) {
				if (url.indexOf("ready://") != -1) {
					/*
					 * The page has loaded if needed we can change anything now
					 */
					onMapReady();
					handled = true;
				} else if (url.indexOf("mapchange://") != -1) {
					String urlstr = url.replace("mapchange://","");
					String[] parts = urlstr.split("_");
					onMapChanged(Integer.parseInt(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
					handled = true;					
				} else if (url.indexOf("marker://") != -1) {
					String idstr = url.replace("marker://","");
					int pageid = Integer.parseInt(idstr);
					Intent returnintent = new Intent();
					returnintent.putExtra("pageid",pageid);
					setResult(RESULT_OK,returnintent);
					finish();
					handled = true;					
				} else {
					// Any other non-file link opens in an external app.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					handled = true;						

				}
			}
			return handled;
		}	
	}	
}
