import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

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
			Field field = WorkManagerImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		activity = PushExample.startGame();
		server = new SyncServer(0);
		host = "http://127.0.0.1:" + server.port();
	}

	@After
	public void stop() {
		server.stop();
	}

	private void pushAndWait(String saveData) throws InterruptedException {
		NBSync.NBSyncPushSave("p1", host, "game", "slot", "level=3&coins=10&junk", "hash", saveData, "salt", false);
		PushExample.await(() -> !NBSync.NBSyncIsPushPending());
	}

	private int storedVersion() {
		SharedPreferences playerPrefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		return playerPrefs.getInt("NBSync_slot_version", 0);
	}

	@Test
	public void queuedPushReachesServerAndStoresVersion() throws Exception {
		pushAndWait("small save");
		assertEquals("small save", server.latest("game", "p1").get("saveData"));
		assertFalse(NBSync.NBSyncIsPushPending());
		assertEquals(1, storedVersion());
		assertTrue(NBSync.NBSyncLastPushTimeMs() > 0);
	}
}
