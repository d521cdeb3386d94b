package torrerix.rdc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start in its host: runs MainPanel under Robolectric, prints what its screen and
 * its options menu show and writes a PNG of the screen to target/mainpanel.png. Left out of the
 * default test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// setup takes the activity through create, start, resume and visible, as a launch on a
		// device does.
		Activity activity = Robolectric.buildActivity(MainPanel.class).setup().get();
		System.out.println(describe(activity));
		System.out.println("Menu: " + menu(activity));
		File png = new File("target/mainpanel.png");
		screenshot(activity, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** The texts of the visible views, one a line, indented by depth; image buttons show their tag, if any. */
	static String describe(Activity activity)
	{
		StringBuilder out = new StringBuilder(activity.getTitle() + "\n");
		describe(activity.getWindow().getDecorView(), "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out)
	{
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons are TextViews too, so their labels print here; an image button prints only when
		// it has a tag.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(indent).append(((TextView) view).getText()).append('\n');
		else if (view instanceof ImageButton && view.getTag() != null)
			out.append(indent).append("[image ").append(view.getTag()).append("]\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), indent + " ", out);
	}

	/** The options menu's titles, a submenu's items in brackets after its title. */
	static String menu(Activity activity)
	{
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, with no
		// action bar needed.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		return titles(menu);
	}

	private static String titles(Menu menu)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// E.g. "Sort, Export / import [Export settings and sites, Import settings and sites],
			// Quit".
			out.append(i == 0 ? "" : ", ").append(item.getTitle());
			if (item.hasSubMenu())
				out.append(" [").append(titles(item.getSubMenu())).append(']');
		}
		return out.toString();
	}

	static void screenshot(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Measured and laid out at 480x800 by hand, since no display sizes the window here; the
		// bitmap has the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
