/*
 * Exercises the memo and category tables, the content provider and the master password store. Each
 * test inserts its own rows, then checks counts, columns and lookups after each rename, update and
 * delete, closing every cursor it reads.
 */
package jp.co.velvovik.greentea;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.MasterPasswordStore;
import app.memo.db.CategoryTable;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import jp.co.velvovik.greentea.db.memo.GRTMemoProvider;

/** Memos, categories and the master password through the tables and the content provider. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Context ctx;
	private MemoTable memos;
	private CategoryTable cats;

	@Before
	public void open() throws Exception {
		// Clears the handles that MemoDbManager keeps statically, so each test opens the database
		// anew instead of using a handle from an earlier test.
		AppStart.reset();
		ctx = RuntimeEnvironment.getApplication();
		memos = (MemoTable) MemoDbManager.getTable(ctx, 1);
		cats = memos.getCategoryTable();
	}

	/**
	 * Counts the rows and closes the cursor in one step.
	 */
	private static int count(Cursor c){
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void memoAndCategoryRoundTripRenameAndDelete() {
		// Category id 1 comes from the seeded category names.
		assertEquals("General", cats.getNameById(1));
		int cat = (int) cats.add("Travel");
		assertEquals(cat, cats.getIdByName("Travel"));
		long id = memos.insertMemo("Trip", "pack bags", null, cat);

		// The joined row carries the memo's title at column 0, its body at 1 and the category name
		// at 5.
		Cursor c = memos.queryWithCategory(id);
		assertEquals("Trip", c.getString(0));
		assertEquals("pack bags", c.getString(1));
		assertEquals("Travel", c.getString(5));
		c.close();

		assertTrue(cats.rename(cat, "Trips"));
		assertEquals("Trips", cats.getNameById(cat));
		assertEquals(-1, cats.getIdByName("Travel"));
		// The memo follows its category by id, so the new name finds it.
		assertEquals(1, count(memos.queryByCategoryName("Trips", null)));

		assertTrue(memos.updateMemo(id, "Trip", "pack bags and tickets", null, cat));
		assertEquals(1, count(memos.queryByBody("tickets")));

		assertTrue(cats.delete(cat));
		assertNull(cats.getNameById(cat));
		assertEquals(-1, cats.getIdByName("Trips"));
		assertTrue(memos.deleteMemo(id));
		assertEquals(0, count(memos.queryAll()));
	}

	@Test
	public void categoryFilterRules() {
		memos.insertMemo("a", "apple", null, 0);
		memos.insertMemo("b", "banana", null, 1);
		long cherry = memos.insertMemo("c", "cherry", null, 2);
		// "all" (0) lists every memo; category 1 also holds memos without a category
		assertEquals(3, count(memos.queryByCategory(0, null)));
		assertEquals(2, count(memos.queryByCategory(1, null)));
		assertEquals(1, count(memos.queryByCategory(2, null)));
		assertEquals(0, count(memos.queryByCategory(2, "apple")));
		// Memo a has no category, so it counts under category 1 and matches the word apple there.
		assertEquals(1, count(memos.queryByCategory(1, "apple")));
		// getCategoryIndex gives a memo's category, or -1 for an id that has no memo.
		assertEquals(2, memos.getCategoryIndex(cherry));
		assertEquals(-1, memos.getCategoryIndex(cherry + 1));
		// A null name with an empty word lists every memo.
		assertEquals(3, count(memos.queryByCategoryName(null, "")));
	}

	@Test
	public void providerServesRowsAndTables() {
		ContentResolver cr = ctx.getContentResolver();
		Uri memoUri = Uri.withAppendedPath(GRTMemoProvider.contentUri, "memo");
		Uri catUri = Uri.withAppendedPath(GRTMemoProvider.contentUri, "category");

		ContentValues v = new ContentValues();
		v.put("title", "Shop");
		v.put("body", "milk");
		Uri row = cr.insert(memoUri, v);
		long id = ContentUris.parseId(row);
		Cursor c = memos.queryById(id);
		// The provider insert is read back through the table, where column 2 holds the body.
		assertEquals("milk", c.getString(2));
		c.close();

		v.put("body", "milk, eggs");
		// An update on a row URI changes exactly that one row.
		assertEquals(1, cr.update(row, v, null, null));
		c = cr.query(row, new String[]{"body"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("milk, eggs", c.getString(0));
		c.close();
		assertEquals(1, count(cr.query(memoUri, null, "title=?", new String[]{"Shop"}, null)));

		ContentValues cv = new ContentValues();
		cv.put("title", "Hobby");
		long cat = ContentUris.parseId(cr.insert(catUri, cv));
		assertEquals(cat, cats.getIdByName("Hobby"));
		// The three seeded categories plus Hobby give four rows.
		assertEquals(4, count(cr.query(catUri, null, null, null, null)));
		assertEquals(1, cr.delete(ContentUris.withAppendedId(catUri, cat), null, null));
		assertEquals(-1, cats.getIdByName("Hobby"));

		memos.insertMemo("Other", "x", null, 1);
		// A table URI deletes by the caller's selection; the row URI below deletes by id.
		assertEquals(1, cr.delete(memoUri, "title=?", new String[]{"Other"}));
		assertEquals(1, cr.delete(row, null, null));
		assertEquals(0, count(memos.queryAll()));
	}

	@Test
	public void masterPasswordIsStoredEncodedAndUpdated() {
		MasterPasswordStore store = new MasterPasswordStore(ctx);
		store.open();
		// A fresh store holds no master key yet.
		assertNull(store.getMasterKey());
		String key = MasterPasswordStore.encodeMasterKey("secret");
		assertNotEquals("secret", key);
		// kept only as the one-way digest, like a memo password
		assertEquals(MemoDbManager.encodeText("secret"), key);
		long id = store.insertMaster(key, MemoDbManager.encodeText("secret"));
		assertEquals(key, store.getMasterKey());
		// The second value may be null when the master row is updated.
		assertTrue(store.updateMaster(id, MasterPasswordStore.encodeMasterKey("other"), null));
		assertEquals(MasterPasswordStore.encodeMasterKey("other"), store.getMasterKey());
		// An empty password encodes to null, not to a digest.
		assertNull(MasterPasswordStore.encodeMasterKey(""));
	}
}
