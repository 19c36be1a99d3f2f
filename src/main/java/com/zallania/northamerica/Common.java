/*
 * Works out where guide content is stored and reads guide files from there. When
 * GuideActivity.filesincluded is set, the main directory is the filesystem root, and readGuideFile
 * reads paths under it as app assets. Otherwise the main directory is the saved "sdpath"
 * preference if that path exists, or else the app's external files directory, created if needed.
 * The html, images and shared directories sit under the main directory.
 */
package com.zallania.northamerica;

import android.content.Context;
import android.os.Build;

import com.zallania.helper.UtilHelper;

import java.io.File;

public class Common {
	Context context;
	UtilHelper util;
	
	public Common(Context c) {
        context = c;
        util = new UtilHelper(context);
	}
	
	public File getMainDirectory()
	{
		File f = null;
		if (GuideActivity.filesincluded)
		{
			// The root is used so that removing the leading slash later gives an asset path, e.g.
			// "/html/a.htm" becomes "html/a.htm".
			f = new File("/");
		}
		else
		{
			// get the sdpath
			String sdpath = context.getSharedPreferences(GuideActivity.PREFS, Context.MODE_PRIVATE).getString("sdpath", "");
			
			// check if path exists
			if (sdpath.equals("") == false)
			{
				f = new File(sdpath);
				// A saved path that no longer exists is ignored, so the fallback below applies.
				if (f.exists() == false) sdpath = "";
			}
			
			// if unable to find path fall back on external files path
			if (sdpath.equals("")) f = context.getExternalFilesDir(null);
			
			// create the directory if it does not exist
			if (f.isDirectory() == false) f.mkdirs();
		}
		
		return f;
	}
	
	public String getSdPath()
	{
		String path = "";
		// Returns the first external files directory whose path lacks "emulated"; returns empty
		// below KitKat or when no such directory exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    File[] ff = context.getExternalFilesDirs(null);
		    for (int i = 0; i < ff.length; i++) {
		    	if (ff[i] != null && ff[i].getPath().indexOf("emulated") == -1)
		    	{
		    		path = ff[i].getPath();
		    		break;
		    	}
		    }
		}
		return path;
	}
	
	public File getHtmlDirectory()
	{
		File f = new File(getMainDirectory(), "html");
		return f;
	}
	
	public File getImagesDirectory()
	{
		File f = new File(getMainDirectory(), "images");
		return f;
	}
	
	public File getSharedDirectory()
	{
		File f = new File(getMainDirectory(), "shared");
		return f;
	}
	
	public File getDatabaseFile()
	{
		// The database file is always placed in the external files directory, whatever
		// filesincluded says.
		File f = new File(context.getExternalFilesDir(null), "db.sqlite");
		return f;
	}
	
	public String readGuideFile(File file)
	{
		if (GuideActivity.filesincluded)
		{
			return util.readAsset(file.getAbsolutePath().substring(1));
		}
		else
		{
			return util.readExternalFile(file.getAbsolutePath());
		}
	}
}
