/*
 * Lists memo categories, lets the user add, rename and delete them, and then returns the name of
 * the last category added to the caller. After each change, reloadAdapter rebuilds the list from
 * categoryStore and toggles the empty view. Long-press menus, taps and selection events set
 * selectedPosition, and the edit and delete dialogs read it later when their buttons are pressed.
 * The launch extra catav_app sets mode, which decides whether deleting a category first moves its
 * memos to category 0.
 */
package jp.co.velvovik.greentea;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import category.Categories;
import app.memo.db.CategoryTable;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import category.CategoryAdapter;
import category.CategoryItem;
import util.DialogUtil;
import jp.co.velvovik.greentea.notepad.R;

/**
 * カテゴリリストのアクティビティ
 */
public class GRTCategoryListActivity extends AppCompatActivity
								implements View.OnClickListener, AdapterView.OnItemSelectedListener, 
										   AdapterView.OnItemClickListener, 
										   DialogInterface.OnClickListener,
										   DialogInterface.OnCancelListener {
    /**
     * Memo table, used here only to reassign memos when a category is removed in mode 0.
     */
    private MemoTable memoTable;
	private ListView categoryList;
	private Categories categoryStore;
	private Button newCategoryButton;
	private Button exitButton;
	
	/**
	 * Name of the last category added while this screen is open. It is null if none was added and
	 * is sent back as newcat.
	 */
	private String newCategory;
	/**
	 * Row the dialogs act on. The context menu, taps and selection events write it before a dialog
	 * opens or a button is handled.
	 */
	private int selectedPosition;

	private EditText nameEditText;		// カテゴリ名編集
	
	private int mode = 0;				//	操作モード
	
	private TextView emptyView;							// 空の表示
	
	/**
	 * Must run after every adapter change. It shows the empty text only when the list has zero
	 * rows.
	 */
	private void updateEmptyView() {
		int recordsCount = categoryList.getAdapter().getCount();
        emptyView.setVisibility((recordsCount == 0) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Up navigation goes through the same result path as the exit button, so the caller receives
	 * newcat either way.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		//  戻るボタンを押して戻る場合も結果を返す
		returnSelectedCategory();
		return true;
	}

	/**
	 * カテゴリーを削除する
	 * @param id
	 */
	public void removeCategory(int id, boolean refresh) {
		// In mode 0 the category's memos move to category 0 before the category is deleted. In
		// modes 1 to 3 only the category is deleted, and any other mode returns without deleting
		// anything.
		switch(mode) {
		case 0:
			memoTable.moveMemosToCategory(id, 0L);			// Move to root
			break;
		case 1:
		case 2:
		case 3:
			// Only remove category
			break;
		default:
			// 予想外の状態
			return;
		}
		categoryStore.delete(id);
		// With refresh false, the list keeps showing the deleted row until the next reloadAdapter.
		if(refresh){
			reloadAdapter();
		}
	}
	
	/**
	 * Adapter再作成
	 * 
	 */
	public void reloadAdapter() {
		// A new adapter is built on every call instead of the old one being updated, so row
		// positions are recomputed from the store after each change.
		CategoryAdapter adapter = categoryStore.createAdapter(this, 
		                                                android.R.layout.simple_list_item_1, 
		                                                -1);	// No Arrow
		categoryList.setAdapter(adapter);
		updateEmptyView();
	}

	/**
	 * カテゴリ削除の確認
	 * 
	 * @param position
	 */
	public void confirmDelete(int position) {
		// -1 means no row, and in that case no dialog is shown.
		if(position == -1) return;
		DialogInterface.OnClickListener delDialogOnClickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int button) {
				if (button == DialogInterface.BUTTON_POSITIVE) {
					// Acts on selectedPosition at click time, not on the position passed in, and
					// maps the row's name back to an id through the store.
					CategoryItem category = (CategoryItem) categoryList.getAdapter().getItem(selectedPosition);
					if (category != null) {
						int id = categoryStore.getIdByName(category.name);
						removeCategory(id, true);
					}
					return;
				}
			}
		};
		// The dialog title is the row's text.
		DialogUtil.createDialog(this, categoryList.getAdapter().getItem(position).toString(), getString(R.string.catdlg_del_msg), null, getString(R.string.alert_btn_yes), delDialogOnClickListener, getString(R.string.alert_btn_no), delDialogOnClickListener, null, null).show();
	}

	/**
	 * カテゴリ編集ダイアログ表示
	 * @param position
	 */
	public void showEditDialog(int position) {
		if(position == -1) return;
		// One listener serves all three buttons: positive renames, neutral (Delete) opens the
		// delete confirmation, and negative does nothing.
		final DialogInterface.OnClickListener editDialogOnClickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int button) {
				if(selectedPosition == -1) return;		// 予想外の状態
				// The id is fetched by position before the button is checked, so selectedPosition
				// must still point at the edited row.
				int idx = categoryStore.getIdAt(selectedPosition);
				if (button == DialogInterface.BUTTON_POSITIVE) {
					String name = nameEditText.getText().toString();
					categoryStore.rename(idx, name);
					// reload Data
					reloadAdapter();
					return;
				}
				if(button ==  DialogInterface.BUTTON_NEUTRAL) {
					confirmDelete(selectedPosition);
				}
			}
		};
		// A new EditText is made for each dialog and kept in the field, so the listener reads the
		// text of the dialog that is open.
		nameEditText = new EditText(this);
		nameEditText.setSingleLine(true);
		CategoryItem item = (CategoryItem) categoryList.getAdapter().getItem(position);
		nameEditText.setText(item.name);

	    DialogUtil.createDialog(this, getString(R.string.catdlg_edit_title), null, nameEditText, getString(R.string.set), editDialogOnClickListener, getString(R.string.alert_btn_cancel), editDialogOnClickListener, getString(R.string.delete), editDialogOnClickListener).show();
	}

	/**
	 * 選択したカテゴリを選択して戻る
	 *
	 */
	public void returnSelectedCategory() {
		// The result carries memo_act 14 and the newcat name, which is null when nothing was
		// added.
		Intent result = new Intent();
		Bundle data = new Bundle();
		data.putInt("memo_act", 14);
		data.putString("newcat", newCategory);
		result.putExtras(data);
		
		this.setResult(Activity.RESULT_OK, result);
		this.finish();
	}

	/**
	 * 新しいカテゴリーを作成
	 */
	public void showNewCategoryDialog() {
		final DialogInterface.OnClickListener addDialogOnClickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int button) {
				if (button == DialogInterface.BUTTON_POSITIVE) {
					String name = nameEditText.getText().toString();
					// Empty names are ignored, but the list is still reloaded.
					if(name != null && name.length() > 0) {
						categoryStore.add(name);
						newCategory = name;
					}

					reloadAdapter();
					// Scrolls to the last row, e.g. index 5 when there are 6 rows.
					int idx = categoryList.getAdapter().getCount() - 1;
					categoryList.setSelection(idx);
					return;
				}
			}
		};
		nameEditText = new EditText(this);
		nameEditText.setSingleLine(true);
		nameEditText.setText("");

	    DialogUtil.createDialog(GRTCategoryListActivity.this, getString(R.string.catdlg_new_title), null, nameEditText, getString(R.string.alert_btn_ok), addDialogOnClickListener, getString(R.string.alert_btn_cancel), addDialogOnClickListener, null, null).show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
	}

	/* ダイアログ応答 */
	@Override
	public void onClick(DialogInterface dialogInterface, int button) {
		
	}
	
	@Override
	public void onClick(View view){
		// Buttons are matched by reference to the fields set in onCreate.
		if(view == newCategoryButton){
			// 新しいカテゴリの作成
			showNewCategoryDialog();
		}else if(view == exitButton){
			// メモ一覧画面に戻る
			returnSelectedCategory();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The long-pressed row is recorded before any dialog opens, so the dialog listeners act on
        // that row.
        selectedPosition = info.position;
		// Ids 2 and 3 are the items added in onCreateContextMenu.
		switch(item.getItemId()){
		case 2:			// Delete Category
			confirmDelete(selectedPosition);
			return true;
		case 3:			// カテゴリーの編集
			showEditDialog(selectedPosition);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.catlist);
	    
	    memoTable = (MemoTable) MemoDbManager.getTable(this, 1);
	    this.setTitle(getString(R.string.category_title));

		categoryList = (ListView) findViewById(R.id.catlist_listvw);
		emptyView = (TextView) findViewById(R.id.catlist_tv_empty);

	    categoryList.setTextFilterEnabled(true);

	    // Set Buttons
		newCategoryButton = (Button) findViewById(R.id.newcat_button);
		newCategoryButton.setOnClickListener(this);
		
		exitButton = (Button) findViewById(R.id.exitcat_button);
		exitButton.setOnClickListener(this);
		
		// 操作モード
		mode = getIntent().getExtras().getInt("catav_app");
		// Every mode loads table 5 into categoryStore; the mode only decides what removeCategory does.
		categoryStore = (CategoryTable) MemoDbManager.getTable(this, 5);
		// The store is opened before reloadAdapter reads it.
		categoryStore.open();
		// カテゴリの一覧をリストに表示する
		reloadAdapter();
		categoryList.setOnItemSelectedListener(this);
		categoryList.setOnItemClickListener(this);
		categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(categoryList);			// コンテキストメニュー
		this.newCategory = null;
		categoryList.setSelection(0);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    // Edit and delete are offered only for rows whose id is above 3, so rows with id 3 or less
	    // get no menu items.
	    if(info.id > 3){
		    menu.add(0, 3, 0, R.string.catdlg_edit_title);
		    menu.add(0, 2, 0, R.string.catdlg_del_title);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.category, menu);
	    return true;
	}

	/* アイテムが選択されたときの処理 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap opens the editor only for rows with id above 2 whose CategoryItem type is 0.
		if(id > 2){
			CategoryItem category = (CategoryItem) categoryList.getAdapter().getItem(position);
			if(category.type == 0) {
		        selectedPosition = position;
		        showEditDialog(position);
			}
		}
	}

	/* アイテムが選択されたときの処理（ヒット） */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		selectedPosition = position;
	}

	/* アイテムが選択されたときの処理（ミス） */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_catadd:
			// 新しいカテゴリの作成
			showNewCategoryDialog();
			break;
		case R.id.menu_catexit:
			// メモ一覧画面に戻る
			returnSelectedCategory();
			break;
		}
	    // The base class is still called after the item is handled, and its result is returned.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		// On return to this screen the store is refreshed, but the list adapter is not rebuilt
		// here.
		super.onResume();
		// 一応リロード
		categoryStore.refresh(false);
	}
}
