/*
 * Builds SoftwareUpgradeActivity, idles the main looper so the list rows are laid out, then prints
 * the title and each row's two text lines to standard output.
 */
package com.tp101.update;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Starts SoftwareUpgradeActivity in Robolectric, its host here, and prints what the screen shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		SoftwareUpgradeActivity activity = Robolectric.buildActivity(SoftwareUpgradeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		System.out.println("== " + activity.getTitle() + " ==");
		// Uses getChildCount, so only rows that have views are printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + "\n  "
					+ ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
		}
	}
}
