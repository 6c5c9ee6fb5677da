package util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

//----------------------------------------------------------
public class PermissionHelper {

	// True when the permission is already granted; otherwise asks for it, and the answer comes
	// to the activity's onRequestPermissionsResult with requestCode.
	public static boolean requestPermission( Activity activity, String permission, int requestCode, int explanationId ){
		if( ContextCompat.checkSelfPermission( activity, permission ) == PackageManager.PERMISSION_GRANTED )
			return true;
		if( ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ) )
			Toast.makeText( activity, explanationId, Toast.LENGTH_LONG ).show();
		ActivityCompat.requestPermissions( activity, new String[] { permission }, requestCode );
		return false;
	}
}
