/*
 * Holds one memo record, writes it as a memo XML element, and reversibly masks a body together
 * with its password. packPasswordAndBody XORs both into one byte array and turns it into text
 * through ByteEncoder. unlock turns such a body back into bytes, lets unmaskBytes undo the XOR in
 * place, and splits out the password and the body. Before unlock, keys is read as a number whose
 * lowest bit marks a locked body; after a successful unlock it holds the recovered password.
 */
package app.dialog;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import codec.ByteEncoder;

public class Memo implements Record {

	protected long rowId = 0;
	protected String body = null;
	protected String category = null;
	protected String keys = null;
	protected String title = null;
	protected long categoryIndex = 0;
	protected long fixDate = 0;
	protected long createDate = 0;
	protected long attribute = 0;
	protected String memoId = null;

	//===========================================================
	public static String packPasswordAndBody( String body, String passwd ){
		// Returns null when the password or the body is null or empty. The output is one length
		// byte XORed with 0x21, each password byte XORed with 0x41, then the body XORed with the
		// password repeated. Example: password "ab" and body "xyz" give 6 bytes: length, a, b,
		// then x^a, y^b, z^a.
		if( passwd == null || passwd.length() == 0 || body == null || body.length() == 0 ){
			return null;
		}

		byte[] keyBytes = passwd.getBytes();
		byte[] bodyAry = body.getBytes();

		int keysiz = keyBytes.length;
		int ptrsiz = bodyAry.length;

		byte[] lockedBody = new byte[1 + keysiz + ptrsiz];
		int ik = 0, ip = 0, ibuf = 0;

		byte nkeys = (byte) (keysiz < 128 ? keysiz : 127);
		lockedBody[ibuf++] = (byte) (nkeys ^ 0x21);
		for( int i = 0; i < keysiz; i++ ){
			lockedBody[ibuf++] = (byte) (keyBytes[ik++] ^ 0x41);
		}
		do {
			ik = 0;
			for( int i = 0; i < keysiz; i++ ){
				lockedBody[ibuf++] = (byte) (bodyAry[ip++] ^ keyBytes[ik++]);
				// Counts down the body bytes and stops partway through the key when the body runs
				// out, so the array is filled exactly.
				if( --ptrsiz == 0 )
					break;
			}

		} while( ptrsiz > 0 );

		return ByteEncoder.toText( lockedBody, false );
	}

	//----------------------------------------------------------
	public static int unmaskBytes( byte[] ary ){

		// Undoes packPasswordAndBody in place, leaving the length byte, the plain password and
		// then the plain body. It returns the key length, 0 for null, or -1 when any exception is
		// thrown, for example an index past the end of a short array.
		if( ary == null )
			return 0;

		try {
			int i;
			int imemo = 0, ikeys = 0;
			int nkeys = (byte) (ary[ikeys++] ^ 0x21);
			int memosiz;

			for( i = 0; i < nkeys; i++ ){
				// The left-hand index is evaluated before the right side increments ikeys, so each
				// byte is rewritten at its own position.
				ary[ikeys] = (byte) (ary[ikeys++] ^ 0x41);
			}

			memosiz = ary.length - 1 - nkeys;

			// the body follows the keys and is xored with them in turn
			imemo = ikeys;
			do {
				// Each pass restarts at index 1, where the password bytes were already restored by
				// the loop above.
				ikeys = 1;
				for( i = 0; i < nkeys; i++ ){
					int d = ary[ikeys++] & 0xff;
					int m = ary[imemo] & 0xff;
					int r = d ^ m;
					ary[imemo++] = (byte) r;

					if( --memosiz == 0 )
						break;
				}

			} while( memosiz > 0 );

			return nkeys;

		} catch( Exception ex ){
			ex.printStackTrace();
		}

		return -1;
	}

	//----------------------------------------------------------
	public Memo(){
	}

