package com.gardario.android.anywhere.routerlite.Utils;

import android.content.Context;

import java.io.File;

import app.vpn.AppContext;

/**
 * Where the router keeps its files: the app's external files folder, or its internal one when
 * there is no external storage.
 */
public final class StorageUtil
{
	public static String getExternalAppDataPath()
	{
		Context context = AppContext.getContext();
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
		{
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
