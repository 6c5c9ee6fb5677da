/*
 * Keeps one process-wide database helper, database and pair of table objects in static fields.
 * They are created lazily on first request from the application context, so no activity is held.
 * getTable caches the memo and category tables, and opening the memo table itself requests the
 * category table through getTable.
 */
package app.memo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.BaseDbHelper;
import database.DatabaseHelper;
import util.DialogUtil;

//----------------------------------------------------------
// Table ids: 1 = memo table, 5 = category table
public class MemoDbManager {

	private static DatabaseHelper dbHelper;
	private static SQLiteDatabase database;

	public static MemoTable memoTable;
	public static CategoryTable categoryTable;

	private static void openDatabase( Context context ){
		Context c = context.getApplicationContext();

		if( dbHelper == null ){
			dbHelper = new DatabaseHelper( c, null, 1 );
			database = dbHelper.getWritableDatabase();
		}
	}
	public static SQLiteDatabase getDatabase( Context context ){
		// getDbHelper opens the helper and the writable database together, so database is filled
		// as a side effect.
		if( database == null )
			getDbHelper( context );

		return database;
	}

	public static DatabaseHelper getDbHelper( Context context ){
		Context c = context.getApplicationContext();
		if( dbHelper == null )
			openDatabase( c );

		return dbHelper;
	}

	public static BaseDbHelper getTable( Context context, int whichTable ){

		Context c = context.getApplicationContext();
		if( dbHelper == null )
			openDatabase( c );

		if( whichTable == 1 ){
			if( memoTable == null ){
				memoTable = new MemoTable( c, dbHelper );
				memoTable.open();
			}
			return memoTable;
		} else if( whichTable == 5 ){
			if( categoryTable == null ){
				categoryTable = new CategoryTable( c, dbHelper );
				categoryTable.open();
			}
			return categoryTable;
		}

		// Any id other than 1 or 5 returns null.
		return null;
	}

	public static int ensureTables( Context context, int which ){

		Context c = context.getApplicationContext();
		if( dbHelper == null )
			openDatabase( c );

		if( which == -1 || which == 1 ){
			if( memoTable == null ){
				// These instances are opened but not cached, so a later getTable builds its own;
				// the method always returns 0.
				new MemoTable( c, dbHelper ).open();
			}
		}

		if( which == -1 || which == 5 ){
			if( categoryTable == null ){
				new CategoryTable( c, dbHelper ).open();
			}
		}

		return 0;
	}

	public static String encodeText( String text ){
		return DialogUtil.encode( text );
	}


}
