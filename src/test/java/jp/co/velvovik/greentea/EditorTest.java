/*
 * Drives the memo editor from the running memo list under Robolectric. Each test starts from the
 * list activity and memo table set up in start(), acts on views, menus and dialogs, then checks
 * the stored rows, the list adapter or the activity that was started. Helpers tap the first row,
 * refresh the list by pausing and resuming its controller, and type a memo into a new editor
 * without saving it. The main looper is idled after clicks so that posted work has run before the
 * checks.
 */
package jp.co.velvovik.greentea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import jp.co.velvovik.greentea.memoviewer.GRTTextViewerActivity;
import jp.co.velvovik.greentea.notepad.R;
import jp.co.velvovik.greentea.preference.NPSettingActivity;

/** Writing, locking, viewing and deleting memos, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private GRTMemoListActivity list;
	private MemoTable memos;

	/**
	 * Runs before each test, so every test gets a fresh list activity and a table fetched for it.
	 */
	@Before
	public void start() throws Exception {
		list = AppStart.start();
		memos = (MemoTable) MemoDbManager.getTable(list, 1);
	}

	private ListView listView(){
		return list.findViewById(R.id.memolist_listvw);
	}

	/**
	 * The list is refreshed by pausing and resuming its controller, then the looper is idled so
	 * posted work has run. Tests call this after changing rows directly or in the editor, before
	 * reading the list view.
	 */
	private void back(){
		AppStart.controller.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the first memo of the list; returns the activity it opened, or null. */
	private Activity openFirst(){
		// Clicks position 0 with no view, passing the adapter's own id for that row, so the list
		// must hold at least one memo.
		listView().performItemClick(null, 0, listView().getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		// Checking with peek does not consume the intent. A null result means the tap started
		// nothing, as when a locked memo shows a password prompt instead.
		return shadowOf(list).peekNextStartedActivity() == null ? null : AppStart.next(list);
	}

	private static String text(Activity a, int id){
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Types the body into a new editor but does not save it; callers decide whether to click
	 * editDone.
	 */
	private Activity writeNewMemo(String body){
		list.findViewById(R.id.newmemo_button).performClick();
		Activity editor = AppStart.next(list);
		((TextView) editor.findViewById(R.id.memoEdit)).setText(body);
		return editor;
	}

	@Test
	public void newMemoIsSavedThenReopenedInEditorAndViewer() {
		Activity editor = writeNewMemo("Shopping\nmilk, eggs");
		editor.findViewById(R.id.editDone).performClick();
		assertTrue(editor.isFinishing());
		back();
		assertEquals(1, listView().getAdapter().getCount());
		// The first line of the body, "Shopping", must appear among the row texts.
		assertTrue(AppStart.texts(listView()).contains("Shopping"));

		Activity reopened = openFirst();
		assertTrue(reopened instanceof GRTMemoEditActivity);
		assertEquals("Shopping\nmilk, eggs", text(reopened, R.id.memoEdit));

		// commit() writes the setting at once, so the next tap on the same row opens the viewer
		// instead of the editor.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("grt_pref_viewmode", "2").commit();
		Activity viewer = openFirst();
		assertTrue(viewer instanceof GRTTextViewerActivity);
		assertTrue(AppStart.texts(viewer.getWindow().getDecorView()).contains("milk, eggs"));

		// started with no extras, the editor opens a new, empty memo
		Activity bare = Robolectric.buildActivity(GRTMemoEditActivity.class, new Intent(list, GRTMemoEditActivity.class)).setup().get();
		assertEquals("", text(bare, R.id.memoEdit));
		// A memo that was never saved offers no delete button.
		assertEquals(View.INVISIBLE, bare.findViewById(R.id.editDelete).getVisibility());
	}

	@Test
	public void categoryChosenInEditorSurvivesCategoriesScreen() {
		// The memo is stored with category 2, so finding 3 at the end shows the choice made in the
		// editor was kept.
		long id = memos.insertMemo("Note", "Note", null, 2);
		back();
		Activity editor = openFirst();
		editor.findViewById(R.id.choice).performClick();
		ListView choices = AppStart.latest().getListView();
		for(int i = 0; i < choices.getAdapter().getCount(); i++)
			if(choices.getAdapter().getItemId(i) == 3) choices.performItemClick(null, i, 3);
		shadowOf(editor).clickMenuItem(R.id.menu_memoedit_categories);
		// The request is peeked before next() so it can be handed back with the categories
		// screen's result below.
		Intent request = shadowOf(editor).peekNextStartedActivity();
		Activity cats = AppStart.next(editor);
		cats.findViewById(R.id.exitcat_button).performClick();
		// The result is delivered by hand to the editor, standing in for the return from the
		// categories screen, before the memo is saved.
		shadowOf(editor).receiveResult(request, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
		editor.findViewById(R.id.editDone).performClick();
		assertEquals(3, memos.getCategoryIndex(id));
	}

	@Test
	public void emptyMemoAsksBeforeLeaving() {
		Activity editor = writeNewMemo("");
		editor.findViewById(R.id.editDone).performClick();
		assertTrue(AppStart.dialogTexts(AppStart.latest()).contains(list.getString(R.string.alert_edit_nomemo)));
		// The neutral button dismisses the alert, and the editor must stay open.
		AppStart.clickLatest(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void passwordLocksMemoAndMasterPasswordOpensIt() {
		Activity editor = writeNewMemo("Bank\nPIN 1234");
		editor.findViewById(R.id.editPref).performClick();
		// An empty password is rejected with a toast, and the prompt is then used again with
		// "tea".
		AppStart.latestEdit().setText("");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.err_pwdempty), ShadowToast.getTextOfLatestToast());
		AppStart.latestEdit().setText("tea");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		editor.findViewById(R.id.editDone).performClick();
		back();

		// The memo is now locked, so tapping it starts nothing.
		assertNull(openFirst());
		AppStart.latestEdit().setText("coffee");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
		// A wrong password shows a toast and starts no activity.
		assertNull(shadowOf(list).peekNextStartedActivity());

		assertNull(openFirst());
		AppStart.latestEdit().setText("tea");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bank\nPIN 1234", text(AppStart.next(list), R.id.memoEdit));

		// master password from the settings screen, used once the setting is on
		shadowOf(list).clickMenuItem(R.id.menu_preferences);
		PreferenceActivity settings = (PreferenceActivity) AppStart.next(list);
		clickPreference(settings, "pref_mpwd");
		((TextView) AppStart.latest().findViewById(R.id.mpwd1)).setText("root");
		((TextView) AppStart.latest().findViewById(R.id.mpwd2)).setText("root");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		// The setting is switched on straight through the shared preferences, not through the
		// settings screen.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("pref_use_mpwd", true).commit();

		// "root" differs from the memo's own password "tea", yet it still opens the editor.
		assertNull(openFirst());
		AppStart.latestEdit().setText("root");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppStart.next(list) instanceof GRTMemoEditActivity);
	}

	@SuppressWarnings("deprecation")
	private static void clickPreference(PreferenceActivity settings, String key){
		// Calls the deprecated tree-click handler directly with the screen and the preference
		// found by key, then idles so the dialog or activity it starts is ready.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsOpenBackup() {
		shadowOf(list).clickMenuItem(R.id.menu_preferences);
		Activity settings = AppStart.next(list);
		assertTrue(settings instanceof NPSettingActivity);
		clickPreference((PreferenceActivity) settings, "pref_backup");
		assertTrue(AppStart.next(settings) instanceof GRTBackup);
	}

	@Test
	public void deleteAsksThenRemovesMemo() {
		memos.insertMemo("Old", "Old note", null, 1);
		back();
		Activity editor = openFirst();
		editor.findViewById(R.id.editDelete).performClick();
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		// Confirming the delete closes the editor and leaves the table empty.
		assertTrue(editor.isFinishing());
		assertEquals(0, memos.queryAll().getCount());
	}
}
