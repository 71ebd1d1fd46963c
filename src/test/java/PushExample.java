import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part and no more, with Robolectric as the Android host: pushes the save read from
 * the file -DsaveFile with the values given on the mvn command line (README). Not part of the normal
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	/** Unity's part: an Activity as the current activity, and WorkManager started as the app's start-up does. */
	static Activity startGame() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// initialize throws if WorkManager already has an instance, so NBSyncTest clears those
		// instances before each test.
		WorkManager.initialize(activity.getApplicationContext(), new Configuration.Builder().build());
		return activity;
	}

	/**
	 * Polls every 20 ms for up to 30 s, idling the main looper each turn so work posted there
	 * runs, and fails with an AssertionError on timeout.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void push() throws Exception {
		// Prints Android log output to the console.
		ShadowLog.stream = System.out;
		Activity activity = startGame();
		// -DsaveFile must be set, and the file is read as UTF-8.
		String saveData = new String(Files.readAllBytes(Paths.get(System.getProperty("saveFile"))), StandardCharsets.UTF_8);
		String pref_name = System.getProperty("pref_name");
		// Only "true", in any case, forces the push, and an absent force property means false.
		NBSync.NBSyncPushSave(System.getProperty("player_id"), System.getProperty("host"), System.getProperty("app_name"), pref_name,
				System.getProperty("meta_post"), System.getProperty("h"), saveData, System.getProperty("salt"), Boolean.parseBoolean(System.getProperty("force")));
		await(() -> !NBSync.NBSyncIsPushPending());
		int version = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).getInt("NBSync_" + pref_name + "_version", 0);
		System.out.println("pending: " + NBSync.NBSyncIsPushPending());
		System.out.println("version: " + version);
		System.out.println("last push time ms: " + NBSync.NBSyncLastPushTimeMs());
	}
}
