/*
 * Opens the single database file by its fixed name, at the version the caller passes.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

//----------------------------------------------------------
// The one database file; each BaseDbHelper creates its own table when it opens.
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "greentea.db";

	public DatabaseHelper( Context context, CursorFactory factory, int version ){
		super( context, DATABASE_NAME, factory, version );
	}

	/**
	 * Left empty: no tables are made here when the file is new.
	 */
	@Override
	public void onCreate( SQLiteDatabase db ){
	}

	/**
	 * Left empty, so a version change leaves existing tables and data as they are.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ){
	}
}
