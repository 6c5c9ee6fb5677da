/*
 * Tests the memo list and the screens it opens, with two memos inserted before each test, one in
 * category 3 and one in category 2. Tests act through the category spinner, context menu items
 * built by AppStart.contextItem, option menu clicks and dialog buttons. They check the list
 * adapter, the intents and extras that were started, dialog texts or the stored rows. The
 * categories test also checks the result that screen returns and how deleting a category treats
 * its memos in the default mode and in mode 1.
 */
package jp.co.velvovik.greentea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import jp.co.velvovik.greentea.memoviewer.GRTTextViewerActivity;
import jp.co.velvovik.greentea.notepad.R;

/** The memo list behind the EULA: categories, context menu, search, about, and the categories screen. */
@RunWith(RobolectricTestRunner.class)
public class MemoListTest {
	private GRTMemoListActivity list;
	private MemoTable memos;
	/**
	 * Ids of the two memos inserted in start(), used to find rows and check the intents.
	 */
	private long work, home;

	@Before
	public void start() throws Exception {
		list = AppStart.start();
		memos = (MemoTable) MemoDbManager.getTable(list, 1);
		work = memos.insertMemo("Report", "quarterly report", null, 3);
		home = memos.insertMemo("Groceries", "milk and bread", null, 2);
		// Inserting rows directly does not refresh the list, so the activity is resumed before any
		// test reads it.
		resume();
	}

	private void resume(){
		AppStart.controller.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	private ListView listView(){
		return list.findViewById(R.id.memolist_listvw);
	}

	@Test
	public void spinnerFiltersByCategory() {
		assertEquals(2, listView().getAdapter().getCount());
		Spinner spinner = list.findViewById(R.id.category);
		assertEquals("All", spinner.getItemAtPosition(0).toString());
		spinner.setSelection(3); // Work
		ShadowLooper.idleMainLooper();
		// After filtering, only the Report memo is left.
		assertEquals(1, listView().getAdapter().getCount());
		assertTrue(AppStart.texts(listView()).contains("Report"));
		assertFalse(AppStart.texts(listView()).contains("Groceries"));
	}

	@Test
	public void addMemoOpensEditor() {
		list.findViewById(R.id.newmemo_button).performClick();
		Intent in = shadowOf(list).getNextStartedActivity();
		assertEquals(GRTMemoEditActivity.class.getName(), in.getComponent().getClassName());
		// The editor is started with memo_act set to 10 for a new memo.
		assertEquals(10, in.getIntExtra("memo_act", 0));
	}

	@Test
	public void contextMenuViewsEditsShowsPropertiesAndDeletes() {
		// The row order is not fixed, so the Report memo's position is found by comparing ids.
		int pos = listView().getAdapter().getItemId(0) == work ? 0 : 1;
		list.onContextItemSelected(AppStart.contextItem(R.id.menu_txt_view, pos, work));
		Intent in = shadowOf(list).getNextStartedActivity();
		assertEquals(GRTTextViewerActivity.class.getName(), in.getComponent().getClassName());
		// The viewer gets the memo id under p_tvmid, and the editor below under _id.
		assertEquals(work, in.getLongExtra("p_tvmid", -1));

		list.onContextItemSelected(AppStart.contextItem(R.id.menu_txt_edit, pos, work));
		in = shadowOf(list).getNextStartedActivity();
		assertEquals(GRTMemoEditActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(work, in.getLongExtra("_id", -1));

		list.onContextItemSelected(AppStart.contextItem(R.id.menu_proerty, pos, work));
		String props = AppStart.dialogTexts(AppStart.latest());
		assertTrue(props, props.contains("Report"));
		// The properties dialog shows both the title and the category name.
		assertTrue(props, props.contains("Work"));
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);

		list.onContextItemSelected(AppStart.contextItem(R.id.menu_delmemo, pos, work));
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		// After the confirmed delete, only the Groceries memo remains, both in the list and in the
		// table.
		assertEquals(1, listView().getAdapter().getCount());
		assertEquals(home, listView().getAdapter().getItemId(0));
		assertEquals(0, memos.queryById(work).getCount());
	}

	@Test
	public void searchListsMatchingMemos() {
		shadowOf(list).clickMenuItem(R.id.menu_memo_search);
		ShadowLooper.idleMainLooper();
		AppStart.latestEdit().setText("milk");
		// The search word matches only the body "milk and bread", so only Groceries may be listed.
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		Activity results = AppStart.next(list);
		assertTrue(results instanceof GRTSearchListActivity);
		String shown = AppStart.texts(results.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Groceries"));
		assertFalse(shown, shown.contains("Report"));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		shadowOf(list).clickMenuItem(R.id.menu_about);
		String about = AppStart.dialogTexts(AppStart.latest());
		assertTrue(about, about.contains(list.getString(R.string.app_name)));
		assertTrue(about, about.contains(list.getString(R.string.about_version)));
	}

	@Test
	public void categoriesScreenAddsRenamesAndDeletes() {
		list.findViewById(R.id.newmemo_button).performClick();
		Activity editor = AppStart.next(list);
		shadowOf(editor).clickMenuItem(R.id.menu_memoedit_categories);
		// The categories screen is reached through the editor's menu, as it is when editing a
		// memo.
		GRTCategoryListActivity cats = (GRTCategoryListActivity) AppStart.next(editor);
		ListView lv = cats.findViewById(R.id.catlist_listvw);
		cats.findViewById(R.id.newcat_button).performClick();
		AppStart.latestEdit().setText("Travel");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		// One category was added, so the count rises from three rows to four.
		assertEquals(4, lv.getAdapter().getCount());
		int travel = memos.getCategoryTable().getIdByName("Travel");
		assertTrue(travel > 3);

		// The new category is the fourth row, position 3, and tapping it opens the rename prompt.
		lv.performItemClick(null, 3, travel);
		ShadowLooper.idleMainLooper();
		AppStart.latestEdit().setText("Trips");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Trips", memos.getCategoryTable().getNameById(travel));

		long plan = memos.insertMemo("Plan", "route", null, travel);
		lv.performItemClick(null, 3, travel);
		// The neutral button starts the delete and the positive button confirms it.
		AppStart.clickLatest(DialogInterface.BUTTON_NEUTRAL);
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, memos.getCategoryTable().getIdByName("Trips"));
		assertEquals(3, lv.getAdapter().getCount());
		// In the default mode the memo that was in the deleted category now has index 0.
		assertEquals(0, memos.getCategoryIndex(plan));

		cats.findViewById(R.id.exitcat_button).performClick();
		Intent result = shadowOf(cats).getResultIntent();
		// The result reports the name given when the category was added, not the later rename.
		assertEquals("Travel", result.getStringExtra("newcat"));

		// mode 1 deletes the category alone: its memos keep their index
		int spare = (int) memos.getCategoryTable().add("Spare");
		long kept = memos.insertMemo("Kept", "kept", null, spare);
		Intent mode1 = new Intent(list, GRTCategoryListActivity.class).putExtra("catav_app", 1);
		// A second categories screen is built directly, with catav_app set to 1.
		lv = Robolectric.buildActivity(GRTCategoryListActivity.class, mode1).setup().get().findViewById(R.id.catlist_listvw);
		// Spare is the fourth row, position 3, since Trips was deleted above.
		lv.performItemClick(null, 3, spare);
		AppStart.clickLatest(DialogInterface.BUTTON_NEUTRAL);
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, memos.getCategoryTable().getIdByName("Spare"));
		assertEquals(spare, memos.getCategoryIndex(kept));
	}
}
