/*
 * Image view that draws a cursor bitmap over its image, placed at a hotspot-adjusted position and
 * scaled by a zoom factor. setCursor and setZoomFactor store this state, and onDraw reads it on
 * each draw; no cursor is drawn until a shape is set.
 */
package torrerix.rdc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

public class DerivedImageView extends ImageView
{
	private Bitmap _cursorShape	= null;
	private Rect _cursorPos		= new Rect(0, 0, 32, 32);
	private Point _cursorDecal	= null;
	private float _posZoomFactor = 1.0f;

	public DerivedImageView(android.content.Context context)
	{
		super(context);
	}

	public DerivedImageView(android.content.Context context, android.util.AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DerivedImageView(android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setCursor(Bitmap cursorShape, Rect cursorPos, Point cursorDecal, float posZoomFactor)
	{
		synchronized (_cursorPos)
		{
			_cursorShape = cursorShape;
			_cursorPos = cursorPos;
			_cursorDecal = cursorDecal;
			_posZoomFactor = posZoomFactor;
		}
	}

	public void setZoomFactor(float zoomFactor)
	{
		synchronized (_cursorPos)
		{
			_posZoomFactor = zoomFactor;
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// When a shape is set, the offset must also be set, because onDraw reads it without a null
		// check.
		if (_cursorShape != null)
		{
			synchronized (_cursorPos)
			{
				// Right and bottom of the stored rect are added to left and top, so they act as
				// width and height, and the hotspot offset is subtracted before zooming. Example:
				// pos (100,50,32,32), offset (4,4) and factor 2 give (192,92,256,156).
				final Rect curpos = new Rect (
					_cursorPos.left - _cursorDecal.x, 
					_cursorPos.top - _cursorDecal.y, 
					_cursorPos.left + _cursorPos.right - _cursorDecal.x, 
					_cursorPos.top + _cursorPos.bottom - _cursorDecal.y);
				curpos.left = (int)(curpos.left * _posZoomFactor);
				curpos.top = (int)(curpos.top * _posZoomFactor);
				curpos.right = (int)(curpos.right * _posZoomFactor);
				curpos.bottom = (int)(curpos.bottom * _posZoomFactor);
				
				// The whole bitmap is the source, so it is stretched to fill the zoomed rect.
				final Rect srcrect = new Rect(
								0, 0, 
								_cursorShape.getWidth(), _cursorShape.getHeight());
				canvas.drawBitmap(
					_cursorShape, 
					srcrect,
					curpos, 
					null);
			}
		}
	}

	public void onClick(View v)
	{
	}
}
