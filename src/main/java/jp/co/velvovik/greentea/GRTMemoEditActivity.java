/*
 * Runs the screen that edits one memo, from opening it to saving it and returning a result to the
 * caller. onCreate applies display preferences. loadInitialState then fills the editor from saved
 * state, from a stored row with intent-extra overrides, or as a blank new memo, and setupCategory
 * builds the category picker from that state. Edits, category picks and password changes set the
 * shared textChanged flag. Leaving goes through finishActivity, then an optional password
 * confirmation, then finishWithResult, which calls saveMemo to insert or update through MemoTable
 * only for action 11. Every dialog reports to the single onClick(DialogInterface, int), which
 * tells them apart by identity.
 */
package jp.co.velvovik.greentea;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Calendar;

import category.Categories;
import category.CategoryAdapter;
import category.CategoryItem;
import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;
import io.MemoImporter;
import jp.co.velvovik.greentea.notepad.R;
import jp.co.velvovik.widget.ChoiceButton;
import jp.co.velvovik.widget.EditText;
import app.dialog.PrefUtils;
import util.DialogUtil;
import util.PermissionHelper;

/**
 * The activity is its own listener for the buttons, dialogs, category picker, text watcher and
 * button-bar animation, so each callback below checks which source called it.
 */
public class GRTMemoEditActivity extends AppCompatActivity
                implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
                    AdapterView.OnItemSelectedListener, TextWatcher, Animation.AnimationListener,
                    View.OnClickListener {

    /**
     * Static, so one value is shared by every instance; when true, saveMemo also copies the
     * password, title, body and category into the result bundle.
     */
    public static boolean saveMemoPasswd;

    /**
     * The widget-package EditText, which adds line drawing and line color on top of normal text
     * editing.
     */
    EditText memoEdit;
    MemoTable memoTable;
    /**
     * -1 marks a memo not yet in the database; it decides insert versus update, whether delete
     * touches the table, whether the delete menu item exists, and how setupCategory finds the
     * category.
     */
    private long memoId = -1;

    private AlertDialog exitDialog;
    private AlertDialog deleteDialog;
    /**
     * Non-null only while a password dialog is open; onClick compares against its dialog to route
     * button presses.
     */
    private PasswordDialog pwdDialog;
    /**
     * Set by setPassword and cleared by clearPassword or loading; when true and
     * PrefUtils.isPcfmEnabled holds, leaving requires re-entering the password.
     */
    boolean pwdDirty = false;
    ChoiceButton categoryButton;

    /**
     * The value written to the table; an empty string counts as no password for the title icon.
     */
    protected String password = null;
    /**
     * The dialog's getLastPassword result, handed to the confirmation dialog before exit.
     */
    protected String rawPassword = null;

    /**
     * -1 means no category is known yet, which makes setupCategory look one up.
     */
    long categoryId = -1;
    int categorySelection = -1;
    String categoryName = null;

    /**
     * Dirty flag: saveMemo writes to the table only when it is true, then clears it.
     */
    private boolean textChanged;
    private String searchWord;

    private LinearLayout btnBar;
    private int barAnimState; // 1: showing, 0: hiding
    private int bbarHeight;

    private int screenWidth;
    private int screenHeight;

    private View contentView;

    /**
     * The exit action held while the confirmation dialog is open, used once the password matches.
     */
    int pendingAction;

    /**
     * Export state shared between the file-name dialog callback and confirmOverwrite.
     */
    private File exportFile;
    private android.widget.EditText filenameEdit;
    private String exportDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // Window features must be requested before setContentView, which comes a few lines later.
        w.requestFeature(Window.FEATURE_LEFT_ICON);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.memoedit);

        contentView = findViewById(R.id.contentLayout);

        // Both dirty flags are cleared so the isDirty value that saveMemo reports in the result
        // bundle starts from false on this screen.
        memoTable = (MemoTable) MemoDbManager.getTable(this, 1);
        memoTable.setDirty(false);
        memoTable.getCategoryTable().setDirty(false);

        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean drawLine = pref.getBoolean("grt_memo_line", true);
        // A missing or non-numeric size falls back to 20: "18" parses to 18, while a parse failure
        // is caught and leaves 20.
        String fontSize = pref.getString("grt_memo_fontsize", "");
        // Comma-separated colors in a fixed order (background, line, text), each parsed by
        // Color.parseColor; entries that are absent leave that color unchanged.
        String color = pref.getString("grt_memo_bgcolor", "");

        memoEdit = (EditText) findViewById(R.id.memoEdit);
        btnBar = (LinearLayout) findViewById(R.id.memoBtnBar);
        if(!pref.getBoolean("grt_memo_showbbar", true)) {
            btnBar.setVisibility(View.GONE);
        }

        // Draw-line setting
        memoEdit.setDrawLine(drawLine);

        // Font-size setting
        int font = 20;
        try {
            font = Integer.parseInt(fontSize);
        }
        catch(Exception e) {
        }
        memoEdit.setTextSize(font);

        // Color setting
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');

        View view = findViewById(R.id.editScroll);
        splitter.setString(color);
        if(splitter.hasNext()) {
            view.setBackgroundColor(Color.parseColor(splitter.next()));
        }
        if(splitter.hasNext()) {
            memoEdit.setLineColor(Color.parseColor(splitter.next()));
        }
        if(splitter.hasNext()) {
            memoEdit.setTextColor(Color.parseColor(splitter.next()));
        }

        memoEdit.setGravity(Gravity.TOP);
        memoEdit.forceLayout();

        // Cleared before the text watcher is added at the end of this setup, so the setText calls
        // made while loading do not mark the memo as changed.
        textChanged = false;

        Button okbtn = (Button) findViewById(R.id.editDone);
        Button delbtn = (Button) findViewById(R.id.editDelete);
        ImageButton pwdbtn = (ImageButton)findViewById(R.id.editPref);

        memoId = -1;
        password = null;
        pwdDirty = false;
        rawPassword = null;

        // Returns the delete button's visibility and fills memoId, category and password, which
        // setupCategory needs below.
        int visibility = loadInitialState(savedInstanceState);
        memoEdit.addTextChangedListener(this);

        // Category
        categoryButton = (ChoiceButton)findViewById(R.id.choice);
        // Must run after loadInitialState, because it reads categoryName, categoryId and memoId.
        setupCategory(categoryButton,categoryName,categoryId);

        delbtn.setVisibility(visibility);

        okbtn.setOnClickListener(this);
        delbtn.setOnClickListener(this);
        pwdbtn.setOnClickListener(this);

        // Keeps the soft keyboard closed when the screen opens.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Chooses where the initial state comes from and returns the delete button's visibility; with
     * no extras, act defaults to 10, a new memo. Example: act 11 loads the row and returns 0,
     * which equals View.VISIBLE.
     */
    protected int loadInitialState(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        int flag = View.INVISIBLE;
        int act;

        if(bundle != null) {
            act = bundle.getInt("memo_act");
        }
        else {
            act = 10;
        }

        // Any act other than 10 starts as VISIBLE, including the saved-state path, which does not
        // change the flag.
        if(act != 10) {
            flag = View.VISIBLE;
        }

        // A configuration change or process restart (saved state present) takes the saved-state
        // path; a launch with no extras keeps the new-memo defaults.
        if(savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }
        else if(bundle != null) {
            // Acts other than 11 and 10 leave the defaults in place with the button visible.
            switch(act) {
                case 11:
                    flag = loadMemoFromDb(bundle);
                    break;
                case 10:
                    flag = restoreNewMemo(bundle);
                    break;
            }
        }

        // Selects the first match of the search word. For body "abc hello" and word "hello", the
        // index is 4 and the selection is 4..9. It is set again in a posted Runnable so that the
        // selection and focus are applied after layout.
        if(searchWord != null) {
            final int len = searchWord.length();
            if(len > 0) {
                final String target = memoEdit.getText().toString();
                final int index = target.indexOf(searchWord);
                if(index != -1) {
                    memoEdit.setSelection(index,index + len);
                    findViewById(R.id.editScroll).post(new Runnable() {
                        public void run() {
                            memoEdit.setSelection(index);
                            memoEdit.requestFocus();
                            memoEdit.setSelection(index, index + len);
                        }
                    });
                }
            }
        }
        // Shows the key icon if the loaded password is non-empty.
        updateTitleIcon();

        return flag;
    }

    /**
     * The keys must match those written in onSaveInstanceState; the memo text is not among them.
     */
    protected void restoreSavedState(Bundle bundle) {
        categoryName = bundle.getString("ed_save_catname");
        categoryId = bundle.getLong("ed_save_catid");
        password = bundle.getString("ed_save_pwd");
        rawPassword = bundle.getString("ed_save_rawpwd");
        categorySelection = bundle.getInt("ed_save_catsel");
        pwdDirty = bundle.getBoolean("ed_save_pwddirty");
        textChanged = bundle.getBoolean("ed_save_dirty");
        searchWord = bundle.getString("ed_save_word");
        memoId = bundle.getLong("ed_save_memoid");
    }

    /**
     * Body and password from the extras take priority over the stored row, while the category
     * always comes from the row, which is read without moving the cursor.
     */
    protected int loadMemoFromDb(Bundle bundle) {
        memoId = bundle.getLong("_id");
        searchWord = bundle.getString("word");

        Cursor cursor = memoTable.queryById(memoId);

        String memo_str = bundle.getString("body");
        if(memo_str == null) {
            memo_str = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        }
        password = bundle.getString("passwd");
        if(password == null) {
            password = cursor.getString(cursor.getColumnIndexOrThrow("passwd"));
        }
        // The password came from storage or the caller, so no confirmation is needed on exit.
        pwdDirty = false;

        // The catidx column is used as the category id, and the name is then looked up by that id.
        categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("catidx"));
        Categories cat = memoTable.getCategoryHelper();
        categoryName = cat.getNameById((int) categoryId);

        cursor.close();

        if(memo_str != null) {
            memoEdit.setText(memo_str);
        }

        // 0 is View.VISIBLE, so a stored memo shows the delete button.
        return 0;
    }

    /**
     * A new memo starts empty and returns INVISIBLE, because there is nothing to delete yet.
     */
    protected int restoreNewMemo(Bundle bundle) {
        memoEdit.setText("");
        categoryName = bundle.getString("category");
        categoryId = (int) bundle.getLong("catidx");
        return View.INVISIBLE;
    }

    /**
     * Only action 11 saves; the action goes back in memo_act with RESULT_OK in every case, so the
     * caller tells outcomes apart by that code.
     */
    protected void finishWithResult(int result) {
        Bundle bundle = new Bundle();

        if(result == 11) {
            saveMemo(bundle);
        }

        bundle.putInt("memo_act", result);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        System.out.println("result=" + Activity.RESULT_OK);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Overrides Activity.finishActivity(int) as this screen's exit point; the password check may
     * defer the exit until its dialog is answered.
     */
    @Override
    public void finishActivity(int action) {
        if(checkPasswordBeforeExit(action)) {
            return;
        }
        finishWithResult(action);
    }

    /**
     * Returns true when a confirmation dialog was shown and the caller must stop. The dialog runs
     * in MODE_INPUT against rawPassword. A match finishes with pendingAction; a mismatch shows a
     * toast and keeps the screen open. Any button closes the dialog.
     */
    protected boolean checkPasswordBeforeExit(final int action) {
        if(PrefUtils.isPcfmEnabled(this) && pwdDirty) {
            pendingAction = action;
            pwdDialog = new PasswordDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        if(pwdDialog.confirm()) {
                            finishWithResult(pendingAction);
                        }
                        else {
                            Toast.makeText(GRTMemoEditActivity.this, R.string.err_notmatch_pwd, Toast.LENGTH_LONG).show();
                        }
                    }
                    pwdDialog.dismissDialog();
                    pwdDialog = null;
                }
            }, rawPassword, PasswordDialog.MODE_INPUT);
            pwdDialog.show();
            return true;
        }
        return false;
    }

    /**
     * The title comes from makeTitle, and the category comes from the picker's current item, not
     * from categoryId. Clearing textChanged makes a second call write nothing. The bundle always
     * gets the table's dirty flag, and it gets _id only for a stored memo.
     */
    public boolean saveMemo(Bundle bundle) {
        boolean saved = false;

        String text = memoEdit.getText().toString();
        String title = makeTitle(text);
        // Reads the category the button shows now, so a selection made in the picker is saved even
        // if the fields were not updated.
        CategoryItem catItem = categoryButton.getItem(categoryButton.getSelectedIndex());
        String catName = catItem.name;
        int catIndex = (int)catItem.id;

        if(textChanged) {
            int msgid;
            if(memoId != -1) {
                memoTable.updateMemo(memoId, title, text, password, catIndex);
                msgid = R.string.msg_memo_save;
            }
            else {
                memoTable.insertMemo(title, text, password, catIndex);
                msgid = R.string.msg_memo_new;
            }
            textChanged = false;
            Toast.makeText(this, msgid, Toast.LENGTH_SHORT).show();
            saved = true;
        }

        if(bundle != null) {
            if(saveMemoPasswd) {
                bundle.putString("passwd", password);
                bundle.putString("title", title);
                bundle.putString("body", text);
                bundle.putString("category", catName);
                bundle.putInt("catidx", catIndex);
            }
            if(memoId != -1) {
                bundle.putLong("_id", memoId);
            }
            bundle.putBoolean("dirty", memoTable.isDirty());
        }

        return saved;
    }

    /**
     * Offers a file name in the app directory from the pattern NP-yyMMddkkmm.txt (two-digit year,
     * month, day, hour 1-24, minute). Returning true only means the name dialog was shown; writing
     * happens in its callback.
     */
    private boolean exportMemo() {
        boolean res = false;

        String text = memoEdit.getText().toString();

        // An empty memo is refused with a toast, and no dialog is shown.
        if(text != null && text.length() != 0) {
            File dir = GRTMemoListActivity.getAppDirectory(this);

            // A missing directory stops the export with a message, before any file name is built.
            if(!dir.exists()) {
                Toast.makeText(this, R.string.bak_msg_nomedia, Toast.LENGTH_LONG).show();
            }
            else {
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.export_textdlg, null);

                dir = GRTMemoListActivity.getAppDirectory(this);
                exportDir = dir.getPath();

                File expf = null;

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());

                String str = (String)android.text.format.DateFormat.format("NP-yyMMddkkmm", cal.getTime());
                StringBuffer strbuf = new StringBuffer();
                strbuf.append(exportDir + "/");
                strbuf.append(str);

                String filebase = strbuf.toString();
                String fname = strbuf.append(".txt").toString();
                expf = new File(fname);
                exportFile = null;

                // Try numbered names 1..100 when the default name is taken
                if(expf.exists()) {
                    boolean found = false;
                    int cnt = 1;
                    while(!found) {
                        if(cnt > 100) {
                            expf = null;
                            break;
                        }
                        strbuf = new StringBuffer(filebase);
                        fname = strbuf.append("_").append(cnt).append(".txt").toString();
                        expf = new File(fname);

                        if(!expf.exists()) {
                            found = true;
                        }
                        cnt++;
                    }
                }
                exportFile = expf;

                if(exportFile == null) {
                    Toast.makeText(this, R.string.err_cant_export, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The proposed name is pre-filled and selected so the user can type over it.
                    filenameEdit = (android.widget.EditText) view.findViewById(R.id.filename);
                    filenameEdit.setText(expf.getName());
                    filenameEdit.selectAll();

                    // OK rebuilds the target from the typed name inside exportDir. An existing
                    // file is handed to confirmOverwrite with exportFile left set; otherwise the
                    // file is written and exportFile cleared. msgid 0 suppresses the toast.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int msgid = R.string.err_exportmemo;
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                String name = filenameEdit.getText().toString();
                                exportFile = new File(exportDir + "/" + name);
                                dialog.dismiss();

                                if (exportFile.exists()) {
                                    msgid = 0;
                                    confirmOverwrite();
                                } else {
                                    if (writeMemoFile(exportFile)) {
                                        msgid = R.string.msg_exportok;
                                    }
                                    exportFile = null;
                                }
                            }
                            else {
                                msgid = 0;
                                exportFile = null;
                            }
                            if(msgid != 0) {
                                Toast.makeText(GRTMemoEditActivity.this, getString(msgid), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };

                    AlertDialog dlg = DialogUtil.createDialog(this,
                            getString(R.string.menu_exportmemo),
                            getString(R.string.info_exportmemo) + "\n" + dir.getAbsolutePath(),
                            view,
                            getString(R.string.exp_btn), clickListener,
                            getString(R.string.alert_btn_cancel), clickListener,
                            null, null);

                    dlg.show();
                    res = true;
                }
            }
        }
        else {
            Toast.makeText(this, R.string.err_empty_memo, Toast.LENGTH_SHORT).show();
        }
        return res;

    }

    /**
     * Relies on exportFile being set by the name dialog. Yes writes and clears it, and No closes
     * the dialog without a message.
     */
    public void confirmOverwrite() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int msgid = 0;
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if(writeMemoFile(exportFile)) {
                        msgid = R.string.msg_exportok;
                    }
                    else {
                        msgid = R.string.err_exportmemo;
                    }
                    exportFile = null;
                }

                if(msgid != 0) {
                    Toast.makeText(GRTMemoEditActivity.this, getString(msgid), Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        };

        String msg = getString(R.string.msg_memo_export_overwrite);
        msg += "\n" + exportFile.getPath();

        AlertDialog dlg = DialogUtil.createDialog(this,
                getString(R.string.menu_exportmemo),
                msg,
                null,
                getString(R.string.alert_btn_yes), clickListener,
                getString(R.string.alert_btn_no), clickListener,
                null, null);

        dlg.show();

    }

    /**
     * Wraps MemoImporter.writeText so that an exception is printed and reported as false rather
     * than thrown.
     */
    public boolean writeMemoFile(File file) {
        boolean res = false;

        String text = memoEdit.getText().toString();
        try {
            if(MemoImporter.writeText(file, text)) {
                res = true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Takes the first line, cut to 32 characters. "Shopping\nmilk" gives "Shopping", and a
     * 40-character single line gives its first 32. Null or empty gives "empty Memo", while a
     * leading newline gives an empty title.
     */
    public static String makeTitle(String body) {
        if(body == null) {
            body = "";
        }
        int len = body.length();
        if(len > 0) {
            int index = body.indexOf("\n");
            if(index != -1) {
                len = index;
            }
            if(len > 32) {
                len = 32;
            }
            body = body.substring(0, len);
        }
        else {
            body = "empty Memo";
        }
        return body;
    }

    /**
     * Sets an empty string rather than null and clears pwdDirty, so removing a password needs no
     * confirmation on exit.
     */
    public void clearPassword() {
        pwdDirty = false;
        password = "";
    }

    /**
     * Marks the password as changed, so leaving may require confirmation through
     * checkPasswordBeforeExit.
     */
    public void setPassword(String passwd) {
        pwdDirty = true;
        password = passwd;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.memoedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch(item.getItemId()) {
            case R.id.menu_edit_exit:
                confirmExit();
                break;
            case R.id.menu_delmemo:
                confirmDelete();
                break;
            case R.id.menu_pwd:
                showPwdDialog();
                break;
            case R.id.menu_set_cat: {
                categoryButton.performClick();
                break;
            }
            case R.id.menu_memoedit_categories:
                // Request code 1 is what onActivityResult checks for a new category name.
                Intent intent = new Intent(this, GRTCategoryListActivity.class);
                intent.putExtra("catav_app", 0);
                startActivityForResult(intent, 1);
                break;
            case R.id.menu_memoedit_cancel:
                // Closes without saving and without setting a result.
                finish();
                break;
            case R.id.menu_memoedit_show_bbar:
                if(btnBar.getVisibility() == View.VISIBLE) {
                    toggleButtonBar(false);
                }
                else {
                    toggleButtonBar(true);
                }
                break;
            case R.id.menu_exporttxt:
                // Above Q, export runs at once. Otherwise the permission is requested with code
                // 800; when the helper returns false, the export resumes in
                // onRequestPermissionsResult.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    exportMemo();
                } else if (PermissionHelper.requestPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 800,
                        R.string.perm_sumarry_readwrite_exstorage)) {
                    exportMemo();
                }
                break;
        }

        return res;
    }

    /**
     * Removes delete for a new memo. When the button-bar preference is on, it hides the four items
     * the bar already offers. The null checks matter because the delete item may have just been
     * removed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(memoId == -1) {
            menu.removeItem(R.id.menu_delmemo);
        }

        MenuItem showbbar = menu.findItem(R.id.menu_memoedit_show_bbar);
        showbbar.setTitle(btnBar.getVisibility() == View.VISIBLE ?
                R.string.menu_memoedit_bbar_hide :
                R.string.menu_memoedit_bbar_show);

        boolean showbtnbar = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("grt_memo_showbbar", true);

        MenuItem item = menu.findItem(R.id.menu_edit_exit);
        if (item != null) {
            item.setVisible(!showbtnbar);
        }

        item = menu.findItem(R.id.menu_delmemo);
        if (item != null) {
            item.setVisible(!showbtnbar);
        }

        item = menu.findItem(R.id.menu_pwd);
        if (item != null) {
            item.setVisible(!showbtnbar);
        }

        item = menu.findItem(R.id.menu_set_cat);
        if (item != null) {
            item.setVisible(!showbtnbar);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * barAnimState tells the animation callbacks which way the bar is moving. The preference is
     * saved so the choice persists and onPrepareOptionsMenu agrees with it, and
     * invalidateOptionsMenu makes that method run again.
     */
    private void toggleButtonBar(boolean visible) {
        Animation anim;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if(visible) {
            anim = AnimationUtils.loadAnimation(this,R.anim.upin);
            barAnimState = 1;
        }
        else {
            anim = AnimationUtils.loadAnimation(this, R.anim.downout);
            barAnimState = 0;
        }

        anim.setAnimationListener(this);
        anim.setRepeatMode(Animation.INFINITE);
        btnBar.startAnimation(anim);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("grt_memo_showbbar", visible);
        editor.commit();

        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent intent) {
        super.onActivityResult(req, res, intent);

        String catname = null;
        // setupCategory runs for every result, including a cancel or one with no extras, so the
        // picker is rebuilt from the category table as it is now.
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(req == 1 && extras != null) {
                catname = extras.getString("newcat");
            }
        }

        // A category created in the list screen is selected by name; otherwise the category chosen
        // so far, saved or not, stays selected.
        setupCategory(categoryButton, catname, catname == null ? categoryId : -1);
    }

    /**
     * Back saves and exits through action 11 and is consumed, so the default finish never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finishActivity(11);
                break;
            }
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        return res;

    }

    /**
     * Button-bar clicks go to the same actions as the matching menu items.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch(id) {
            case R.id.editDone:
                confirmExit();
                break;
            case R.id.editPref:
                showPwdDialog();
                break;
            case R.id.editDelete:
                confirmDelete();
                break;
        }
    }

    /**
     * "No" sits in the neutral slot with no negative button; both answers arrive at
     * onClick(DialogInterface, int).
     */
    public void confirmDelete() {
        deleteDialog = DialogUtil.createDialog(this, getString(R.string.title_delmemo),
                getString(R.string.msg_delmemo), null,
                getString(R.string.alert_btn_yes), this,
                null, null,
                getString(R.string.alert_btn_no), this);

        deleteDialog.setIcon(android.R.drawable.ic_dialog_alert);
        deleteDialog.show();
    }

    /**
     * A non-empty memo saves and exits at once; an empty one asks whether to save it, leave
     * without saving, or stay.
     */
    public void confirmExit() {
        String str = memoEdit.getText().toString();
        if(str.length() == 0) {
            exitDialog = DialogUtil.createDialog(this, getString(R.string.app_name),
                    getString(R.string.alert_edit_nomemo), null,
                    getString(R.string.alert_btn_saveexit), this,
                    getString(R.string.alert_btn_nosaveexit), this,
                    getString(R.string.alert_btn_cancel), this);

            exitDialog.setIcon(android.R.drawable.ic_dialog_alert);
            exitDialog.show();
        }
        else {
            finishActivity(11);
        }
    }

    /**
     * Routes each dialog's button press by comparing the dialog against the one stored in a field,
     * and clears that field after dismissing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(dialog == deleteDialog) {
            if(which == AlertDialog.BUTTON_POSITIVE) {
                // Returns action 12 with _id. A stored memo is deleted from the table, while a new
                // memo just closes.
                Bundle ret = new Bundle();
                ret.putInt("memo_act", 12);
                if(memoId != -1) {
                    ret.putLong("_id", memoId);
                    memoTable.deleteMemo(memoId);
                }

                Intent intent = new Intent();
                intent.putExtras(ret);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        else if (pwdDialog != null && dialog == pwdDialog.dialog) {
            // A non-empty password is accepted and textChanged is set, so saveMemo writes the new
            // password even if the text is unchanged; an empty entry is refused with a toast.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                String passwd = pwdDialog.getPassword();
                rawPassword = pwdDialog.getLastPassword();

                if(passwd != null && !passwd.equals("")) {
                    setPassword(passwd);
                    textChanged = true;
                    updateTitleIcon();
                }
                else {
                    Toast.makeText(this, R.string.err_pwdempty, Toast.LENGTH_LONG).show();
                }
            }
            else if(which == DialogInterface.BUTTON_NEUTRAL) {
                clearPassword();
                textChanged = true;
                updateTitleIcon();
            }
            pwdDialog.dismissDialog();
            pwdDialog = null;
        }
        else if (dialog == exitDialog) {
            // Save forces textChanged, so an empty memo is stored with the title "empty Memo".
            // Action 13 finishes without saving, and cancel only closes the dialog.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                textChanged = true;
                finishActivity(11);
            }
            else if (which == AlertDialog.BUTTON_NEGATIVE) {
                finishActivity(13);
            }
            dialog.dismiss();
            exitDialog = null;
        }
    }

    /**
     * A name with id -1 is looked up by name. With neither, a new memo keeps the picker's current
     * id and a stored memo reads its category from the table. Otherwise the given id is used.
     */
    private void setupCategory(ChoiceButton view, String catname, long catid) {
        long idx = -1;
        Categories helper = memoTable.getCategoryHelper();

        if(catname != null && catid == -1) {
            idx = helper.getIdByName(catname);
            catid = idx;
        }
        else if(catname == null && catid == -1) {
            if(memoId == -1) {
                idx = view.getSelectedId();
            }
            else {
                // ID under cursor is _id, not index of category table
                idx = memoTable.getCategoryIndex(memoId);
            }
            catid = idx;
        }

        CategoryAdapter adapter = helper.createAdapter(this, android.R.layout.select_dialog_singlechoice, (int)catid);
        // The extra item with id -1 is appended last; onItemSelected treats the last position as
        // opening the category list.
        adapter.add(new CategoryItem(-1, getString(R.string.category_title)));
        view.setChoiceAdapter(adapter);
        view.setOnItemSelectedListener(this);

        // An id of 0 or -1 applies no selection here, but it is still stored in categoryId below.
        if(catid > 0) {
            view.setSelectedId(catid);
            int position = adapter.getSelectedPosition();
            view.setSelectedPosition(position);
            categorySelection = position;
        }
        categoryId = catid;
    }

    /**
     * Any pick marks the memo changed. The last entry opens the category list with request code 1
     * instead of becoming the selection; e.g. with 4 items, position 3 opens the list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(view == categoryButton) {
            textChanged = true;
            if(categoryButton.getCount() - 1 == position) {
                Intent intent = new Intent(this, GRTCategoryListActivity.class);
                intent.putExtra("catav_app", 0);
                startActivityForResult(intent, 1);
            }
            else {
                categorySelection = position;
                categoryId = id;

                categoryName = categoryButton.getText().toString();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Mode 0, pre-filled with the current password. The positive button's listener is replaced
     * after show, so an empty entry shows a toast and leaves the dialog open; a valid one is
     * passed to onClick as BUTTON_POSITIVE.
     */
    private void showPwdDialog() {
        pwdDialog = new PasswordDialog(this, this, password, 0);
        View okButton = pwdDialog.show().getButton(AlertDialog.BUTTON_POSITIVE);
        if(okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String passwd = pwdDialog.getPassword();
                    if(passwd == null || passwd.equals("")) {
                        Toast.makeText(GRTMemoEditActivity.this, R.string.err_pwdempty, Toast.LENGTH_LONG).show();
                    }
                    else {
                        GRTMemoEditActivity.this.onClick(pwdDialog.dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
    }

    /**
     * Icon 0 removes the key icon when the password is null or empty.
     */
    private void updateTitleIcon() {
        if(password != null && password.length() > 0) {
            getSupportActionBar().setIcon(R.drawable.key);
        }
        else {
            getSupportActionBar().setIcon(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change after the listener is registered marks the memo dirty, including programmatic
        // setText.
        textChanged = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The bar is set to GONE only after the hide animation finishes, so it stays visible while
     * sliding out.
     */
    @Override
    public void onAnimationEnd(Animation anim) {
        if(barAnimState == 0) {
            btnBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    /**
     * The bar is made visible when the show animation starts, and the editor height is reduced by
     * bbarHeight.
     */
    @Override
    public void onAnimationStart(Animation anim) {
        if(barAnimState == 1) {
            btnBar.setVisibility(View.VISIBLE);
            int height = memoEdit.getHeight() - bbarHeight;
            memoEdit.setHeight(height);
        }
    }
    /**
     * The keys mirror restoreSavedState. Keeping memoId makes a recreated screen update the stored
     * memo instead of inserting a new one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("ed_save_pwd", password);
        outState.putString("ed_save_rawpwd", rawPassword);
        outState.putBoolean("ed_save_pwddirty", pwdDirty);

        outState.putLong("ed_save_catid", categoryId);
        outState.putInt("ed_save_catsel", categorySelection);
        outState.putString("ed_save_catname", categoryName);

        outState.putBoolean("ed_save_dirty", textChanged);
        outState.putString("ed_save_word", searchWord);
        outState.putLong("ed_save_memoid", memoId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            // Refreshes the content each time the window regains focus, such as after a dialog
            // closes.
            DialogUtil.refreshView(contentView);
        }
    }

    /**
     * Code 800 matches the storage request made from the export menu. Granted runs the export;
     * denied shows a notice whose OK button only closes it.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions, int[] grantresult) {
        if(requestCode == 800) {
            if(grantresult.length > 0 && grantresult[0] == PackageManager.PERMISSION_GRANTED) {
                exportMemo();
            }
            else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ttl_permissiondlg)
                        .setMessage(R.string.perm_exp_not_permit_readwrite_exstorage)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                dialog.show();
            }
        }

    }
}
