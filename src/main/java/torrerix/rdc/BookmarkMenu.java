/*
 * Shows a dialog of actions for one bookmark (connect, settings, duplicate, delete) and hands each
 * choice to the MainPanel that opened it. A static flag is raised while the menu is built and
 * cleared on most of the paths that close it. Delete asks for confirmation in a second dialog
 * before it calls the panel. The dialog is shown first, then its buttons get their listeners, and
 * the container padding is zeroed last.
 */
package torrerix.rdc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/*! \brief Dialog box with the actions available on a bookmark

*/


public class BookmarkMenu {

    private AlertDialog _Dialog;
    private MainPanel _ParentActivity;
    private Bookmark _Bookmark;
    /**
     * Set true by the constructor; cleared by Cancel, by cancelling the dialog, by connect, by
     * duplicate and by either answer to the delete confirmation, but not by settings.
     */
    public static boolean BookmarkMenualreadOpen=false;

    public BookmarkMenu(MainPanel parent, final Bookmark bookmark) {
        BookmarkMenualreadOpen=true;
        _ParentActivity = parent;
        _Bookmark = bookmark;
        LayoutInflater factory = LayoutInflater.from(parent);
        DefaultConfigValues.StaticApplyLocale(parent,factory.getContext());
        final View menu = factory.inflate(R.layout.bookmarkmenu, null); //! set the layout

        AlertDialog.Builder alert = new AlertDialog.Builder(parent);
        alert.setView(menu);


        // A bookmark with an empty name gets the fixed title "Site".
        if (_Bookmark.GetName().length() != 0) {
            alert.setTitle(_Bookmark.GetName());
        } else {
            alert.setTitle("Site");
        }
        Resources resources = parent.getResources();
        Drawable drw = resources.getDrawable(R.drawable.monitor);
        alert.setIcon(drw);

        alert.setNegativeButton(resources.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                BookmarkMenualreadOpen=false;
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                BookmarkMenualreadOpen=false;
            }
        });

        // The dialog returned by show() is kept so the button handlers can dismiss it.
        _Dialog = alert.show();
        
        Button btn = (Button) menu.findViewById(R.id.buttonconnect);
        btn.setOnClickListener(new Button.OnClickListener() {

            public void onClick(final View v) {
                BookmarkMenualreadOpen=false;
                // The flag is cleared and the menu closed before the panel runs the bookmark.
                _Dialog.dismiss();
                _ParentActivity.RunBookmark(_Bookmark);
            }
        });

        btn = (Button) menu.findViewById(R.id.buttonsettings);
        btn.setOnClickListener(new Button.OnClickListener() {

            public void onClick(final View v) {
                // Leaves the menu open and the flag set while the panel configures the bookmark.
                _ParentActivity.ConfigureBookmark(_Bookmark);
            }
        });

 
        btn = (Button) menu.findViewById(R.id.buttonduplicate);
        btn.setOnClickListener(new Button.OnClickListener() {

            public void onClick(final View v) {
                BookmarkMenualreadOpen=false;
                _Dialog.dismiss();
                _ParentActivity.DuplicateBookmark(_Bookmark);
            }
        });
       

        btn = (Button) menu.findViewById(R.id.buttondelete);
        btn.setOnClickListener(new Button.OnClickListener() {

            public void onClick(final View v) {
              Resources resources = _ParentActivity.getResources();
              AlertDialog.Builder CfmBuilder = new AlertDialog.Builder(_ParentActivity);
              CfmBuilder.setMessage(resources.getString(R.string.deletesitetext));
              // Yes closes the confirmation and the action menu, and only then asks the panel to
              // delete the bookmark.
              CfmBuilder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      BookmarkMenualreadOpen=false;
                      _Dialog.dismiss();
                      dialog.cancel();
                      _ParentActivity.DeleteBookmark(_Bookmark, true);
                  }
              });
              // No also closes the action menu, not just the confirmation, and deletes nothing.
              CfmBuilder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      BookmarkMenualreadOpen=false;
                      _Dialog.dismiss();
                      dialog.cancel();
                  }
              });

              AlertDialog CfmAlert = CfmBuilder.create();
              CfmAlert.show();
            }
        });
        // This runs after show(), so the inflated view has already been placed in the dialog's
        // layout and has a parent whose padding can be zeroed.
        View t = (View)menu.getParent();
        ((ViewGroup)t).setPadding(0, 0, 0, 0);
    }
}
