/*
 * Exports memos to a backup file, imports memos from a chosen file, or restores from one, with the
 * file work done on a worker thread. A single mode field drives every step. Button clicks set it,
 * startWorker shows a blocking progress dialog and runs run() on a new thread, and run() posts a
 * Message whose what equals the mode to BackupHandler on the UI thread. For import and restore,
 * the first worker pass only collects .xnp files into backupFiles. The handler then shows a
 * single-choice dialog, and its clicks come back through onClick(DialogInterface, int), which
 * changes the mode and starts a second worker pass that does the import or restore.
 */
package jp.co.velvovik.greentea;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.dialog.MemoBackup;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import io.MemoImporter;
import util.DialogUtil;
import jp.co.velvovik.greentea.notepad.R;

public class GRTBackup extends AppCompatActivity implements View.OnClickListener, Runnable, DialogInterface.OnClickListener {
	//	ボタン
	private Button exportButton;
	private Button importButton;
	private Button restoreButton;

	//	表示領域
	private TextView recordsText;

	private Thread backupThread;						// 実行スレッド
	private ProgressDialog progressDialog = null;		// プログレスダイアログ
	
	/**
	 * Read by both the UI thread and the worker thread in run(). It must be set before
	 * startWorker, which does nothing while it is 0.
	 */
	private int mode = 0;									// 実行モード
															//		1	バックアップ
															//		2	インポートファイル選択
															//		3	インポートする
															//		4	リストアする
															//		5	リストア選択
															//		6	リストア選択（ダイアログ）

	private ArrayList<File> backupFiles;							// バックアップファイルの配列
	
	private File selectedFile = null;						// 選択されているファイル
	
	AlertDialog pendingDialog = null;
	
	/**
	 * Row last checked in the restore chooser. It is set to 0 when the chooser opens and to -1
	 * when a restore begins, and it must be 0 or more before the positive button acts in mode 5.
	 */
	int selectedIndex = -1;

	private File getExportFile() { return exportFile; }
	private ArrayList<File> getBackupFiles() { return backupFiles; }
	/**
	 * Toast text for an export is the file name prefix followed by one of three endings: a count
	 * with the done text when result is positive, the none text when it is 0, or the none text
	 * plus the code in parentheses when it is negative, e.g. -100 gives "name: ...(-100)".
	 */
	private String buildExportMessage(int result) {
		File exportFile = getExportFile();
		String resString = (exportFile != null) ? (exportFile.getName() + ": ") : "";
		resString = (result > 0) ? resString + result + getString(R.string.bak_exp_done) : ((result==0) ? resString + getString(R.string.bak_exp_none) : resString + getString(R.string.bak_exp_none) + "(" + result + ")");
		return resString;
	}
	
