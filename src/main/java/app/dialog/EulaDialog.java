/*
 * Shows a license dialog that cannot be cancelled and records agreement as an int in the default
 * shared preferences. showEula fills a one-row list with the license text and sends both buttons
 * to this class's onClick. onClick stores 1 on agreement or ends the process otherwise, then
 * dismisses the dialog and passes the click on to the caller's listener. Callers use the static
 * isEulaAccepted check to decide whether showing it is needed, and release drops the held
 * references afterwards.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.velvovik.greentea.notepad.R;
import util.DialogUtil;

//----------------------------------------------------------
public class EulaDialog implements DialogInterface.OnClickListener {
	AlertDialog dialog;
	Activity activity;
	protected DialogInterface.OnClickListener listener = null;
	/**
	 * Static, so every instance shares it and the latest showEula call replaces it.
	 */
	static ListView eulaList;

	//----------------------------------------------------------
	public class EulaAdapter extends BaseAdapter {
		String text = null;
		Context context;
		TextView textView;

		//----------------------------------------------------------
		public EulaAdapter( Context context, int textId ){
			this.text = context.getString( textId );
			this.context = context;
		}

		@Override
		public int getCount(){
			return 1;
		}

		@Override
		public long getItemId( int position ){
			return 1;
		}

		@Override
		public Object getItem( int position ){
			return text;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ){

			// A new TextView is built only when the list offers no recycled view; otherwise the
			// one kept in textView is returned and convertView itself goes unused.
			if( convertView == null ){

				ColorStateList		csl;

				textView = new TextView( context );
				textView.setText( text );

				//Eular画面は、いつもWhiteにしておく
				int colors[][] = new int[][] { new int[]{} };
				int tcolor[] = new int[] { 0xffffffff, };
				csl = new ColorStateList( colors, tcolor );
				textView.setTextColor( csl );
			}

			return textView;
		}

	}

	//----------------------------------------------------------
	public	EulaDialog( Activity activity ){
		this.activity = activity;
	}

	//==========================================================
	public static boolean isEulaAccepted( Activity activity ){
		boolean sts = false;
		SharedPreferences pref;

		pref = PreferenceManager.getDefaultSharedPreferences( activity );

		try {
			// Agreement is any stored int of 1 or more; a missing key reads as the default 0,
			// giving false.
			sts = pref.getInt( "grt_pref_eula", 0 ) >= 1;

		} catch( ClassCastException ex ){
			// A value stored under this key with another type throws here; the key is removed at
			// once so the next check reads the default, and false is returned.
			pref.edit().remove( "grt_pref_eula" ).commit();
		}

		return sts;
	}

	//----------------------------------------------------------
	public void dismissDialog(){
		if( dialog != null ){
			dialog.dismiss();
			dialog = null;
		}
	}

	//----------------------------------------------------------
	public AlertDialog showEula( boolean needShow, DialogInterface.OnClickListener listener ){
		Resources res = activity.getResources();
		ViewGroup masterView;

		this.listener = listener;

		LayoutInflater inflator = LayoutInflater.from( activity );
		masterView = (ViewGroup) inflator.inflate( R.layout.eula, null );

		eulaList = (ListView) masterView.findViewById( R.id.eulaList );
		eulaList.setAdapter( new EulaAdapter( activity, R.string.eula_eula ) );

		// A StateListDrawable with no states draws nothing, so touching the license row shows no
		// selection highlight.
		eulaList.setSelector( new StateListDrawable() );

		String yesButton = activity.getString( R.string.eula_agr );
		String noButton = activity.getString( R.string.eula_disagr );
		dialog = DialogUtil.createDialog( activity, res.getString( R.string.app_name ) + " " + res.getString( R.string.eula_title ),
				null, masterView,
				yesButton, this,
				noButton, this,
				null, null );

		dialog.setIcon( R.mipmap.icon );

		// Back press and outside touches cannot close it; only the two buttons do.
		dialog.setCancelable( false );
		// With needShow false the built dialog is returned unshown for the caller to show later.
		if( needShow )
			dialog.show();

		return dialog;
	}

	//----------------------------------------------------------
	public void release(){
		activity = null;
		listener = null;
		eulaList = null;
		dialog = null;
	}
	//==========================================================
	@Override
	public void onClick( DialogInterface dialog, int whichButton ){
		if( whichButton == DialogInterface.BUTTON_POSITIVE ){
			SharedPreferences.Editor ed;
			ed = PreferenceManager.getDefaultSharedPreferences( activity ).edit();
			ed.putInt( "grt_pref_eula", 1 );
			ed.commit();

		} else {
			// Any button other than the positive one ends the app's own process.
			android.os.Process.killProcess( android.os.Process.myPid() );
		}

		dismissDialog();

		if( listener != null )
			listener.onClick( dialog, whichButton );
	}

	//==========================================================
}
