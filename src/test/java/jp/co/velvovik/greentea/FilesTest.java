/*
 * Exercises the file features end to end. Memos are exported as text files, shared through a send
 * intent and imported again, and full backups are exported, restored and imported through the
 * backup screen. Exports land in the public Documents folder created in start(). Several steps
 * finish later, so tests use AppStart.waitFor until a new toast or a new chooser dialog appears.
 * Choosers are driven by clicking the row whose text equals a file name. The ShadowXmlParse shadow
 * is installed for every test here.
 */
package jp.co.velvovik.greentea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.compat.throwable.ThrowableSuppressor;
import app.memo.db.CategoryTable;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import jp.co.velvovik.greentea.notepad.R;

/** Text export, share and import from the memo list; backup export, restore and import. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class FilesTest {
	private GRTMemoListActivity list;
	private MemoTable memos;
	private File docs;

	@Before
	public void start() throws Exception {
		// one storage root, as on a device: public folders lie under the external storage directory
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Exported files are expected in this folder.
		docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// The folder must exist before any export, or docs.list() would return null and the first
		// file count would throw.
		docs.mkdirs();
		list = AppStart.start();
		memos = (MemoTable) MemoDbManager.getTable(list, 1);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void chooseLatest(String name){
		ListView lv = AppStart.latest().getListView();
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			if(name.equals(lv.getAdapter().getItem(i))) lv.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * True only when the latest dialog is a new object, not the one captured before, and is an
	 * AlertDialog showing a list. This tells a freshly opened file chooser from earlier dialogs.
	 */
	private static boolean newChooser(Dialog before){
		Dialog d = ShadowDialog.getLatestDialog();
		return d != before && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null;
	}

	@Test
	public void textExportShareAndImport() throws Exception {
		long id = memos.insertMemo("Recipe", "Recipe\nboil water", null, 2);
		// This memo is locked with the encoded form of "pw"; the other memo has no password.
		long locked = memos.insertMemo("Safe", "Safe\ncode", MemoDbManager.encodeText("pw"), 2);

		list.onContextItemSelected(AppStart.contextItem(R.id.menu_exportmemo, 0, locked));
		AppStart.latestEdit().setText("wrong");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
		// A failed password check must not write any file.
		assertEquals(0, docs.list().length);

		list.onContextItemSelected(AppStart.contextItem(R.id.menu_exportmemo, 0, id));
		// On an unlocked memo, confirming the prompt writes exactly one file.
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		File[] out = docs.listFiles();
		assertEquals(1, out.length);
		// The name must be six digits, an underscore, the memo id, an underscore and the title,
		// ending in .txt.
		assertTrue(out[0].getName(), out[0].getName().matches("\\d{6}_" + id + "_Recipe\\.txt"));
		assertEquals("Recipe\nboil water", read(out[0]).trim());

		list.onContextItemSelected(AppStart.contextItem(R.id.menu_txt_share, 0, id));
		// getNextStartedActivity removes the intent from the queue, so a later call sees only the
		// next one started.
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Recipe\nboil water", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attached stream is a content URI whose authority is the package name plus
		// ".provider".
		assertEquals(list.getPackageName() + ".provider", stream.getAuthority());
		assertTrue(stream.getLastPathSegment().startsWith("NP_Share_"));

		AppStart.controller.pause().resume();
		ListView lv = list.findViewById(R.id.memolist_listvw);
		// The row order is not fixed, so the locked memo's position is taken as 0 or 1 by
		// comparing ids.
		int pos = lv.getAdapter().getItemId(0) == locked ? 0 : 1;
		list.onContextItemSelected(AppStart.contextItem(R.id.menu_txt_share, pos, locked));
		AppStart.latestEdit().setText("pw");
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Safe\ncode", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// The original memo is deleted, so the single match found after import can only come from
		// the file.
		memos.deleteMemo(id);
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(list).clickMenuItem(R.id.menu_memo_import);
		AppStart.waitFor(() -> newChooser(before));
		chooseLatest(out[0].getName());
		// The imported memo is found under category 1, although the exported memo was stored with
		// category 2.
		Cursor c = memos.queryByCategory(1, "boil water");
		assertEquals(1, c.getCount());
		c.close();
		// The expected toast is the success text prefixed with 1, matching the single memo found
		// above.
		assertEquals("1" + list.getString(R.string.txtimpt_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupExportRestoreAndImport() throws Exception {
		CategoryTable cats = memos.getCategoryTable();
		int travel = (int) cats.add("Travel");
		String pwd = MemoDbManager.encodeText("pw");
		memos.insertMemo("Trip", "Trip\nTokyo", pwd, travel);
		memos.insertMemo("Note", "Note\nplain", null, 1);

		shadowOf(list).clickMenuItem(R.id.menu_preferences);
		PreferenceActivity settings = (PreferenceActivity) AppStart.next(list);
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("pref_backup"));
		Activity backup = AppStart.next(settings);

		// The toast count is recorded first, because the export finishes later and a new toast
		// marks its end.
		int toasts = ShadowToast.shownToastCount();
		backup.findViewById(R.id.expBtn).performClick();
		AppStart.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		File[] xnp = docs.listFiles((d, n) -> n.endsWith(".xnp"));
		assertEquals(1, xnp.length);

		// Every memo and the Travel category are removed, so the restore has to bring all of them
		// back.
		Cursor all = memos.queryAll();
		while(all.moveToNext()) memos.deleteMemo(all.getLong(0));
		all.close();
		cats.delete(travel);

		backup.findViewById(R.id.rstrBtn).performClick();
		// The confirm dialog is captured so that waitFor can tell the chooser that follows apart
		// from it.
		Dialog confirm = ShadowDialog.getLatestDialog();
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		AppStart.waitFor(() -> newChooser(confirm));
		chooseLatest(xnp[0].getName());
		int before = ShadowToast.shownToastCount();
		// A second confirmation, after the file is chosen, starts the restore itself.
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		AppStart.waitFor(() -> ShadowToast.shownToastCount() > before);
		// Only the end of the toast is checked, since it may carry text in front of the done
		// message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(list.getString(R.string.bak_rstr_done)));

		// The table is fetched again so the checks read through a fresh object after the restore.
		memos = (MemoTable) MemoDbManager.getTable(list, 1);
		// The restored category keeps the id it had before it was deleted.
		assertEquals(travel, memos.getCategoryTable().getIdByName("Travel"));
		Cursor c = memos.queryByCategoryName("Travel", "Tokyo");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The stored password comes back as the same encoded string.
		assertEquals(pwd, c.getString(c.getColumnIndexOrThrow("passwd")));
		c.close();
		assertEquals(2, memos.queryAll().getCount());

		Dialog last = ShadowDialog.getLatestDialog();
		backup.findViewById(R.id.imprtBtn).performClick();
		AppStart.waitFor(() -> newChooser(last));
		int done = ShadowToast.shownToastCount();
		chooseLatest(xnp[0].getName());
		AppStart.waitFor(() -> ShadowToast.shownToastCount() > done);
		// Importing the same backup adds its two memos to the two already restored, giving four.
		assertEquals(4, memos.queryAll().getCount());
	}

	@Test
	public void suppressorAttachesAndNamesNullArgument() {
		Throwable cause = new Exception("cause");
		Throwable extra = new Exception("extra");
		new ThrowableSuppressor().addSuppressed(cause, extra);
		// The extra exception becomes the first suppressed entry of the cause.
		assertSame(extra, cause.getSuppressed()[0]);
		try {
			new ThrowableSuppressor().addSuppressed(cause, null);
			fail();
		} catch(NullPointerException e){
			// A null second argument throws NullPointerException whose message ends with
			// "exception".
			assertTrue(e.getMessage().endsWith("exception"));
		}
	}
}
