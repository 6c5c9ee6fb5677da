package jp.co.velvovik.greentea;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app as the launcher does and accepts the EULA shown first. */
public final class AppStart {
	private AppStart(){}

	/** Drops the database handles that MemoDbManager keeps across tests of one sandbox. */
	public static void reset() throws Exception {
		for(String f : new String[]{"dbHelper", "database", "memoTable", "categoryTable"}){
			java.lang.reflect.Field fld = app.memo.db.MemoDbManager.class.getDeclaredField(f);
			fld.setAccessible(true);
			fld.set(null, null);
		}
	}

	/** The manifest's launcher activity, started without accepting the EULA. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> launch() throws Exception {
		reset();
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ComponentName cn = intent.getComponent();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent).setup();
		ShadowLooper.idleMainLooper();
		return ctl;
	}

	/** The launcher with its EULA accepted through the dialog's own agree button. */
	public static GRTMemoListActivity start() throws Exception {
		Activity a = launch().get();
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		return (GRTMemoListActivity) a;
	}

	public static AlertDialog latest(){
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void clickLatest(int which){
		latest().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Every text shown under the view, one per line. */
	public static String texts(View v){
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb){
		if(v.getVisibility() != View.VISIBLE) return;
		if(v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if(v instanceof ListView){
			ListView lv = (ListView) v;
			for(int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				collect(lv.getAdapter().getView(i, null, lv), sb);
		} else if(v instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	public static String dialogTexts(Dialog d){
		return texts(d.getWindow().getDecorView());
	}
}
