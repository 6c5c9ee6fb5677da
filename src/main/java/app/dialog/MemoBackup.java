/*
 * Exports all memos and categories to an XML file whose NP root holds a catdb element and then a
 * memodb element, and reads such files back. exportMemos writes categories through
 * writeCategories, then one element per memo row. Reading goes through XmlBackupReader, which
 * receives this object as its handler, so process gets each parsed record. The directWrite field,
 * set by importMemos or restoreMemos before reading begins, decides where a memo goes.
 * restoreMemos fills the temporary tables tmp_category and tmp_memo and then renames them over the
 * live tables, so a restore replaces the data instead of merging it.
 */
package app.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateFormat;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Random;

import category.Categories;
import app.memo.db.CategoryTable;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import jp.co.velvovik.greentea.GRTMemoEditActivity;
import jp.co.velvovik.greentea.GRTMemoListActivity;

import org.xmlpull.v1.XmlSerializer;

public class MemoBackup implements MemoHandler{
	public MemoBackup() {
	}
	/**
	 * Returns the number of memos written, 0 when there are none, -2 when writing categories
	 * fails, and -1 on any exception; a null file selects defaultExportFile.
	 */
	static public int exportMemos(Context context_, File outputFile_){
		MemoTable mt = (MemoTable) MemoDbManager.getTable(context_,1);
		Cursor cursor = null;
		FileWriter fw = null;
		CategoryTable ct = mt.getCategoryTable();
		long cts = System.currentTimeMillis();
		try
		{
			cursor = mt.queryAll();
			// The writer is opened only after this check, so an empty memo table creates no file.
			if( cursor.getCount()==0){
				cursor.close();
				return 0;
			}
			int bodyIdx = cursor.getColumnIndexOrThrow("body");
			int titleIdx = cursor.getColumnIndexOrThrow("title");
			int passwdIdx = cursor.getColumnIndexOrThrow("passwd");
			int catIdx = cursor.getColumnIndexOrThrow("catidx");
			int createIdx = cursor.getColumnIndexOrThrow("create_date");
			int fixIdx = cursor.getColumnIndexOrThrow("fix_date");
			int attrIdx = cursor.getColumnIndexOrThrow("attribute");
			int idIdx   = cursor.getColumnIndexOrThrow("id");

			String passwd,body,title,idstr;
			int catidx;
			long createDate,fixDate,attr;
			Memo memo = new Memo();
			XmlSerializer serializer = Xml.newSerializer();
			if (outputFile_ == null){
				outputFile_ = defaultExportFile(context_);
			}
			fw = new FileWriter(outputFile_);
			
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(fw);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("","NP");
			
			// writeCategories returns 0 and writes no catdb element when there are no categories,
			// and the export continues; on -2 the finally block still closes the writer.
			int rc = writeCategories(ct,serializer);
			if(rc<0)
				return -2;
			int c = 0;
			cursor.moveToFirst();
			Random rd = new Random(System.currentTimeMillis());
			serializer.startTag("","memodb");
			do{
				passwd = cursor.getString(passwdIdx);
				body   = cursor.getString(bodyIdx);
				title  = cursor.getString(titleIdx);
				catidx = cursor.getInt(catIdx);
				createDate = cursor.getLong(createIdx);
				fixDate    = cursor.getLong(fixIdx);
				attr       = cursor.getLong(attrIdx);
				idstr      = cursor.getString(idIdx);
				
				// Memos without a creation date all receive the same export start time.
				if( createDate==0) createDate = cts;
				String cstr = ct.getNameById(catidx);
				// The shift happens in int before widening, so only the low 16 bits of the random
				// value survive, and the result can be negative; for example 0x00012345 becomes
				// 0x23450000, and OR with idMask gives 0x23450100.
				long mid = rd.nextInt() << 16;
				mid |= idMask;
				if(passwd!=null && passwd.length()>0){
					body = Memo.packPasswordAndBody(body, passwd);
					// the lowest bit marks a memo that carries a password
					mid |= 1L;
				}
				memo.setAll(body, title, cstr, catidx, createDate, fixDate, attr, idstr, Long.toString(mid));
				memo.writeXml(serializer);
				c++;
			}
			while(cursor.moveToNext());
			serializer.endTag("","memodb");
			serializer.endTag("","NP");
			serializer.endDocument();
			serializer.flush();
			return c;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The finally block also runs on the early returns, so the cursor and writer are
			// closed on every path.
			if(cursor!=null) cursor.close();
			if(fw!=null)
				try {
					fw.close();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
		}
		return -1;
	}

	/**
	 * Returns the number of category rows read, 0 without a catdb tag when there are none, or -1
	 * on error; rows that writeXml skips for a bad id or title are still counted.
	 */
	static protected int writeCategories(CategoryTable ct, XmlSerializer dstNode) {
		Cursor cursor=null;
		int rc=0;
		try{
			cursor = ct.queryAll();
			if(cursor.getCount()==0) {
				cursor.close();
				return  0;
			}
			dstNode.startTag("","catdb");
			int idIdx    = cursor.getColumnIndexOrThrow("_id");
			int titleIdx = cursor.getColumnIndexOrThrow("title");
			int createIdx= cursor.getColumnIndexOrThrow("create_date");

			int fixIdx   = cursor.getColumnIndexOrThrow("fix_date");
			int attrIdx  = cursor.getColumnIndexOrThrow("attribute");
			int idStrIdx= cursor.getColumnIndexOrThrow("id");

			long catId;
			long cts,fts,attr;
			String title,idstr;
			CategoryRecord catRec = new CategoryRecord();
			do{
				catId = cursor.getLong(idIdx);
				cts   = cursor.getLong(createIdx);
				fts   = cursor.getLong(fixIdx);
				title = cursor.getString(titleIdx);
				attr  = cursor.getLong(attrIdx);
				idstr = cursor.getString(idStrIdx);
				catRec.assign(catId,title,cts,fts,attr,idstr);
				catRec.writeXml(dstNode);
				rc++;
			}while(cursor.moveToNext());
			dstNode.endTag("","catdb");
			return rc;
		}catch(Exception e){e.printStackTrace(); }
		finally {  if(cursor!=null) cursor.close();  }
		return -1;
	}

	/**
	 * Tries <date>.xnp first, then <date>-1.xnp through <date>-100.xnp, and finally the date
	 * followed by the current milliseconds; for example, if the first two names exist,
	 * <date>-2.xnp is returned.
	 */
	public static File defaultExportFile(Context context_) {
		File tdir = GRTMemoListActivity.getAppDirectory(context_);
		String ts = (String) DateFormat.format("yyyyMMdd", Calendar.getInstance());
		String s = tdir.getAbsolutePath();
		File path = new File(s + "/" + ts + ".xnp");
		if (!path.exists()) return path;
		path = null;
		for (int i = 1; i < 101; i++) {
			tdir = new File(s + "/" + ts + "-" + i + ".xnp");
			if (!tdir.exists()) {
				path = tdir;
				break;
			}
		}
		if (path == null) {
			path = new File(s + "/" + ts + System.currentTimeMillis() + ".xnp");
		}
		return path;
	}


	/**
	 * Sets bit 8 (256) in every exported memo id, while bit 0 separately marks a memo that has a
	 * password.
	 */
	public static int idMask = 1 << 8;
	/**
	 * This is instance state shared by process, so each read must run after its caller has set the
	 * mode.
	 */
	protected boolean directWrite=true;

	@Override
	public int process(Record record_, Object target_) {
		int rc = 0;
		if (record_ instanceof Memo) {
			Memo memo = (Memo) record_;
			memo.unlock();
			String body = memo.getBody();
			String title = GRTMemoEditActivity.makeTitle(body);
			// The direct path inserts only a title regenerated from the body, the body and the
			// keys; the record's stored title, category and dates are not used.
			if (directWrite) {
				MemoTable memoTable = (MemoTable) target_;
				memoTable.insertMemo(title, body, memo.getKeys(), 1);
			} else {
				SQLiteDatabase db_ = (SQLiteDatabase) target_;
				long catidx = memo.getCategoryIndexValue();
				ContentValues values = new ContentValues();
				values.put("title", memo.title);
				values.put("body", memo.body);
				values.put("catidx", catidx);
				values.put("create_date", memo.getCreateDate());
				values.put("fix_date", memo.getFixDate());
				String key = memo.getKeys();
				if (key != null) values.put("passwd", key);
				db_.insert("tmp_memo", null, values);
			}
		} else if (record_ instanceof CategoryRecord) {
			SQLiteDatabase db = (SQLiteDatabase) target_;
			CategoryRecord catnode = (CategoryRecord) record_;
			// A category counts as a duplicate when both its title and its id string match;
			// duplicates are skipped with -2.
			String sql = "select _id from tmp_category where title=? and id=?";

			Cursor cursor = db.rawQuery(sql, new String[]{catnode.title, catnode.idString});
			cursor.moveToFirst();
			boolean exists = cursor.getCount() > 0;
			cursor.close();
			if (!exists) {
				sql = "insert into tmp_category(_id,title,attribute,id)values(?,?,?,?);";
				SQLiteStatement stmt = db.compileStatement(sql);
				// The exported _id is kept so that the catidx values stored with restored memos
				// can still refer to it.
				stmt.bindLong(1, catnode.catId);
				stmt.bindString(2, catnode.title);
				stmt.bindLong(3, catnode.attribute);
				stmt.bindString(4, catnode.idString);
				stmt.execute();
				stmt.close();
			} else rc = -2;
		} else rc = -1;
		return rc;
	}

	/**
	 * Appends memos to the live memo table without removing existing ones; a null file reads
	 * nothing and returns 0.
	 */
	public int importMemos(Context context_, File file_){
		int rc=0;
		MemoTable mt = (MemoTable)MemoDbManager.getTable(context_,1);
		if( file_!=null) {
			directWrite=true;
			XmlBackupReader xmlBackupReader = new XmlBackupReader(file_);
			rc = xmlBackupReader.readMemos(this, mt);
		}
		return rc;
	}

	public int restoreMemos(Context context_, File file_) {
		directWrite = false;
		XmlBackupReader xmlBackupReader = new XmlBackupReader(file_);
		SQLiteDatabase db = MemoDbManager.getDatabase(context_);
		int rc=0,catCnt,memoCnt;
		// read into temporary tables first, then swap them in for the live ones
		try{
			// Dropping fails when the table is absent, and that failure is ignored so the create
			// below can proceed.
			db.execSQL("drop table tmp_category");
		}catch(Exception e) {  }
		try{
			db.execSQL(Categories.createCategoryTableSql("tmp_category"));
			catCnt = xmlBackupReader.readCategories(this,db);
		}catch(SQLException se){ se.printStackTrace(); return -1; }
		try{
			db.execSQL("drop table tmp_memo");
		}catch(Exception e) {  }
		try{
			db.execSQL(MemoTable.createTableSql("tmp_memo"));
			memoCnt = xmlBackupReader.readMemos(this,db);
			// The category table is replaced only when at least one category was read; the memo
			// table is replaced when any memo or category was read, so a file with categories but
			// no memos leaves an empty memo table and returns 0.
			if(catCnt>0){
				db.execSQL("drop table "+Categories.TABLE_NAME);
				db.execSQL("alter table tmp_category rename to "+Categories.TABLE_NAME);
			}
			rc = memoCnt;
			if( rc>0 || catCnt>0) {
				db.execSQL("drop table " + MemoTable.MEMO_TABLE_NAME);
				db.execSQL("alter table tmp_memo rename to " + MemoTable.MEMO_TABLE_NAME);
			}
		}catch(SQLException se){ se.printStackTrace(); return -1; }
		return rc;
	}
}
