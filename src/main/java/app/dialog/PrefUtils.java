/*
 * Static helpers that read and write the app's default SharedPreferences: boolean flags for the
 * master password, pcfm and hidden password, plus a view mode stored as a string. Each reader
 * passes a default that applies when the key is missing.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils{
	public static boolean getPrefBoolean(Context context_,String id_,boolean flag_){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
		return sp.getBoolean(id_, flag_);
	}
	public static boolean isMasterPasswordUsed(Context context_){
		return getPrefBoolean(context_,"pref_use_mpwd",false);
	}
	public static boolean isPcfmEnabled(Context context_){
		return getPrefBoolean(context_,"pref_pcfm",false);
	}
	public static Boolean isPasswordHidden(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("grt_pref_pwdhidden",false);
	}
	/**
	 * The view mode is stored as a string; a value that does not parse as an integer falls back to
	 * 1.
	 */
	public static int getViewMode(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String n = sp.getString("grt_pref_viewmode","1");
		int pos = 1;
		try{ pos = Integer.parseInt(n); }catch(Exception ex){}
		return pos;
	}
	public static void putPrefBoolean(Context context_,String id_,boolean flag_){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean(id_, flag_);
    	// commit writes synchronously, and its success result is ignored.
    	editor.commit();
	}
	public static void setPcfm(Context context_,boolean flag_){
    	putPrefBoolean(context_,"pref_pcfm",flag_);
	}
}
