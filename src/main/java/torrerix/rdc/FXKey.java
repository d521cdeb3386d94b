/*
 * Wraps a layout button as a viewer function key: a plain click reports to OnClickFX, and when
 * long clicks are allowed a long click latches the key, tints it red and reports, after which the
 * next click reports the release and restores the normal look.
 */
package torrerix.rdc;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;

public class FXKey
{
	private RemoteDesktopViewer _ViewerActivity;
	private int _ResourceID;
	private Button _button;
	private boolean _bAllowLongClick;
	private boolean _bLongClicked;

	FXKey(RemoteDesktopViewer viewer, int resourceID, Boolean bAllowLongClick)
	{
		_ResourceID=resourceID;
		_ViewerActivity=viewer;
		_bAllowLongClick=bAllowLongClick;

		_button=(Button)_ViewerActivity.findViewById(_ResourceID);
		// Multiplying by opaque white leaves the background as drawn; mutate keeps the tint from
		// reaching other views that share the same drawable state.
		_button.getBackground().mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

		_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A latched key reports (true, false) here as the unlatching press, while an
				// unlatched one reports (false, false).
				if (_bLongClicked)
				{
					_ViewerActivity.OnClickFX(FXKey.this, true, false);
					_bLongClicked=false;
					_button.getBackground().mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
				}
				else
				{
					_ViewerActivity.OnClickFX(FXKey.this, false, false);
				}
			}
		});

		_button.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (_bAllowLongClick)
				{
					if (!_bLongClicked)
					{
						_bLongClicked=true;
						_ViewerActivity.OnClickFX(FXKey.this, true, true);
						_button.getBackground().mutate().setColorFilter(0xFFFF2222, PorterDuff.Mode.MULTIPLY);
					}
					// Returning true consumes the long press, so Android does not also fire the
					// click listener for it; returning false when long clicks are off lets the
					// normal click follow.
					return true;
				}

				return false;
			}
		});
	}

	int GetResourceID() { return _ResourceID; }
}
