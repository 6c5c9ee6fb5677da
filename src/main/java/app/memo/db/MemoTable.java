/*
 * Wraps the grt_memo table: it builds the schema, inserts, updates and deletes rows, and runs the
 * list queries. open links it to the category table from MemoDbManager, which queryByCategoryName
 * uses to turn a category name into an index. The write methods call ensureOpen(true) first, and
 * the caller must close the cursors that are returned.
 */
package app.memo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import database.BaseDbHelper;
import database.DatabaseHelper;

//----------------------------------------------------------
public class MemoTable extends BaseDbHelper {

	public static final String MEMO_TABLE_NAME = "grt_memo";

	private ArrayAdapter<String> nameAdapter = null;
	private CategoryTable categoryTable;

	public static String createTableSql( String tableName ){
		StringBuilder sb = new StringBuilder();

		sb.append( "create table " ).append( tableName )
			.append( "(_id integer primary key autoincrement ," ) //Do not modify
			.append( "title text not null, " ) //Do not modify
			.append( "body text not null," ) //Do not modify
			.append( "passwd text, " ) //extensions
			.append( "create_date text,fix_date text, " ) //Do not modify
			.append( "attribute integer, " ) //Do not modify
			.append( "category text, " ) //Do not modified
			.append( "id text, " ) //Do not modified
			.append( "catidx integer" ) //Do not modified
			.append( ");" ); //Do not modify

		return sb.toString();
	}

	public MemoTable( Context context, DatabaseHelper dbHelper ){
		super( dbHelper, MEMO_TABLE_NAME );

		this.context = context;

	}

	//---------------------------------------------------------------------
	@Override
	public boolean createTable(){
		// Returns false instead of throwing when execSQL fails, for example when the table already
		// exists.
		boolean ret = true;

		try {
			database().execSQL( createTableSql( MEMO_TABLE_NAME ) );
		} catch( Exception ex ) {
			ex.printStackTrace();
			ret = false;
		}

		return ret;

	}

	//---------------------------------------------------------------------
	@Override
	public boolean open(){
		super.open();

		// Goes through MemoDbManager so the cached category table is shared; the cast relies on id
		// 5 returning a CategoryTable.
		categoryTable = (CategoryTable) MemoDbManager.getTable( context, 5 );

		return true;
	}
	//==========================================================
	public CategoryTable getCategoryTable(){
		return categoryTable;
	}

	//----------------------------------------------------------
	public long insertMemo( String subj, String body, String passwd, int catIdx ){

		ContentValues initialValues = new ContentValues();
		initialValues.put( "title", subj );
		initialValues.put( "body", body );
		initialValues.put( "catidx", catIdx );
		// Times are milliseconds since the epoch, stored in the text-typed date columns.
		initialValues.put( "create_date", System.currentTimeMillis() );

		// With a null password the column is left NULL.
		if( passwd != null )
			initialValues.put( "passwd", passwd );

		ensureOpen( true );
		// Returns the new row id, or -1 when SQLite reports an error.
		return database().insert( MEMO_TABLE_NAME, null, initialValues );

	}

	//----------------------------------------------------------
	public boolean deleteMemo( long rowId ){
		ensureOpen( true );
		return database().delete( MEMO_TABLE_NAME, "_id=" + rowId, null ) > 0;
	}

	//==========================================================
	public Cursor queryAll(){
		return queryByBody( null );
	}

	//----------------------------------------------------------
	public Cursor queryByBody( String body ){
		String sql;
		String[] args = null;

		// Null or empty text means no filter; otherwise it is bound as a LIKE pattern, so "tea"
		// becomes "%tea%" and any % or _ typed in act as wildcards.
		if( body == null || body.length() == 0 ){
			sql = "select * from " + MEMO_TABLE_NAME;
		} else {
			sql = "select * from " + MEMO_TABLE_NAME + " where body LIKE ?";
			args = new String[] { "%" + body + "%" };
		}

		return database().rawQuery( sql, args );
	}

	//----------------------------------------------------------
	public Cursor queryById( long memoId ){
		Cursor cursor = database().query( true, MEMO_TABLE_NAME, new String[] {
			"_id", "title", "body", "passwd", "create_date", "category", "catidx", }, "_id=" + memoId, null, null, null, null, null );

		if( cursor != null ){
			// The cursor is moved to the first row if there is one; the caller must still check it
			// and close it.
			cursor.moveToFirst();
		}

		return cursor;
	}

