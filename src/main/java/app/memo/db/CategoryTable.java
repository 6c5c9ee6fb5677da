package app.memo.db;

import android.content.Context;

import database.Categories;
import database.DatabaseHelper;

//----------------------------------------------------------

public class CategoryTable extends Categories {
	//==========================================================
	public CategoryTable( Context context, DatabaseHelper helper ){
		super( context, helper );
		setTableName( "memo" );
	}
}
