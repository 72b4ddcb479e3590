package com.gardario.android.anywhere.routerlite.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import app.vpn.AppContext;
import app.vpn.PermissionCallback;

/**
 * Asks the user for runtime permissions through its own transparent activity and reports the
 * result to its callback. The caller sorts the permissions into granted and pending ones and
 * starts PermissionActivity, which asks for the pending ones.
 */
public class TVUPermissionUtil
{
	public static TVUPermissionUtil current;

	public List<String> permissions;
	public PermissionCallback callback;
	public List<String> grantedPermissions;
	public List<String> pendingPermissions;
	public List<String> deniedPermissions;
	public List<String> permanentlyDeniedPermissions;

	public TVUPermissionUtil(String[] permissions)
	{
		this.permissions = Arrays.asList(permissions);
		current = this;
	}

	public static boolean isGranted(String permission)
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| AppContext.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean areAllGranted(String[] permissions)
	{
		for (String permission : permissions)
		{
			if (!isGranted(permission))
			{
				return false;
			}
		}
		return true;
	}

	public void notifyResult()
	{
		if (callback != null)
		{
			boolean allGranted = grantedPermissions.size() == permissions.size();
			callback.onPermissionResult(allGranted, deniedPermissions, permanentlyDeniedPermissions);
		}
		current = null;
	}

	public static class PermissionActivity extends Activity
	{
		public static void start(Context context)
		{
			Intent intent = new Intent(context, PermissionActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			TVUPermissionUtil util = current;
			if (util == null || util.pendingPermissions.isEmpty())
			{
				finish();
				return;
			}
			requestPermissions(util.pendingPermissions.toArray(new String[0]), 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			TVUPermissionUtil util = current;
			if (util != null)
			{
				for (int i = 0; i < permissions.length; i++)
				{
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						util.grantedPermissions.add(permissions[i]);
					}
					else if (shouldShowRequestPermissionRationale(permissions[i]))
					{
						util.deniedPermissions.add(permissions[i]);
					}
					else
					{
						util.permanentlyDeniedPermissions.add(permissions[i]);
					}
				}
				util.notifyResult();
			}
			finish();
		}
	}
}
