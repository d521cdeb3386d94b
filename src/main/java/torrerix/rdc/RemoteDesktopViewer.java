/*
 * Runs one remote desktop session as an activity. onCreate reads the bookmark from the intent
 * extras, builds a RemoteDesktopVNC and calls Connect on a worker thread, whose result comes back
 * through _Handler to OnConnectionEnd on the UI thread. Once connected, three self-reposting
 * Handler runnables drive the session: one ticks the UserActionLoop, one sends the zone to update,
 * one copies the latest desktop bitmap into the image view; _bTimersRunning gates all three.
 * During Connect the worker may block in invoqueLogonWindow until the logon dialog releases it.
 * Disconnect, OnConnectionEnd and onDestroy all check _bDestroyed, which DestroySession sets
 * before it destroys the remote desktop.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Session screen: connects to the bookmark given in the extras, shows the remote desktop in two
 * nested scroll views, sends touches and keys to it, and returns "index" and a "screenshot" to
 * MainPanel when the session is closed.
 */
public class RemoteDesktopViewer extends Activity
{
	/**
	 * The viewer of the running session, for the connecting thread and the file manager.
	 */
	public static RemoteDesktopViewer _CurrentInstance = null;

	/**
	 * Filled from the intent extras; its index() goes back to MainPanel in the result.
	 */
	private Bookmark						_Bookmark;
	private RemoteDesktop					_RemoteDesktop = null;
	private UserActionLoop					_UserActionLoop = null;
	private Handler							_Handler = new Handler();
	private ProgressDialog					_ProgressDialog = null;
	/**
	 * Written by the connecting thread and read by onDestroy on the UI thread, so it is volatile
	 * to make the write visible across threads.
	 */
	private volatile DialogLogonInfo		_PendingLogonInfo = null;

	private DerivedHorizontalScrollView		_HorizontalScrollView;
	private DerivedScrollView				_ScrollView;
	private DerivedImageView				_ImageView;
	private View							_FXPanel;

	/**
	 * Both are read once in onCreate, so a settings change during the session has no effect until
	 * the next one.
	 */
	private int								_UpdateMethod;
	private int								_BackKeyBehaviour;
	/**
	 * Touched only on the UI thread; false before the connection succeeds and after StopTimers,
	 * and then touches are not forwarded.
	 */
	private boolean							_bTimersRunning = false;
	private boolean							_bDestroyed = false;

	// ids of the function-key panel; the modifiers latch on a long press
	private static final int[]				_FXKeysIDs = new int[] {
		R.id.ButtonFXESC, R.id.ButtonFXTab, R.id.ButtonFXShiftl, R.id.ButtonFXCtrll, R.id.ButtonFXalt,
		R.id.ButtonFXAltgr, R.id.ButtonFXCtrlr, R.id.ButtonFXShiftr, R.id.ButtonFXEnter,
		R.id.ButtonFXIns, R.id.ButtonFXSuppr, R.id.ButtonFXHome, R.id.ButtonFXEnd, R.id.ButtonFXPgUp,
		R.id.ButtonFXPgDown, R.id.ButtonFXLeft, R.id.ButtonFXUp, R.id.ButtonFXDown, R.id.ButtonFXRight,
		R.id.ButtonFXPrintScre, R.id.ButtonFXF1, R.id.ButtonFXF2, R.id.ButtonFXF3, R.id.ButtonFXF4,
		R.id.ButtonFXF5, R.id.ButtonFXF6, R.id.ButtonFXF7, R.id.ButtonFXF8, R.id.ButtonFXF9,
		R.id.ButtonFXF10, R.id.ButtonFXF11, R.id.ButtonFXF12 };
	/**
	 * A subset of _FXKeysIDs; membership alone decides whether a key is built with long clicks
	 * allowed.
	 */
	private static final int[]				_FXLatchingKeysIDs = new int[] {
		R.id.ButtonFXShiftl, R.id.ButtonFXShiftr, R.id.ButtonFXCtrll, R.id.ButtonFXCtrlr,
		R.id.ButtonFXalt, R.id.ButtonFXAltgr };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before the connecting thread starts, so that thread can already reach this viewer.
		_CurrentInstance = this;

