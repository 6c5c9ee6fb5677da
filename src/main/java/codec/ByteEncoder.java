package codec;

import android.util.Base64;

//----------------------------------------------------------
// Bytes to text and back (Base64); toBytes reads both forms of toText.
public class ByteEncoder {

	public static String toText( byte[] bytes, boolean wrapLines ){
		return Base64.encodeToString( bytes, wrapLines ? Base64.DEFAULT : Base64.NO_WRAP );
	}

	public static byte[] toBytes( String text ){
		return Base64.decode( text, Base64.DEFAULT );
	}
}
