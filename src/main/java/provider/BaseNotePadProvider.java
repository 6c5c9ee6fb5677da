/*
 * Gives content-provider subclasses shared row operations on the memo database: each call names a
 * table, chooses between the caller's selection and the _id from the URI's last segment, and runs
 * the query. Writes then tell the content resolver that the URI changed.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.memo.db.MemoDbManager;

/**
 * Table access for the note pad's provider. A row URI (content://.../table/#) acts on the row
 * with that _id, a table URI on the given selection. Note that delete passes wholeTable, where
 * query and update pass byId.
 */
public abstract class BaseNotePadProvider extends ContentProvider {
	protected Uri baseUri;
	protected UriMatcher uriMatcher;

	/**
	 * Subclasses register their URIs here; onCreate calls it once.
	 */
	protected abstract void addUris(UriMatcher matcher);

	@Override
	public boolean onCreate() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		addUris(uriMatcher);
		return true;
	}

	private SQLiteDatabase database() {
		return MemoDbManager.getDatabase(getContext());
	}

	/**
	 * Takes the id from the last path segment: .../memo/7 gives {"7"}.
	 */
	private static String[] rowArgs(Uri uri) {
		return new String[] { Long.toString(ContentUris.parseId(uri)) };
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	protected Cursor queryRows(String table, boolean byId, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// With byId set, the caller's selection and arguments are replaced, not combined.
		if (byId) {
			selection = "_id=?";
			selectionArgs = rowArgs(uri);
		}
		Cursor cursor = database().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets cursors on this URI refresh when a later write calls notifyChange on it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	protected Uri insertRow(String table, Uri uri, ContentValues values) {
		long id = database().insert(table, null, values);
		// A failed insert returns null and sends no change notice.
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	protected int updateRows(String table, boolean byId, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		if (byId) {
			selection = "_id=?";
			selectionArgs = rowArgs(uri);
		}
		int count = database().update(table, values, selection, selectionArgs);
		// Notifies even when no row was updated.
		notifyChange(uri);
		return count;
	}

	protected int deleteRows(String table, boolean wholeTable, Uri uri,
			String selection, String[] selectionArgs) {
		// This flag reads the opposite way to byId: false deletes by the URI's id, and true uses
		// the caller's selection, where a null selection deletes every row.
		if (!wholeTable) {
			selection = "_id=?";
			selectionArgs = rowArgs(uri);
		}
		int count = database().delete(table, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}
}