	// ファイル選択ダイアログ表示
	private String showFileChooser(final int mode){
		// Returns a toast string only when no backup files were found. Otherwise it shows the
		// chooser and returns null, so the handler shows no toast.
		String resString = null;
		ArrayList<File> backupFiles = getBackupFiles();
		if(backupFiles == null || backupFiles.isEmpty()){
			// Backup Files Search Failure
			resString = getString(R.string.txtimpt_nofile);
		} else {
			// ファイル名リストのアダプターを作る
			FileNameAdapter fnListAdapter = new FileNameAdapter(GRTBackup.this, android.R.layout.select_dialog_singlechoice);
			// The first row is pre-checked, so selectedIndex starts at 0 to match what the user
			// sees.
			selectedIndex = 0;
			// With this activity as the list listener, each row tap arrives in
			// onClick(DialogInterface, int) with the row index as the button argument.
			dialog = new AlertDialog.Builder(GRTBackup.this).setSingleChoiceItems(fnListAdapter, 0, GRTBackup.this).create();
			int titleId = R.string.bak_ttl_rstr;
			// Only the restore chooser gets a confirm button. The import chooser acts on the row
			// tap itself.
			if(5 == mode){
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bak_ttl_rstr), GRTBackup.this);
			}
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bak_cancel), GRTBackup.this);
			// The title defaults to the restore title and switches to the import title for mode 2.
			titleId = (2 == mode) ? R.string.bak_ttl_import : titleId;
			dialog.setTitle(titleId);
			dialog.show();
		}
		return resString;
	}
	
	private File exportFile = null;		//	エクスポートファイル名
	
	/**
	 * ワーカースレッド開始
	 * 
	 * @param resourceId
	 */
	private void showProgressMessage(int resourceId) {
		String message = getString(resourceId);
		startWorker(message);
	}
	
	/**
	 * ワーカースレッド開始
	 * 
	 * @param message
	 */
	private void startWorker(String message) {
		// In mode 0 no dialog is shown and no thread starts, so callers must set mode first.
		if(mode > 0){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			// The dialog is not cancellable, so the user cannot start another action while the
			// worker uses mode, selectedFile and backupFiles.
			progressDialog.setCancelable(false);
			progressDialog.show();
			// The activity itself is the Runnable, and run() picks its job from mode.
			backupThread = new Thread(this);
			backupThread.start();					
		}
	}
	
	/**
	 * Refreshes the button states and the record count, and returns the number of rows in table 1.
	 * It is called on resume and after an import or restore finishes.
	 */
	protected int updateBackupStatus() {
		int recordsCount = 0;
		boolean exportEnabled = false;
		File appDir = GRTMemoListActivity.getAppDirectory(this);
		TextView backupMsg = (TextView) findViewById(R.id.backupMsgbar);
		
		// Check BackupDir
		if(! appDir.exists()) {
			// バックアップメッセージを表示
			backupMsg.setVisibility(View.VISIBLE);
			// Without the app directory every action is disabled and only the no-media message is
			// visible.
			backupMsg.setText(getString(R.string.bak_msg_nomedia));
			
			exportButton.setEnabled(false);
			importButton.setEnabled(false);
			restoreButton.setEnabled(false);
		} else {
			// バックアップメッセージを非表示
			backupMsg.setVisibility(View.GONE);

			importButton.setEnabled(true);
			
			restoreButton.setEnabled(true);

			// テーブル情報を取得
			MemoTable mt = (MemoTable) MemoDbManager.getTable(this, 1);
			Cursor c = mt.queryAll();
			// If the query returns null, the count text and the export button keep their previous
			// state.
			if(c != null){
				recordsCount = c.getCount();
				recordsText.setText(recordsCount + " " + getString(R.string.bak_lab_records));
				
				if(recordsCount > 0){
					recordsText.setTextColor(Color.WHITE);
					exportEnabled = true;
				} else {
					recordsText.setTextColor(Color.RED);
					exportButton.setEnabled(false);
				}
				// Export is enabled only when the table holds at least one record. An empty table
				// shows its count in red.
				exportButton.setEnabled(exportEnabled);
				c.close();
			}
		}
		return recordsCount;
	}
	
    //  ファイル選択リスナー
	// ダイアログのリアクション
	@Override
	public void onClick(DialogInterface dialogInterface, int button){
		// The restoring message is the default, and the import path overrides it.
		int resourceId = R.string.bak_msg_restoring;
		// The same listener serves the restore confirmation, the import chooser and the restore
		// chooser, so mode decides what the button value means.
		switch(mode){
		case 1:
			dialogInterface.dismiss();
			if (button == DialogInterface.BUTTON_POSITIVE) {
				showProgressMessage(R.string.bak_msg_expoting);
			} else if (button == DialogInterface.BUTTON_NEGATIVE) {
				mode = 0;
				//	Nothing to do
			}
			break;
		// In the import chooser a row tap delivers the row index as button, and that index picks
		// the file from backupFiles directly. Cancel delivers BUTTON_NEGATIVE and resets mode.
		case 2:
			selectedFile = null;
			dialog.dismiss();
			if (button == DialogInterface.BUTTON_NEGATIVE) {
				mode = 0;
			} else if (dialog != null) {
				ArrayList<File> backupFiles = getBackupFiles();
				if(backupFiles != null && backupFiles.size() > 0) {
					// Any exception here, such as an index out of range, is swallowed and no
					// worker is started.
					try {
						this.selectedFile = backupFiles.get(button);
						if(mode == 5) {
							mode = 4;
						} else {
							mode = 3;
							resourceId = R.string.bak_msg_importing;
						}
						showProgressMessage(resourceId);
					} catch (Exception e){
						//	Do nothing
					}
				}
			}
			// The dialog and file list are dropped after every click in this mode, so the next
			// import must search again.
			dialog = null;
			this.backupFiles = null;
			break;
		// In the restore chooser, row taps only record selectedIndex. The positive button then
		// takes that file, switches to mode 4 and starts the restore worker.
		case 5:
			selectedFile = null;
			if(button == DialogInterface.BUTTON_NEGATIVE) {
				//	Nothing to do
				mode = 0;
				dialog.dismiss();
			} else if(button == DialogInterface.BUTTON_POSITIVE) {
				if(selectedIndex >= 0 && dialog != null){
					ArrayList<File> backupFiles = getBackupFiles();
					if(backupFiles != null && backupFiles.size() > 0) {
						try {
							dialog.dismiss();
							this.selectedFile = backupFiles.get(selectedIndex);
							if(mode == 5) {
								mode = 4;
							} else {
								mode = 3;
								showProgressMessage(R.string.bak_msg_importing);
								return;
							}
							showProgressMessage(R.string.bak_msg_restoring);
							return;
						} catch (Exception e){
							//	Do nothing
						}
					}
				}
			} else {
				// Row taps arrive here as indexes of 0 or more, which never equal the negative
				// BUTTON_ constants.
				selectedIndex = button;
			}
			break;
		// This is the answer to the restore confirmation. Yes moves to mode 5 and starts the file
		// search, so the chooser follows, and no resets mode.
		case 6:
			if(button != DialogInterface.BUTTON_NEGATIVE){
				mode = 5;
				resourceId = R.string.bak_msg_filesearch;
				showProgressMessage(resourceId);
				return;
			} else {
				mode = 0;
			}
			break;
		default:
			// unexpected mode
			break;
		}
	}
    
    @Override
    public void onClick(View view) {
    	switch(view.getId()) {
    	case R.id.expBtn:
    		// Export needs no chooser. The default export file is fixed here and the worker starts
    		// at once in mode 1.
    		mode = 1;
    		exportFile = MemoBackup.defaultExportFile(this);
    		String exportFileName = (exportFile != null) ? exportFile.getName() : "";
    		startWorker(getString(R.string.bak_msg_expoting) + exportFileName);
    		break;
    	case R.id.imprtBtn:
    		// Import first runs the file search in mode 2, and the chooser is opened later by the
    		// handler.
    		mode = 2;
    		showProgressMessage(R.string.bak_msg_filesearch);
    		break;
    	case R.id.rstrBtn:
    		// Restore first asks for confirmation, and the answer returns to the dialog onClick in
    		// mode 6.
    		mode = 6;
    		selectedIndex = -1;
    		DialogUtil.createDialog(this, getString(R.string.bak_ttl_rstr), getString(R.string.bak_notice_restore), null, getString(R.string.alert_btn_yes), this, getString(R.string.alert_btn_no), this, null, null).show();
			break;
    	case R.id.bakOkBtn:
    		finish();
    		break;
    	case R.id.goMemoListBtn:
    		Intent intent = new Intent(this, GRTMemoListActivity.class);
            startActivity(intent);
            finish();
    		break;
    	default:
    		// unexpected view
    		mode = 0;
    		break;
    	}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
        //	タイトルを設定
        setTitle(R.string.pref_backup);
        
        exportButton = (Button) findViewById(R.id.expBtn);
        exportButton.setOnClickListener(this);
        
        importButton = (Button) findViewById(R.id.imprtBtn);
        importButton.setOnClickListener(this);
        
        recordsText = (TextView) findViewById(R.id.records);

        restoreButton = (Button) findViewById(R.id.rstrBtn);
        restoreButton.setOnClickListener(this);
        
        Button bakOkButton = (Button) findViewById(R.id.bakOkBtn);
        bakOkButton.setOnClickListener(this);
        
        // メモ一覧へのボタンは非表示
        Button goNextButton = (Button) findViewById(R.id.goMemoListBtn);
        goNextButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onPause() {
		super.onPause();

		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(backupThread != null){
			backupThread.interrupt();
			backupThread = null;
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshing here keeps the buttons and record count current each time the screen returns.
    	updateBackupStatus();
    }
    
	/**
	 * Runs on the worker thread. Each mode stores its outcome in msg.obj: an Integer count or code
	 * for modes 1, 3 and 4, and the activity itself for the file searches.
	 */
	public void run() {
		Message msg = new Message();
		switch(mode){
		case 1:
			msg.obj = MemoBackup.exportMemos(this, exportFile);
			break;
		case 3:
			msg.obj = (new MemoBackup()).importMemos(this, selectedFile);
			break;
		case 4:
			msg.obj = (new MemoBackup()).restoreMemos(this, selectedFile);
			break;
		case 2:
		case 5:
			// インポートファイルの選択
			MemoImporter importer = new MemoImporter();
			// The file search starts at the external storage root and fills a new backupFiles
			// list, which the chooser adapter reads.
			File rootDir = Environment.getExternalStorageDirectory();
			backupFiles = new ArrayList<>();
			// Directories are accepted so the walk can descend into them. Files pass only if they
			// are not hidden and end in .xnp or .XNP, e.g. memo.XNP passes while .memo.xnp and
			// memo.txt do not.
			FileFilter xnpFilter = new FileFilter(){
				public boolean accept(File pathname) {
					if(pathname.isFile()){		// ファイルのみ
						String fileName = pathname.getName();
						if(fileName == null){
							return false;
						}
						
						// 隠しファイルは除外
						if(fileName.startsWith(".")){
							return false;
						}
						
						// DB Table Identify
						return fileName.endsWith(".xnp") || fileName.endsWith(".XNP");
					}
					return true;
				}
			};
			importer.collectFiles(rootDir, backupFiles, xnpFilter);
			msg.obj = this;
			break;
		default:
			// unexpected mode
		}
		// スレッドとダイアログの後始末
		if(backupThread != null){
			backupThread = null;
		}
		ProgressDialog shown = progressDialog;
		if(shown != null){
			shown.dismiss();
			progressDialog = null;
		}
		// what carries the mode the job ran in, which tells the handler what type msg.obj holds.
		// For a search it is still 2 or 5, not 3 or 4.
		msg.what = mode;
		handler.sendMessage(msg);
	}
	
	/**
	 * The chooser currently open. The dialog onClick dismisses and reads it, and clears it in
	 * import mode.
	 */
	AlertDialog dialog;
	
	/* UIスレッドへの左記アクセスが発生するのでHandlerを作成する
	 */
	private Handler handler = new BackupHandler(this);
	/**
	 * Handles messages on the UI thread, where it was created, and holds the activity only through
	 * a weak reference.
	 */
	private static class BackupHandler extends Handler {
		private final WeakReference<GRTBackup> backupRef;
		public BackupHandler(GRTBackup b) {
			backupRef = new WeakReference<GRTBackup>(b);
		}
		@Override
		public void handleMessage(Message msg) {
			GRTBackup b = backupRef.get();
			String resString = null;
			int rrc = 0;
			switch (msg.what) {
			case 1:
				Integer rsObj = (Integer) msg.obj;
				// A missing result becomes -100, which buildExportMessage shows as a failure code.
				rrc = (rsObj != null) ? rsObj.intValue() : -100;
				resString = b.buildExportMessage(rrc);
				break;
			case 4:
				rrc = ((Integer) msg.obj).intValue();
				// Restore reports success only for a positive count, and zero or negative codes
				// share one error text.
				if(rrc > 0){
					resString = rrc + b.getString(R.string.bak_rstr_done);
				} else {
					resString = b.getString(R.string.bak_rstr_err);
				}
				b.updateBackupStatus();
				break;
			case 3:
				rrc = ((Integer) msg.obj).intValue();
				// For an import, a positive value is a count and 0 means nothing was imported. A
				// negative value adds the code, e.g. -2 gives the no-file text plus " (-2)".
				if(rrc > 0){
					resString = rrc + b.getString(R.string.bak_imp_done);
				} else if(rrc == 0) {
					resString = b.getString(R.string.txtimpt_nofile);
				} else {
					resString = b.getString(R.string.txtimpt_nofile) + " (" + rrc + ")";
				}
				b.updateBackupStatus();
				break;
			case 2:
			case 5:
				// Shows the chooser for the search mode. A non-null string back means no files
				// were found.
				resString = b.showFileChooser(msg.what);
				break;
			default:
				// unexpected mode
				super.handleMessage(msg);
			}
			if(resString != null) {
				// 処理結果を通知
				Toast.makeText(b, resString, Toast.LENGTH_SHORT).show();				
			}
		}
	}
	
	/**
	 * Reads the activity's backupFiles directly instead of holding its own items, so the rows
	 * always reflect the latest search. A null list gives zero rows.
	 */
	class FileNameAdapter extends ArrayAdapter<String> {
		public FileNameAdapter(Context context, int textViewResourceId){
			super(context, textViewResourceId);
		}
		@Override
		public int getCount(){
			return (backupFiles != null) ? backupFiles.size() : 0;
		}
		@Override
		public String getItem(int position) {
			File f ;
			String result = null;
			if((backupFiles != null) && (f = backupFiles.get(position)) != null){
				result = f.getName();
			}
			// A null file name shows as an empty row.
			return (result == null) ? "" : result;
		}
	}
}
