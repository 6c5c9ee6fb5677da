/*
 * Keeps the master password in the t_npsys table through BaseDbHelper, as a row with type 1.
 * insertMaster and updateMaster both write the encoded password and key along with a packed
 * version number and a millisecond timestamp. queryMaster returns every type-1 row, and
 * getMasterKey reads a column of the first such row. Callers open the store before querying, as
 * the password dialog does.
 */
package app.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.memo.db.MemoDbManager;
import database.BaseDbHelper;

public class MasterPasswordStore extends BaseDbHelper {
    public MasterPasswordStore(Context context_) {
		super(context_,"t_npsys");
	}

	// the one-way stored form of the password, as MemoDbManager encodes it
	public static String encodeMasterKey(String passwd_){
        String rc = null;
        if( passwd_ !=null && passwd_.length()>0){
            rc = MemoDbManager.encodeText(passwd_);
        }
        return rc;
    }
    @Override
	public boolean createTable(){
    	boolean res = false;
    	String sql;
    	try{
    		sql = "create table " + tableName + " ("
    			+	"_id integer primary key autoincrement, "
    			+ "type integer, master text, master_key text,"+
    				"create_date text,"+
    				"fix_date text, ver integer, attr integer,"+
    				"val integer,rsrv text);";
    		getDatabase().execSQL(sql);
    		res = true;
    	}catch(Exception ex){
    	}
    	return res;
    }
    public long insertMaster(String pwd,String masterKey){
    	ContentValues values = new ContentValues();
    	values.put("master", pwd);
        values.put("master_key",masterKey);
    	values.put("type", 1);
        int ver=1;
        // The version packs 1.1.1 into bytes: (1<<16)|(1<<8)|1 = 65536+256+1 = 65793.
        ver = ver << 16; ver |= 1 << 8; ver |= 1;
        values.put("ver",ver);
    	long now = System.currentTimeMillis();
    	// The create and fix dates receive the same current time in milliseconds.
    	values.put("create_date", now);
    	values.put("fix_date", now);
    	this.setTablesReady(true);
		return getDatabase().insert("t_npsys",null,values);
    }
    public Cursor queryMaster(){
    	String sql = "select * from t_npsys where type=1";
    	return getDatabase().rawQuery(sql,null);
    }
    public String getMasterKey(){
        Cursor cursor = queryMaster();
        if(cursor==null) return null;
        String val;
        if(cursor.moveToFirst()){
            // With select *, index 2 is the master column in the schema that createTable defines
            // (_id, type, master, …).
            val = cursor.getString(2);
        }
        else
            val=null;
        cursor.close();
        return val;
    }
    public boolean updateMaster(long id,String pwd,String masterKey){
    	ContentValues values = new ContentValues();
    	values.put("master", pwd);
        values.put("master_key",masterKey);
    	values.put("type", 1);
        int ver=1;
        ver = ver << 16; ver |= 1 << 8; ver |= 1;
        values.put("ver",ver);
    	long now = System.currentTimeMillis();
    	values.put("fix_date", now);
		// Only the row with this id and type 1 is changed, and create_date keeps its old value;
		// the result is true when at least one row was updated.
		return getDatabase().update("t_npsys",values,"_id="+id+" and type=1",null)>0;
    }
}
