/*
 * Turns raw touch events into remote mouse actions by queueing button transitions and resolving
 * them over time. OnMotionEvent saves the touch position in screen and desktop coordinates,
 * appends a snapshot whenever a pointer's button state changes, then runs OnTimer. OnTimer can
 * also be called on its own; it consumes the queue from its front and sends clicks, double clicks,
 * held presses, releases and drag moves to the RemoteDesktop. Both methods lock on _Button0, so
 * the queue, the saved positions and the long-click flags are only touched under that lock.
 */
package torrerix.rdc;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class UserActionLoop
{
    int _CurrentStep;
    long _ReferenceDate;

    /**
     * Pending button transitions, oldest first; OnMotionEvent appends to the end and OnTimer
     * removes from index 0.
     */
    ArrayList<ButtonState> _LastStates;
    PointF _SavedCurrentPosition;
    PointF _SavedCurrentScreenPosition;
    /**
     * Last desktop point sent as a drag move; OnTimer compares it by reference, not by
     * coordinates.
     */
    PointF _LastSentposition;

    private ButtonState _Button0;
    private ButtonState _Button1;

    final int None = 0;
    final int LongClick = 1;
    /**
     * Milliseconds after a release before a lone down/up pair is sent as a single click, leaving
     * room for a second tap.
     */
    final long simpletodoubleclick = 400;
    /**
     * Largest span from the first press to the second release for two taps to count as a double
     * click.
     */
    final long doubleclicktime = 500;
    /**
     * How long a press must stay first in the queue, unreleased, before it is sent as a held
     * button.
     */
    final long longclicktime = 1000;

    /**
     * Running means a held press was sent, so moves and the release go to the desktop. Canceled
     * means the finger moved too far before the hold time, so entries are dropped until a release
     * arrives.
     */
    private boolean _bLongclickRunning;
    private boolean _bLongclickCanceled;

    private RemoteDesktop _Desktop;
    private RemoteDesktopViewer _Viewer;

    public UserActionLoop(RemoteDesktop mDesktop,RemoteDesktopViewer mViewer)
    {
        _LastStates = new ArrayList<ButtonState>();
        _Button0 = new ButtonState();
        _Button1 = new ButtonState();

        _bLongclickRunning = false;
        _bLongclickCanceled = false;

        _CurrentStep = None;
        _ReferenceDate = 0;

        _Desktop = mDesktop;
        _Viewer = mViewer;
    }

    /**
     * Index 0 maps to _Button0; every other pointer index shares _Button1.
     */
    private ButtonState GetButton(int nIndex)
    {
        if (nIndex == 0)
            return _Button0;
        else
            return _Button1;
    }

    public void OnTimer()
    {
        // Sampled once so every threshold test in this pass uses the same instant.
        long time = Tools.GetTickCount();
        synchronized (_Button0)
        {
            PointF CurrentPosition = _SavedCurrentPosition;
            PointF CurrentScreenPosition = _SavedCurrentScreenPosition;
            // The same button bits go with every desktop call made in this pass.
            int ButtonsDown = _Viewer.GetMouseButtonsBits();

            // ----------------------------------------------------------
            // Handle moving
            if (_bLongclickRunning &&
                _LastSentposition != CurrentPosition &&
                _LastStates.size() == 0)
            {
                // Drag moves are sent only while a hold is running and no transitions wait in the
                // queue. OnMotionEvent allocates a new PointF for each event, so any new event
                // counts as a move even at the same coordinates.
                _Desktop.OnMouseMove(ButtonsDown, CurrentPosition);
                _LastSentposition = CurrentPosition;
            }

            // ----------------------------------------------------------
            // Handle Last Buttons sates
            if (_LastStates.size() != 0)
            {
                // If Currently on long click move, until the button is up
                if (_bLongclickCanceled && _LastStates.size() >= 1)
                {
                    // While canceled, each pass discards one entry. When that entry is a release,
                    // both flags reset and the rest of this same pass handles the remaining
                    // entries normally.
                    ButtonState State1 = _LastStates.get(0);
                    _LastStates.remove(0);

                    if (State1._bDown == false)
                    {
                        _bLongclickRunning = false;
                        _bLongclickCanceled = false;
                    }
                }

                if (_bLongclickCanceled == false)
                {
                    boolean bEventProcessed = false;

                    // ----------------------------------------------------------
                    // Handle double clicks ( down up down up is found)
                    if (_LastStates.size() >= 4)
                    {
                        ButtonState State1 = _LastStates.get(0);
                        ButtonState State2 = _LastStates.get(1);
                        ButtonState State3 = _LastStates.get(2);
                        ButtonState State4 = _LastStates.get(3);

                        // Example: presses at 0 and 250 and releases at 100 and 350 give a span of
                        // 350, within 500, so a double click is sent. If the second release came
                        // at 600, only the first pair is sent as a click and the second pair stays
                        // queued.
                        if (State1._bDown && State2._bDown == false && State3._bDown && State4._bDown == false)
                        {
                            // Handle the long double click
                            if (State4._lUpDate - State1._lDownDate > doubleclicktime)
                            {
                                _LastStates.remove(0);
                                _LastStates.remove(0);

                                _Desktop.OnClick(ButtonsDown, State1._DownPosition);
                                bEventProcessed = true;
                            }
                            else
                            {
                                // ----------------------------------------------------------
                                // Double click Found
                                _LastStates.remove(0);
                                _LastStates.remove(0);
                                _LastStates.remove(0);
                                _LastStates.remove(0);

                                _Desktop.OnDoubleClick(ButtonsDown, State1._DownPosition);
                                bEventProcessed = true;
                            }
                        }
                    }

                    // ----------------------------------------------------------
                    // Handle Simple Click
                    if (bEventProcessed == false && _LastStates.size() >= 2)
                    {
                        ButtonState State1 = _LastStates.get(0);
                        ButtonState State2 = _LastStates.get(1);

                        // Example: released at 120, a pass at 520 or later sees 400 elapsed and
                        // sends the click; earlier passes wait in case a second tap arrives.
                        if (State1._bDown && State2._bDown == false && time - State2._lUpDate >= simpletodoubleclick)
                        {
                            _LastStates.remove(0);
                            _LastStates.remove(0);
                            _Desktop.OnClick(ButtonsDown, State1._DownPosition);
                            bEventProcessed = true;
                        }
                    }

                    // ----------------------------------------------------------
                    // Handle movements
                    if (bEventProcessed == false && _LastStates.size() >= 1)
                    {
                        ButtonState State1 = _LastStates.get(0);

                        // ----------------------------------------------------------
                        // Apply actions that arn't exclusive
                        if (State1._bDown && time - State1._lDownDate >= longclicktime)
                        {
                            // A press left unreleased for 1000 or more becomes a held button: only
                            // the press is sent, and its later release is handled by the branch
                            // below.
                            _LastStates.remove(0);
                            _Desktop.OnButtonDown(ButtonsDown, State1._DownPosition);

                            _bLongclickRunning = true;
                            _bLongclickCanceled = false;
                        }
                        else if (State1._bDown && Distance(CurrentScreenPosition, State1._DownScreenPosition) > 15)
                        {
                            // Moving more than 15 screen units from the press point before the
                            // hold time cancels the hold; no press is sent, and the dropping step
                            // above discards entries up to the release.
                            _bLongclickRunning = false;
                            _bLongclickCanceled = true;
                            _LastStates.remove(0);
                        }
                        else if (State1._bDown == false)
                        {
                            // A release at the front with no press paired to it. After a hold it
                            // is sent at the release point, otherwise at the recorded press point.
                            _LastStates.remove(0);
                            if (_bLongclickRunning)
                            {
                                // Release a moving longclick in the current position
                                _bLongclickRunning = false;
                                _Desktop.OnButtonUp(ButtonsDown, State1._UpPosition);
                            }
                            else
                            {
                                // No long click running: release where the button went down
                                _Desktop.OnButtonUp(ButtonsDown, State1._DownPosition);
                            }
                        }
                    }
                }
            }
        }
    }

    // Calculate the distance between
    // two points
    private float Distance(PointF pt1,PointF pt2)
    {
        // Euclidean distance: for example (0,0) and (9,12) give 15, which does not exceed the
        // cancel limit of 15.
        float distX = pt1.x - pt2.x;
        float distY = pt1.y - pt2.y;
        return (float)Math.sqrt(distX * distX + distY * distY);
    }

    // Process Motion events from touch screen
    public boolean OnMotionEvent(MotionEvent event)
    {
        int index = event.getActionIndex();
        synchronized (_Button0)
        {
            // Position of the pointer that caused this action. It is kept in screen units for the
            // distance test and converted to desktop units for the messages sent.
            _SavedCurrentScreenPosition = new PointF(event.getX(index), event.getY(index));
            _SavedCurrentPosition = _Viewer.ViewtoDesktop(
                    new PointF(_SavedCurrentScreenPosition.x,_SavedCurrentScreenPosition.y));

            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // ACTION_MOVE matches no case; it only refreshes the saved positions and then reaches
            // OnTimer.
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // Pointer 0
                    GetButton(index).Down(_SavedCurrentPosition, _SavedCurrentScreenPosition);
                    break;

                case MotionEvent.ACTION_UP:
                    // Pointer 0
                    GetButton(index).Up(_SavedCurrentPosition, _SavedCurrentScreenPosition);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Pointer 1
                    GetButton(index).Down(_SavedCurrentPosition, _SavedCurrentScreenPosition);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Pointer 1
                    GetButton(index).Up(_SavedCurrentPosition, _SavedCurrentScreenPosition);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Pointer 0 and 1
                    GetButton(0).Cancel();
                    // Cancel resets both pointers, whatever index the event carries.
                    GetButton(1).Cancel();
                    break;
            }

            ButtonState CurrentButtons = GetButton(index);
            // While a hold is running or canceled and this pointer is still down, the event is
            // neither queued nor passed to OnTimer, so drag moves then come only from separate
            // OnTimer calls. The result tells the caller whether a hold is active.
            if ((_bLongclickRunning || _bLongclickCanceled) && CurrentButtons._bDown)
                return _bLongclickRunning;

            // Queues a new ButtonState built from the live one, because the live object keeps
            // changing with later events.
            if (CurrentButtons.HasChanged())
                _LastStates.add(new ButtonState(CurrentButtons));

            // Running OnTimer here resolves the new entry at once wherever the thresholds already
            // allow it.
            OnTimer();

            return _bLongclickRunning;
        }
    }
}
