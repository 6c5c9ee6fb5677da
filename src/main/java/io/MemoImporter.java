/*
 * Finds .txt files under a folder, reads each whole file as one UTF-8 memo, and writes memo text
 * back out to a file.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

//----------------------------------------------------------
// Text files in and out: one .txt file is one memo.
public class MemoImporter {

	public ArrayList<File> scanFiles( File dir ){
		ArrayList<File> files = new ArrayList<File>();
		collectFiles( dir, files, new FileFilter(){
			public boolean accept( File f ){
				// Directories are always accepted so the walk can descend into them, hidden ones
				// too; files must not start with a dot and must end in .txt, in any letter case.
				return f.isDirectory() || (!f.getName().startsWith( "." ) && f.getName().toLowerCase().endsWith( ".txt" ));
			}
		} );
		return files;
	}

	// Walks dir and the folders below it that the filter accepts, adding the files it accepts.
	public void collectFiles( File dir, ArrayList<File> files, FileFilter filter ){
		// A null dir, or a folder that cannot be listed, adds nothing.
		File[] list = (dir == null) ? null : dir.listFiles( filter );
		if( list == null )
			return;
		for( File f : list ){
			if( f.isDirectory() )
				collectFiles( f, files, filter );
			else
				files.add( f );
		}
	}

	/**
	 * Returns a list holding one memo with the whole file's text, or null if reading fails.
	 */
	public ArrayList<ImportedMemo> parseFile( File file ){
		ArrayList<ImportedMemo> memos = new ArrayList<ImportedMemo>();
		try( InputStream in = new FileInputStream( file ) ){
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for( int n; (n = in.read( chunk )) > 0; )
				buf.write( chunk, 0, n );
			memos.add( new ImportedMemo( buf.toString( "UTF-8" ) ) );
		} catch( IOException ex ) {
			ex.printStackTrace();
			return null;
		}
		return memos;
	}

	/**
	 * Replaces any existing file; it either returns true or throws.
	 */
	public static boolean writeText( File file, String text ) throws IOException {
		try( OutputStream out = new FileOutputStream( file ) ){
			out.write( text.getBytes( StandardCharsets.UTF_8 ) );
		}
		return true;
	}
}
