/*
 * Checks the app's first run under Robolectric: the launcher shows the EULA dialog, and accepting
 * it leads to the memo list.
 */
package jp.co.velvovik.greentea;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.EulaDialog;
import jp.co.velvovik.greentea.notepad.R;

/** Starts the app from its manifest as the launcher does, and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsEulaThenMemoList() throws Exception {
		Activity a = AppStart.launch().get();
		assertTrue(a instanceof GRTMemoListActivity);
		// launch stops before the agree button, so the EULA is still unaccepted here.
		assertFalse(EulaDialog.isEulaAccepted(a));
		assertTrue(AppStart.latest().isShowing());
		// The printed output is only for reading in test logs; the assertions do the checking.
		System.out.println("--- EULA ---\n" + AppStart.dialogTexts(AppStart.latest()));
		AppStart.clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertTrue(EulaDialog.isEulaAccepted(a));
		String screen = AppStart.texts(a.getWindow().getDecorView());
		System.out.println("--- first screen ---\n" + screen);
		// The memo list shows the app name somewhere among its views.
		assertTrue(screen.contains(a.getString(R.string.app_name)));
	}
}
