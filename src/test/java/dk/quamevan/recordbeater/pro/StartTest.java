package dk.quamevan.recordbeater.pro;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import dk.quamevan.recordbeater.common.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheNineHomeEntries() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();

		ListAdapter list = start.getListView().getAdapter();
		String[] expected = { "Workout", "Interval", "Race yourself", "Programs", "History", "Settings", "Help", "Download", "Feedback" };
		assertEquals(expected.length, list.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((MainMenu) list.getItem(i)).text);
		}
	}
}
