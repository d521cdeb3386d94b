/*
 * Groups the table row, the image button and the two text views that show one bookmark, so a
 * Bookmark linked through SetUI can reach them.
 */
package torrerix.rdc;

import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

public class BookmarkUI {

    public TableRow _TableRow;
    public ImageButton _PreviouButton;
    public TextView _NameTexview;
    public TextView _ExplainTextview;
    
    public BookmarkUI(TableRow row, ImageButton b, TextView name, TextView explain) {
        _PreviouButton = b;
        _NameTexview = name;
        _ExplainTextview = explain;
        _TableRow = row;
    }


}
