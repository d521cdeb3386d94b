/*
 * Tracks one pointer button's pressed state, its press and release tick times, and its bitmap and
 * screen positions at press, release and latest move. Down and Up act only when the state really
 * changes, so repeated Down calls keep the first press time and position. Down, Up and Move set a
 * change flag that HasChanged reads and clears in one call, so a poller sees each change once.
 */
package torrerix.rdc;

import android.graphics.PointF;

public class ButtonState {
    /**
     * The copy shares the same PointF objects as the source and starts with no pending change, so
     * a snapshot never reports the source's change a second time.
     */
    ButtonState( ButtonState src )
    {
        _bDown = src._bDown;
        _lDownDate = src._lDownDate;
        _lUpDate = src._lUpDate;
        _DownPosition = src._DownPosition;
        _UpPosition = src._UpPosition;
        _DownScreenPosition = src._DownScreenPosition;
        _UpScreenPosition = src._UpScreenPosition;
        _CurrentPosition = src._CurrentPosition;
        _CurrentScreenPosition = src._CurrentScreenPosition;
        _HasChanged = false;
    }

    ButtonState() {
        _HasChanged = false;
        _bDown = false;
        _lDownDate = 0;
        _lUpDate = 0;
        // Down and down-screen positions start as one shared PointF at the origin; the up pair and
        // the current pair are set up the same way.
        _DownPosition = _DownScreenPosition = new PointF(0,0);
        _UpPosition  = _UpScreenPosition = new PointF(0,0);
        _CurrentPosition=_CurrentScreenPosition = new PointF(0,0);
        _HasChanged = false;
    }
    void Down( PointF bmppos, PointF screenpos )
    {
        if( !_bDown )
        {
            _bDown=true;
            _lDownDate = Tools.GetTickCount();
            _DownPosition = bmppos;
            _DownScreenPosition = screenpos;
            _CurrentPosition = bmppos;
            _CurrentScreenPosition = screenpos;
            _HasChanged=true;
        }
    }
    void Up( PointF bmppos, PointF screenpos )
    {
        if( _bDown )
        {
            _bDown=false;
            _lUpDate = Tools.GetTickCount();
            _UpPosition = bmppos;
            _UpScreenPosition = screenpos;
            _CurrentPosition = bmppos;
            _CurrentScreenPosition = screenpos;
            _HasChanged=true;
        }
    }
    void Cancel( )
    {
        _bDown=false;
        _lDownDate = Tools.GetTickCount();
        _lDownDate = 0;
        _lUpDate = 0;
        _HasChanged=false;
    }
    void Move( PointF bmppos, PointF screenpos )
    {
        if( (bmppos != _CurrentPosition) || (_CurrentScreenPosition != screenpos) )
        {
            _CurrentPosition = bmppos;
            _CurrentScreenPosition = screenpos;
            _HasChanged=true;
        }
    }
    /**
     * Read-and-reset: after one Move, two calls in a row return true and then false.
     */
    boolean HasChanged()
    {
        boolean rethaschanged = _HasChanged;
        _HasChanged = false;
        return rethaschanged;
    }
    private boolean _HasChanged = false;

    public boolean _bDown = false;
    public long _lDownDate;
    public long _lUpDate;

    public PointF _DownPosition; // default
    public PointF _UpPosition; // default
    public PointF _DownScreenPosition; // default
    public PointF _UpScreenPosition; // default

    public PointF _CurrentPosition; // if moved from down cursor position
    public PointF _CurrentScreenPosition; // if moved from down cursor position
}
