/*
 * Checks favorites, search and the map screens as a user reaches them: pages are starred by
 * tapping favorite links, the favorites list and the map are opened from menus, and the map page's
 * ready, mapchange and marker links are answered. recordCalls swaps the map screen's leaflet view
 * for one that only records the javascript URLs loaded into it. The tests keep tapping the
 * original view, whose client the activity set up, and compare the recorded calls. Each test
 * installs a fresh guide first.
 */
package com.zallania.northamerica;

import static com.zallania.northamerica.GuideSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesSearchMapTest {

	/** The map page's calls, as the page would receive them. */
	static List<String> recordCalls(MapActivity map) {
		final List<String> calls = new ArrayList<String>();
		// The replacement loads nothing. It is set only after the test holds the original view,
		// because taps go to the original's WebViewClient while the activity's calls go to this
		// field.
		map.leaflet = new WebView(map) {
			@Override
			public void loadUrl(String url) {
				calls.add(url);
			}
		};
		return calls;
	}

	@Test
	public void theStarAddsAFavoriteThatTheFavoritesScreenOpens() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		tap(guide.get().browser, "file:///Toronto");
		tap(guide.get().browser, "favorite://#");
		assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(page(guide.get()).contains("../shared/star_on.png"));
		// Leaving for another page first shows that it is the pick from the list, not the current
		// page, that brings Toronto back.
		tap(guide.get().browser, "file:///North_America");
		menu(guide.get(), R.id.favorites);
		Child<FavoritesActivity> favorites = open(guide, FavoritesActivity.class);
		assertEquals("Toronto", favorites.get().getListAdapter().getItem(0));
		shadowOf(favorites.get().getListView()).performItemClick(0);
		favorites.back();
		assertTrue(page(guide.get()).contains("<h1>Toronto</h1>"));
		// Remove acts on the page now shown, and the star is drawn off again.
		menu(guide.get(), R.id.remove);
		assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(page(guide.get()).contains("../shared/star_off.png"));
	}

	@Test
	public void favoritesAndHistoryOutliveThePause() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		tap(guide.get().browser, "file:///Mexico_City");
		menu(guide.get(), R.id.add);
		// The screen is destroyed and a new one launched; the new guide opens on Mexico City with
		// its star on, so both the favorite and the last page outlive the screen.
		guide.pause().stop().destroy();
		GuideActivity again = launcher().setup().get();
		assertTrue(page(again).contains("<h1>Mexico City</h1>"));
		assertTrue(page(again).contains("../shared/star_on.png"));
		assertEquals("Mexico_City", again.history.get(again.history.size() - 1));
	}

	@Test
	public void noFavoritesSaysSo() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		menu(guide.get(), R.id.favorites);
		open(guide, FavoritesActivity.class);
		assertTrue(dialogMessage().startsWith("You have no favorites."));
	}

	@Test
	public void theFavoritesMapFitsEveryFavoriteWithAPlace() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		// North_America is starred too but gets no marker, so only favorites with a place are
		// drawn.
		for (String place : new String[] { "North_America", "New_York_City", "Mexico_City" }) {
			tap(guide.get().browser, "file:///" + place);
			tap(guide.get().browser, "favorite://#");
		}
		menu(guide.get(), R.id.favorites);
		Child<FavoritesActivity> favorites = open(guide, FavoritesActivity.class);
		menu(favorites.get(), R.id.map);
		Child<MapActivity> map = open(favorites.controller, MapActivity.class);
		WebView page = map.get().leaflet;
		List<String> calls = recordCalls(map.get());
		tap(page, "ready://");
		assertTrue(calls.contains("javascript:addMarker(40.7128,-74.006,'New York City','2')"));
		assertTrue(calls.contains("javascript:addMarker(19.4326,-99.1332,'Mexico City','4')"));
		// The bounds pad the markers' extremes by 2 degrees: latitudes 40.7128 and 19.4326 become
		// 42.7128 and 17.4326, and longitudes -74.006 and -99.1332 become -72.006 and -101.1332.
		assertTrue(calls.contains("javascript:fitBounds(42.7128,17.4326,-72.006,-101.1332)"));
		map.controller.pause().stop().restart().start().resume(); // back to the map
		// Clearing the list shows that the markers are sent again each time the page reports ready
		// after the screen comes back.
		calls.clear();
		tap(page, "ready://");
		assertTrue(calls.contains("javascript:addMarker(19.4326,-99.1332,'Mexico City','4')"));
		// The last argument of addMarker is the id that a marker link carries; marker 4 ends both
		// the map and the favorites list and leaves the guide on Mexico City.
		tap(page, "marker://4");
		map.back();
		assertTrue(favorites.get().isFinishing());
		favorites.back();
		assertTrue(page(guide.get()).contains("<h1>Mexico City</h1>"));
	}

	@Test
	public void thePageMapShowsItsPlaceAndKeepsTheZoom() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		tap(guide.get().browser, "file:///Toronto");
		menu(guide.get(), R.id.map);
		Child<MapActivity> map = open(guide, MapActivity.class);
		WebView page = map.get().leaflet;
		assertEquals("file:///android_asset/leaflet/leaflet.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(map.get().util.readAsset("leaflet/leaflet.html").contains("location.href = 'ready://'"));
		// mapchange carries the zoom, latitude and longitude joined by underscores; only the zoom
		// 7 is used below, while the centre comes from Toronto's own coordinates.
		tap(page, "mapchange://7_43.6_-79.3");
		List<String> calls = recordCalls(map.get());
		tap(page, "ready://");
		// The calls come in a fixed order: the tile layer, then centre and zoom, then an unnamed
		// marker at the page's place.
		assertEquals("javascript:addTileLayer('file:///android_asset/tiles/{z}/{x}/{y}.png',1,5)", calls.get(0));
		assertEquals("javascript:setCenterZoom(43.6532,-79.3832,7)", calls.get(1));
		assertEquals("javascript:addMarker(43.6532,-79.3832,'','')", calls.get(2));
		LocationManager lm = (LocationManager) map.get().getSystemService(Context.LOCATION_SERVICE);
		// With every provider off there is no last known location, so the location item only shows
		// a toast.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		menu(map.get(), R.id.action_location);
		assertEquals("Location Not Available", ShadowToast.getTextOfLatestToast());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.7);
		here.setLongitude(-79.4);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The next ready also sends the location now known through GPS.
		tap(page, "ready://");
		assertTrue(calls.contains("javascript:showLocation(43.7,-79.4)"));
	}

	@Test
	public void searchFindsAnAlternateTitleAndOpensThePickInTheGuide() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		// The guide is stopped as it would be behind the search screen, so the pick has to reach
		// it when it starts again.
		guide.pause().stop();
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(context(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, "apple");
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		// The query matches New York City through an alternate title, and nothing else.
		assertEquals(1, results.getListAdapter().getCount());
		assertEquals("New York City", results.getListAdapter().getItem(0));
		shadowOf(results.getListView()).performItemClick(0);
		assertTrue(results.isFinishing());
		guide.start().resume();
		assertTrue(page(guide.get()).contains("<h1>New York City</h1>"));
	}
}
