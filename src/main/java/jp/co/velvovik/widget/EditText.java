/*
 * Draws ruled lines beneath the text of an editor, with a switch to turn them off and a color that
 * can be set.
 */
package jp.co.velvovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

//----------------------------------------------------------
// Memo editor that can rule a line under each line of text, down to its bottom edge.
public class EditText extends android.widget.EditText {
	private boolean drawLine = true;
	private final Paint linePaint = new Paint();

	public EditText( Context context, AttributeSet attrs ){
		super( context, attrs );
		linePaint.setColor( 0xFF808080 );
	}

	public void setDrawLine( boolean drawLine ){
		this.drawLine = drawLine;
		invalidate();
	}

	public void setLineColor( int color ){
		linePaint.setColor( color );
		invalidate();
	}

	@Override
	protected void onDraw( Canvas canvas ){
		if( drawLine ){
			int lineHeight = getLineHeight();
			// Rules at least enough lines to fill the view: a height of 480 with a line height of
			// 40 gives 12 lines, even for three lines of text.
			int lines = Math.max( getLineCount(), getHeight() / lineHeight );
			// Starts 2 pixels under the first line's baseline.
			int y = getLineBounds( 0, null ) + 2;
			for( int i = 0; i < lines; i++, y += lineHeight )
				canvas.drawLine( getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint );
		}
		// Called after the lines so that the text draws over them.
		super.onDraw( canvas );
	}
}
