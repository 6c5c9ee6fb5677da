/*
 * Shows the memos of one category in a list and routes every action on a memo: open, view, edit,
 * share, export, delete, properties and bulk import. onResume calls reloadList, which queries
 * memosTable by the current categoryId and pushes fresh MemoItems into the list adapter; the
 * category spinner changes categoryId and reloads. Password-protected memos pass through
 * PasswordDialog, and its answer comes back into onClick(DialogInterface, int), which tells
 * dialogs apart by identity against the dialog fields. Export, share and import need storage
 * permission up to Android Q, so the memo id waits in a pending field until
 * onRequestPermissionsResult. Import scans files on a worker thread and hands the result back
 * through a Handler.
 */
package jp.co.velvovik.greentea;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import category.CategoryAdapter;
import category.CategoryItem;
import category.Categories;
import app.dialog.AboutDialog;
import app.dialog.EulaDialog;
import app.dialog.PrefUtils;
import io.ImportedMemo;
import io.MemoImporter;
import jp.co.velvovik.greentea.memoviewer.GRTTextViewerActivity;
import jp.co.velvovik.greentea.notepad.R;
import jp.co.velvovik.greentea.preference.NPSettingActivity;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import memolist.MemoItem;
import memolist.MemoListAdapter;
import util.DialogUtil;
import util.PermissionHelper;

/**
 * The activity is its own listener for dialogs, the spinner, list taps, the new-memo button and
 * the import thread, so each callback has to check which source called it before acting.
 */
