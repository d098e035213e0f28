/*
 * Robolectric tests of the device queries that SanGuoActivity answers for the game: network type
 * and wifi state, telephony type, carrier and country, external storage, opening an APK and the
 * Debug message. Each test launches a fresh activity, rewrites shadowed system services or the
 * environment, and checks the activity's answers. Because states change between calls inside one
 * test, the activity is expected to read the services on every call.
 */
package com.dalvarel.yuqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private SanGuoActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
	}

	/**
	 * Registers a shadow NetworkInfo for one connection type. The detailed state is kept in step
	 * with the coarse state, so both views of the connection agree.
	 */
	private void network(int type, NetworkInfo.State state) {
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	@Test
	public void networkTypePrefersWifiThenMobile() {
		// With both connected, wifi wins. Dropping wifi falls back to mobile, reported as GPRS.
		// Dropping both gives NO-CONNECT.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals("WIFI", activity.GetNetworkType());
		assertTrue(activity.getWifiConnect());

		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals("GPRS", activity.GetNetworkType());
		assertFalse(activity.getWifiConnect());

		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertEquals("NO-CONNECT", activity.GetNetworkType());
	}

	@Test
	public void telephonyAnswersTypeCarrierAndArea() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		// Pairs each telephony network type with the name the activity must report. LTE is
		// expected as TD_SCDMA and EVDO_A as CDMA2000.
		int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSDPA,
				TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_LTE};
		String[] names = {"GSM", "WCDMA", "CDMA2000", "CDMA", "TD_SCDMA"};
		for (int i = 0; i < types.length; i++) {
			phone.setNetworkType(types[i]);
			assertEquals(names[i], activity.Get3GType());
		}

		// The subscriber ids differ only in their leading digits, and the activity must map each
		// to a carrier text. A null id and the non-460 id both give the unknown-carrier text.
		String[] imsis = {null, "460020123456789", "460010123456789", "460030123456789", "310260123456789"};
		String[] carriers = {"未知运营商", "中国移动", "中国联通", "中国电信", "未知运营商"};
		for (int i = 0; i < imsis.length; i++) {
			phone.setSubscriberId(imsis[i]);
			assertEquals(carriers[i], activity.GetProvider());
		}

		phone.setNetworkCountryIso("cn");
		assertEquals("cn", activity.GetArea());
		// A blank country code must give the unknown-area text.
		phone.setNetworkCountryIso("");
		assertEquals("未知地区", activity.GetArea());
	}

	@Test
	public void sdCardStateAndFolder() {
		// When storage is MEDIA_MOUNTED, the folder comes from Environment. With MEDIA_SHARED,
		// checkSDcard is false and a fixed path is returned instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(activity.checkSDcard());
		assertEquals(Environment.getExternalStorageDirectory().toString(), activity.getSDcardDir());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		assertFalse(activity.checkSDcard());
		assertEquals("/mnt/sdcard/", activity.getSDcardDir());
	}

	@Test
	public void installClientOpensThePackageInstaller() {
		// The expected intent is ACTION_VIEW on a file URI made from the path, typed as an Android
		// package archive, so the package installer opens it.
		activity.InstallClient("/sdcard/yuqi/client.apk");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("file:///sdcard/yuqi/client.apk", started.getDataString());
		assertEquals("application/vnd.android.package-archive", started.getType());
	}

	@Test
	public void debugSendsTheMessageToTheGame() {
		// Debug is static. It reaches the game through UnityPlayer.UnitySendMessage, which logs
		// object.method(message), and messagesToGame reads that log back.
		SanGuoActivity.Debug("hello");
		assertEquals(Collections.singletonList("Control.InterfaceDebug(hello)"), Looping.messagesToGame());
	}
}
