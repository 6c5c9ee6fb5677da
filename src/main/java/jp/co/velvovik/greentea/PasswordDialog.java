/*
 * Builds an AlertDialog for entering, confirming or checking a memo password, and later reads and
 * verifies what was typed. The constructor picks the layout, texts and input type by mode, and
 * sends every button to the caller's listener. The caller handles the press, calls checkPassword,
 * confirm or getPassword, and then calls dismissDialog. Typed text is compared in the form
 * produced by MemoDbManager.encodeText. When the preferences enable it, a master key from
 * MasterPasswordStore can stand in for the password.
 */
package jp.co.velvovik.greentea;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.MasterPasswordStore;
import app.dialog.PrefUtils;
import app.memo.db.MemoDbManager;
import jp.co.velvovik.greentea.notepad.R;

public class PasswordDialog{
	public static final int MODE_AUTH = 1;
	public static final int MODE_INPUT_CFM = 2;
	public static final int MODE_INPUT = 3;
	protected AlertDialog dialog;
	protected EditText input;
	protected EditText confirmInput;
	protected CheckBox checkBox;
	protected String password;
	protected String lastPassword;
	protected Context context;
	protected int mode;
	/**
	 * Makes getPassword return the encoded text; nothing shown here sets it to false.
	 */
	protected boolean hashed = true;
	
