/*
 * Callbacks a list item reports to its owner: clicks and long clicks with position, check-state
 * changes and action clicks.
 */
package app.ui.listener;

import android.view.View;

//----------------------------------------------------------
public interface ListItemListener {
	void onItemClick( View view, int position );
	void onItemLongClick( View view, int position, long itemId );
	void onCheckedChange( View view, boolean isChecked );
	void onActionClick( View view );
}
