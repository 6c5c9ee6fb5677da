/*
 * Holds a category's id and name; equality and hash use only the id, so a probe built from an id
 * alone finds the matching row in a list.
 */
package category;

//----------------------------------------------------------
// One category row; equal by id, shown by name.
public class CategoryItem {
	public long id;
	public String name;
	public int type = 0;

	public CategoryItem( long id, String name ){
		this.id = id;
		this.name = name;
	}

	@Override
	public boolean equals( Object o ){
		return o instanceof CategoryItem && ((CategoryItem) o).id == id;
	}

	@Override
	public int hashCode(){
		return (int) id;
	}

	@Override
	public String toString(){
		return name;
	}
}
