package memolist;

//----------------------------------------------------------
// One row of a memo list; the password is empty or null for a memo without one.
public class MemoItem {
	public final int id;
	public final String title;
	public final String password;

	public MemoItem( int id, String title, String password ){
		this.id = id;
		this.title = title;
		this.password = password;
	}

	@Override
	public String toString(){
		return title;
	}
}
