/*
 * Checks the app's launch wiring. The package's launcher intent must name SanGuoActivity, and the
 * activity must start from that intent without finishing. The application's icon, label resource
 * and label text must match the resources.
 */
package com.dalvarel.yuqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsSanGuoActivityWithTheAppsIconAndName() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SanGuoActivity.class.getName(), launch.getComponent().getClassName());

		SanGuoActivity activity = Robolectric.buildActivity(SanGuoActivity.class, launch).setup().get();
		assertFalse(activity.isFinishing());
		ApplicationInfo info = app.getApplicationInfo();
		assertEquals(R.drawable.ic_launcher, info.icon);
		assertEquals(R.string.app_name, info.labelRes);
		assertEquals("玉契OL", app.getPackageManager().getApplicationLabel(info).toString());
		// ic_launcher2 is expected at 48 pixels wide at Robolectric's default screen density.
		assertEquals(48, activity.getResources().getDrawable(R.drawable.ic_launcher2, null).getIntrinsicWidth());
	}
}
