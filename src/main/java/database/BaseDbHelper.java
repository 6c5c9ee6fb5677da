/*
 * Base for one table on the shared database: open gets a writable database, checks sqlite_master
 * for the table, and calls the subclass's createTable only when the table is missing. Subclasses
 * call ensureOpen before writes and database() for queries.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.memo.db.MemoDbManager;

//----------------------------------------------------------
// One table of the database: created on the first open, marked dirty by every write.
public abstract class BaseDbHelper {

	protected String tableName;
	protected Context context;

	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Caches the table check, so only the first open queries sqlite_master; setTablesReady(false)
	 * forces a recheck.
	 */
	private boolean tablesReady = false;
	private boolean dirty = false;

	public BaseDbHelper( Context context, String tableName ){
		this( MemoDbManager.getDbHelper( context ), tableName );
		this.context = context;
	}

	public BaseDbHelper( DatabaseHelper dbHelper, String tableName ){
		this.dbHelper = dbHelper;
		this.tableName = tableName;
	}

	public abstract boolean createTable();

	//----------------------------------------------------------
	public boolean open(){
		db = dbHelper.getWritableDatabase();
		if( !tablesReady ){
			Cursor c = db.rawQuery( "select name from sqlite_master where type='table' and name=?", new String[] { tableName } );
			tablesReady = c.getCount() > 0;
			c.close();
			if( !tablesReady )
				tablesReady = createTable();
		}
		return tablesReady;
	}

	/**
	 * Reopens only when there is no open handle; with markDirty false it only reopens.
	 */
	public void ensureOpen( boolean markDirty ){
		if( db == null || !db.isOpen() )
			open();
		if( markDirty )
			dirty = true;
	}

	/**
	 * Gets the database without the table check that open makes, so a missing table is not created
	 * here.
	 */
	public SQLiteDatabase database(){
		if( db == null )
			db = dbHelper.getWritableDatabase();
		return db;
	}

	public SQLiteDatabase getDatabase(){
		return database();
	}

	public void setTablesReady( boolean ready ){
		tablesReady = ready;
	}

	public void setTableName( String name ){
		tableName = name;
	}

	public void setDirty( boolean flag ){
		dirty = flag;
	}

	public boolean isDirty(){
		return dirty;
	}
}
