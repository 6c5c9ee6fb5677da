/*
 * Holds attribute id arrays together with int positions into them, so a caller can read one
 * attribute by its position in the matching array; every member is a constant, with no shared
 * state or call order.
 */
package app.resources;

// Attribute id arrays; the index fields are positions within the array declared just above them.
public final class StyleableAttrs
{
	public static final int[] colorAlphaAttrs    = new int[] {
		0x010101a5, 0x0101031f, 0x01010647, 0x7f04002f,
		0x7f040119
	};

	/**
	 * nameIdTagAttrs further down has three entries, so indices 0 to 2 are all in range.
	 */
	public static final int   nameIdTagNameIndex = 0;

	public static final int   nameIdTagIdIndex   = 1;

	public static final int   nameIdTagTagIndex  = 2;

	public static final int[] fontFamilyAttrs    = new int[] {
		0x7f0400f1, 0x7f0400f2, 0x7f0400f3, 0x7f0400f4,
		0x7f0400f5, 0x7f0400f6, 0x7f0400f7
	};

	public static final int[] fontAttrs          = new int[] {
		0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
		0x01010570, 0x7f0400ef, 0x7f0400f8, 0x7f0400f9,
		0x7f0400fa, 0x7f040262
	};

	public static final int[] nameIdTagAttrs     = new int[] {
		0x01010003, 0x010100d0, 0x010100d1
	};

	/**
	 * The id 0x010100d1 sits at position 2 in nameIdTagAttrs but at position 1 here, so each array
	 * needs its own indices.
	 */
	public static final int   nameTagNameIndex   = 0;

	public static final int   nameTagTagIndex    = 1;

	public static final int[] nameTagAttrs       = new int[] {
		0x01010003, 0x010100d1
	};

	public static final int[] gradientAttrs      = new int[] {
		0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
		0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
		0x01010510, 0x01010511, 0x01010512, 0x01010513
	};

	public static final int[] colorOffsetAttrs   = new int[] {
		0x010101a5, 0x01010514
	};

}
