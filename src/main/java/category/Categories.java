/*
 * Keeps the memo categories in one table, seeding it from the category_names array when the table
 * is first created. Lookups close their own cursors, while queryAll leaves its cursor open for the
 * caller to close. add, rename and delete each call ensureOpen(true), which sets the dirty flag
 * that hasChanged reports.
 */
package category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.UUID;

import database.BaseDbHelper;
import database.DatabaseHelper;
import jp.co.velvovik.greentea.notepad.R;

//----------------------------------------------------------
// Category table grt_cat. Ids 1 to 3 are the default categories; id 0 is the "all" entry of the
// memo list, which has no row.
public class Categories extends BaseDbHelper {

	public static final String TABLE_NAME = "grt_cat";
	public static final String DEFAULT_NAME = "All";

	/**
	 * Besides the _id key, the id column holds a random UUID set by add, and the two date columns
	 * hold millisecond times.
	 */
	public static String createCategoryTableSql( String tableName ){
		return "create table " + tableName
			+ "(_id integer primary key autoincrement, title text not null, "
			+ "create_date text, fix_date text, attribute integer, id text);";
	}

	public static String[] getNames( Context context ){
		return context.getResources().getStringArray( R.array.category_names );
	}

	public Categories( Context context, DatabaseHelper dbHelper ){
		super( dbHelper, TABLE_NAME );
		this.context = context;
	}

	//----------------------------------------------------------
	@Override
	public boolean createTable(){
		// If the CREATE fails, false leaves the table not ready and no defaults are added. The
		// seeding inserts go through add, so creating the table also sets the dirty flag.
		try {
			database().execSQL( createCategoryTableSql( tableName ) );
		} catch( Exception ex ) {
			ex.printStackTrace();
			return false;
		}
		for( String name : getNames( context ) )
			add( name );
		return true;
	}

	// The cursor comes back on its first row, as MemoBackup reads it.
	public Cursor queryAll(){
		Cursor c = database().query( tableName, null, null, null, null, null, "_id" );
		c.moveToFirst();
		return c;
	}

	public String getNameById( int id ){
		Cursor c = database().rawQuery( "select title from " + tableName + " where _id=?", new String[] { Integer.toString( id ) } );
		String name = c.moveToFirst() ? c.getString( 0 ) : null;
		c.close();
		return name;
	}

	/**
	 * Returns -1 when no title matches; titles are not unique, so with duplicates the first row
	 * returned wins.
	 */
	public int getIdByName( String name ){
		Cursor c = database().rawQuery( "select _id from " + tableName + " where title=?", new String[] { name } );
		int id = c.moveToFirst() ? c.getInt( 0 ) : -1;
		c.close();
		return id;
	}

	/**
	 * Position is a row index in _id order: with ids 1, 2 and 5, position 2 gives 5 and position 3
	 * gives -1.
	 */
	public int getIdAt( int position ){
		Cursor c = queryAll();
		int id = c.moveToPosition( position ) ? c.getInt( 0 ) : -1;
		c.close();
		return id;
	}

	//----------------------------------------------------------
	public long add( String name ){
		ContentValues values = new ContentValues();
		values.put( "title", name );
		values.put( "create_date", System.currentTimeMillis() );
		values.put( "attribute", 0 );
		values.put( "id", UUID.randomUUID().toString() );
		ensureOpen( true );
		return database().insert( tableName, null, values );
	}

	/**
	 * True only when a row with that id was changed.
	 */
	public boolean rename( int id, String name ){
		ContentValues values = new ContentValues();
		values.put( "title", name );
		values.put( "fix_date", System.currentTimeMillis() );
		ensureOpen( true );
		return database().update( tableName, values, "_id=?", new String[] { Integer.toString( id ) } ) > 0;
	}

	public boolean delete( int id ){
		ensureOpen( true );
		return database().delete( tableName, "_id=?", new String[] { Integer.toString( id ) } ) > 0;
	}

	public void refresh( boolean changed ){
		ensureOpen( changed );
	}

	public boolean hasChanged(){
		return isDirty();
	}

	//----------------------------------------------------------
	public CategoryAdapter createAdapter( Context context, int layout, int selectedId ){
		ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
		Cursor c = queryAll();
		for( boolean more = c.getCount() > 0; more; more = c.moveToNext() )
			items.add( new CategoryItem( c.getLong( c.getColumnIndexOrThrow( "_id" ) ), c.getString( c.getColumnIndexOrThrow( "title" ) ) ) );
		c.close();
		return new CategoryAdapter( context, layout, items, selectedId );
	}
}
