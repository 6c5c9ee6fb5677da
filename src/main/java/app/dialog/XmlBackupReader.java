/*
 * Reads a backup XML file with the platform SAX helpers and hands each memo or category to a
 * MemoHandler. Each read method builds an element tree under an NP root and resets one shared
 * record at each item's start tag. It fills the record from the child text callbacks and passes it
 * to the handler at the item's end tag, counting the items the handler accepts with 0. The
 * handler, its argument and the count live in fields because the anonymous listeners read them, so
 * calls on one instance must not overlap.
 */
package app.dialog;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;

public class XmlBackupReader {
	Object callbackArg = null;
	int importCount;
	MemoHandler listener;
	final File file;

	//===========================================================
	public XmlBackupReader( File f ){
		file = f;
	}

	//===========================================================
	protected InputStream openStream() {
		InputStream inputStream;

		try {
			inputStream = new BufferedInputStream( new FileInputStream( file ) );
		} catch( IOException ex ){
			// A missing or unreadable file becomes a RuntimeException, which the catch around
			// parsing in both read methods turns into -1.
			throw new RuntimeException( ex );
		}

		return inputStream;
	}

	//===========================================================
	public int readMemos( MemoHandler handler, Object arg ){
		// One Memo is reused for every element, so the handler receives the same object each time
		// and must copy whatever it keeps.
		final Memo memo = new Memo();
		RootElement root = new RootElement( "NP" );

		callbackArg = arg;
		listener = handler;
		importCount = 0;

		Element memoDbEle = root.getChild( "memodb" );
		Element memoEle = memoDbEle.getChild( "memo" );
		memoEle.setStartElementListener( new StartElementListener(){
			@Override
			public void start(Attributes attributes){
				// Clears the previous memo so a child absent from this element does not carry
				// over; no listener reads an id child, so memoId stays null here.
				memo.setAll( null, null, null, 0, 0, 0, 0, null, null );
			}
		} );

		memoEle.setEndElementListener( new EndElementListener(){
			@Override
			public void end(){
				// A result other than 0 is not counted, but parsing continues.
				if( listener.process( memo, callbackArg ) == 0 )
					importCount++;
			}
		} );

		memoEle.getChild( "category" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setCategory( text );
			}
        } );
		memoEle.getChild( "catidx" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				// A non-numeric value makes parseLong throw, which stops the parse and makes the
				// method return -1, though memos already handed to the handler stay processed.
				memo.setCategoryIndex( Long.parseLong( text ) );
			}
        } );
		memoEle.getChild( "attribute" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setAttribute( Long.parseLong( text ) );
			}
        } );
		memoEle.getChild( "create_date" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setCreateDate( Long.parseLong( text ) );
			}
        } );
		memoEle.getChild( "fix_date" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setFixDate( Long.parseLong( text ) );
			}
        } );
		memoEle.getChild( "title" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setTitle( text );
			}
        } );
		memoEle.getChild( "body" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setBody( text );
			}
        } );
		memoEle.getChild( "keys" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				memo.setKeys( text );
			}
        } );

		// The stream is closed whether parsing ends normally or with an exception.
		try( InputStream in = openStream() ){
			Xml.parse( in, Xml.Encoding.UTF_8, root.getContentHandler() );
		} catch( Exception ex ){
			ex.printStackTrace();
			// -1 marks failure; otherwise the result is the number of accepted items, 0 when the
			// file holds none.
			importCount = -1;
        }

		return importCount;
	}

	//===========================================================
	public int readCategories( MemoHandler handler, Object arg ){
		final CategoryRecord cat = new CategoryRecord();
		RootElement root = new RootElement( "NP" );

		callbackArg = arg;
		listener = handler;
		importCount = 0;

		Element catDbEle = root.getChild( "catdb" );
		Element catEle = catDbEle.getChild( "cat" );
		catEle.setStartElementListener( new StartElementListener(){
			@Override
			public void start(Attributes attributes){
				// Resets the shared category record, with -1 as its first value, before each cat
				// element's children are read.
				cat.assign( -1, null, 0, 0, 0, null );
			}
		} );

		catEle.setEndElementListener( new EndElementListener(){
			@Override
			public void end(){
				if( listener.process( cat, callbackArg ) == 0 )
					importCount++;
			}
		} );

		catEle.getChild( "_id" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				cat.setCatId( Long.parseLong( text ) );
			}
        } );
		catEle.getChild( "title" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				cat.setTitle( text );
			}
        } );
		catEle.getChild( "attribute" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				cat.setAttribute( Long.parseLong( text ) );
			}
        } );
		// Both _id and id are read: _id as a number through setCatId, id as text through
		// setIdString.
		catEle.getChild( "id" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				cat.setIdString( text );
			}
        } );
		catEle.getChild( "create_date" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				cat.setCreateDate( Long.parseLong( text ) );
			}
        } );
		catEle.getChild( "fix_date" ).setEndTextElementListener( new EndTextElementListener(){
			@Override
			public void end( String text ){
				cat.setFixDate( Long.parseLong( text ) );
			}
        } );

		try( InputStream in = openStream() ){
			Xml.parse( in, Xml.Encoding.UTF_8, root.getContentHandler() );
		} catch( Exception ex ){
			ex.printStackTrace();
			importCount = -1;
        }

		return importCount;
	}
}
