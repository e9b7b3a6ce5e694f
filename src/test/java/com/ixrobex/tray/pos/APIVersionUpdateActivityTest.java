/*
 * Calls updateVersion on the test application, then runs the main looper so anything it posted
 * takes effect. It checks that the started intent targets APIVersionUpdateActivity with NEW_TASK
 * and CLEAR_TOP set. The test then builds that activity from the same intent and expects the
 * installed-version text to equal app_version_name and OK to finish it.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TrayApplication.updateVersion() opens the update screen with the installed version. */
@RunWith(RobolectricTestRunner.class)
public class APIVersionUpdateActivityTest {

	@Test
	public void updateVersionOpensUpdateScreen() {
		TrayApplication app = Fixtures.app();
		app.updateVersion();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(APIVersionUpdateActivity.class.getName(), intent.getComponent().getClassName());
		// NEW_TASK is required because the start comes from the Application, not from an Activity.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		APIVersionUpdateActivity activity = Robolectric.buildActivity(APIVersionUpdateActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.app_version_name),
				((TextView) activity.findViewById(R.id.installed_version)).getText().toString());
		activity.findViewById(R.id.ok_button).performClick();
		assertTrue(activity.isFinishing());
	}
}