		_Bookmark = new Bookmark();
		// Without extras the bookmark stays as the default constructor built it.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			_Bookmark.Serialize(extras, false);

		DefaultConfigValues values = new DefaultConfigValues(this);
		_UpdateMethod = values.UpdateMethod;
		_BackKeyBehaviour = values.BackKeyBehaviour;

		// Requested before the content view is set.
		if (_Bookmark.getHardwareAccelerated())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		setContentView(R.layout.remotedesktopviewer);

		_HorizontalScrollView = (DerivedHorizontalScrollView)findViewById(R.id.viewerhorizontalscroll);
		_ScrollView = (DerivedScrollView)findViewById(R.id.viewerverticalscroll);
		_ImageView = (DerivedImageView)findViewById(R.id.viewerimage);
		_FXPanel = findViewById(R.id.viewerfxpanel);

		// SetChild before SetViewer, which hands the viewer to the child
		_HorizontalScrollView.SetChild(_ScrollView);
		_HorizontalScrollView.SetViewer(this);

		// The FXKey objects are not stored here; each is built with its button id and whether it
		// latches.
		for (int i = 0; i < _FXKeysIDs.length; i++)
		{
			boolean bAllowLongClick = false;
			for (int j = 0; j < _FXLatchingKeysIDs.length; j++)
			{
				if (_FXLatchingKeysIDs[j] == _FXKeysIDs[i])
					bAllowLongClick = true;
			}
			new FXKey(this, _FXKeysIDs[i], bAllowLongClick);
		}

		// the proxy only when the site uses it
		String proxyHost = "";
		int proxyPort = 0;
		// Any nonzero value means a proxy; otherwise an empty host and port 0 are passed.
		if (_Bookmark.isUsingProxy() != 0)
		{
			proxyHost = _Bookmark.getProxyHost();
			proxyPort = _Bookmark.getProxyPort();
		}

		_RemoteDesktop = new RemoteDesktopVNC(this, _Handler, _Bookmark.GetHost(), _Bookmark.GetPort(), proxyHost, proxyPort,
				_Bookmark.GetMSLogonUser(), _Bookmark.GetMSLogonPassword(), _Bookmark.GetVNCPassword(),
				_Bookmark.WantFTCompression(), _Bookmark.getJPGCompressionMax());

		// The last argument makes the dialog non-cancelable, so it closes only in OnConnectionEnd
		// or onDestroy.
		_ProgressDialog = ProgressDialog.show(this, _Bookmark.GetName(),
				getResources().getString(R.string.viewerconnectingto, _Bookmark.GetHost()), true, false);

