package util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import codec.ByteEncoder;

//----------------------------------------------------------
public class DialogUtil {

	// A button is added only where its label is given; a message or view only where given.
	public static AlertDialog createDialog( Context context, String title, String message, View view,
			String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener,
			String neutral, DialogInterface.OnClickListener neutralListener ){
		AlertDialog.Builder builder = new AlertDialog.Builder( context ).setTitle( title );
		if( message != null )
			builder.setMessage( message );
		if( view != null )
			builder.setView( view );
		if( positive != null )
			builder.setPositiveButton( positive, positiveListener );
		if( negative != null )
			builder.setNegativeButton( negative, negativeListener );
		if( neutral != null )
			builder.setNeutralButton( neutral, neutralListener );
		return builder.create();
	}

	// The stored form of a password: its SHA-256 digest as text.
	public static String encode( String text ){
		if( text == null )
			return null;
		try {
			MessageDigest md = MessageDigest.getInstance( "SHA-256" );
			return ByteEncoder.toText( md.digest( text.getBytes( StandardCharsets.UTF_8 ) ), false );
		} catch( NoSuchAlgorithmException ex ) {
			throw new IllegalStateException( ex );
		}
	}

	// A memo title made usable as a file name.
	public static String encodeName( String title ){
		return title.replaceAll( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" );
	}

	public static void refreshView( View view ){
		if( view != null )
			view.invalidate();
	}
}