	//----------------------------------------------------------
	public boolean writeXml( XmlSerializer xml ) throws IOException {
		// Null strings are written as empty text, and the id child appears only when memoId is
		// set; serializer IOExceptions reach the caller.
		xml.startTag( "", "memo" );
		xml.startTag( "", "catidx" );
		xml.text( Long.toString( categoryIndex ) );
		xml.endTag( "", "catidx" );

		xml.startTag( "", "category" );
		xml.text( category == null ? "" : category );
		xml.endTag( "", "category" );

		xml.startTag( "", "create_date" );
		xml.text( Long.toString( createDate ) );
		xml.endTag( "", "create_date" );

		xml.startTag( "", "fix_date" );
		xml.text( Long.toString( fixDate ) );
		xml.endTag( "", "fix_date" );

		xml.startTag( "", "keys" );
		xml.text( keys == null ? "" : keys );
		xml.endTag( "", "keys" );

		xml.startTag( "", "title" );
		xml.text( title == null ? "" : title );
		xml.endTag( "", "title" );

		xml.startTag( "", "body" );
		xml.text( body == null ? "" : body );
		xml.endTag( "", "body" );

		xml.startTag( "", "attribute" );
		xml.text( Long.toString( attribute ) );
		xml.endTag( "", "attribute" );

		if( memoId != null ){
			xml.startTag( "", "id" );
			xml.text( memoId );
			xml.endTag( "", "id" );
		}

		xml.endTag( "", "memo" );
		return true;
	}

	//----------------------------------------------------------
	public boolean unlock(){
		boolean locked = false;

		try {
			if( keys != null && keys.length() > 0 ){
				// A keys value that is not a number is dropped by the empty catch and leaves
				// locked false.
				long templong = Long.parseLong( keys );
				locked = (templong & 1) != 0;
			}

		} catch( Exception ex ) {
		}

		if( locked ){
			byte[] ary = ByteEncoder.toBytes( body );
			int keysiz = unmaskBytes( ary );
			// On 0 or -1 from unmaskBytes, keys and body stay as they were; otherwise both are
			// rebuilt with the default charset, matching getBytes in packPasswordAndBody.
			if( keysiz > 0 ){
				int memosiz = ary.length - keysiz - 1;
				keys = new String( ary, 1, keysiz );
				body = new String( ary, 1 + keysiz, memosiz );
			}
		} else
			keys = null; // eliminated

		return locked;
	}

	//----------------------------------------------------------

	//===========================================================
	//=== getters =========================================
	//----------------------------------------------------------
	public String getBody(){
		return body;
	}

	//----------------------------------------------------------
	public long getCategoryIndexValue(){
		return categoryIndex;
	}

	//----------------------------------------------------------
	public long getCreateDate(){
		return createDate;
	}

	//----------------------------------------------------------
	public long getFixDate(){
		return fixDate;
	}

	//----------------------------------------------------------
	public String getKeys(){
		return keys;
	}

	//===========================================================
	//=== setters =========================================
	//----------------------------------------------------------
	public void setAttribute( long atr ){
		attribute = atr;
	}

	//----------------------------------------------------------
	public void setBody( String b ){
		body = b;
	}

	//----------------------------------------------------------
	public void setCategory( String s ){
		category = s;
	}

	//----------------------------------------------------------
	public void setCategoryIndex( long ix ){
		categoryIndex = ix;
	}

	//----------------------------------------------------------
	public void setCreateDate( long d ){
		createDate = d;
	}

	//----------------------------------------------------------
	public void setFixDate( long d ){
		fixDate = d;
	}

	//----------------------------------------------------------
	public void setAll( String bodyStr, String subj, String cat, long catid, long createDt, long fixDt, long atrbt,
			String mId, String key ){
		// Sets every field except rowId; XmlBackupReader passes nulls and zeros here to reset its
		// reused Memo.
		body = bodyStr;
		title = subj;
		category = cat;
		categoryIndex = catid;
		createDate = createDt;
		fixDate = fixDt;
		attribute = atrbt;
		memoId = mId;
		keys = key;
	}

	//----------------------------------------------------------
	public void setKeys( String k ){
		keys = k;
	}

	//----------------------------------------------------------
	public void setTitle( String s ){
		title = s;
	}
}
