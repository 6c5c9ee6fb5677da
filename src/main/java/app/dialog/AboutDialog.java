/*
 * Builds an about box: it reads the installed version name from the package manager and fills the
 * about layout's version line. It hides the layout's app-name line and returns an AlertDialog
 * titled with the app name, with one OK button wired to the caller's listener.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.velvovik.greentea.notepad.R;
import util.DialogUtil;

//==========================================================
public class AboutDialog {

	public static AlertDialog createAboutDialog( Context mainCtx, DialogInterface.OnClickListener listener ){

		AlertDialog dlg;

		Resources	res = mainCtx.getResources();

		String version = "";
		PackageManager pm = mainCtx.getPackageManager();

		try{
			PackageInfo pi;
			pi = pm.getPackageInfo( mainCtx.getPackageName(), 0 );
			// The label string is put before versionName; if the package lookup fails, version
			// stays empty and the version line shows nothing.
			version = res.getString( R.string.about_version ) + pi.versionName;

		} catch( PackageManager.NameNotFoundException ex ){
			ex.printStackTrace();
		}

		ViewGroup masterView = (ViewGroup) LayoutInflater.from( mainCtx ).inflate( R.layout.about, null );

		TextView vTv = (TextView) masterView.findViewById( R.id.version );
		vTv.setText( version );

		TextView aTv = (TextView) masterView.findViewById( R.id.appName );
		aTv.setVisibility( View.GONE );

		String okButton = "OK";

		dlg = DialogUtil.createDialog( mainCtx, res.getString( R.string.app_name ),
				null, masterView, okButton, listener, null, null, null, null );
		dlg.setIcon( R.mipmap.icon );

		TextView hp = (TextView) masterView.findViewById( R.id.homepage );
		// Linkify.ALL makes web addresses, email addresses and phone numbers in the homepage text
		// clickable.
		Linkify.addLinks( hp, Linkify.ALL );

		return dlg;
	}
}
