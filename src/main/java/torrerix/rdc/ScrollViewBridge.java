/*
 * Holds four public flags for horizontal and vertical touch and intercept events.
 */
package torrerix.rdc;

public class ScrollViewBridge{
	public boolean _HozizontalonTouchEvent = false;
	public boolean _VerticalonTouchEvent = false;
	public boolean _HozizontalonInterceptTouchEvent = false;
	public boolean _VerticalonInterceptTouchEvent = false;
}
