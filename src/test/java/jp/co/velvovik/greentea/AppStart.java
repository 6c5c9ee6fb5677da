package jp.co.velvovik.greentea;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app as the launcher does and accepts the EULA shown first. */
public final class AppStart {
	private AppStart(){}

	/** The controller of the launcher started last. */
	public static ActivityController<? extends Activity> controller;

	/** Drops the database handles that MemoDbManager keeps across tests of one sandbox. */
	public static void reset() throws Exception {
		for(String f : new String[]{"dbHelper", "database", "memoTable", "categoryTable"}){
			java.lang.reflect.Field fld = app.memo.db.MemoDbManager.class.getDeclaredField(f);
			fld.setAccessible(true);
			if(fld.get(null) instanceof android.database.sqlite.SQLiteOpenHelper)
				((android.database.sqlite.SQLiteOpenHelper) fld.get(null)).close();
			fld.set(null, null);
		}
	}

	/** The manifest's launcher activity, started without accepting the EULA. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		reset();
		Context ctx = RuntimeEnvironment.getApplication();
		controller = setup(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
		return controller;
	}

	/** The activity that the intent names, created, started and resumed. */
	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> setup(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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

	/** A context-menu item as the list hands it over for the row at position with that id. */
	public static MenuItem contextItem(int itemId, final int position, final long rowId){
		return new RoboMenuItem(itemId){
			@Override public ContextMenu.ContextMenuInfo getMenuInfo(){
				return new AdapterView.AdapterContextMenuInfo(null, position, rowId);
			}
		};
	}

	/** The activity started last, built from its intent and set up. */
	public static Activity next(Activity from){
		try {
			return setup(Shadows.shadowOf(from).getNextStartedActivity()).get();
		} catch(ClassNotFoundException e){
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, while worker threads finish. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++){
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		if(!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** The text field of the dialog shown last. */
	public static android.widget.EditText latestEdit(){
		return find(latest().getWindow().getDecorView());
	}

	private static android.widget.EditText find(View v){
		if(v instanceof android.widget.EditText) return (android.widget.EditText) v;
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++){
			android.widget.EditText e = find(((ViewGroup) v).getChildAt(i));
			if(e != null) return e;
		}
		return null;
	}

	public static String dialogTexts(Dialog d){
		return texts(d.getWindow().getDecorView());
	}
}
