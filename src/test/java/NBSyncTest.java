/*
 * Drives NBSync's push paths on Robolectric against a local SyncServer, then checks what the
 * server received and what NBSync left in two SharedPreferences files. Before each test,
 * WorkManager's singletons are cleared, the game is started and a server is bound to a free
 * loopback port; after each test the server is stopped. Queued pushes finish off the test thread,
 * so tests call pushAndWait, which polls NBSyncIsPushPending while idling the main looper. The
 * tests also cover the pending mark, the direct fallback push, failed pushes and the compression
 * and hash helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.impl.WorkManagerImpl;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NBSyncTest {
	private SyncServer server;
	private Activity activity;
	private String host;

	@Before
	public void start() throws Exception {
		// Each test has a new application: WorkManager's process-wide instances are cleared, so that
		// the start-up below makes one for it.
		for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
			// These are private static fields, so reflection must make them accessible before
			// setting them to null.
			Field field = WorkManagerImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		activity = PushExample.startGame();
		// Port 0 lets the system pick a free port, and port() reads back the one actually bound.
		server = new SyncServer(0);
		host = "http://127.0.0.1:" + server.port();
	}

	@After
	public void stop() {
		server.stop();
	}

	private void push(String saveData, boolean force) {
		// The meta pair "junk" has no '=', so SyncServer's form parser, which needs equals > 0,
		// never records it.
		NBSync.NBSyncPushSave("p1", host, "game", "slot", "level=3&coins=10&junk", "hash", saveData, "salt", force);
	}

	private void pushAndWait(String saveData) throws InterruptedException {
		push(saveData, false);
		// This returns only once the pending mark clears; await throws AssertionError after 30
		// seconds.
		PushExample.await(() -> !NBSync.NBSyncIsPushPending());
	}

	private Map<String, String> received() {
		return server.latest("game", "p1");
	}

	private SharedPreferences syncState() {
		return activity.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
	}

	private SharedPreferences playerPrefs() {
		return activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
	}

	private int storedVersion() {
		// NBSync stores the version under "NBSync_" + slot + "_version"; 0 means no successful
		// push yet.
		return playerPrefs().getInt("NBSync_slot_version", 0);
	}

	private void markPending(long timeMs) {
		// commit writes synchronously, so NBSync reads the mark straight away.
		syncState().edit().putInt("NBSyncPendingCount", 1).putLong("NBSyncPendingTimeMs", timeMs).commit();
	}

	/**
	 * Builds text of exactly length chars from 12-char chunks such as {"level":2} followed by a
	 * space, so save(6000) is 500 chunks.
	 */
	private static String save(int length) {
		StringBuilder save = new StringBuilder();
		while (save.length() < length) {
			save.append("{\"level\":").append(save.length() % 7).append("} ");
		}
		return save.substring(0, length);
	}

	@Test
	public void queuedPushSendsFieldsAndStoresVersion() throws Exception {
		pushAndWait("small save");
		assertEquals("small save", received().get("saveData"));
		assertEquals("0", received().get("saveVersion"));
		assertEquals("3", received().get("level"));
		assertEquals("10", received().get("coins"));
		assertFalse(received().containsKey("junk"));
		assertNotNull(received().get("client"));
		assertFalse(NBSync.NBSyncIsPushPending());
		assertEquals(1, storedVersion());
		assertTrue(NBSync.NBSyncLastPushTimeMs() > 0);

		pushAndWait("second save");
		assertEquals("1", received().get("saveVersion"));
		assertEquals(2, storedVersion());
	}

	@Test
	public void compressedPushSendsOriginalText() throws Exception {
		String saveData = save(6000);
		pushAndWait(saveData);
		assertEquals(saveData, received().get("saveData"));
	}

	@Test
	public void fileBackedPushSendsTextAndDeletesRequestFile() throws Exception {
		String saveData = save(9000);
		pushAndWait(saveData);
		assertEquals(saveData, received().get("saveData"));
		// The directory must exist, since list() on a missing one gives null.
		assertEquals(0, new File(activity.getFilesDir(), "nbsync").list().length);
	}

	@Test
	public void pendingPushBlocksNewOnesUnlessForced() throws Exception {
		// A mark three minutes old no longer counts as pending.
		markPending(System.currentTimeMillis() - 3 * 60 * 1000);
		assertFalse(NBSync.NBSyncIsPushPending());

		markPending(System.currentTimeMillis());
		assertTrue(NBSync.NBSyncIsPushPending());
		push("blocked", false);
		push("forced", true);
		// Only the forced push's work releases its count; a queued blocked push would run first.
		PushExample.await(() -> syncState().getInt("NBSyncPendingCount", 0) == 1);
		// Exactly one request reached the server, and it was the forced one.
		assertEquals(1, server.pushes());
		assertEquals("forced", received().get("saveData"));
	}

	@Test
	public void directPushStoresVersionAndNeedsEveryParameter() throws Exception {
		NBSync.SyncPushFallback fallback = new NBSync.SyncPushFallback(activity);
		// With a null salt no request is sent.
		fallback.pushSaveDirectly("p1", host, "game", "slot", activity.getPackageName(), "level=3", "hash", "direct save", null);
		assertEquals(0, server.pushes());
		fallback.pushSaveDirectly("p1", host, "game", "slot", activity.getPackageName(), "level=3", "hash", "direct save", "salt");
		assertEquals("direct save", received().get("saveData"));
		assertEquals(1, storedVersion());
		assertTrue(NBSync.NBSyncLastPushTimeMs() > 0);
	}

	@Test
	public void failedPushesLeaveVersionAndTime() throws Exception {
		assertEquals(0, NBSync.NBSyncLastPushTimeMs());
		pushAndWait("first save");
		long lastPushTimeMs = NBSync.NBSyncLastPushTimeMs();

		// The stand-in answers {"error":...} to an empty save, and 404 to a path it does not serve.
		pushAndWait("");
		// The count of 2 below shows the /missing request never reached the push handler.
		host += "/missing";
		pushAndWait("lost save");
		assertEquals(2, server.pushes());
		assertEquals(1, storedVersion());
		assertEquals(lastPushTimeMs, NBSync.NBSyncLastPushTimeMs());

		markPending(System.currentTimeMillis());
		// Without a current activity, NBSync reports no pending push and a last push time of 0.
		UnityPlayer.currentActivity = null;
		assertFalse(NBSync.NBSyncIsPushPending());
		assertEquals(0, NBSync.NBSyncLastPushTimeMs());
	}

	@Test
	public void helpers() throws Exception {
		String text = save(3000);
		assertEquals(text, NBSync.decompress(NBSync.compress(text)));
		// Base64 text that is not deflate data decompresses to an empty string.
		assertEquals("", NBSync.decompress(Base64.encodeToString("not deflate data".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
		// This is the well-known MD5 digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new NBSync.SyncPushFallback(activity).computeMD5Hash("abc"));
		assertEquals("hi", new NBSync().hi());
	}
}
