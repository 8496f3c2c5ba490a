package dk.quamevan.recordbeater.pro;

import android.widget.ListView;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.MediaStoreStandIn;

/**
 * Not part of the suite (its name matches no test pattern): the README's start command runs it to
 * launch pro.Start under Robolectric, the app's host here, and print what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchStart {

	@Test
	public void launch() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		System.out.println("== " + ((TextView) start.findViewById(R.id.interval_header_top)).getText());
		ListView list = start.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + ((MainMenu) list.getAdapter().getItem(i)).text);
		}
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("(first run: the licence agreement dialog is open over the list)");
		}
	}
}
