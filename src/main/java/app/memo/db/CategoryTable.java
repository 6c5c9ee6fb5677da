/*
 * Points the inherited category table logic at grt_cat, the table MemoTable joins against in
 * queryWithCategory.
 */
package app.memo.db;

import android.content.Context;

import category.Categories;
import database.DatabaseHelper;

//----------------------------------------------------------

public class CategoryTable extends Categories {
	//==========================================================
	public CategoryTable( Context context, DatabaseHelper helper ){
		super( context, helper );
		setTableName( "grt_cat" );
	}
}