	//==========================================================
	public int getCategoryIndex( long memoId ){
		Cursor cursor = database().query( true, MEMO_TABLE_NAME, new String[] {
			"_id", "title", "body", "passwd", "create_date", "category", "catidx", }, "_id=" + memoId, null, null, null, null, null );

		int catIdx = -1;
		if( cursor != null ){
			if( cursor.moveToFirst() )
				catIdx = cursor.getInt( 6 );
			cursor.close();
		}

		return catIdx;
	}

	//----------------------------------------------------------
	public Cursor queryWithCategory( long memoId ){
	    StringBuffer sqlbuf = new StringBuffer( "select" );
	    sqlbuf.append(" " + MEMO_TABLE_NAME + ".title");
	    sqlbuf.append("," + MEMO_TABLE_NAME + ".body");
	    sqlbuf.append("," + MEMO_TABLE_NAME + ".catidx");
	    sqlbuf.append("," + MEMO_TABLE_NAME + ".passwd");
	    sqlbuf.append("," + MEMO_TABLE_NAME + ".create_date");
	    sqlbuf.append(",grt_cat.title");
	    sqlbuf.append(" from " + MEMO_TABLE_NAME + ",grt_cat where " + MEMO_TABLE_NAME + "._id=" + memoId);
	    // With an inner join, a memo whose catidx has no grt_cat row gives an empty cursor. The
	    // columns come back as title, body, catidx, passwd, create_date and the category title.
	    sqlbuf.append(" and grt_cat._id=" + MEMO_TABLE_NAME + ".catidx");

	    Cursor cursor = database().rawQuery( sqlbuf.toString(), null );
		if( cursor != null ){
			cursor.moveToFirst();
		}

		return cursor;
	}

	//----------------------------------------------------------
	public Cursor queryByCategory( int catIdx, String body ){

		// Zero or a negative index means all categories and falls back to queryByBody.
		if( catIdx > 0 ){
			String sql;
			String[] args = null;
			String idxCondition = null;

			// Category 1 also gathers memos with catidx 0 or below: catIdx 1 gives "catidx<=1",
			// catIdx 3 gives "catidx=3".
			if( catIdx == 1 )
				idxCondition = "catidx<=" + catIdx;
			else
				idxCondition = "catidx=" + catIdx;

			if( body == null || body.length() == 0 ){
				sql = "select * from " + MEMO_TABLE_NAME + " where " + idxCondition;
			} else {
				args = new String[] { "%" + body + "%" };
				sql = "select * from " + MEMO_TABLE_NAME + " where body like ? and " + idxCondition;
			}

			return database().rawQuery( sql, args );

		} else
			return queryByBody( body );
	}
	//----------------------------------------------------------
	public Cursor queryByCategoryName( String catName, String body ){
		int catIdx = 0;

		// With no name catIdx stays 0, which queryByCategory treats as all categories.
		if( catName != null && catName.length() > 0 ){
			catIdx = getCategoryHelper().getIdByName( catName );
		}

		return queryByCategory( catIdx, body );
	}

	//----------------------------------------------------------
	public CategoryTable getCategoryHelper(){
		return categoryTable;
	}

	//----------------------------------------------------------
	public boolean updateMemo( long memoId, String subj, String body, String passwd, int category ){

		ContentValues args = new ContentValues();
		args.put( "title", subj );
		args.put( "body", body );
		args.put( "catidx", category );
		args.put( "fix_date", System.currentTimeMillis() );

		// A null password keeps the stored passwd; fix_date is refreshed on every update.
		if( passwd != null )
			args.put( "passwd", passwd );

		ensureOpen( true );
		int cnt = database().update( MEMO_TABLE_NAME, args, "_id=" + memoId, null );
		return cnt > 0;

	}

	//----------------------------------------------------------
	public boolean moveMemosToCategory( long oldIdx, long newIdx ){

		ContentValues args = new ContentValues();
		args.put( "catidx", newIdx );

		ensureOpen( true );
		// Moves every memo in the old category at once; false means no memo had that index.
		int cnt = database().update( MEMO_TABLE_NAME, args, "catidx=" + oldIdx, null );
		return cnt > 0;

	}

}
