/*
 * Vertical scroller that scrolls on touch but reports every touch as unhandled, and passes key
 * events to the viewer before handling them itself. Because it never intercepts, touches still
 * reach its children.
 */
package torrerix.rdc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DerivedScrollView extends ScrollView
{
	private RemoteDesktopViewer 	_Viewer;

	public DerivedScrollView(Context context)
	{
		super(context);
	}

	public DerivedScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DerivedScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void	SetViewer (RemoteDesktopViewer Viewer)
	{
		_Viewer = Viewer;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Scrolls with the event but returns false, so the caller's own result decides whether the
		// touch is consumed.
		super.onTouchEvent(event);

		return (false);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event)
	{
		super.onInterceptTouchEvent(event);

		return (false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The viewer sees the key first. The scroller handles it only when no viewer is set or the
		// viewer returns false.
		if (_Viewer == null || _Viewer.onKeyDownWraper(keyCode, event) == false)
			super.onKeyDown(keyCode, event);

		// consume every key but MENU
		return (keyCode != KeyEvent.KEYCODE_MENU);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (_Viewer == null || _Viewer.onKeyUpWraper(keyCode, event) == false)
			super.onKeyUp(keyCode, event);

		// consume every key but MENU
		return (keyCode != KeyEvent.KEYCODE_MENU);
	}
}
