/*
 * Keeps two counters, a bank of seconds and a total word count, in the app's private
 * SharedPreferences. Each value is stored as a string and parsed when read, so each setter's
 * format must parse with its getter. A getter that finds no value writes a default first.
 */
package com.zenvavan.visualhearingaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class cValues {

	public static double getSecondsBank(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zenvavan.visualhearingaid", 0);
		String secondsBankString = sharedPrefs.getString("com.zenvavan.visualhearingaid.secondsbank", null);
		
		// If prefs don't exist, initialize with a 1-hr bank
		if (secondsBankString == null) {
			secondsBankString = "3600";
			// commit() writes synchronously, so the default is saved before the parsed value is
			// returned.
			sharedPrefs.edit().putString("com.zenvavan.visualhearingaid.secondsbank", secondsBankString).commit();
		}
		
		return Double.parseDouble(secondsBankString);
	}
	
	public static void setSecondsBank(Double secondsBank, Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zenvavan.visualhearingaid", 0);

		// Double.toString writes e.g. 3600.0 as "3600.0", which parseDouble reads back;
		// secondsBank must be non-null.
		sharedPrefs.edit().putString("com.zenvavan.visualhearingaid.secondsbank", secondsBank.toString()).commit();
		Log.i("VHA", "PREF SET SECONDS BANK: " + sharedPrefs.getString("com.zenvavan.visualhearingaid.secondsbank", null));
	}
	
	public static int getTotalWordCount(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zenvavan.visualhearingaid", 0);
		String totalWordCountString = sharedPrefs.getString("com.zenvavan.visualhearingaid.totalwordcount", null);
		
		// If prefs don't exist, initialize them
		if (totalWordCountString == null) {
			totalWordCountString = "0";		
			sharedPrefs.edit().putString("com.zenvavan.visualhearingaid.totalwordcount", totalWordCountString).commit();
		}
		
		// The stored text comes from Integer.toString, so it parses back to the same int.
		return Integer.parseInt(totalWordCountString);
	}
	
	public static void setTotalWordCount(int totalWordCount, Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zenvavan.visualhearingaid", 0);
		sharedPrefs.edit().putString("com.zenvavan.visualhearingaid.totalwordcount", Integer.toString(totalWordCount)).commit();
	}
	
}
