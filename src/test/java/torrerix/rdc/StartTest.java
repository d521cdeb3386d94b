/*
 * Checks what a fresh MainPanel shows with no sites: the text explaining how to add one, and the
 * options menu's titles in order, with the export and import items bracketed after their submenu's
 * title.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void mainPanelShowsTheEmptyListExplanationAndItsMenu()
	{
		Activity panel = Robolectric.buildActivity(MainPanel.class).setup().get();
		assertTrue(Start.describe(panel).contains(panel.getString(R.string.addsiteexplain)));
		assertEquals("New site, Settings, About, Sort, Export / import [Export settings and sites,"
				+ " Import settings and sites], Quit", Start.menu(panel));
	}
}