		final RemoteDesktop remote = _RemoteDesktop;
		new Thread(new Runnable() {
			public void run()
			{
				// Connect blocks this worker; while it runs it may call
				// thDisplayMessageOnConnectingProgress or invoqueLogonWindow.
				final boolean bConnected = remote.Connect();
				// _Handler was created on the UI thread with the activity, so OnConnectionEnd runs
				// there.
				_Handler.post(new Runnable() {
					public void run()
					{
						OnConnectionEnd(bConnected);
					}
				});
			}
		}).start();
	}

	/**
	 * UI thread, once Connect returned: starts the session or shows why it failed and closes.
	 */
	private void OnConnectionEnd(boolean bConnected)
	{
		try
		{
			// Dismissing can throw once the activity's window is gone, so such a failure is only
			// logged.
			if (_ProgressDialog != null)
				_ProgressDialog.dismiss();
		}
		catch (Exception e)
		{
			Log.v("RemoteDesktopViewer.OnConnectionEnd", e.toString());
		}
		_ProgressDialog = null;

		// A viewer closed while connecting starts nothing and shows no error.
		if (_bDestroyed || isFinishing())
			return;

		if (bConnected)
		{
			// Must exist before StartTimers, because _PrimaryTimer calls OnTimer on it.
			_UserActionLoop = new UserActionLoop(_RemoteDesktop, this);
			_ScrollView.requestFocus();
			StartTimers();
		}
		else
		{
			// Only the exact text CANCELED ends quietly; any other error, null included, goes to a
			// message box.
			String error = _RemoteDesktop.GetLastError();
			// a canceled logon ends quietly
			if (error != null && error.compareTo("CANCELED") == 0)
				finish();
			else
				Tools.AlertMessageBox(this, R.string.app_name, error, true);
		}
	}

	/**
	 * Connecting thread: shows the text in the connection's progress dialog.
	 */
	public void thDisplayMessageOnConnectingProgress(final String message)
	{
		// Posted because the caller is the connecting thread; the dialog may already be gone when
		// it runs.
		_Handler.post(new Runnable() {
			public void run()
			{
				if (_ProgressDialog != null)
					_ProgressDialog.setMessage(message);
			}
		});
	}

	/**
	 * Connecting thread: asks for the password (and the user when userAndPassword) on the UI
	 * thread and waits for the answer; null when the user cancels.
	 */
	public DialogLogonInfo invoqueLogonWindow(boolean userAndPassword, String logon, String password)
	{
		final DialogLogonInfo logonInfo = new DialogLogonInfo(userAndPassword, logon, password);

		// A finishing viewer answers as if the user had canceled.
		if (_bDestroyed || isFinishing())
			return null;

		// Published before the post so that onDestroy can release the thread even if the dialog
		// never appears.
		_PendingLogonInfo = logonInfo;
		_Handler.post(new Runnable() {
			public void run()
			{
				ShowLogonWindow(logonInfo);
			}
		});

		// Blocks until ReleaseResponse is called by onDismiss, by ShowLogonWindow's destroyed
		// check or catch, or by onDestroy.
		logonInfo.WaitResponse();
		_PendingLogonInfo = null;

		if (logonInfo._bCanceled)
			return null;
		return logonInfo;
	}

	private void ShowLogonWindow(final DialogLogonInfo logonInfo)
	{
		// every way out of the dialog releases the connecting thread once, in onDismiss
		final boolean[] bAnswered = new boolean[] { false };
		try
		{
			if (_bDestroyed || isFinishing())
			{
				logonInfo._bCanceled = true;
				logonInfo.ReleaseResponse();
				return;
			}

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			int padding = Tools.DPToPixels(this, 16);
			layout.setPadding(padding, padding, padding, 0);

			final EditText logonEdit = new EditText(this);
			// The user field is added only for the user-and-password logon; otherwise
			// _CurrentLogon is left as it was.
			if (logonInfo._bUserPassLogonType)
			{
				logonEdit.setHint(R.string.viewerlogonuser);
				logonEdit.setSingleLine(true);
				logonEdit.setText(logonInfo._CurrentLogon);
				layout.addView(logonEdit);
			}

			final EditText passwordEdit = new EditText(this);
			passwordEdit.setHint(R.string.viewerlogonpassword);
			passwordEdit.setSingleLine(true);
			// The password variation masks the typed characters.
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit.setText(logonInfo._CurrentPassword);
			layout.addView(passwordEdit);

			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.viewerlogontitle)
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						if (logonInfo._bUserPassLogonType)
							logonInfo._CurrentLogon = logonEdit.getText().toString();
						logonInfo._CurrentPassword = passwordEdit.getText().toString();
						bAnswered[0] = true;
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog)
				{
					// OK's click listener runs before the dialog dismisses, so bAnswered is
					// already true here; any other way out leaves it false and the connecting
					// thread gets null.
					logonInfo._bCanceled = !bAnswered[0];
					logonInfo.ReleaseResponse();
				}
			});
			dialog.show();
		}
		catch (Exception e)
		{
			// A failure while building the dialog cancels the logon, so the waiting thread is not
			// left blocked.
			Log.v("RemoteDesktopViewer.ShowLogonWindow", e.toString());
			logonInfo._bCanceled = true;
			logonInfo.ReleaseResponse();
		}
	}

	/**
	 * RemoteDesktop, on the UI thread, when the connection is lost: stops the session's timers.
	 */
	public void NotifyDisconnected()
	{
		// The UserActionLoop is kept, but HandleMotionEvent returns false once the timers are
		// stopped.
		StopTimers();
	}

	//
	// timers
	//

	private Runnable _PrimaryTimer = new Runnable() {
		public void run()
		{
			// Returning before postDelayed ends the chain; StopTimers also removes the run already
			// queued.
			if (!_bTimersRunning)
				return;
			try
			{
				_UserActionLoop.OnTimer();
			}
			catch (Exception e)
			{
				Log.v("RemoteDesktopViewer._PrimaryTimer", e.toString());
			}
			// Reposted after the work even when it threw, so one failing tick does not stop the
			// loop; the period counts from the end of the tick.
			_Handler.postDelayed(this, Constants.VIEWER_PRIMARYTIMERMS);
		}
	};

	private Runnable _UpdateRequestTimer = new Runnable() {
		public void run()
		{
			if (!_bTimersRunning)
				return;
			try
			{
				Rect zone = ComputeUpdateZone();
				// The same zone is first stored as the desired one, then used for this update
				// request.
				_RemoteDesktop.SetDesiredUpdateZone(zone);
				_RemoteDesktop.OnUpdate(zone);
			}
			catch (Exception e)
			{
				Log.v("RemoteDesktopViewer._UpdateRequestTimer", e.toString());
			}
			_Handler.postDelayed(this, Constants.VIEWER_UPDATEREQUESTDELAYMS);
		}
	};

	private Runnable _BitmapUpdateTimer = new Runnable() {
		public void run()
		{
			if (!_bTimersRunning)
				return;
			try
			{
				UpdateDesktopImage();
			}
			catch (Exception e)
			{
				Log.v("RemoteDesktopViewer._BitmapUpdateTimer", e.toString());
			}
			_Handler.postDelayed(this, Constants.VIEWER_BITMAPUPDATEDELAYMS);
		}
	};

	private void StartTimers()
	{
		// A second start would queue another copy of each runnable and double its rate.
		if (_bTimersRunning)
			return;
		_bTimersRunning = true;
		_Handler.postDelayed(_PrimaryTimer, Constants.VIEWER_PRIMARYTIMERMS);
		_Handler.postDelayed(_UpdateRequestTimer, Constants.VIEWER_UPDATEREQUESTDELAYMS);
		_Handler.postDelayed(_BitmapUpdateTimer, Constants.VIEWER_BITMAPUPDATEDELAYMS);
	}

	private void StopTimers()
	{
		_bTimersRunning = false;
		_Handler.removeCallbacks(_PrimaryTimer);
		_Handler.removeCallbacks(_UpdateRequestTimer);
		_Handler.removeCallbacks(_BitmapUpdateTimer);
	}

	/**
	 * The zone to keep updated, per DefaultConfigValues.UpdateMethod: the visible part of the
	 * desktop, the entire desktop, or the visible part grown by half a view on each side.
	 */
	private Rect ComputeUpdateZone()
	{
		int width = _RemoteDesktop.GetDesktopWidth();
		int height = _RemoteDesktop.GetDesktopHeight();
		Rect desktop = new Rect(0, 0, width, height);

		if (_UpdateMethod == DefaultConfigValues.UPDATEMETHOD_VISIBLEREGION || _UpdateMethod == DefaultConfigValues.UPDATEMETHOD_EXTENDEDREGION)
		{
			// The outer view scrolls horizontally and the inner one vertically; both sizes come
			// from the outer view.
			int left = _HorizontalScrollView.getScrollX();
			int top = _ScrollView.getScrollY();
			int viewWidth = _HorizontalScrollView.getWidth();
			int viewHeight = _HorizontalScrollView.getHeight();
			Rect zone = new Rect(left, top, left + viewWidth, top + viewHeight);
			// Example on a 1920x1080 desktop with an 800x480 view scrolled to 1500,900: visible
			// gives 1500,900,2300,1380, cut to 1500,900,1920,1080; extended first grows it by 400
			// and 240 to 1100,660,2700,1620, cut to 1100,660,1920,1080. A zone off the desktop
			// makes intersect false and falls back to the whole desktop.
			if (_UpdateMethod == DefaultConfigValues.UPDATEMETHOD_EXTENDEDREGION)
				zone.inset(-viewWidth / 2, -viewHeight / 2);
			// before the first layout the visible region is empty
			if (viewWidth > 0 && viewHeight > 0 && zone.intersect(desktop))
				return zone;
		}
		return desktop;
	}

	/**
	 * Puts the last desktop image and the cursor into the image view.
	 */
	private void UpdateDesktopImage()
	{
		// Read before the image is taken; the relayout below is requested whether or not a new
		// image arrived.
		boolean bSizeChanged = _RemoteDesktop.bitmapSizeHasChanged();
		Bitmap bitmap = _RemoteDesktop.GetNewDesktopImage();
		// Null means no new image, and the view keeps showing the previous one.
		if (bitmap != null)
		{
			// one desktop pixel per view pixel, so that ViewtoDesktop only adds the scrolling
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			// The scale 1.0f matches the density-free bitmap of one desktop pixel per view pixel.
			_ImageView.setCursor(_RemoteDesktop.getCursorShape(), _RemoteDesktop.getCursorPos(), _RemoteDesktop.getCursorDecal(), 1.0f);
			_ImageView.setImageBitmap(bitmap);
			_ImageView.invalidate();
		}
		if (bSizeChanged)
			_ImageView.requestLayout();
	}

	//
	// touches and keys
	//

	/**
	 * DerivedHorizontalScrollView: touches go to the UserActionLoop; true while it drags.
	 */
	public boolean HandleMotionEvent(MotionEvent event)
	{
		// Touches before the connection or after the timers stopped are ignored and return false.
		if (_UserActionLoop == null || !_bTimersRunning)
			return false;
		return _UserActionLoop.OnMotionEvent(event);
	}

	/**
	 * View (the horizontal scroll view's) coordinates to desktop coordinates.
	 */
	public PointF ViewtoDesktop(PointF point)
	{
		// Example: a touch at 100,50 with scrolling 300,200 gives 400,250, then each axis is
		// clamped to 0..size-1.
		float x = point.x + _HorizontalScrollView.getScrollX();
		float y = point.y + _ScrollView.getScrollY();
		x = Math.max(0, Math.min(x, _RemoteDesktop.GetDesktopWidth() - 1));
		y = Math.max(0, Math.min(y, _RemoteDesktop.GetDesktopHeight() - 1));
		return new PointF(x, y);
	}

	/**
	 * Button mask of the touches: the left button.
	 */
	public int GetMouseButtonsBits()
	{
		return 1;
	}

	public boolean onKeyDownWraper(int keyCode, KeyEvent event)
	{
		// Returning false for the menu key lets the activity open its options menu.
		if (_RemoteDesktop == null || keyCode == KeyEvent.KEYCODE_MENU)
			return false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With any other setting and a live connection, back is sent to the remote like other
			// keys.
			if (_BackKeyBehaviour == DefaultConfigValues.BACK_CLOSE || !_RemoteDesktop.IsConnected())
			{
				Disconnect();
				return true;
			}
		}

		// Nonzero from OnKeyEvent means the remote desktop consumed the key.
		return _RemoteDesktop.OnKeyEvent(event, true) != 0;
	}

	public boolean onKeyUpWraper(int keyCode, KeyEvent event)
	{
		if (_RemoteDesktop == null || keyCode == KeyEvent.KEYCODE_MENU)
			return false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The key-up of a back press that closed the session is swallowed, not sent.
			if (_BackKeyBehaviour == DefaultConfigValues.BACK_CLOSE || !_RemoteDesktop.IsConnected())
				return true;
		}

		return _RemoteDesktop.OnKeyEvent(event, false) != 0;
	}

	// keys reach the activity when the scroll view has no focus
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (onKeyDownWraper(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (onKeyUpWraper(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	// text of the soft keyboard that comes as characters rather than key codes
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		// KEYCODE_UNKNOWN with characters is the multiple-key event that carries a whole string.
		if (_RemoteDesktop != null && keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null)
		{
			_RemoteDesktop.OnCharsEvent(event.getCharacters());
			return true;
		}
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * FXKey: hands the function key to the remote desktop.
	 */
	public boolean OnClickFX(FXKey key, boolean bUseDownState, boolean bDownState)
	{
		if (_RemoteDesktop == null)
			return false;
		return _RemoteDesktop.OnClickFX(key, bUseDownState, bDownState);
	}

	//
	// options menu
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.remotedesktopviewermenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				case R.id.viewerkeyboard: ShowKeyboard(); return true;
				// Toggles between VISIBLE and GONE, so a hidden panel takes no layout space.
				case R.id.viewerfunctionkeys: _FXPanel.setVisibility(_FXPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); return true;
				case R.id.viewerpaste: PasteClipboard(); return true;
				case R.id.viewersendfiles: ShowFilesTransfer(true); return true;
				case R.id.viewerreceivefiles: ShowFilesTransfer(false); return true;
				case R.id.viewerdisconnect: Disconnect(); return true;
			}
		}
		catch (Exception e)
		{
			Log.v("RemoteDesktopViewer.onOptionsItemSelected", e.toString());
		}
		return super.onOptionsItemSelected(item);
	}

	private void ShowKeyboard()
	{
		// Focus moves first so the soft keyboard opens for the scroll view.
		_ScrollView.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(_ScrollView, InputMethodManager.SHOW_FORCED);
	}

	private void PasteClipboard()
	{
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		// A clipboard without text sends nothing.
		if (clipboard != null && clipboard.getText() != null)
			_RemoteDesktop.OnPasteEvent(clipboard.getText().toString());
	}

	/**
	 * Send files shows the local side first, receive files the server's side.
	 */
	private void ShowFilesTransfer(boolean bSend)
	{
		// Null when the session offers no file transfer; a toast says so.
		FilesManager remote = _RemoteDesktop.CreateFilesTransferManager(this);
		if (remote == null)
		{
			Toast.makeText(this, R.string.filetransferdisabled, Toast.LENGTH_LONG).show();
			return;
		}
		// Both cases pair a local manager with the remote one; which one's Show runs decides the
		// side shown first.
		if (bSend)
			new FilesManagerLocal(this).Show(this, remote);
		else
			remote.Show(this, new FilesManagerLocal(this));
	}

	/**
	 * Ends the session: returns the bookmark index and a screenshot to MainPanel.
	 */
	private void Disconnect()
	{
		if (_bDestroyed)
			return;

		StopTimers();

		Intent data = new Intent();
		data.putExtra("index", _Bookmark.index());
		// Taken before DestroySession, while the remote desktop still exists.
		Bitmap screenshot = _RemoteDesktop.CreateScreenshot();
		if (screenshot != null)
			data.putExtra("screenshot", screenshot);
		// The result is set before finish so that MainPanel receives it.
		setResult(RESULT_OK, data);

		DestroySession();
		finish();
	}

	private void DestroySession()
	{
		if (_bDestroyed)
			return;
		// Set before Destroy so any later call returns at once.
		_bDestroyed = true;
		StopTimers();
		if (_RemoteDesktop != null)
			_RemoteDesktop.Destroy();
	}

	//
	// life cycle
	//

	@Override
	protected void onPause()
	{
		super.onPause();
		if (_RemoteDesktop != null)
			_RemoteDesktop.OnPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (_RemoteDesktop != null)
			_RemoteDesktop.OnResume();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if (_ProgressDialog != null)
				_ProgressDialog.dismiss();
		}
		catch (Exception e)
		{
			Log.v("RemoteDesktopViewer.onDestroy", e.toString());
		}
		_ProgressDialog = null;

		// a connecting thread still waiting for the logon window gives up
		DialogLogonInfo logonInfo = _PendingLogonInfo;
		if (logonInfo != null)
		{
			// Releasing lets the blocked Connect return with a canceled logon.
			logonInfo._bCanceled = true;
			logonInfo.ReleaseResponse();
		}

		DestroySession();

		// Cleared only when it still points here, leaving any newer viewer's reference intact.
		if (_CurrentInstance == this)
			_CurrentInstance = null;

		super.onDestroy();
	}
}