	public PasswordDialog(Context context, DialogInterface.OnClickListener listener, String pwd, int mode){
		this.mode = mode;
		password = pwd;
		if(pwd == null){
			password = "";
		}
		input = null;
		this.context = context;
		
		String msg;
		String btnOk;
		String btnCancel;
		int titleResId, msgResId, btnOkId, btnCancelId, drawableId;
		
		btnOkId = R.string.pwddlg_ok;
		btnCancelId = R.string.pwddlg_cancel;
		drawableId = R.drawable.key;
		
		// Created before the switch because each mode sets its content view on it.
		dialog = new AlertDialog.Builder(context)
			.create();
		
		// When the preference hides passwords, this variation is OR-ed with TYPE_CLASS_TEXT below,
		// so typed characters are masked.
		int addtype = PrefUtils.isPasswordHidden(this.context)?
			InputType.TYPE_TEXT_VARIATION_PASSWORD :
			0;
		
		ViewGroup vg;
		switch(this.mode){
		case MODE_AUTH:{
			titleResId = R.string.pwddlg_title_auth;
			msgResId = R.string.pwddlg_msg_auth;
			btnOkId = R.string.alert_btn_ok;
			input = new EditText(this.context);
			dialog.setView(input);
			
			break;
		}
		case MODE_INPUT_CFM:{
			// lastPassword keeps the passed password, which is displayed in quotes; the confirm
			// field is hidden because nothing is retyped in this mode.
			lastPassword = pwd;
			titleResId = R.string.pwd_cfmttl;
			msgResId = R.string.pwddlg_cfm;
			btnOkId = R.string.alert_btn_yes;
			btnCancelId = R.string.alert_btn_no;
			vg = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.pwd_cfm, null);
			checkBox = (CheckBox)vg.findViewById(R.id.chkPwdCfm);
			confirmInput = (EditText)vg.findViewById(R.id.cfmPwd);
			confirmInput.setVisibility(View.GONE);
			TextView tv = (TextView)vg.findViewById(R.id.pwdtext);
			tv.setText("\"" + lastPassword + "\"");
			dialog.setView(vg);
			
			break;
		}
		case MODE_INPUT:{
			// lastPassword keeps the passed password so that confirm can compare the confirm field
			// against it.
			lastPassword = pwd;
			titleResId = R.string.pwd_cfmttl;
			msgResId = R.string.pwddlg_cfm_inp;
			vg = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.pwd_cfm, null);
			checkBox = (CheckBox)vg.findViewById(R.id.chkPwdCfm);
			confirmInput = (EditText)vg.findViewById(R.id.cfmPwd);
			TextView tv = (TextView)vg.findViewById(R.id.pwdtext);
			tv.setVisibility(View.GONE);
			dialog.setView(vg);
			if(confirmInput != null){
				confirmInput.setInputType(InputType.TYPE_CLASS_TEXT | addtype);
			}
			break;
		}
		// Any mode value other than the three constants, such as 0, gets the editing layout.
		default:{
			titleResId = R.string.pwddlg_title;
			msgResId = R.string.pwddlg_msg;
			vg = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.pwd_edit, null);
			input = (EditText)vg.findViewById(R.id.pwdEdit);
			dialog.setView(vg);
			// The neutral button appears only when a password already exists.
			if (pwd != null && pwd.length() > 0){
				//引数のpwdが空でない場合のみ削除ボタンを表示
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.context.getString(R.string.pwddlg_delete), listener);
			}
			
			break;
		}
		}
		
		// input exists only in MODE_AUTH and in the default mode; the two confirm modes leave it
		// null.
		if(input != null){
			input.setInputType(InputType.TYPE_CLASS_TEXT | addtype);
		}
		
		msg = this.context.getString(msgResId);
		btnOk = this.context.getString(btnOkId);
		btnCancel = this.context.getString(btnCancelId);
		
		//ダイアログの表示内容設定
		dialog.setMessage(msg);
		dialog.setTitle(titleResId);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOk, listener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnCancel, listener);
		dialog.setIcon(drawableId);
	}
	
	private String readInput(){
		// Side effect: lastPassword is overwritten, and it becomes null in modes without an input
		// field.
		lastPassword = (input != null)? input.getText().toString() : null;
		return lastPassword;
	}
	
	/**
	 * Clearing the field makes repeated calls do nothing, but show cannot be used afterwards.
	 */
	public void dismissDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * MODE_INPUT_CFM always passes. MODE_INPUT passes only when the confirm field equals
	 * lastPassword, so abc against abd fails and saves no preference, and it needs a non-null
	 * lastPassword. Any other mode returns false.
	 */
	public boolean confirm(){
		boolean ret = false;
		String cfmText;
		switch(this.mode){
		case MODE_INPUT_CFM:
			ret = true;
			break;
		case MODE_INPUT:
			cfmText = confirmInput.getText().toString();
			ret = lastPassword.equals(cfmText);
			if(ret){
				//確認不要チェックの状態を設定に保存する
				applyCheckbox();
			}
			break;
		}
		return ret;
	}
	
	public String getHashedPassword(){
		String pwd = readInput();
		// Empty or missing input yields an empty string rather than an encoded one, the same value
		// as an unset password.
		if(pwd != null && pwd.length() != 0){
			pwd = MemoDbManager.encodeText(pwd);
		}else{
			pwd = "";
		}
		return pwd;
	}
	
	public String getPassword(){
		return hashed ? getHashedPassword() : readInput();
	}
	
	public String getLastPassword(){
		return lastPassword;
	}
	
	/**
	 * An empty stored password always passes. Otherwise the encoded input must equal the stored
	 * password. If it does not, it can still pass by equalling the master key, when the master
	 * password preference is on and a non-empty key is stored.
	 */
	public boolean checkPassword(){
		boolean ret = true;
		if(this.password != null && this.password.length() > 0){
			String subject = getPassword();
			if(!this.password.equals(subject)){
				ret = false;
				if(PrefUtils.isMasterPasswordUsed(context)){
					//マスタパスワードを参照する
					MasterPasswordStore mpwdStore = new MasterPasswordStore(context);
					mpwdStore.open();
					String mp = mpwdStore.getMasterKey();
					if(mp != null && mp.length() > 0){
						ret = mp.equals(subject);
					}
				}
			}
		}
		return ret;
	}
	
	public AlertDialog show(){
		dialog.show();
		return dialog;
	}
	
	public boolean applyCheckbox(){
		//確認不要チェックの状態を設定に保存する
		boolean flag = !checkBox.isChecked();
		PrefUtils.setPcfm(context, flag);
		return flag;
	}
}
