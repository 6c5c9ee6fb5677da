package memolist;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

//----------------------------------------------------------
// Memo rows shown by title; the item id is the memo id.
public class MemoListAdapter extends ArrayAdapter<MemoItem> {

	public MemoListAdapter( Context context, List<MemoItem> items ){
		super( context, android.R.layout.simple_list_item_1, items );
	}

	@Override
	public long getItemId( int position ){
		return getItem( position ).id;
	}

	public void setItems( List<MemoItem> items ){
		setNotifyOnChange( false );
		clear();
		addAll( items );
	}
}
