/*
 * Exposes the memo and category tables through a content provider. It maps each URI to the table
 * name grt_memo or grt_cat and hands the work to the base class's row helpers along with a
 * bStartNum flag. Codes 1 and 5 match the memo and category collections; 11 and 15 match a single
 * row whose path ends in a numeric id.
 */
package jp.co.velvovik.greentea.db.memo;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import provider.BaseNotePadProvider;

import app.memo.db.MemoDbManager;

public class GRTMemoProvider extends BaseNotePadProvider {
	public static final Uri contentUri = Uri.parse("content://jp.co.velvovik.greentea.db.npprovider/");
	
	@Override
	protected void addUris(UriMatcher matcher){
		// Besides registering the patterns, this records baseUri and calls
		// MemoDbManager.ensureTables with the provider's context.
		baseUri = contentUri;
		
		matcher.addURI("jp.co.velvovik.greentea.db.npprovider", "memo", 1);
		matcher.addURI("jp.co.velvovik.greentea.db.npprovider", "category", 5);
		matcher.addURI("jp.co.velvovik.greentea.db.npprovider", "memo/#", 11);
		matcher.addURI("jp.co.velvovik.greentea.db.npprovider", "category/#", 15);
		MemoDbManager.ensureTables(getContext(), 1);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = null;
		boolean bStartNum = false;
		
		// Here bStartNum is true for the collection codes 1 and 5, the reverse of query and
		// update, which set it for 11 and 15; an unmatched URI passes a null table.
		switch (uriMatcher.match(uri)) {
		case 11:
			table = "grt_memo";
			break;
		case 1:
			bStartNum = true;
			table = "grt_memo";
			break;
		case 5:
			bStartNum = true;
			table = "grt_cat";
			break;
		case 15:
			table = "grt_cat";
			break;
		}
		
		return deleteRows(table, bStartNum, uri, selection, selectionArgs);
	}
	
	@Override
	public String getType(Uri uri) {
		// Memo and category URIs each map to their own type string; unknown URIs give null.
		switch (uriMatcher.match(uri)) {
		case 1:
		case 11:
			return "jp.co.velvovik.greentea.db.npprovider.memodb";
		case 5:
		case 15:
			return "jp.co.velvovik.greentea.db.npprovider.categorydb";
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = null;
		
		// Only collection URIs pick a table here; a single-row URI leaves table null for
		// insertRow.
		switch (uriMatcher.match(uri)) {
		case 1:
			table = "grt_memo";
			break;
		case 5:
			table = "grt_cat";
			break;
		}
		
		return insertRow(table, uri, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder) {
		String table = null;
		boolean bStartNum = false;
		
		switch (uriMatcher.match(uri)) {
		case 11:
			bStartNum = true;
			table = "grt_memo";
			break;
		case 1:
			table = "grt_memo";
			break;
		case 5:
			table = "grt_cat";
			break;
		case 15:
			bStartNum = true;
			table = "grt_cat";
			break;
		}
		
		return queryRows(table, bStartNum, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = null;
		boolean bStartNum = false;
		
		switch (uriMatcher.match(uri)) {
		case 11:
			bStartNum = true;
			table = "grt_memo";
			break;
		case 1:
			table = "grt_memo";
			break;
		case 5:
			table = "grt_cat";
			break;
		case 15:
			bStartNum = true;
			table = "grt_cat";
			break;
		}
		
		return updateRows(table, bStartNum, uri, values, selection, selectionArgs);
	}
}
