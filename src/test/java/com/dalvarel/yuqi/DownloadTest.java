/*
 * Drives DownloadService end to end against a local HTTP server. Each test publishes a file list
 * and file bodies, has the activity's installService start the service, and waits for the toast
 * that ends the run. served maps request paths to bodies, and requested records every path asked
 * for. Tests can therefore check both what lands under the sd folder and which files were fetched.
 * The bookkeeping files under client/ (build.dat, fl.dat, bp.dat) are checked after a success, a
 * failure and a resumed second run.
 */
package com.dalvarel.yuqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalvarel.platform.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String SUCCESS = "安裝完成！欢迎进入玉契OL的游戏世界！";
	private static final String FAILURE = "玉契OL安装失败！";
	/**
	 * Filled in serve from Random seed 7, so the content and its MD5 are the same on every run.
	 */
	private static final byte[] BIG = new byte[300000];
	private static final byte[] CONF = "server=127.0.0.1\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread reads it.
	 */
	private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private SanGuoActivity activity;
	private ServiceController<DownloadService> service;
	private File sd;

	@Before
	public void serve() throws IOException {
		new Random(7).nextBytes(BIG);
		served.put("/files/a.bin", BIG);
		served.put("/files/client/conf.txt", CONF);
		// Port 0 lets the OS pick a free loopback port. install reads it back through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A path missing from served gets a 404 with no body (length -1). Tests use this to
			// make the list or a single file fail.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		sd = folder.newFolder("sd");
		// client/ is made up front, because the service writes its bookkeeping files there.
		// aMissingListFailsAndWritesNothing expects it to be the only entry, and empty.
		new File(sd, "client").mkdir();
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Destroys the single controller that both install calls in a test share.
		if (service != null) service.destroy();
		server.stop(0);
	}

	/** Serves file_list.txt for these names: count, total bytes, then name, md5 and size of each. */
	private String list(String... names) throws Exception {
		List<String> lines = new ArrayList<>();
		int total = 0;
		for (String name : names) {
			// Names that are not served, such as ../x.bin, are listed with CONF's bytes, so the
			// list stays well formed.
			byte[] data = served.getOrDefault("/files/" + name, CONF);
			total += data.length;
			// MD5 is written as 32 lowercase hex digits. BigInteger(1, ...) drops leading zero
			// bytes, and %032x pads them back.
			lines.addAll(Arrays.asList(name, String.format("%032x",
					new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))), String.valueOf(data.length)));
		}
		// Count and total go to the front after the loop. For a.bin and client/conf.txt the text
		// starts with 2, then 300017 (300000 + 17).
		lines.add(0, String.valueOf(names.length));
		lines.add(1, String.valueOf(total));
		String text = String.join("\n", lines) + "\n";
		served.put("/list/file_list.txt", text.getBytes(StandardCharsets.UTF_8));
		return text;
	}

	/** The game calls installService; Android starts DownloadService with the activity's intent. Returns the toast. */
	private String install() throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		// Base URL, list folder, files folder, target folder with a trailing slash, and the build
		// string that is later expected in client/build.dat.
		activity.installService("http://127.0.0.1:" + server.getAddress().getPort() + "/", "list/", "files/",
				sd.getPath() + "/", "20261212");
		// installService only asks for the service. Robolectric records the intent instead of
		// running it, so the test starts the service by hand.
		Intent intent = shadowOf(activity).getNextStartedService();
		// Created once per test and started again on later installs, as Android reuses a running
		// service.
		if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
		// The service works on its own threads. The main looper is pumped until a new toast marks
		// the end of the run, for 30 s at most.
		assertTrue(Looping.runUntil(() -> ShadowToast.shownToastCount() > toasts, 30000));
		return ShadowToast.getTextOfLatestToast();
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(sd, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadsEveryListedFileAndSavesTheBuild() throws Exception {
		String list = list("a.bin", "client/conf.txt");
		assertEquals(SUCCESS, install());
		assertArrayEquals(BIG, Files.readAllBytes(new File(sd, "a.bin").toPath()));
		assertArrayEquals(CONF, Files.readAllBytes(new File(sd, "client/conf.txt").toPath()));
		// After a success, client/ must hold the build string and an exact copy of the list text,
		// and bp.dat must be gone.
		assertEquals("20261212", read("client/build.dat"));
		assertEquals(list, read("client/fl.dat"));
		assertFalse(new File(sd, "client/bp.dat").exists());
		Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// Notification id 1 carries the progress text, expected at 100% when the run ends.
		assertEquals("完成下载: 100%", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aMissingListFailsAndWritesNothing() throws Exception {
		// No list is served, so the run fails before anything besides the empty client folder
		// exists.
		assertEquals(FAILURE, install());
		assertEquals(Collections.singletonList("client"), Arrays.asList(sd.list()));
		assertEquals(0, new File(sd, "client").list().length);
	}

	@Test
	public void aNameOutsideTheFolderIsRefused() throws Exception {
		// ../x.bin would land beside sd in the temporary root. The run must fail before any file
		// is fetched, even a.bin listed ahead of it, so the list is the only request.
		list("a.bin", "../x.bin");
		assertEquals(FAILURE, install());
		assertFalse(new File(folder.getRoot(), "x.bin").exists());
		assertFalse(new File(sd, "a.bin").exists());
		assertEquals(Collections.singletonList("/list/file_list.txt"), requested);
	}

	@Test
	public void aFileThatNeverHasItsListedSizeFails() throws Exception {
		// Lists conf.txt with size 20 instead of its real 17. The newlines around 17 keep the
		// replace off the 300017 total line.
		String list = list("a.bin", "client/conf.txt").replace("\n" + CONF.length + "\n", "\n20\n");
		served.put("/list/file_list.txt", list.getBytes(StandardCharsets.UTF_8));
		assertEquals(FAILURE, install());
		// bp.dat must then begin with the failing file's name followed by 1, the same record the
		// resume test relies on.
		assertTrue(read("client/bp.dat").startsWith("client/conf.txt\n1\n"));
	}

	@Test
	public void aFailedTransferResumesAtItsFile() throws Exception {
		list("a.bin", "client/conf.txt");
		// Removed after the list is built, so the list still names conf.txt with the right MD5 and
		// size, but the server answers 404.
		served.remove("/files/client/conf.txt");
		assertEquals(FAILURE, install());
		assertTrue(read("client/bp.dat").startsWith("client/conf.txt\n1\n"));

		served.put("/files/client/conf.txt", CONF);
		requested.clear();
		// The rerun fetches the list and then conf.txt alone, skipping a.bin, and deletes bp.dat
		// on success.
		assertEquals(SUCCESS, install());
		assertEquals(Arrays.asList("/list/file_list.txt", "/files/client/conf.txt"), requested);
		assertArrayEquals(CONF, Files.readAllBytes(new File(sd, "client/conf.txt").toPath()));
		assertFalse(new File(sd, "client/bp.dat").exists());
	}
}
