/*
 * Tests DofMindFileBridge's request protocol. Each call returns a request id at once, the work
 * completes later, and the page polls resultForRequest, which gives "" until the result is ready
 * and hands it out only once. Import and export open a system document picker, which pick plays
 * through ShadowActivity. Recording-part calls take a root path and are refused with error codes
 * when paths, names or sizes break the rules. Every test starts from a fresh launcher activity
 * with recording-parts and vbt/user-a/s1 folders under filesDir/vbt-root.
 */
package com.zennoza.vbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.dcloud.PandoraEntryActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DofMindFileBridgeTest {
	private Activity activity;
	private File root;
	private File parts;
	private File field;

	@Before public void launch() {
		activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
		root = new File(activity.getFilesDir(), "vbt-root");
		parts = new File(root, "recording-parts");
		field = new File(root, "vbt/user-a/s1");
		parts.mkdirs();
		field.mkdirs();
	}

	/** Reads the result as the page does, until it is there. */
	static String await(String request) throws InterruptedException {
		// Up to 500 polls 10 ms apart, roughly five seconds, before giving up; each poll also
		// idles the main looper so posted work can run.
		for (int i = 0; i < 500; i++) {
			String result = DofMindFileBridge.resultForRequest(request);
			// An empty string means the result is not ready yet.
			if (!result.isEmpty()) return result;
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		throw new AssertionError("no result");
	}

	/** Plays the system picker: checks what the bridge asked for and hands back its answer. */
	private Intent pick(String action, int resultCode, File document) {
		// Idling first makes sure a picker launch posted to the main looper has happened before it
		// is fetched.
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals("application/json", started.intent.getType());
		shadowOf(activity).receiveResult(started.intent, resultCode,
				document == null ? null : new Intent().setData(Uri.fromFile(document)));
		return started.intent;
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test public void importCopiesThePickedDocumentOrReportsACancel() throws Exception {
		File picked = new File(activity.getCacheDir(), "picked.json");
		write(picked, "{\"sets\":3}");
		String request = DofMindFileBridge.importDocument(activity);
		pick(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, picked);
		JSONObject result = new JSONObject(await(request));
		// The imported copy always gets this name, whatever the picked file is called, and its
		// path holds the same content.
		assertEquals("training-backup.json", result.getString("name"));
		assertEquals("{\"sets\":3}", read(new File(result.getString("path"))));

		request = DofMindFileBridge.importDocument(activity);
		pick(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
		assertEquals("USER_CANCELLED", new JSONObject(await(request)).getString("code"));
	}

	@Test public void exportCopiesAnAbsoluteSourceOnly() throws Exception {
		File source = new File(activity.getFilesDir(), "backup.json");
		write(source, "{\"sets\":4}");
		File chosen = new File(activity.getCacheDir(), "chosen.json");
		String request = DofMindFileBridge.exportDocument(activity, source.getPath(), "training-backup.json");
		Intent intent = pick(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, chosen);
		assertEquals("training-backup.json", intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("{\"ok\":true}", await(request));
		assertEquals("{\"sets\":4}", read(chosen));

		// A relative source path still opens the picker, but the export ends with EIO.
		request = DofMindFileBridge.exportDocument(activity, "backup.json", "training-backup.json");
		pick(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, chosen);
		assertEquals("EIO", new JSONObject(await(request)).getString("code"));
	}

	@Test public void recordingPartsAreWrittenReadAndRemoved() throws Exception {
		String part = new File(parts, "part-1.json").getPath();
		String request = DofMindFileBridge.writeRecordingPart(activity, part, root.getPath(), "[1,2]");
		assertEquals("{\"ok\":true}", await(request));
		// Once a result has been read, polling the same request again gives "".
		assertEquals("", DofMindFileBridge.resultForRequest(request));
		assertEquals("{\"data\":\"[1,2]\"}", await(DofMindFileBridge.readRecordingPart(activity, part, root.getPath())));
		assertEquals("{\"ok\":true}", await(DofMindFileBridge.removeRecordingPart(activity, part, root.getPath())));
		// After removal, reading the same part fails with ENOENT.
		assertEquals("ENOENT", code(DofMindFileBridge.readRecordingPart(activity, part, root.getPath())));

		// In the field folder a temp name such as x.json.tmp-3-7 is accepted, while the plain
		// x.json is refused further down.
		String temp = new File(field, "x.json.tmp-3-7").getPath();
		assertEquals("{\"ok\":true}", await(DofMindFileBridge.writeRecordingPart(activity, temp, root.getPath(), "{}")));
		assertEquals("{\"data\":\"{}\"}", await(DofMindFileBridge.readRecordingPart(activity, temp, root.getPath())));
	}

	private String code(String request) throws Exception {
		return new JSONObject(await(request)).getString("code");
	}

	@Test public void pathsAndSizesOutsideTheRulesAreRefused() throws Exception {
		String base = root.getPath();
		// Two levels above the cache dir; giving it as its own root still fails, so the root
		// itself is checked and not only the path's place under it.
		File outside = new File(activity.getCacheDir().getParentFile().getParentFile(), "elsewhere");
		assertEquals("EINVAL", code(DofMindFileBridge.writeRecordingPart(activity,
				new File(activity.getFilesDir(), "recording-parts/a.json").getPath(), base, "1")));
		assertEquals("EINVAL", code(DofMindFileBridge.writeRecordingPart(activity,
				new File(outside, "recording-parts/a.json").getPath(), outside.getPath(), "1")));
		// A name with capitals and an underscore is refused in recording-parts, though part-1.json
		// and a.json are accepted.
		assertEquals("EINVAL", code(DofMindFileBridge.writeRecordingPart(activity,
				new File(parts, "Part_1.json").getPath(), base, "1")));
		assertEquals("EINVAL", code(DofMindFileBridge.writeRecordingPart(activity,
				new File(field, "x.json").getPath(), base, "1")));
		// A text of 65537 characters is over the write limit.
		assertEquals("EINVAL", code(DofMindFileBridge.writeRecordingPart(activity,
				new File(parts, "a.json").getPath(), base, "x".repeat(65537))));

		// A file one byte over 256 KiB is refused with EINVAL in recording-parts, but in the field
		// folder the read answers {"chunked":true} instead of data.
		String big = "x".repeat(256 * 1024 + 1);
		write(new File(parts, "big.json"), big);
		write(new File(field, "big.json"), big);
		assertEquals("EINVAL", code(DofMindFileBridge.readRecordingPart(activity,
				new File(parts, "big.json").getPath(), base)));
		assertEquals("{\"chunked\":true}", await(DofMindFileBridge.readRecordingPart(activity,
				new File(field, "big.json").getPath(), base)));
	}

	@Test public void aBatchIsCheckedWholeBeforeAnyPartIsWritten() throws Exception {
		File first = new File(parts, "a.json");
		JSONArray batch = new JSONArray()
				.put(new JSONObject().put("path", first.getPath()).put("text", "1"))
				.put(new JSONObject().put("path", new File(field, "x.json.tmp-1-1").getPath()).put("text", "2"));
		// The second path, a temp file in the field folder, is refused inside a batch, and because
		// the batch is checked whole first, a.json is never written.
		assertEquals("EINVAL", code(DofMindFileBridge.writeRecordingParts(activity, root.getPath(), batch.toString())));
		assertFalse(first.exists());

		// With index 1 swapped for a part in recording-parts the batch is valid and both files are
		// written.
		batch.put(1, new JSONObject().put("path", new File(parts, "b.json").getPath()).put("text", "2"));
		assertEquals("{\"ok\":true}", await(DofMindFileBridge.writeRecordingParts(activity, root.getPath(), batch.toString())));
		assertEquals("1", read(first));
		assertEquals("2", read(new File(parts, "b.json")));
	}

	@Test public void aTempFileCommitsOnlyOverItsOwnTarget() throws Exception {
		File temp = new File(field, "x.json.tmp-3-7");
		File target = new File(field, "x.json");
		String base = root.getPath();
		// A missing temp file gives ENOENT; once it exists, a target other than the name before
		// ".tmp-" gives EINVAL, and the matching target gets the content while the temp file is
		// gone.
		assertEquals("ENOENT", code(DofMindFileBridge.replaceRecordingFile(activity, temp.getPath(), base, target.getPath())));
		write(temp, "{\"v\":2}");
		assertEquals("EINVAL", code(DofMindFileBridge.replaceRecordingFile(activity, temp.getPath(), base,
				new File(field, "y.json").getPath())));
		assertEquals("{\"ok\":true}", await(DofMindFileBridge.replaceRecordingFile(activity, temp.getPath(), base, target.getPath())));
		assertFalse(temp.exists());
		assertEquals("{\"v\":2}", read(target));
	}
}
