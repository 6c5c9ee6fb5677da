/*
 * Works like a spinner built on a button: the adapter supplies the category rows, selectedIndex is
 * the row shown as the button's text, and a choice in the dialog updates both before the listener
 * is told.
 */
package jp.co.velvovik.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import category.CategoryAdapter;
import category.CategoryItem;

//----------------------------------------------------------
// A button showing the chosen entry of its adapter; a click opens the entries as a
// single-choice list, and a choice is reported to the listener with this button as the view.
public class ChoiceButton extends Button implements View.OnClickListener, DialogInterface.OnClickListener {
	private CategoryAdapter adapter;
	private AdapterView.OnItemSelectedListener listener;
	/**
	 * Kept in range by setSelectedPosition; it stays 0 until an adapter with rows is set.
	 */
	private int selectedIndex = 0;

	public ChoiceButton( Context context, AttributeSet attrs ){
		super( context, attrs );
		setOnClickListener( this );
	}

	public void setChoiceAdapter( CategoryAdapter adapter ){
		this.adapter = adapter;
		// Shows the first row; with an empty adapter the text and index stay unchanged.
		setSelectedPosition( 0 );
	}

	public void setOnItemSelectedListener( AdapterView.OnItemSelectedListener listener ){
		this.listener = listener;
	}

	public int getCount(){
		return adapter == null ? 0 : adapter.getCount();
	}

	public CategoryItem getItem( int position ){
		return adapter.getItem( position );
	}

	public int getSelectedIndex(){
		return selectedIndex;
	}

	/**
	 * Returns -1 when there is no adapter or it has no rows.
	 */
	public long getSelectedId(){
		return getCount() > 0 ? adapter.getItemId( selectedIndex ) : -1;
	}

	/**
	 * An id that is not in the adapter gives position -1, which leaves the selection as it was.
	 */
	public void setSelectedId( long id ){
		setSelectedPosition( adapter.getPosition( new CategoryItem( id, null ) ) );
	}

	public void setSelectedPosition( int position ){
		// Positions out of range, -1 included, are ignored.
		if( position >= 0 && position < getCount() ){
			selectedIndex = position;
			setText( getItem( position ).name );
		}
	}

	@Override
	public void onClick( View v ){
		new AlertDialog.Builder( getContext() ).setSingleChoiceItems( adapter, selectedIndex, this ).show();
	}

	@Override
	public void onClick( DialogInterface dialog, int which ){
		dialog.dismiss();
		setSelectedPosition( which );
		// No AdapterView is involved, so the listener gets null as its parent.
		if( listener != null )
			listener.onItemSelected( null, this, which, adapter.getItemId( which ) );
	}
}
