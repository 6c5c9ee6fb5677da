/*
 * Shows a dialog asking for a new master password twice and, when the set button is pressed,
 * checks the two entries and saves the password through MasterPasswordStore, then reports the
 * outcome in a toast. onClick stores the pressed button in the shared field which and records the
 * check result in the inner dialog's dismissable flag. The dialog's dismiss override reads both
 * values, so a failed check keeps the dialog open. buildDialog must run before any click, because
 * it creates the dialog and binds the two edit fields that verifyAndSave reads.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.memo.db.MemoDbManager;
import jp.co.velvovik.greentea.notepad.R;

public class MasterPasswordDialog implements DialogInterface.OnClickListener{
	protected MasterDialog dialog=null;
    Context context;
    EditText passwordEdit,confirmEdit;

    String password;
	/**
	 * Starts as 0, which matches neither button, so dismiss closes the dialog unconditionally
	 * until onClick has recorded a button.
	 */
	int which=0;
	public MasterPasswordDialog(Context context, String password) {
		this.context=context;
		this.password = password;
	}
	class MasterDialog extends AlertDialog{
		public MasterDialog(Context context) {
			super(context);
		}
		boolean dismissable=false;
		@Override
		public void dismiss(){
			boolean closeDlg;
			// AlertDialog dismisses itself after a button click, so this check is what keeps the
			// dialog on screen when the positive button's verification failed.
			if(which==DialogInterface.BUTTON_POSITIVE)
				closeDlg = dismissable;
			else
				closeDlg = true;
			if( closeDlg ) super.dismiss();
		}
		  @Override
		  protected void onCreate(Bundle savedInstanceState) {
			  super.onCreate(savedInstanceState);
			  // Each newly created dialog starts out refusing to close on the positive button
			  // until a save succeeds.
			  dismissable = false;
		  }
		  public void setDismissable(boolean flag){
			  dismissable = flag;
		  }
	}
    public boolean verifyAndSave(){
		String nstr = passwordEdit.getText().toString();
		String cstr = confirmEdit.getText().toString();
		// Both entries must be non-empty and equal; for example "abc" and "abd" fail, and both
		// fields shake.
		boolean rc = nstr!=null&&cstr!=null && nstr.length()!=0 && cstr.length()!=0;
		if(rc){
			rc = nstr.equals(cstr);
		}
		if(!rc){
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake);
			passwordEdit.startAnimation(anim);
			confirmEdit.startAnimation(anim);
		}
		else{
			password = nstr;
			// The error message stays selected unless a row is actually written, so any failure
			// below still ends in the error toast.
			int msgId=R.string.err_set_mpwd;
			int len = Toast.LENGTH_SHORT;
			try{
				MasterPasswordStore mps = new MasterPasswordStore(context);
				mps.open();
				Cursor c = mps.queryMaster();
				if(c!=null){
					// encodeMasterKey also uses MemoDbManager.encodeText for a non-empty password,
					// so both columns receive the same encoded text.
					String encodedPassword = MemoDbManager.encodeText(password);
					String masterKey = MasterPasswordStore.encodeMasterKey(password);
					// An existing master row is updated in place; otherwise the first row is
					// inserted.
					if(c.getCount()>0){
						c.moveToFirst();
						mps.updateMaster(c.getLong(0),encodedPassword,masterKey);
						len = Toast.LENGTH_SHORT;
						msgId = R.string.msg_set_mpwd;
					}
					else{
						mps.insertMaster(encodedPassword, masterKey);
						len = Toast.LENGTH_SHORT;
						msgId = R.string.msg_updt_mpwd;
					}
				}
				else{
					len = Toast.LENGTH_LONG;
				}
				c.close();
			}	catch(Exception ex){ }

			Toast.makeText(context, msgId, len).show();
		}
		return rc;
    }
    public Dialog createDialog(){
    	return buildDialog(null,null);
    }
	public Dialog buildDialog(android.content.DialogInterface.OnClickListener positiveListener
			,android.content.DialogInterface.OnClickListener negativeListener){
		LayoutInflater inflater = LayoutInflater.from(context);
		View vw = (ViewGroup)inflater.inflate(R.layout.masterdlg, null);

		dialog = new MasterDialog(context);
		dialog.setView(vw);

		passwordEdit = (EditText)vw.findViewById(R.id.mpwd1);
		confirmEdit  = (EditText)vw.findViewById(R.id.mpwd2);
		dialog.setTitle(R.string.ttl_masterdlg);
		// When the caller supplies its own listener, this object's onClick is not called for that
		// button, so which is not updated and no verification runs.
		if (positiveListener==null) positiveListener=this;
		if (negativeListener==null) negativeListener=this;
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,context.getString(R.string.btn_set),positiveListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(R.string.btn_cancel),negativeListener);
		dialog.setIcon(R.drawable.key);
		return dialog;
	}
	@Override
	public void onClick(DialogInterface dialog_, int which_) {
		which = which_;
		if(which_ == DialogInterface.BUTTON_POSITIVE){
			// The flag is set here, before AlertDialog calls dismiss, so dismiss sees the result
			// of this click.
			this.dialog.setDismissable( verifyAndSave());
		}
	}
}
