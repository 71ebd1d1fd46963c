/*
 * Queues an upload of game save data to a sync server through WorkManager, and falls back to a
 * direct HTTP push only when nothing can be queued. NBSyncPushSave gets the Unity player's current
 * activity through reflection. It then sends the fields as WorkManager input Data, deflating and
 * Base64-encoding saveData above 5000 characters, or writes them to a JSON file under files/nbsync
 * and passes only that path. Both routes enqueue SyncPush on one unique chain per package, and a
 * counter in NBSyncPrefs is raised before each enqueue and lowered when the worker ends or the
 * enqueue fails. A successful push stores the server's version id and the push time in the
 * package's player prefs, where NBSyncLastPushTimeMs reads it.
 */
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class NBSync {
	/**
	 * Holds no state; the push entry points and the counter helpers are all static, so instances
	 * are not needed to sync.
	 */
	public NBSync() {
		Log.e("NBSync", "NBSync constructor called");
	}
	/**
	 * Private prefs file for the pending counter and its timestamp, kept apart from the player
	 * prefs file that receives push results.
	 */
	private static final String SYNC_STATE_PREFS = "NBSyncPrefs";
	private static final String PENDING_COUNT_KEY = "NBSyncPendingCount";
	private static final String PENDING_TIME_KEY = "NBSyncPendingTimeMs";
	private static final String LAST_PUSH_TIME_KEY = "NBSyncLastPushTimeMs";
	/**
	 * A counter whose latest queue time is older than this is treated as left by a worker that
	 * never ended; e.g. queued at t and checked at t+121000 ms gives 121000 > 120000, so it is
	 * reset.
	 */
	private static final long STALE_PENDING_TIME_MS = 2 * 60 * 1000L;
	
	public String hi() {
		return "hi";
	}

	/**
	 * Takes every request field as a string and reports nothing back; the outcome shows only in
	 * logs and later in NBSyncLastPushTimeMs. Without force, the call returns at once while any
	 * push still counts as pending; with force, the new request is appended behind it on the same
	 * unique chain.
	 */
	public static void NBSyncPushSave(String player_id, String host, String app_name, String pref_name, String meta_post, String h, String saveData, String salt, boolean force)
	{       Context context;
		try
		{
			// A failure to reach the activity drops the push before the counter is touched.
			Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			Field currentActivity = unityPlayer.getField("currentActivity");
			context = (Context) currentActivity.get(null);
		}
		catch(Exception e)
		{
			Log.e("NBSync", "Failed to get UnityPlayer currentActivity context", e);
			return;
		}
		
		// Read before any enqueue, so this call's own markPushQueued cannot make it look pending;
		// the value also decides later whether the synchronous fallback may run.
		boolean hadPendingPush = NBSyncIsPushPending();
		if (hadPendingPush && !force) {
			return;
		}

		// Only saveData over 8000 characters takes this branch; the size estimate here is used
		// only for the log line.
		if (!shouldUseWorkManager(saveData)) {
			int dataSize = estimateWorkManagerDataSize(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, saveData, salt);
			Log.d("NBSync", "Data too large for WorkManager input (estimated: " + dataSize + " bytes), using file-backed work");
			try {
				enqueueFileBackedWork(context, player_id, host, app_name, pref_name, meta_post, h, saveData, salt);
			} catch (Exception e) {
				Log.e("NBSync", "Could not queue file-backed sync", e);
				// The direct push runs on the caller's thread and only when no earlier push was
				// pending, so a forced call never sends while another queued push may still be
				// outstanding.
				if (!hadPendingPush) {
					runFallback(context, player_id, host, app_name, pref_name, meta_post, h, saveData, salt);
				}
			}
			return;
		}

   		// Records whether markPushQueued ran, so the catch below undoes exactly that one increment
   		// before the file route adds its own.
   		boolean workEnqueued = false;
   		try
   		{
   			// Estimate total data size before creating WorkManager data
   			int estimatedDataSize = estimateWorkManagerDataSize(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, saveData, salt);
   			Log.d("NBSync", "Initial data size estimate: " + estimatedDataSize + " bytes (saveData: " + (saveData != null ? saveData.length() : 0) + " bytes)");
   			
   			// Work with saveData directly
   			String finalSaveData = saveData;
   			boolean isCompressed = false;
   			
   			// Only compress if data is actually large and compression might help
   			if (finalSaveData != null && finalSaveData.length() > 5000) { // Only compress if > 5000 characters
   				// Reached only for 5001 to 8000 characters. E.g. a 6000-character string that
   				// deflates to 2000 bytes becomes 4*ceil(2000/3) = 2668 Base64 characters, which is
   				// shorter, so it is kept and flagged.
   				try {
   					String compressedData = compress(finalSaveData);
   					if (compressedData.length() < finalSaveData.length()) { // Only use compressed if it's actually smaller
   						Log.d("NBSync", "Save data compressed from " + finalSaveData.length() + " to " + compressedData.length() + " bytes (compression effective)");
   						finalSaveData = compressedData;
   						isCompressed = true;
   						
   						// Check if compressed data is still too large
   						if (finalSaveData.length() > 8000) {
   							Log.w("NBSync", "Compressed data still too large, falling back to direct call");
   							throw new Exception("Compressed data still exceeds WorkManager limit");
   						}
   						// Recalculate the total data size
   						int newDataSize = estimateWorkManagerDataSize(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, finalSaveData, salt);
   						Log.d("NBSync", "Final data size estimate after compression: " + newDataSize + " bytes");
   					} else {
   						Log.d("NBSync", "Compression not effective (original: " + finalSaveData.length() + " bytes, compressed: " + compressedData.length() + " bytes), using original data");
   						// Check if original data is too large
   						if (finalSaveData.length() > 8000) {
   							Log.w("NBSync", "Original data too large even without compression, falling back to direct call");
   							throw new Exception("Data too large for WorkManager, using fallback");
   						}
   					}
   				} catch (Exception e) {
   					Log.w("NBSync", "Failed to compress save data, using fallback", e);
   					// Fall back to file-backed work with the original data
   					throw new Exception("Data too large for WorkManager, using fallback");
   				}
   			}
   			
   			// These keys must match what SyncPush.pushSave reads; isCompressed tells the worker to
   			// inflate saveData before sending it.
   			Data inputData = new Data.Builder()
   				.putString("player_id", player_id)
   				.putString("host", host)
   				.putString("app_name", app_name)
   				.putString("pref_name", pref_name)
   				.putString("pack_name", context.getPackageName())
   				.putString("meta_post", meta_post)
   				.putString("h", h)
   				.putString("saveData", finalSaveData)
   				.putString("salt", salt)
   				.putBoolean("isCompressed", isCompressed)
   				.build();

   			OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(SyncPush.class)
   				.setInputData(inputData)
   				.build();
   	
			// Queue on the UniqueWork to ensure only one can be running for the entire app, not just for each instance.
   			markPushQueued(context);
   			workEnqueued = true;
   			// One unique name per package: APPEND_OR_REPLACE chains the request after unfinished
   			// work under that name, or starts a fresh chain if the earlier one failed or was
   			// cancelled, so pushes run one at a time.
   			WorkManager.getInstance(context)
                .beginUniqueWork(context.getPackageName()+".NBSyncPush", ExistingWorkPolicy.APPEND_OR_REPLACE, myWorkRequest)
                .enqueue();
   	
   			Log.d("NBSync", "WorkManager job enqueued successfully");
		}
		catch(Exception e)
		{
			Log.e("NBSync", "Error enqueueing WorkManager job, trying fallback", e);
			if (workEnqueued) {
				markPushFinished(context);
			}
			try {
				// Passes the original saveData, not the compressed copy; file-backed input carries
				// no isCompressed key, so the worker reads it as uncompressed.
				enqueueFileBackedWork(context, player_id, host, app_name, pref_name, meta_post, h, saveData, salt);
			} catch (Exception fallbackException) {
				Log.e("NBSync", "Could not queue file-backed sync", fallbackException);
				if (!hadPendingPush) {
					runFallback(context, player_id, host, app_name, pref_name, meta_post, h, saveData, salt);
				}
			}
		}
	}
	
	/**
	 * Keeps the WorkManager input small whatever the size of saveData, since only the file path
	 * goes into Data. A failure while writing the file throws before the counter is raised; a
	 * failed enqueue lowers the counter and deletes the file before rethrowing. The worker deletes
	 * the file once it has run.
	 */
	private static void enqueueFileBackedWork(Context context, String player_id, String host, String app_name, String pref_name, String meta_post, String h, String saveData, String salt) throws Exception
	{
		JSONObject payload = new JSONObject();
		// org.json's put with a null value leaves the key out; the worker's getString for that key
		// then throws, and the queued request is dropped unsent.
		payload.put("player_id", player_id);
		payload.put("host", host);
		payload.put("app_name", app_name);
		payload.put("pref_name", pref_name);
		payload.put("pack_name", context.getPackageName());
		payload.put("meta_post", meta_post);
		payload.put("h", h);
		payload.put("saveData", saveData);
		payload.put("salt", salt);

		File queueDir = new File(context.getFilesDir(), "nbsync");
		if (!queueDir.exists() && !queueDir.mkdirs()) {
			throw new IOException("Could not create NBSync queue directory");
		}

		// A random UUID name keeps concurrent requests from overwriting each other's file.
		File requestFile = new File(queueDir, UUID.randomUUID().toString() + ".json");
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(requestFile), StandardCharsets.UTF_8))) {
			writer.write(payload.toString());
		}

		Data inputData = new Data.Builder()
			.putString("request_file", requestFile.getAbsolutePath())
			.build();

		OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(SyncPush.class)
			.setInputData(inputData)
			.build();

		try {
			markPushQueued(context);
			WorkManager.getInstance(context)
				.beginUniqueWork(context.getPackageName()+".NBSyncPush", ExistingWorkPolicy.APPEND_OR_REPLACE, myWorkRequest)
				.enqueue();
		} catch (Exception e) {
			markPushFinished(context);
			requestFile.delete();
			throw e;
		}
	}

	/**
	 * Brackets the direct push with queued and finished so NBSyncIsPushPending reports true while
	 * it runs; the finally lowers the counter even when the push throws, e.g. on a non-numeric
	 * version id.
	 */
	private static void runFallback(Context context, String player_id, String host, String app_name, String pref_name, String meta_post, String h, String saveData, String salt) {
		markPushQueued(context);
		try {
			SyncPushFallback syncPush = new SyncPushFallback(context);
			syncPush.pushSaveDirectly(player_id, host, app_name, pref_name, context.getPackageName(), meta_post, h, saveData, salt);
		} catch (Exception e) {
			Log.e("NBSync", "Fallback sync failed", e);
		} finally {
			markPushFinished(context);
		}
	}

	/**
	 * Returns null when the Unity player class or its static field cannot be read; callers then
	 * report nothing pending or a zero time.
	 */
	private static Context unityContext() {
		try {
			Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			Field currentActivity = unityPlayer.getField("currentActivity");
			return (Context) currentActivity.get(null);
		} catch (Exception e) {
			Log.e("NBSync", "Failed to get UnityPlayer currentActivity context", e);
			return null;
		}
	}

	/**
	 * Synchronized on the class together with markPushQueued and markPushFinished, so the
	 * counter's read-modify-write steps do not interleave within this process.
	 */
	public static synchronized boolean NBSyncIsPushPending()
	{
		Context context = unityContext();
		if (context == null) {
			return false;
		}

		SharedPreferences syncState = context.getSharedPreferences(SYNC_STATE_PREFS, Context.MODE_PRIVATE);
		int pendingCount = syncState.getInt(PENDING_COUNT_KEY, 0);
		long pendingTime = syncState.getLong(PENDING_TIME_KEY, 0);

		// Recover from a crashed worker that never called markPushFinished().
		if (pendingCount > 0 && System.currentTimeMillis() - pendingTime > STALE_PENDING_TIME_MS) {
			// Resets to zero instead of decrementing, dropping every outstanding count at once; a
			// worker that ends later is clamped at zero by markPushFinished.
			syncState.edit().putInt(PENDING_COUNT_KEY, 0).apply();
			return false;
		}

		return pendingCount > 0;
	}

	/**
	 * Returns epoch milliseconds written by the last successful push, or 0 when none happened or
	 * no context is available. Reads the player prefs file, not NBSyncPrefs.
	 */
	public static long NBSyncLastPushTimeMs()
	{
		Context context = unityContext();
		if (context == null) {
			return 0;
		}

		SharedPreferences playerPrefs = context.getSharedPreferences(context.getPackageName()+".v2.playerprefs", Context.MODE_PRIVATE);
		return playerPrefs.getLong(LAST_PUSH_TIME_KEY, 0);
	}

	private static synchronized void markPushQueued(Context context) {
		SharedPreferences syncState = context.getSharedPreferences(SYNC_STATE_PREFS, Context.MODE_PRIVATE);
		// The timestamp is refreshed on each queue, so staleness is measured from the most recent
		// request, not the oldest.
		int pendingCount = syncState.getInt(PENDING_COUNT_KEY, 0) + 1;
		syncState.edit()
			.putInt(PENDING_COUNT_KEY, pendingCount)
			.putLong(PENDING_TIME_KEY, System.currentTimeMillis())
			.apply();
	}

	private static synchronized void markPushFinished(Context context) {
		SharedPreferences syncState = context.getSharedPreferences(SYNC_STATE_PREFS, Context.MODE_PRIVATE);
		// Clamped so finishes arriving after a stale reset do not drive the count negative.
		int pendingCount = Math.max(0, syncState.getInt(PENDING_COUNT_KEY, 0) - 1);
		syncState.edit().putInt(PENDING_COUNT_KEY, pendingCount).apply();
	}

	/**
	 * Thresholds are in UTF-16 characters: null or up to 5000 goes inline uncompressed, 5001 to
	 * 8000 goes inline with a compression attempt, 8001 and above goes to the file route. E.g.
	 * 5000 gives true with no compression and 8001 gives false.
	 */
	private static boolean shouldUseWorkManager(String saveData) {
		if (saveData == null) return true;
		
		if (saveData.length() <= 5000) {
			return true; // Small data, no compression needed
		}
		
		// Above 8000 characters the data goes to file-backed work instead
		if (saveData.length() > 8000) {
			Log.d("NBSync", "Data too large for WorkManager even with compression: " + saveData.length() + " bytes");
			return false;
		}
		
		// For data in the 5000-8000 range, we'll attempt compression
		Log.d("NBSync", "Data size in compression range: " + saveData.length() + " bytes, will attempt compression");
		return true;
	}
	
	/**
	 * Sums the character lengths of the non-null fields plus a flat 200; e.g. nine fields
	 * totalling 1500 characters give 1700. The result is only logged.
	 */
	private static int estimateWorkManagerDataSize(String player_id, String host, String app_name, String pref_name, 
												   String pack_name, String meta_post, String h, String saveData, String salt) {
		int totalSize = 0;
		
		// Estimate size of each field
		if (player_id != null) totalSize += player_id.length();
		if (host != null) totalSize += host.length();
		if (app_name != null) totalSize += app_name.length();
		if (pref_name != null) totalSize += pref_name.length();
		if (meta_post != null) totalSize += meta_post.length();
		if (h != null) totalSize += h.length();
		if (saveData != null) totalSize += saveData.length();
		if (salt != null) totalSize += salt.length();
		if (pack_name != null) totalSize += pack_name.length();
		
		// Add some overhead for Data.Builder structure
		totalSize += 200;
		
		return totalSize;
	}
	
	
	/**
	 * Deflates the UTF-8 bytes in the zlib format and returns them as Base64 without line breaks,
	 * so the result can be stored as a plain string. The loop drains 1024 bytes per deflate call
	 * until the stream reports finished.
	 */
	public static String compress(String str) throws IOException {
		byte[] input = str.getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater();
		deflater.setInput(input);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
		deflater.finish();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		byte[] compressedData = outputStream.toByteArray();
		// Releases the Deflater's native memory, which is not freed when the object is dropped.
		deflater.end();

		// Integer division logs whole kilobytes, so anything under 1024 bytes logs as 0.
		Log.d("NBSync", "Original: " + input.length / 1024 + " Kb");
		Log.d("NBSync", "Compressed: " + compressedData.length / 1024 + " Kb");
		return Base64.encodeToString(compressedData,Base64.NO_WRAP);
	}

	/**
	 * Reverses compress. The Base64 decode sits outside the try, so malformed Base64 throws to the
	 * caller, while a DataFormatException from corrupt deflate data is printed and yields an empty
	 * string.
	 */
	public static String decompress(String compStr)
	{
		byte[] compressedData = Base64.decode(compStr,Base64.NO_WRAP);
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(compressedData);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(compressedData.length);
			byte[] buffer = new byte[1024];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				outputStream.write(buffer, 0, count);
			}
			outputStream.close();
			byte[] output = outputStream.toByteArray();
			inflater.end();

			Log.d("NBSync", "Original: " + compressedData.length);
			Log.d("NBSync", "Uncompressed: " + output.length);
			return new String(output, 0, output.length, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		return "";
	}

	
	/**
	 * Sends the same HTTP push as SyncPush but outside WorkManager, with the context passed in and
	 * the fields set only by pushSaveDirectly; runFallback uses it on the caller's thread.
	 */
	public static class SyncPushFallback
	{		
		private Context context;

		private String app_name;
		private String player_id;
		private String host;
		private String h;
		private String pref_name;
		private String meta_post;
		private String salt;
		private String pack_name;
		private String saveData;
		
		public SyncPushFallback(Context appContext) {
			context = appContext;
		}

		
		/**
		 * Checks all nine values for null, including salt, before storing them, so pushSave always
		 * sees a complete set; a second call overwrites the fields of the first.
		 */
		public void pushSaveDirectly(String player_id, String host, String app_name, String pref_name, String pack_name, String meta_post, String h, String saveData, String salt) {
			Log.d("NBSync", "SyncPushFallback.pushSaveDirectly called with data size: " + (saveData != null ? saveData.length() : 0) + " bytes");
			
			// Validate parameters
			if (player_id == null || host == null || app_name == null || pref_name == null || pack_name == null || meta_post == null || h == null || saveData == null || salt == null) {
				Log.e("NBSync", "SyncPushFallback.pushSaveDirectly: One or more required parameters are null");
				return;
			}
			
			// Set instance variables
			this.player_id = player_id;
			this.host = host;
			this.app_name = app_name;
			this.pref_name = pref_name;
			this.pack_name = pack_name;
			this.meta_post = meta_post;
			this.h = h;
			this.saveData = saveData;
			this.salt = salt;
			
			// Call the actual push method
			pushSave();
		}		

		// Use MD5 to generate a hash from a string
		public String computeMD5Hash(String token) throws NoSuchAlgorithmException {
			byte[] bytesOfMessage = token.getBytes(StandardCharsets.UTF_8);
	 
			MessageDigest md = MessageDigest.getInstance("MD5");
	 
			byte[] thedigest = md.digest(bytesOfMessage);
			StringBuffer hexString = new StringBuffer();
	        for (int i=0;i<thedigest.length;i++) {
	            // Masking with 0xff turns negative bytes into 0 to 255 before formatting, and the
	            // padding keeps each byte at two digits; e.g. -1 gives "ff" and 10 gives "a",
	            // padded to "0a". The result is 32 lowercase hex characters.
	            String hex=Integer.toHexString(0xff & thedigest[i]);
	            while(hex.length()<2) hex="0"+hex;
	            hexString.append(hex);
	        }
			return hexString.toString();
		}

		/**
		 * Builds the URL from host, app name, player id, salt and h without escaping them, and
		 * posts a form-encoded body of saveData, the stored version, meta_post pairs and a client
		 * field. Only a 200 reply whose first line is JSON with success equal to Saved updates
		 * local state.
		 */
		private void pushSave()
		{
			String server_response = "";
			Log.d("NBSync", "SyncPushFallback.pushSave called");
			
			// Validate required parameters
			if (player_id == null || host == null || h == null || app_name == null || pref_name == null || pack_name == null || meta_post == null || saveData == null) {
				Log.e("NBSync", "Missing required parameters");
				return;
			}
			
			Log.d("NBSync", "SyncPushFallback.pushSave - Parameters validated, proceeding with sync");
			
			SharedPreferences sharedPref = context.getSharedPreferences(pack_name+".v2.playerprefs", Context.MODE_PRIVATE);
			
			// Version last stored for this pref_name, or 0 before the first successful push; it is
			// sent as a string.
			Integer saveVersion = sharedPref.getInt("NBSync_"+pref_name+"_version", 0);
			try {
				URL url = new URL(host+"/sync/push/"+app_name+"/"+player_id+"/"+salt+"/"+h);

				JSONObject body = new JSONObject();
				body.put("saveData", saveData);
				body.put("saveVersion", saveVersion.toString());
				
				// Pairs without exactly one '=' are skipped; e.g. "a=1&b&c=2=3" adds only a.
				// Values are not URL-decoded here, and a key named saveData or saveVersion would
				// replace that entry, because put overwrites.
				String[] pairs = meta_post.split("&");
				for(String pair : pairs){
					if(pair.isEmpty()) continue;
					String[] name_values = pair.split("=");
					if(name_values.length == 2)
						body.put(name_values[0], name_values[1]);
				}
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("X-NB-Client", "TinyTrains-Android");
				// Include the client as a POST field too
				body.put("client", "TinyTrains-Android");

				try(OutputStream outputStream = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))){
					writer.write(getPostDataString(body));

					writer.flush();
				}
				// Any other status leaves server_response empty, so the JSON parse below fails and
				// the method returns without touching prefs.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					// Only the first line of the response is read
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
						StringBuffer sb = new StringBuffer("");
						String line = reader.readLine();
						if (line != null) {
							sb.append(line);
						}
						server_response = sb.toString();
					}
				} else {
					Log.e("NBSync", "NBSync Push Error");
				}
			} catch (Exception e) {
				Log.e("NBSync", "NBSync Push Error", e);
			}

			try {
				JSONObject json;
				try {
					json = new JSONObject(server_response);
				} catch (JSONException e) {
					Log.e("NBSync", "Error parsing data " + e.toString());
					return;
				}
				// The id becomes the new stored version. NBSyncLastPush is stored in whole seconds
				// through integer division, next to the millisecond value that
				// NBSyncLastPushTimeMs reads.
				if(json.has("success") && json.getString("success").equals("Saved")) {
					String version = json.getString("id");
					// Success.
					SharedPreferences.Editor etr = sharedPref.edit();
					// A non-numeric id throws NumberFormatException, which the JSONException catch
					// does not handle, so it leaves pushSave and is caught in runFallback.
					etr.putInt("NBSync_"+pref_name+"_version", Integer.parseInt(version));
					etr.putFloat("NBSyncLastPush", System.currentTimeMillis() / 1000);
					etr.putLong(LAST_PUSH_TIME_KEY, System.currentTimeMillis());
					etr.apply();
					Log.d("NBSync","Sync push success version: " + version);
					return;
				}
				if(json.has("error")) {
					Log.e("NBSync","Sync push error: " + json.getString("error"));
				}
			} catch (JSONException e) {
				Log.e("NBSync", "NBSync Push Error", e);
			}
		}

		/**
		 * Joins key=value pairs with '&' in the JSONObject's key order. The single-argument
		 * URLEncoder.encode uses the platform default charset and turns spaces into '+'; e.g. key
		 * "a b" with value "x&y" gives "a+b=x%26y".
		 */
		public String getPostDataString(JSONObject params) throws Exception {

			StringBuilder result = new StringBuilder();
			boolean first = true;
			Iterator<String> itr = params.keys();

			while (itr.hasNext()) {
				String key = itr.next();
				Object value = params.get(key);
				if (first)
					first = false;
				else
					result.append("&");
				result.append(URLEncoder.encode(key));
				result.append("=");
				result.append(URLEncoder.encode(value.toString()));
			}
			return result.toString();
		}
	}
	
	
	/**
	 * WorkManager builds this worker with its fields left null, so pushSave takes its values from
	 * the request file or the input Data; only pushSaveDirectly sets the fields.
	 */
	public static class SyncPush extends Worker
	{
		private String app_name;
		private String player_id;
		private String host;
		private String h;
		private String pref_name;
		private String meta_post;
		private String salt;
		private String pack_name;
		private String saveData;
		
		public SyncPush(Context appContext, WorkerParameters params)
		{
			super(appContext, params);
		}

		/**
		 * The request file is deleted and the pending count released in every case. A failed push
		 * still reports success here and is never retried, as a failure would also fail the pushes
		 * appended behind it on the unique chain without running them.
		 */
		@Override
		public ListenableWorker.Result doWork() {
			// Read before the try so the finally block can delete the file whether the push
			// succeeded, failed or returned early.
			String requestFile = getInputData().getString("request_file");
			try {
				Log.d("NBSync", "SyncPush work started");
				pushSave();
				Log.d("NBSync", "SyncPush work completed successfully");
				return Result.success();
			} catch (Exception e) {
				Log.e("NBSync", "SyncPush work failed", e);
				return Result.success();
			} finally {
				if (requestFile != null) {
					new File(requestFile).delete();
				}
				// Balances the markPushQueued made by the call that enqueued this request.
				markPushFinished(getApplicationContext());
			}
		}
		
		public void pushSaveDirectly(String player_id, String host, String app_name, String pref_name, String pack_name, String meta_post, String h, String saveData, String salt) {
			// Stores the nine values in the fields so a later pushSave starts from them; when the
			// worker has input Data or a request file, those take precedence as described in
			// pushSave.
			Log.d("NBSync", "pushSaveDirectly called with data size: " + (saveData != null ? saveData.length() : 0) + " bytes");
			
			// Validate parameters
			if (player_id == null || host == null || app_name == null || pref_name == null || pack_name == null || meta_post == null || h == null || saveData == null || salt == null) {
				Log.e("NBSync", "pushSaveDirectly: One or more required parameters are null");
				return;
			}
			
			// Set instance variables
			this.player_id = player_id;
			this.host = host;
			this.app_name = app_name;
			this.pref_name = pref_name;
			this.pack_name = pack_name;
			this.meta_post = meta_post;
			this.h = h;
			this.saveData = saveData;
			this.salt = salt;
			
			// Call the actual push method
			pushSave();
		}		

		// Use MD5 to generate a hash from a string
		public String computeMD5Hash(String token) throws NoSuchAlgorithmException {
			byte[] bytesOfMessage = token.getBytes(StandardCharsets.UTF_8);
	 
			MessageDigest md = MessageDigest.getInstance("MD5");
	 
			byte[] thedigest = md.digest(bytesOfMessage);
			StringBuffer hexString = new StringBuffer();
	        for (int i=0;i<thedigest.length;i++) {
	            String hex=Integer.toHexString(0xff & thedigest[i]);
	            while(hex.length()<2) hex="0"+hex;
	            hexString.append(hex);
	        }
			return hexString.toString();
		}

		/**
		 * Values are resolved in this order: the instance fields first, then a request file that
		 * overwrites all nine, then the input Data filling only those still null. A missing or
		 * unreadable file, or a missing key in it, ends the push without sending.
		 */
		private void pushSave()
		{
			Log.d("NBSync", "Pushing");
			
			// Start from instance variables; a queued request file or the WorkManager input data fill them in
			String playerId = player_id;
			String hostUrl = host;
			String appName = app_name;
			String prefName = pref_name;
			String packName = pack_name;
			String metaPost = meta_post;
			String hashValue = h;
			String compressedSaveData = saveData;
			String saltValue = salt;
			
			String requestFile = getInputData().getString("request_file");
			if (requestFile != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(requestFile), StandardCharsets.UTF_8))) {
					StringBuilder json = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						json.append(line);
					}
					JSONObject payload = new JSONObject(json.toString());
					playerId = payload.getString("player_id");
					hostUrl = payload.getString("host");
					appName = payload.getString("app_name");
					prefName = payload.getString("pref_name");
					packName = payload.getString("pack_name");
					metaPost = payload.getString("meta_post");
					hashValue = payload.getString("h");
					compressedSaveData = payload.getString("saveData");
					saltValue = payload.getString("salt");
				} catch (Exception e) {
					Log.e("NBSync", "Could not read queued sync request", e);
					return;
				}
			}
			
			try {
				if(getInputData() != null) {
					if(playerId == null) playerId = getInputData().getString("player_id");
					if(hostUrl == null) hostUrl = getInputData().getString("host");
					if(appName == null) appName = getInputData().getString("app_name");
					if(prefName == null) prefName = getInputData().getString("pref_name");
					if(packName == null) packName = getInputData().getString("pack_name");
					if(metaPost == null) metaPost = getInputData().getString("meta_post");
					if(hashValue == null) hashValue = getInputData().getString("h");
					if(compressedSaveData == null) compressedSaveData = getInputData().getString("saveData");
					if(saltValue == null) saltValue = getInputData().getString("salt");
				}
			} catch (Exception e) {
				Log.w("NBSync", "Could not get input data, using instance variables", e);
			}
			
			// Check if data is compressed and decompress it if needed
			boolean isCompressed = false;
			try {
				if(getInputData() != null) {
					// File-backed requests carry no isCompressed key, so they default to false and
					// their saveData is sent as read.
					isCompressed = getInputData().getBoolean("isCompressed", false);
				}
			} catch (Exception e) {
				// Treat the data as uncompressed
			}
			
			// Decompress save data if needed
			String finalSaveData = compressedSaveData;
			if(isCompressed && compressedSaveData != null) {
				try {
					// decompress returns an empty string rather than throwing on corrupt deflate
					// data, so that case goes on to send empty saveData; only malformed Base64
					// reaches this catch.
					finalSaveData = decompress(compressedSaveData);
					Log.d("NBSync", "Save data decompressed successfully from " + compressedSaveData.length() + " to " + finalSaveData.length() + " bytes");
				} catch (Exception e) {
					Log.e("NBSync", "Failed to decompress save data", e);
					return;
				}
			}
			
			// Validate required parameters
			if (playerId == null || hostUrl == null || hashValue == null || appName == null || prefName == null || packName == null || metaPost == null || finalSaveData == null) {
				// salt is not part of this check, so a null salt goes into the URL as the text
				// "null".
				Log.e("NBSync", "Missing required parameters");
				return;
			}
			
			// Uses the worker's application context, so the push does not depend on the Unity
			// activity still existing.
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(packName+".v2.playerprefs", Context.MODE_PRIVATE);

			Integer saveVersion = sharedPref.getInt("NBSync_"+prefName+"_version", 0);
			String server_response = "";
			try {
				// Same URL layout and body as SyncPushFallback.pushSave; the server has to accept
				// both paths the same way.
				URL url = new URL(hostUrl+"/sync/push/"+appName+"/"+playerId+"/"+saltValue+"/"+hashValue);

				JSONObject body = new JSONObject();
				body.put("saveData", finalSaveData);
				body.put("saveVersion", saveVersion.toString());
				
				String[] pairs = metaPost.split("&");
				for(String pair : pairs){
					if(pair.isEmpty()) continue;
					String[] name_values = pair.split("=");
					if(name_values.length == 2)
						body.put(name_values[0], name_values[1]);
				}
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("X-NB-Client", "TinyTrains-Android");
				// Include the client as a POST field too
				body.put("client", "TinyTrains-Android");

				try(OutputStream outputStream = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))){
					writer.write(getPostDataString(body));

					writer.flush();
				}
				// Anything but 200 leaves server_response empty, so the parse below fails and no
				// version is stored.
				int responseCode = urlConnection.getResponseCode();
				Log.d("NBSync", "SyncPushFallback.pushSave - Response code: " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) 
				{
					// Only the first line of the response is read
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
						StringBuffer sb = new StringBuffer("");
						String line = reader.readLine();
						if (line != null) {
							sb.append(line);
						}
						server_response = sb.toString();
					}
				} else {
					Log.e("NBSync", "NBSync Push Error");
				}
			} catch (Exception e) {
				Log.e("NBSync", "NBSync Push Error", e);
			}

			try {
				JSONObject json;
				try {
					json = new JSONObject(server_response);
				} catch (JSONException e) {
					Log.e("NBSync", "Error parsing data " + e.toString());
					return;
				}
				if(json.has("success") && json.getString("success").equals("Saved")) {
					// A non-numeric id throws NumberFormatException, which escapes pushSave.
					// doWork then logs it and ends the push.
					String version = json.getString("id");
					// Success.
					SharedPreferences.Editor etr = sharedPref.edit();
					// The stored version is what the next push sends as saveVersion, so each
					// successful push advances it for this pref_name.
					etr.putInt("NBSync_"+prefName+"_version", Integer.parseInt(version));
					etr.putFloat("NBSyncLastPush", System.currentTimeMillis() / 1000);
					etr.putLong(LAST_PUSH_TIME_KEY, System.currentTimeMillis());
					etr.apply();
					Log.d("NBSync","Sync push success version: " + version);
					return;
				}
				if(json.has("error")) {
					Log.e("NBSync","Sync push error: " + json.getString("error"));
				}
			} catch (JSONException e) {
				Log.e("NBSync", "NBSync Push Error", e);
			}
		}

		/**
		 * Same encoding as SyncPushFallback.getPostDataString: keys in JSONObject order, spaces as
		 * '+', using the platform default charset.
		 */
		public String getPostDataString(JSONObject params) throws Exception {

			StringBuilder result = new StringBuilder();
			boolean first = true;
			Iterator<String> itr = params.keys();

			while (itr.hasNext()) {
				String key = itr.next();
				Object value = params.get(key);
				if (first)
					first = false;
				else
					result.append("&");
				result.append(URLEncoder.encode(key));
				result.append("=");
				result.append(URLEncoder.encode(value.toString()));
			}
			return result.toString();
		}
	}
}
