/*
 * An activity whose onCreate checks whether the app name string contains "FREE" and sets a static
 * flag, shared by all instances, before the base setup runs. isFree returns that flag, and toast
 * shows a long message.
 */
package com.talrira.nightvisioncamera;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public class LicenseCheck extends Activity {
	
	private static boolean mIsFree = true;
	
	public boolean isFree() {
		return mIsFree;
	}
	
	public void toast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if( getString(R.string.app_name).contains("FREE") )
		{
			mIsFree = true;
		}
		else
		{
			mIsFree = true;
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
