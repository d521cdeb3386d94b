package torrerix.rdc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that also draws the text given to setText, centred over the bar.
 */
public class DerivedProgressBar extends ProgressBar
{
	private String _text = "";
	private Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DerivedProgressBar(android.content.Context context, android.util.AttributeSet attrs)
	{
		// Without an explicit style the bar takes the horizontal style.
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public DerivedProgressBar(android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// White text with a dark shadow stays readable over the bar and over light or dark themes.
		_textPaint.setColor(Color.WHITE);
		_textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		_textPaint.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Synchronized with onDraw so a draw never sees a half-updated text. Null shows no text.
	 */
	public synchronized void setText(String text)
	{
		_text = (text == null) ? "" : text;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Rect bounds = new Rect();
		_textPaint.getTextBounds(_text, 0, _text.length(), bounds);
		// Text bounds are relative to the drawing origin, so left and top are subtracted. For
		// example, height 40 with top -12 and bottom 0 puts the baseline at (40 - 12) / 2 + 12 =
		// 26.
		float x = (getWidth() - bounds.width()) / 2f - bounds.left;
		float y = (getHeight() - bounds.height()) / 2f - bounds.top;
		canvas.drawText(_text, x, y, _textPaint);
	}
}
