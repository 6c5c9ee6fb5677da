package io;

//----------------------------------------------------------
// A memo read from a text file; a plain text file gives no category and no password.
public class ImportedMemo {
	public String category;
	public String password;
	private final String text;

	public ImportedMemo( String text ){
		this.text = text;
	}

	public String body(){
		return text;
	}
}
