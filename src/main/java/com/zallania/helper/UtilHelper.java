package com.zallania.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Files, network and device helpers shared by every screen.
 */
public class UtilHelper {
	Context context;

	public UtilHelper(Context c) {
		context = c;
	}

	/**
	 * The text of an asset, or "" when it is missing.
	 */
	public String readAsset(String path) {
		try {
			return readStream(context.getAssets().open(path));
		} catch (Exception e) {
			Log.v("debug", "readAsset " + e);
			return "";
		}
	}

	/**
	 * The text of a file at an absolute path, or "" when it is missing.
	 */
	public String readExternalFile(String path) {
		try {
			return readStream(new FileInputStream(path));
		} catch (Exception e) {
			Log.v("debug", "readExternalFile " + e);
			return "";
		}
	}

	/**
	 * The text of one of the app's private files, or null when it does not exist.
	 */
	public String readFile(String name) {
		try {
			return readStream(context.openFileInput(name));
		} catch (Exception e) {
			return null;
		}
	}

	public void writeFile(String name, String text) {
		try {
			OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE);
			os.write(text.getBytes("utf-8"));
			os.close();
		} catch (Exception e) {
			Log.v("debug", "writeFile " + e);
		}
	}

	String readStream(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(is, bos);
		is.close();
		return bos.toString("utf-8");
	}

	/**
	 * Writes all of is into os and closes os; is stays open.
	 */
	void copy(InputStream is, OutputStream os) throws Exception {
		byte[] buf = new byte[4096];
		int numread;
		while ((numread = is.read(buf)) != -1) {
			os.write(buf, 0, numread);
		}
		os.close();
	}

	/**
	 * GET, the body parsed as a JSON object; null when the request or the parse fails.
	 */
	public JSONObject getHttpJson(String url) {
		return getHttpPostJson(url, null);
	}

	/**
	 * POST of the form-encoded postdata (a GET when it is null), the body parsed as a JSON object;
	 * null when the request or the parse fails.
	 */
	public JSONObject getHttpPostJson(String url, String postdata) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (postdata != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(postdata.getBytes("utf-8"));
				os.close();
			}
			String body = readStream(conn.getInputStream());
			conn.disconnect();
			return new JSONObject(body);
		} catch (Exception e) {
			Log.v("debug", "getHttpPostJson " + e);
			return null;
		}
	}

	/**
	 * GET into the file; false on any failure.
	 */
	public boolean downloadUrlToFile(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			copy(is, new FileOutputStream(file));
			is.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			Log.v("debug", "downloadUrlToFile " + e);
			return false;
		}
	}

	/**
	 * Extracts every entry under destDir, keeping its folders; false on failure.
	 */
	public boolean unzipWithTopDirectory(String zipPath, String destDir) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File outfile = new File(destDir, ze.getName());
				if (ze.isDirectory()) {
					outfile.mkdirs();
					continue;
				}
				outfile.getParentFile().mkdirs();
				copy(zis, new FileOutputStream(outfile));
			}
			zis.close();
			return true;
		} catch (Exception e) {
			Log.v("debug", "unzipWithTopDirectory " + e);
			return false;
		}
	}

	/**
	 * Removes a file, or a folder with all it holds.
	 */
	public void deleteRecursive(String path) {
		File f = new File(path);
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child.getAbsolutePath());
			}
		}
		f.delete();
	}

	public long getExternalAvailableSpaceInBytes() {
		return getExternalAvailableSpaceInBytesForPath(context.getExternalFilesDir(null).getPath());
	}

	public long getExternalAvailableSpaceInBytesForPath(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBytes();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The store address of an app: the Amazon Appstore's when amazon, else Google Play's.
	 */
	public String getAppUrl(String packageName, boolean amazon) {
		if (amazon) {
			return "amzn://apps/android?p=" + packageName;
		}
		return "market://details?id=" + packageName;
	}

	/**
	 * The newest last known location over the device's location providers, or null.
	 */
	public Location getRecentLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location recent = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null && (recent == null || loc.getTime() > recent.getTime())) {
					recent = loc;
				}
			} catch (SecurityException e) {
				Log.v("debug", "getRecentLocation " + e);
			}
		}
		return recent;
	}
}
