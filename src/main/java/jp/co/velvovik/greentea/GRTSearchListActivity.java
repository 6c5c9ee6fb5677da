/*
 * Lists memos matching a category name and a search word, and opens the chosen memo in the text
 * viewer or the editor. onCreate takes the two search terms from saved state or from the launching
 * intent, and searchMemos fills results and the list adapter from a database cursor. A tap or a
 * context-menu choice records selectedPosition and actionType. For a memo with a password it then
 * shows a PasswordDialog, whose button callback arrives in onClick and reads those two fields
 * back. Returning from the editor runs the same search again.
 */
package jp.co.velvovik.greentea;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.dialog.PrefUtils;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import memolist.MemoItem;
import memolist.MemoListAdapter;
import jp.co.velvovik.greentea.memoviewer.GRTTextViewerActivity;
import jp.co.velvovik.greentea.notepad.R;

public class GRTSearchListActivity extends AppCompatActivity
	implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView;
	private TextView emptyText;
	
	/**
	 * Mode used after password authentication: 2 opens the text viewer, anything else the editor.
	 * Tapping a row sets it to the preference view mode; the context menu sets its own choice.
	 */
	private int actionType = 0;
	
	/**
	 * Row index of the memo waiting on password entry; onClick reads it to look the memo up again
	 * in results.
	 */
	private int selectedPosition;
	private String word;
	private String category;
	MemoTable memoTable;
	/**
	 * Rebuilt by each searchMemos call; position i matches row i of the list because the same list
	 * is handed to the adapter.
	 */
	ArrayList<MemoItem> results;
	PasswordDialog passwordDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.searchlist);
		
		//画面の更新
		listView = (ListView)findViewById(R.id.searchlist_listvw);
		emptyText = (TextView)findViewById(R.id.searchlist_empty_tv);
		// Stays hidden until searchMemos knows the result count.
		emptyText.setVisibility(View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView.setOnItemClickListener(this);
		
		//データベースへの接続
		memoTable = (MemoTable)MemoDbManager.getTable(this, 1);
		
		//検索ワード・カテゴリの取得
		category = "";
		word = null;
		// Saved state wins over the intent so a recreated activity repeats the same search; with
		// neither, category is an empty string and word is null.
		if(savedInstanceState != null){
			category = savedInstanceState.getString("srch_ct");
			word = savedInstanceState.getString("srch_wd");
		}else{
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				category = extras.getString("cat");
				word = extras.getString("word");
			}
		}
		//DB検索
		searchMemos(category, word);
		
		//コンテキストメニューの表示方法指定
		registerForContextMenu(getListView());     
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// set title
		updateTitle(word);
	}
	
	/**
	 * Reads each cursor row into a MemoItem, using column 0 as id, column 1 as title and column 3
	 * as password, and skips column 2. It then replaces the list adapter. Any exception is printed
	 * and leaves the previous adapter in place.
	 */
	private void searchMemos(String cat_name, String wd){
		int count = 0;
		try {
			Cursor cur = memoTable.queryByCategoryName(cat_name, wd);
			count = cur.getCount();
			// The loop runs exactly count times from row 0, so the results of moveToNext never
			// need checking.
			cur.moveToFirst();
			int mpos = 3;
			results = new ArrayList<MemoItem>();
			for(int i = 0; i < count; i++) {
				int id = cur.getInt(0);
				String title = cur.getString(1);
				String pwd = cur.getString(mpos);
				MemoItem item = new MemoItem(id, title, pwd);
				results.add(item);
				
				cur.moveToNext();
			}
			cur.close();
			MemoListAdapter mla = new MemoListAdapter(this, results);
			showAdapter(mla);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// For 3 hits the toast reads 3 followed by the msg_searchresult text; for 0 hits, or a
		// query that failed before getCount, the empty message is shown instead.
		if(count > 0){
			Toast.makeText(this, count + getString(R.string.msg_searchresult), Toast.LENGTH_SHORT).show();
			emptyText.setVisibility(View.GONE);
		}else{
			emptyText.setText(R.string.msg_searchresult_none);
			emptyText.setVisibility(View.VISIBLE);
		}
	}
	
	private ListView getListView(){
		return listView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		
		getMenuInflater().inflate(R.menu.search_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// 1: エディタで開く, 2: テキストビューアで開く
		switch (item.getItemId()) {
			case R.id.menu_txt_edit:{
				openSelectedItem(1, info.position, info.id);
				return true;
			}
			case R.id.menu_txt_view:{
				openSelectedItem(2, info.position, info.id);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes results directly, which holds because the adapter was built from
		// the same list.
		MemoItem item = results.get(position);
		selectedPosition = position;
		String pwd = item.password;
		if(pwd != null && pwd.length() > 0){
			// The view mode is stored now because the memo opens only later, from onClick, once
			// the password is accepted.
			actionType = PrefUtils.getViewMode(this);
			passwordDialog = new PasswordDialog(this, this, pwd, PasswordDialog.MODE_AUTH);
			passwordDialog.show();
		}else{
			// Without a password the memo opens at once with the row id supplied by the list.
			openItem(PrefUtils.getViewMode(this), id);
		}
	}
	
	/**
	 * Started for a result with request code 0, so onActivityResult reruns the search and the list
	 * shows any edits; a null word is sent as an empty string.
	 */
	public void openMemoEditor(long id){
		Intent intent = new Intent(this, GRTMemoEditActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("memo_act", 11);
		intent.putExtra("word", (word == null)? "" : word);
		startActivityForResult(intent, 0);
	}
	
	
	/**
	 * Every returning result, whatever its code, triggers a fresh search; the text viewer is
	 * started without a result, so closing it does not.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//DB再検索
		searchMemos(category, word);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("srch_wd", word);
		outState.putString("srch_ct", category);
	}
	
	/**
	 * With the word tea the title becomes the menu_search label followed by " : tea"; a null or
	 * empty word leaves the label alone.
	 */
	private void updateTitle(String wd){
		String title = getString(R.string.menu_search);
		if(wd != null && wd.length() > 0){
			title += " : " + wd;
		}
		setTitle(title);
	}
	
	//パスワードダイアログ終了イベントの処理
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The identity check ignores callbacks from any other dialog, and the null check ignores
		// callbacks after this dialog has been cleared.
		if(passwordDialog != null && dialog == passwordDialog.dialog){
			if(which == DialogInterface.BUTTON_POSITIVE){
				if(passwordDialog.checkPassword()){
					// selectedPosition and actionType were set when the dialog was opened, by
					// onItemClick or openSelectedItem.
					MemoItem item = results.get(selectedPosition);
					openItem(actionType, item.id);
				}else{
					Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
				}
			}
			//ダイアログ廃棄
			passwordDialog.dismissDialog();
			// Every button of this dialog, cancel included, ends here, so each later tap builds a
			// new PasswordDialog.
			passwordDialog = null;
		}
	}

	/**
	 * Works like onItemClick but uses the mode chosen in the menu. actionType is set even when no
	 * password is asked, which does no harm because openItem takes the mode as an argument.
	 */
	private void openSelectedItem(int viewmode, int position, long id) {
		MemoItem item = results.get(position);
		selectedPosition = position;
		String pwd = item.password;
		actionType = viewmode;
		if(pwd != null && pwd.length() > 0){
			passwordDialog = new PasswordDialog(this, this, pwd, PasswordDialog.MODE_AUTH);
			passwordDialog.show();
		}else{
			openItem(viewmode, id);
		}
	}
	
	private void showAdapter(ListAdapter adapter){
		listView.setAdapter(adapter);
	}
	
	private void openItem(int viewmode, long id) {
		if(viewmode == 2){
			openTextViewer(id);
		}else{
			openMemoEditor(id);
		}
	}
	
	private void openTextViewer(long id){
		Intent intent = new Intent(this, GRTTextViewerActivity.class);
		intent.putExtra("p_tvmid", id);
		intent.putExtra("word", (word == null)? "" : word);
		startActivity(intent);
	}
	
}
