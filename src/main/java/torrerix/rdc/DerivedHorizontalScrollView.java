/*
 * Horizontal scroller that works with an inner DerivedScrollView to pan both ways, offering each
 * touch first to the viewer and then to both scrollers. SetChild must come before SetViewer or any
 * touch, since both use the child without a null check.
 */
package torrerix.rdc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class DerivedHorizontalScrollView extends HorizontalScrollView
{
	private DerivedScrollView  		_Child = null;
	private RemoteDesktopViewer 	_Viewer = null;

	public DerivedHorizontalScrollView(Context context)
	{
		super(context);
	}

	public DerivedHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DerivedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void	SetChild (DerivedScrollView child)
	{
		_Child = child;
	}
	
	public void	SetViewer (RemoteDesktopViewer Viewer)
	{
		_Viewer = Viewer;
		_Child.SetViewer(Viewer);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		if (_Viewer != null)
		{
			if (_Viewer.HandleMotionEvent (event))
				return true;
		}

		// When the viewer does not take the event, both this view and the vertical child scroll
		// from it. The result is true if either one handled it.
		boolean	down = super.onTouchEvent(event);

		down |= _Child.onTouchEvent(event);

		return (down);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event)
	{
		boolean	down = super.onInterceptTouchEvent(event);

		down = _Child.onInterceptTouchEvent(event);

		// Returns false for every event, so touches are never taken from children.
		return (false);
	}
}
