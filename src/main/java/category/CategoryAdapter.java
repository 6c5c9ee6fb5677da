/*
 * Lists categories for pickers and finds the row of the category chosen when the adapter was made.
 */
package category;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

//----------------------------------------------------------
// Category rows; the item id is the category id.
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {
	private final long selectedId;

	public CategoryAdapter( Context context, int layout, List<CategoryItem> items, int selectedId ){
		super( context, layout, items );
		this.selectedId = selectedId;
	}

	@Override
	public long getItemId( int position ){
		return getItem( position ).id;
	}

	/**
	 * Finds the row with a probe item that is equal by id, and returns -1 when that id is not in
	 * the list.
	 */
	public int getSelectedPosition(){
		return getPosition( new CategoryItem( selectedId, null ) );
	}
}