public class GRTMemoListActivity extends AppCompatActivity implements DialogInterface.OnClickListener,
														DialogInterface.OnCancelListener,
														OnItemSelectedListener,
														OnItemClickListener,
														Runnable,
														OnClickListener
{
	/**
	 * Id of the shown category: 0 is the default category, and -1 on a fresh start makes the first
	 * reloadList rebuild the spinner; loadCategorySpinner turns any value below 1 back into 0.
	 */
	private long categoryId = 0;
	private String categoryName = null;
	/**
	 * Set once in onCreate from MemoDbManager table 1; every query, insert and delete here goes
	 * through it.
	 */
	private MemoTable memosTable = null;
	/**
	 * Last word passed to startSearch; reused as the list filter when the search activity returns
	 * with REQ_SEARCHMEMO.
	 */
	private String searchWord = null;
	private EditText searchInput = null;

	ListView memoListView;
	private TextView emptyView;
	/* select memo */
	long selectedPosition;
	private Spinner categorySpinner;
	/**
	 * Stored passwd column of the memo being opened or exported; export compares the encoded input
	 * against it and clears it after the positive button.
	 */
	private String password;
	private PasswordDialog passwordDialog;
	private AlertDialog deleteDialog;
	private AlertDialog searchDialog;
	private AlertDialog infoDialog;
	private AlertDialog aboutDialog;
	private AlertDialog importDialog;
	/**
	 * Read from the "grt_pref_pwdhidden" preference in onCreate; when set, the export password
	 * field masks its input.
	 */
	private boolean hidePassword = false;

	/**
	 * Export state filled by showExportDialog and read by its button listener; exportMemoId of -1
	 * means no export is in progress and makes the listener return at once.
	 */
	private String exportBody;
	private EditText exportPasswordInput;
	private String exportTitle;
	private long exportMemoId = -1;
	private ProgressBar progressBar;

	private static final int DLG_PASSWORD = 0;

	/**
	 * Request codes for startActivityForResult; onActivityResult chooses how to refresh from them,
	 * and REQ_SHARE only triggers cleanup of the temporary share file.
	 */
	private static final int REQ_ADDMEMO = 1;
	private static final int REQ_EDITMEMO = 2;
	private static final int REQ_SEARCHMEMO = 3;
	private static final int REQ_SHARE = 100;

	// メモの開き方
	private static final int MEMOEDIT = 1;
	/**
	 * How a memo is opened; pendingAction keeps one of these across the password dialog so that
	 * onClick can finish the same action.
	 */
	private static final int MEMOVIEW = 2;
	private static final int MEMOSHARE = 500;

	// メモ編集画面への動作指定
	private static final int ACT_ADDMEMO = 10;
	/**
	 * Sent to the editor as "memo_act" and read back from its result, where the value 12 also
	 * forces a refresh.
	 */
	private static final int ACT_EDITMEMO = 11;

	// 外部ストレージアクセス許可の要求結果
	private static final int REQUEST_PERMISSIONS_IMPORT = 801;
	/**
	 * Permission request codes; each one pairs with a branch of onRequestPermissionsResult that
	 * resumes the matching action.
	 */
	private static final int REQUEST_PERMISSIONS_EXPORT_TXT = 800;
	private static final int REQUEST_PERMISSIONS_SHARE_TXT = 802;

	// 画面の回転のときに保存する情報
	private static final String ICICLE_KEY_categoryId = "lst_catid";
	/**
	 * Bundle keys used to keep the chosen category across recreation of the activity.
	 */
	private static final String ICICLE_KEY_categoryName = "lst_catname";

	/**
	 * Created by run on the import thread and used by the import dialog branch of onClick to parse
	 * the chosen file, then set back to null.
	 */
	MemoImporter importer = null;
	ArrayList<MemoItem> memoItems;
	/**
	 * Written by the import thread and read on the UI thread only after the handler message
	 * arrives.
	 */
	ArrayList<File> importFiles;
	/**
	 * Carries the end of an import scan to the UI thread while holding the activity only through a
	 * WeakReference; a message with what 0 opens the file picker.
	 */
	private static class WeakActivityHandler extends Handler {
		private final WeakReference<GRTMemoListActivity> activityRef;

		public WeakActivityHandler(GRTMemoListActivity activity) {
			activityRef = new WeakReference<GRTMemoListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GRTMemoListActivity activity = activityRef.get();
			if (msg.what == 0) {
				activity.showImportDialog();
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Created during field initialisation, so the Handler binds to the looper of the thread that
	 * builds the activity, and showImportDialog runs there.
	 */
	private WeakActivityHandler handler = new WeakActivityHandler(this);

	/**
	 * Mode saved by openMemo; onClick reads it after a successful password check to choose between
	 * viewer, share and editor.
	 */
	private int pendingAction = 0;
	/**
	 * Latest temporary file written by shareMemo; onActivityResult marks it for deletion when the
	 * share returns.
	 */
	private File shareFile = null;
	/**
	 * Memo ids waiting for a storage permission answer; -1 means none is waiting.
	 */
	private long pendingExportId = -1;
	private long pendingShareId = -1;

	// 画面の向き
	private int screenWidth;
	private int screenHeight;

	/**
	 * List adapter for the import picker; its own ArrayAdapter list stays empty, and count and
	 * items come from the File list instead. With files [a.txt, b.txt], getCount gives 2,
	 * getItem(1) gives "b.txt" and getItem(5) gives "".
	 */
	public class FileNameAdapter extends ArrayAdapter<String> {
		private ArrayList<File> files;

		public FileNameAdapter(Context context, int rsrcId){
			super(context, rsrcId);
		}

		@Override
		public String getItem(int pos){
			String name = "";
			if(files== null){
				return "";
			}
			if(files.size() > pos && pos >= 0){
				File f = files.get(pos);
				name = f.getName();
			}
			return name;
		}

		@Override
		public long getItemId(int pos){
			return super.getItemId(pos);
		}

		@Override
		public int getPosition(String item){
			return super.getPosition(item);
		}

		/**
		 * No notify call here, so the list has to be set before the adapter is attached to a
		 * dialog.
		 */
		public void setFiles(ArrayList<File> list){
			files = list;
		}

		@Override
		public int getCount(){
			return files == null ? 0 : files.size();
		}

	}

	/**
	 * Writes one memo as a .txt file into getAppDirectory, and first asks for the memo password
	 * when the memo has one. It reads title, body and passwd by column index 1, 2 and 3 into
	 * fields, because the button listener runs later and uses them from there. Without the
	 * directory it shows a toast and stops.
	 */
	private void showExportDialog(long memoId){

		DialogInterface.OnClickListener listener;
		File dir;

		dir = getAppDirectory(this);
		if(!dir.exists()){
			Toast.makeText(this, R.string.bak_msg_nomedia, Toast.LENGTH_LONG).show();
			return;
		}
		exportMemoId = memoId;
		listener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int button) {
				int msgId;
				boolean success = true; // パスワードが正しい、パスワード無し、パスワード入力画面無し
				boolean exportOK = false;
				int duration = Toast.LENGTH_LONG;

				// Guards against a second click after the state below has been cleared.
				if(exportMemoId == -1){
					return;
				}
				if(button == DialogInterface.BUTTON_POSITIVE){
					// Without a password field the export goes ahead; with one, it fails only when
					// the entered text encodes to a value that differs from the stored one.
					if(exportPasswordInput != null){
						String encoded = MemoDbManager.encodeText(exportPasswordInput.getText().toString());
						if(encoded != null){
							if(!encoded.equals(password)){
								success = false;
							}
						}
					}else{
						success = true;
					}
					if(success){
						/* ファイルのエクスポートをする */
						try{
							File dir;
							dir = getAppDirectory(GRTMemoListActivity.this);
							String fname;
							String title;
							StringBuffer fullpath = new StringBuffer();
							Calendar cl = Calendar.getInstance();
							cl.setTimeInMillis(System.currentTimeMillis());
							// The memo id sits in the pattern as literal text, since digits and
							// '_' are not pattern letters; for memo 42 the name becomes
							// <yyMMdd>_42_<encoded title>.txt.
							String dateString = (String) DateFormat.format("yyMMdd_" + exportMemoId + "_", cl.getTime());
							title = DialogUtil.encodeName(exportTitle);
							fullpath.append(dir.getPath()).append("/").append(dateString).append(title).append(".txt");
							fname = fullpath.toString();
							File f = new File(fname);

							exportOK = MemoImporter.writeText(f, exportBody);
						}catch (Exception e) {
							e.printStackTrace();
							exportOK = false;
						}
						// Failure keeps the long toast duration; a completed write attempt
						// shortens it.
						msgId = exportOK ? R.string.msg_exportok : R.string.err_exportmemo;
						duration = Toast.LENGTH_SHORT;
					}else{
						msgId = R.string.auth_failed;
					}

					Context cxt = GRTMemoListActivity.this;
					Toast.makeText(cxt, cxt.getString(msgId), duration).show();

					// Clears all export state so a stale password or id cannot leak into the next
					// export.
					dialog.dismiss();
					exportPasswordInput = null;
					password = null;
					exportMemoId = -1;
				}else{
					// キャンセル
				}
			}
		};
		Cursor cur = memosTable.queryById(exportMemoId);
		exportBody = cur.getString(2);
		exportTitle = cur.getString(1);
		password = cur.getString(3);
		cur.close();

		ViewGroup viewGroup = null;
		// The password field is added only for memos with a non-empty password, which leaves
		// exportPasswordInput null for the listener otherwise.
		if(password != null && password.length() > 0){
			LayoutInflater inflater = LayoutInflater.from(this);
			viewGroup = (ViewGroup)inflater.inflate(R.layout.export_pwd, null);
			exportPasswordInput = (EditText)viewGroup.findViewById(R.id.exp_pwd);
			int inputType = InputType.TYPE_CLASS_TEXT;
			if(hidePassword){
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
			exportPasswordInput.setInputType(inputType);
		}else{
			// パスワードなし
			exportPasswordInput = null;
		}

		// One listener serves both buttons; the cancel branch does nothing and the dialog closes
		// by itself.
		AlertDialog alert = DialogUtil.createDialog(this, getString(R.string.menu_exportmemo),
											getString(R.string.info_exportmemo) + "\n" + dir.getAbsolutePath(),
											viewGroup,
											getString(R.string.exp_btn),
											listener,
											getString(R.string.alert_btn_cancel),listener,
											null, null);
		alert.show();
	}

	/**
	 * Chooses how much to refresh after a child activity returns. A share result only marks the
	 * temporary file for deletion at VM exit and skips the refresh. Otherwise requery depends on
	 * the request: always for add and search, and for edit only when the editor reports dirty or
	 * returns memo_act 12. A changed category table rebuilds the spinner and forces a reload. For
	 * example, an edit that comes back with dirty false and no category change does not touch the
	 * list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(REQ_SHARE == requestCode && shareFile != null && shareFile.exists()){
			shareFile.deleteOnExit();
			return;
		}

		int memo_act = 0;
		boolean requery = false;
		boolean reload = true;
		String filterWord = null;
		if(data != null){
			Bundle extras = data.getExtras();
			memo_act = extras.getInt("memo_act");

			// dataが渡されないことがあるので分岐
			switch(requestCode){
			case REQ_ADDMEMO:
				requery = true;
				break;
			case REQ_EDITMEMO: // メモ編集からの戻り
				if(memo_act == ACT_EDITMEMO){
					requery = extras.getBoolean("dirty");
				}else if(memo_act == 12){
					requery = true;
				}
				break;
			case REQ_SEARCHMEMO:
				filterWord = searchWord;
				requery = true;
				break;
			}
		}
		// hasChanged covers categories edited in settings or the editor; the spinner must be
		// rebuilt before the list query uses categoryId.
		if(memosTable.getCategoryTable().hasChanged()){
			/* カテゴリが変更されている場合、カテゴリーリストを更新 */
			loadCategorySpinner();
		}else{
			reload = requery;
		}
		if(reload){
			reloadList(categoryId, filterWord);
		}
	}

	/**
	 * Remembers the tapped position, because the password path finds the memo id again through the
	 * adapter at this position.
	 */
	private void selectMemo(int pos, long id){
		selectedPosition = pos;
		openMemo(id, PrefUtils.getViewMode(this));
	}

	/**
	 * Reads the memo password first; with a password it hands control to PasswordDialog, and
	 * onClick finishes pendingAction after the check. Without one it views, shares or edits at
	 * once, and the editor gets only the id, with title, body and category left null.
	 */
	private void openMemo(long id, int mode){
		pendingAction = mode;
		Cursor cur = memosTable.queryById(id);
		int memoId = (int) id;
		password = cur.getString(cur.getColumnIndexOrThrow("passwd"));
		cur.close();

		if(password != null && password.length() > 0){
			passwordDialog = new PasswordDialog(this, this, password, PasswordDialog.MODE_AUTH);
			passwordDialog.show();
		}else{
			if(mode == MEMOVIEW){
				openTextViewer(id);
			} else if (mode == MEMOSHARE) {
				shareMemo(id);
			} else {
				startMemoEdit(ACT_EDITMEMO,
						memoId,
						null,
						null,
						null,
						null,
						REQ_EDITMEMO);
			}
		}
	}

	/**
	 * Runs on the UI thread after the scan. It hides the progress bar and offers the found files
	 * as a single-choice list whose click goes to onClick with the chosen index. A null list shows
	 * nothing, and an empty list shows a toast.
	 */
	private void showImportDialog(){
		if(progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
		if(importFiles == null){
			return;
		}
		if(!importFiles.isEmpty()){
			FileNameAdapter adapter = new FileNameAdapter(this, android.R.layout.select_dialog_singlechoice);
			adapter.setFiles(importFiles);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			importDialog = builder.setSingleChoiceItems(adapter, 0, this).create();
			importDialog.setTitle("MemoImporter");
			importDialog.show();
		}else{
			Toast.makeText(this, R.string.txtimpt_nofile, Toast.LENGTH_SHORT).show();
		}
	}

	private ListView getListView(){
		return memoListView;
	}

	private String getSelectedCategoryName(){
		return ((CategoryItem)categorySpinner.getSelectedItem()).name;
	}

	/**
	 * Above Android Q it returns the public Documents directory without creating it. On older
	 * versions it builds <external storage>/<app_dir> and tries to create it, but a failed mkdirs
	 * is only logged, which is why callers check exists() themselves.
	 */
	public static File getAppDirectory(Context cxt){
		File dir;
		String dirname = "";
		String path;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			dir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOCUMENTS);
		} else {
			path = Environment.getExternalStorageDirectory().getPath() + "/";
			dirname = cxt.getString(R.string.app_dir);
			path = path + dirname;
			dir = new File(path);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					// 作成失敗
					Log.d("DBG", "can't mkdir");
				}
			}
		}
		return dir;
	}

	/**
	 * Depends on memoItems having the same order as the adapter, which holds because reloadList
	 * gives the adapter this same list.
	 */
	public String getTitleAt(int position){
		return memoItems.get(position).title;
	}

	/**
	 * Id -1 tells the editor this is a new memo; it is started in the currently shown category.
	 */
	public void addNewMemo(){
		startMemoEdit(ACT_ADDMEMO, -1, null, null, null, categoryName, REQ_ADDMEMO);
	}

	/**
	 * Builds the property dialog for the memo at a list position; ids of 0 or below show nothing.
	 * Size is twice the length of column 1, so 10 characters give "20 bytes", and column 4 holds a
	 * millisecond time that is formatted as MM/dd/yy hh:mmaa.
	 */
	public void showMemoProperties(int position){
		String title;
		String size;
		String mdate;
		String category;
		long id;
		int statusCategory;
		ViewGroup vg;

		id = getListView().getAdapter().getItemId(position);
		if(id > 0){
			Cursor c = memosTable.queryWithCategory(id);
			int count = c.getCount();
			size = "";
			mdate = "";
			category = "";
			if(count > 0){
				size = c.getString(1).length() * 2 + " bytes";
				mdate = c.getString(4);
				if(mdate != null && mdate.length() > 0){
					Date date = new Date(Long.parseLong(mdate));
					mdate = (String) DateFormat.format("MM/dd/yy hh:mmaa", date);
				}
				category = c.getString(5);

				statusCategory = c.getInt(2);
				String categoriesDefaultName[] = Categories.getNames(this);
				// Built-in categories show localised names: an empty name maps to entry 0, and
				// status 2 or 3 maps to entry status-1, so status 3 gives entry 2. Status 1 or
				// lower maps to entry 0, and anything above 3 keeps the stored name.
				if(category == null || category.length() == 0){
					category = categoriesDefaultName[0];
				}else if(statusCategory <= 3){
					category = categoriesDefaultName[statusCategory > 1 ? statusCategory -1 : 0];
				}//それ以外は、ユーザーが加えたカテゴリ
			}
			c.close();
			title = getTitleAt(position);

			LayoutInflater inflater = getLayoutInflater();
			vg = (ViewGroup)inflater.inflate(R.layout.property, null);
			((TextView) vg.findViewById(R.id.title)).setText(title);
			((TextView) vg.findViewById(R.id.size)).setText(size);
			((TextView) vg.findViewById(R.id.create)).setText(mdate);
			((TextView) vg.findViewById(R.id.cat)).setText(category);

			// The OK button routes to onClick, whose infoDialog branch does nothing, so the button
			// only closes the dialog.
			infoDialog = new AlertDialog.Builder(this).create();
			infoDialog.setTitle(R.string.menu_info);
			infoDialog.setView(vg);
			infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.alert_btn_ok), this);
			infoDialog.show();
		}
	}

	/**
	 * Handles long-press actions; selectedPosition is set first because the delete and password
	 * paths read it back later.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		selectedPosition = info.position;
		boolean handled = false;

		switch(item.getItemId()){
		case R.id.menu_txt_view:
		case R.id.menu_txt_edit:
			int mode = (item.getItemId() == R.id.menu_txt_view) ?
					MEMOVIEW : MEMOEDIT;
			openMemo(info.id, mode);
			handled = true;
			break;
		case R.id.menu_exportmemo:
			// 選択されたメモをエクスポートする
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ||
				PermissionHelper.requestPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				REQUEST_PERMISSIONS_EXPORT_TXT,
				R.string.perm_sumarry_readwrite_exstorage)
			) {
				pendingExportId = -1;
				showExportDialog(info.id);
			} else {
				pendingExportId = info.id;
			}
			handled = true;
			break;
		case R.id.menu_proerty:
			showMemoProperties(info.position);
			handled = true;
			break;
		case R.id.menu_delmemo: // 選択されたメモを削除
			// Yes and No both go to onClick, whose delete branch removes the memo at
			// selectedPosition only on the positive button.
			deleteDialog = DialogUtil.createDialog(this, getString(R.string.title_delmemo),
					getString(R.string.msg_delmemo),
					null,
					getString(R.string.alert_btn_yes),this,
					null, null,
					getString(R.string.alert_btn_no),this);
			deleteDialog.show();
			handled = true;
			break;
		case R.id.menu_txt_share:
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ||
				PermissionHelper.requestPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					REQUEST_PERMISSIONS_SHARE_TXT,
					R.string.perm_sumarry_readwrite_exstorage)
			) {
				openMemo(info.id, MEMOSHARE);
			} else {
				pendingShareId = info.id;
			}
			handled = true;
			break;
		}
		if(!handled){
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.memolist, menu);
		return true;
	}

	/**
	 * Shown as a DialogFragment so the dialog and the typed word survive recreation of the
	 * activity.
	 */
	public void showSearchDialog(){
		DialogFragment df = new SearchQueryDialog();
		df.show(getSupportFragmentManager(), "SearcheDialogFragment");

	}

	/**
	 * Rebuilds memoItems from the database for the current category and optional filter word. A
	 * catid of -1 first rebuilds the spinner, which can reset the categoryId field, and the query
	 * then uses that field rather than the argument. The first call creates the adapter and later
	 * calls swap its items. An exception leaves count at -1, so the empty view shows just as it
	 * does for zero rows.
	 */
	private void reloadList(long catid, String query){
		int count = -1;
		Cursor cursor;

		if(catid == -1){
			loadCategorySpinner();
		}
		try{
			cursor = memosTable.queryByCategory((int)categoryId, query);

			count = cursor.getCount();
			cursor.moveToFirst();
			memoItems = new ArrayList<MemoItem>();
			for(int i = 0;i < count;i++){
				// Column 0 is the id, 1 the title and 3 the password; MemoItem keeps the password
				// so that the list can tell protected memos apart.
				int idnum = cursor.getInt(0);
				String title = cursor.getString(1);
				String pwd = cursor.getString(3);
				memoItems.add(new MemoItem(idnum, title, pwd));
				cursor.moveToNext();
			}
			cursor.close();
			MemoListAdapter adapter = (MemoListAdapter)getListView().getAdapter();
			if(adapter == null){
				adapter = new MemoListAdapter(this, memoItems);
				setListAdapter(adapter);
			}else{
				adapter.setItems(memoItems);
				if(memoItems != null){
					adapter.notifyDataSetChanged();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			count = -1;
		}
		getListView().setTextFilterEnabled(true);
		emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Public, static and with a no-argument constructor so the fragment manager can recreate it;
	 * the typed text is saved under "word" and restored in onCreateDialog.
	 */
	public static class SearchQueryDialog extends DialogFragment implements DialogInterface.OnClickListener
	{
		private EditText searchEditText;

		public SearchQueryDialog()
		{

		}

		@Override
		public void onSaveInstanceState(Bundle outState){
			super.onSaveInstanceState(outState);
			if(searchEditText != null){
				outState.putString("word", searchEditText.getText().toString());
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle bundle)
		{
			searchEditText = new EditText(getActivity());
			searchEditText.setLines(1);
			searchEditText.setSingleLine(true);
			String word = null;
			if(bundle != null){
				word = bundle.getString("word");
			}
			searchEditText.setText(word);

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.menu_search)
					.setView(searchEditText)
					.setPositiveButton(R.string.menu_search, this)
					.setNegativeButton(R.string.alert_btn_cancel, this)
					.create();
		}

		/**
		 * Search goes back to the hosting activity through startSearch, so it works only while the
		 * host is a GRTMemoListActivity.
		 */
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			GRTMemoListActivity activity = (GRTMemoListActivity) getActivity();

			switch(whichButton){
			case Dialog.BUTTON_NEGATIVE:
				getDialog().cancel();
				break;
			case Dialog.BUTTON_POSITIVE:
				activity.startSearch(searchEditText.getText().toString());
				dismiss();
				break;
			}
		}
	}

	/**
	 * A null or empty word only records the word. Otherwise categoryName is cleared and the search
	 * activity gets an empty category; its result comes back as REQ_SEARCHMEMO, which reloads with
	 * this word as the filter.
	 */
	public void startSearch(String word){
		searchWord = word;
		if(word != null && word.length() > 0){
			categoryName = "";
			Intent in = new Intent(this, GRTSearchListActivity.class);
			in.putExtra("cat", categoryName);
			in.putExtra("word", searchWord);
			startActivityForResult(in, REQ_SEARCHMEMO);
		}
	}

	/**
	 * Writes the memo body to NP_Share_<millis>.txt in the app directory and offers it through
	 * ACTION_SEND, together with the body as text and the title as subject. From Android N the
	 * file goes out as a FileProvider URI with a read grant under <package>.provider, and before
	 * that as a file URI. A msgNumId of -1 marks success, which needs no toast.
	 */
	private void shareMemo(long memoId) {
		File dir;
		String body;
		String ttl;
		int msgNumId;
		int duration = Toast.LENGTH_LONG;

		dir = getAppDirectory(this);
		if (!dir.exists()) {
			msgNumId = R.string.bak_msg_nomedia;
		} else {
			MemoTable memoTable = (MemoTable)MemoDbManager.getTable(this, 1);
			Cursor cursor = memoTable.queryById(memoId);
			int nCol = cursor.getColumnIndexOrThrow("body");
			body = cursor.getString(nCol);
			nCol = cursor.getColumnIndexOrThrow("title");
			ttl = cursor.getString(nCol);
			cursor.close();

			if (body == null || body.length() == 0) {
				msgNumId = R.string.msg_share_no_text;
			} else {
				try {
					String fileName = String.format("NP_Share_%d.txt",
							System.currentTimeMillis());
					shareFile = new File(dir, fileName);
					FileOutputStream fileOutputStream = new
							FileOutputStream(shareFile);
					// Try-with-resources closes the writer and, through it, the file stream before
					// the file is offered.
					try (BufferedWriter bufferedWriter = new BufferedWriter(new
							OutputStreamWriter(fileOutputStream))) {
						bufferedWriter.write(body);
					}

					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					Uri fileUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						fileUri = FileProvider.getUriForFile(this,
								this.getPackageName() + ".provider", shareFile);
					} else {
						fileUri = Uri.fromFile(shareFile);
					}
					shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					if (0 < body.length())
						shareIntent.putExtra(Intent.EXTRA_TEXT, body);
					if (ttl != null && 0 < ttl.length())
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, ttl);

					startActivityForResult(shareIntent, REQ_SHARE);
					msgNumId = -1;
				} catch(Exception eFileOut) {
					msgNumId = R.string.msg_share_err;
				}
			}

		}
		if(msgNumId != -1)
			Toast.makeText(this, msgNumId, duration).show();
	}

	/**
	 * Import starts right away only when no permission is needed or the helper reports it present;
	 * otherwise onRequestPermissionsResult starts the scan. Settings uses request code 0, which no
	 * case in onActivityResult handles, so only the category check there applies.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;

		switch(item.getItemId()){
		case R.id.menu_memo_search:
			showSearchDialog();
			break;
		case R.id.menu_memo_import:
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ||
				PermissionHelper.requestPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					REQUEST_PERMISSIONS_IMPORT,
					R.string.perm_sumarry_readwrite_exstorage)
			) {
				startImportScan();
			}
			break;
		case R.id.menu_memo_add:
			addNewMemo();
			break;
		case R.id.menu_preferences:
			startActivityForResult(new Intent(this, NPSettingActivity.class), 0);
			break;
		case R.id.menu_about:
			aboutDialog = AboutDialog.createAboutDialog(this, this);
			aboutDialog.show();
			break;
		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		// Nothing to do
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onSearchRequested(){
		showSearchDialog();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.memolist_ctx, menu);
	}

	/**
	 * Sets the adapter of the memo list.
	 */
	private void setListAdapter(ListAdapter adapter){
		if(memoListView != null){
			memoListView.setAdapter(adapter);
		}
	}

	/**
	 * Rebuilds the spinner with a default item of id 0 at position 0. The listener is removed
	 * while the adapter changes so that setAdapter cannot trigger a reload, and it is set back
	 * before setSelection, so a selection that changes the id reloads through onItemSelected. An
	 * item that cannot be found falls back to position 0.
	 */
	private void loadCategorySpinner(){
		categorySpinner.setOnItemSelectedListener(null);
		if(categoryName == null || categoryId < 1){
			categoryId = 0;
			categoryName = Categories.DEFAULT_NAME;
		}
		CategoryItem selectedItem = new CategoryItem(categoryId, categoryName);
		CategoryAdapter ctgAdapter = memosTable.getCategoryTable().createAdapter(this, android.R.layout.simple_spinner_item, (int)categoryId);
		ctgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CategoryItem defaultItem = new CategoryItem(0, Categories.DEFAULT_NAME);
		ctgAdapter.insert(defaultItem, 0);
		categorySpinner.setAdapter(ctgAdapter);
		ctgAdapter.notifyDataSetChanged();
		int pos = ctgAdapter.getPosition(selectedItem);
		if(pos < 0){
			pos = 0;
		}
		categorySpinner.setOnItemSelectedListener(this);
		categorySpinner.setSelection(pos);
		categorySpinner.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Nothing to do
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Legacy dialog callback; only the password id resolves, to the dialog held by PasswordDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog ret = null;

		if(id == DLG_PASSWORD && passwordDialog != null){
			ret = passwordDialog.dialog;
		}
		return ret;
	}

	/**
	 * Single handler for every dialog, told apart by reference. After a password check the memo id
	 * comes back from selectedPosition and the action from pendingAction, and the password dialog
	 * is dismissed and cleared whatever button was pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which){
		if(passwordDialog != null && dialog == passwordDialog.dialog){
			if(which == Dialog.BUTTON_POSITIVE){
				if(passwordDialog.checkPassword()){
					// パスワード認証がOK
					Adapter adapter = getListView().getAdapter();
					long id = adapter.getItemId((int) selectedPosition);
					if(pendingAction == MEMOVIEW){
						openTextViewer(id);
					} else if(pendingAction == MEMOSHARE){
						shareMemo(id);
					} else {
						// 対応メモを表示する
						Cursor cur = memosTable.queryById(id);
						// Unlike the unprotected path, the editor here gets id, title, body,
						// password and category straight from the row.
						startMemoEdit(ACT_EDITMEMO,
								cur.getInt(cur.getColumnIndexOrThrow("_id")),
								cur.getString(cur.getColumnIndexOrThrow("title")),
								cur.getString(cur.getColumnIndexOrThrow("body")),
								password,
								cur.getString(cur.getColumnIndexOrThrow("category")),
								REQ_EDITMEMO);
						cur.close();
					}
				}else{
					// 認証失敗
					Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
				}
			}
			passwordDialog.dismissDialog();
			passwordDialog = null;
		}else if(dialog == infoDialog){
		}else if(dialog == importDialog ){
			importDialog.dismiss();
			if(importFiles != null && !importFiles.isEmpty()){
				// which is the index chosen in the single-choice list, matching the order of
				// importFiles.
				File selectedFile = importFiles.get(which);

				ArrayList<ImportedMemo> memos = importer.parseFile(selectedFile);
				boolean importOk = false;
				int importCount = 0;
				if(memos != null){
					for(int i = 0;i < memos.size();i++){
						ImportedMemo m = memos.get(i);
						if(m != null){
							// Category 1 is the fallback for a memo with no category or an unknown
							// name (getIdByName gives -1).
							int catIndex = 1;

							if(m.category != null){
								catIndex = memosTable.getCategoryHelper().getIdByName(m.category);
								if(catIndex == -1){
									catIndex = 1;
								}
							}

							String body = m.body();
							if(body == null){
								body = "";
							}
							// Titles are derived from the body, so any title stored in the
							// imported file is not used.
							String title = GRTMemoEditActivity.makeTitle(body);
							long ret = memosTable.insertMemo(title, body, m.password, catIndex);
							if(ret > 0){
								importCount++;
								importOk = true;
							}
						}
					}
				}
				String msg;
				if(importOk){
					// The count is put before the message text; three stored memos give "3"
					// followed by txtimpt_ok. It fails only when no insert returned a positive id.
					msg = importCount + getString(R.string.txtimpt_ok);
				}else{
					msg = getString(R.string.txtimpt_ng);
				}
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				importer = null;
				importFiles = null;
				importDialog = null;
			}
			// -1 also rebuilds the category spinner before the list is queried.
			reloadList(-1, null); // インポートファイル単独で総画面再取得でカテゴリ更新
		}else if(dialog == deleteDialog){
			if(which == Dialog.BUTTON_POSITIVE){
				Adapter adapter = getListView().getAdapter();
				long id = adapter.getItemId((int) selectedPosition);
				memosTable.deleteMemo(id);
				reloadList(categoryId, null);
			}
			deleteDialog = null;
		}else if(dialog == searchDialog){
			if(which == Dialog.BUTTON_POSITIVE){
				startSearch(searchInput.getText().toString());
			}
			searchInput = null;
			searchDialog = null;
		}else if(dialog == aboutDialog){
			aboutDialog.dismiss();
			aboutDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.newmemo_button:
			addNewMemo();
			break;
		}
	}

	/**
	 * Every editor launch goes through here; "catidx" is the spinner's current item id, whatever
	 * category string is passed.
	 */
	protected void startMemoEdit(int actionCode,
			long id,
			String title,
			String body,
			String password,
			String category,
			int requestCode)
	{
		Intent in = new Intent(this, GRTMemoEditActivity.class);

		in.putExtra("_id", id);
		in.putExtra("title", title);
		in.putExtra("body", body);
		in.putExtra("passwd", password);
		in.putExtra("category", category);
		in.putExtra("catidx", categorySpinner.getSelectedItemId());
		in.putExtra("memo_act", actionCode);
		startActivityForResult(in, requestCode);
	}

	/**
	 * Started without a result, so returning from the viewer refreshes only through onResume.
	 */
	private void openTextViewer(long memoId){
		Intent in = new Intent(this, GRTTextViewerActivity.class);
		in.putExtra("p_tvmid", memoId);
		startActivity(in);
	}

	/**
	 * Reloads on every return to the foreground; on a fresh start categoryId is -1, so this first
	 * reload also builds the spinner.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		reloadList(categoryId, null);
	}

	// Window.Callback method
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Only spinner changes matter, and picking the category that is already shown does not reload.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == categorySpinner){
			if(categoryId != id){
				// カテゴリが変更された場合
				String name = getSelectedCategoryName();
				categoryId = id;
				categoryName = name;
				reloadList(id, null);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// categorySpinner時のみだから処理いらない
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Memo select
		selectMemo(position, id);
	}

	/**
	 * A fresh start sets categoryId to -1 and leaves spinner and list to onResume; a restored
	 * start rebuilds the spinner at once from the saved id and name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memolist);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		hidePassword = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("grt_pref_pwdhidden", false);
		memoListView = (ListView)findViewById(R.id.memolist_listvw);
		memoListView.setOnItemClickListener(this);
		emptyView = (TextView)findViewById(R.id.memolist_tv_empty);
		setTitle(R.string.app_name);
		progressBar = (ProgressBar)findViewById(R.id.memolist_pgbar);
		progressBar.setVisibility(View.GONE);
		// スクリーンの向き取得
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		screenHeight = disp.getHeight();
		screenWidth = disp.getWidth();
		Button button = (Button)findViewById(R.id.newmemo_button);
		memosTable = (MemoTable)MemoDbManager.getTable(this, 1);
		registerForContextMenu(getListView());
		button.setOnClickListener(this);
		categorySpinner = (Spinner)findViewById(R.id.category);
		if(savedInstanceState == null){
			categoryId = -1;
		}else{
			categoryId = savedInstanceState.getLong(ICICLE_KEY_categoryId);
			categoryName = savedInstanceState.getString(ICICLE_KEY_categoryName);
			if(categoryId != -1){
				loadCategorySpinner();
			}
		}
		// The agreement is asked for at every start until it is accepted.
		if(!EulaDialog.isEulaAccepted(this)){
			new EulaDialog(this).showEula(true, null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(ICICLE_KEY_categoryId, this.categoryId);
		outState.putString(ICICLE_KEY_categoryName, this.categoryName);
	}

	/**
	 * A scan still running when the activity pauses is interrupted, and its progress indicator is
	 * hidden. The scan does not check for the interrupt, so it still ends and hands on its result.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(importThread != null){
			importing = false;
			importThread.interrupt();
			importThread = null;
			if(progressBar != null)
			   progressBar.setVisibility(View.GONE);
		}
	}

	Thread importThread = null;
	boolean importing;

	/**
	 * Shows the progress bar and runs the scan in run() on a new thread; the result comes back
	 * through the handler.
	 */
	private void startImportScan(){
		progressBar.setVisibility(View.VISIBLE);
		importThread = new Thread(this);
		importThread.start();
	}

	/**
	 * Runs on the import thread: it scans external storage for importable files, stores them in
	 * importFiles and posts message 0 so the file picker opens on the UI thread. The activity is
	 * also put in msg.obj, though the handler reads the activity from its weak reference.
	 */
	@Override
	public void run() {
		importing = true;
		importer = new MemoImporter();
		File rootdir = Environment.getExternalStorageDirectory();
		importFiles = importer.scanFiles(rootdir);
		Message msg = new Message();
		msg.what = 0;
		msg.obj = GRTMemoListActivity.this;
		handler.sendMessage(msg);
		importing = false;
		importThread = null;
	}

	/**
	 * Resumes the action that was waiting for storage permission when granted; when denied, it
	 * shows an explanation dialog whose OK button does nothing. Share clears its pending id in
	 * both cases, while export reuses pendingExportId as it stands.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] perms,	int[] results)
	{
		AlertDialog.Builder dlg;

		super.onRequestPermissionsResult(requestCode, perms, results);
		switch (requestCode) {
			case REQUEST_PERMISSIONS_IMPORT:
				// パーミッションの確認
				if (0 < results.length && results[0] == PackageManager.PERMISSION_GRANTED) {
					// 許可された
					startImportScan();
				} else {
					// 拒否された
					dlg = new AlertDialog.Builder(this).setTitle(R.string.ttl_permissiondlg)
						.setMessage(R.string.perm_exp_not_permit_readwrite_exstorage)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					dlg.create().show();
				}
				break;
			case REQUEST_PERMISSIONS_SHARE_TXT:
				if (0 < results.length && results[0] == PackageManager.PERMISSION_GRANTED) {
					openMemo(pendingShareId, MEMOSHARE);
				} else {
					// 拒否された
					new AlertDialog.Builder(this).setTitle(R.string.ttl_permissiondlg)
						.setMessage(R.string.perm_exp_not_permit_readwrite_exstorage)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
				}
				pendingShareId = -1;
				break;
			case REQUEST_PERMISSIONS_EXPORT_TXT:
				// パーミッションの確認
				if (0 < results.length && results[0] == PackageManager.PERMISSION_GRANTED) {
					// 許可された
					showExportDialog(pendingExportId);
				} else {
					// 拒否された
					dlg = new AlertDialog.Builder(this).setTitle(R.string.ttl_permissiondlg)
						.setMessage(R.string.perm_exp_not_permit_readwrite_exstorage)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					dlg.create().show();
				}
				break;
		}
	}

}
