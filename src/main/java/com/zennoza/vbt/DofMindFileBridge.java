/*
 * Runs the app's file work and returns a random request id at once: system-picker import and
 * export of JSON documents, and size-bounded reads, writes, removals and commits of recording JSON
 * files under a caller-given root. The real work runs later, on the UI thread or the four-thread
 * ARCHIVE_IO pool, and ends by storing a JSON string in RESULTS under that id. Callers poll
 * resultForRequest with the id. For picker flows, begin adds a headless fragment whose onCreate
 * launches the picker, onActivityResult copies the stream on the pool, and finish stores the
 * outcome and removes the fragment. Every recording path first passes recordingPart.
 */
package com.zennoza.vbt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DofMindFileBridge extends Fragment {
	/**
	 * 256 KiB is 262144 bytes, so the character cap below is 65536; single writes must satisfy
	 * both.
	 */
	private static final int RECORDING_PART_BYTES = 256 * 1024;
	private static final int RECORDING_PART_CHARACTERS = RECORDING_PART_BYTES / 4;
	/**
	 * Compared against the batch string's length in characters, so the cap is 2097152 characters.
	 */
	private static final int RECORDING_BATCH_BYTES = 2 * 1024 * 1024;
	private static final int RECORDING_BATCH_PARTS = 16;
	/**
	 * Written from pool and UI threads and read by callers; an entry stays until resultForRequest
	 * removes it.
	 */
	private static final ConcurrentHashMap<String, String> RESULTS = new ConcurrentHashMap<>();
	/**
	 * With four workers, separate requests may run concurrently and finish in any order.
	 */
	private static final ExecutorService ARCHIVE_IO = Executors.newFixedThreadPool(4);
	/**
	 * Set by begin before the fragment is added; it keys the result in RESULTS.
	 */
	private String request;
	private boolean importing;
	private String filename;
	private String source;

	/**
	 * Succeeds with {path,name}, or fails with {code,message}.
	 */
	public static String importDocument(Activity activity) {
		return begin(activity, true, null, null);
	}

	/**
	 * Succeeds with {ok:true}; source must be an absolute path.
	 */
	public static String exportDocument(Activity activity, String source, String filename) {
		return begin(activity, false, source, filename);
	}

	/** Consumes a bridge result only once so a completed request cannot leak forever. */
	public static String resultForRequest(String request) {
		// An empty string means either "not finished yet" or "already consumed or unknown".
		String data = RESULTS.remove(request);
		return data == null ? "" : data;
	}

	/** Resolves a recording path and confines it to the app-private root. */
	private static File recordingPart(Activity activity, String dofmindPath, String vbtRoot,
			boolean requireField, boolean allowRootField) throws Exception {
		// Canonical forms resolve ".." and symlinks before any prefix test, so "root/../x" is
		// judged by where it really points.
		File root = new File(vbtRoot).getCanonicalFile();
		File part = new File(dofmindPath).getCanonicalFile();
		// The root must lie in the app's internal or external private storage, and the
		// part must lie below the root.
		String internalFiles = activity.getFilesDir().getParentFile().getCanonicalPath()
				+ File.separator;
		// The app's private directories are the parents of the files dirs. The prefixes end in a
		// separator so "/a/b" cannot match "/a/bc".
		File externalDir = activity.getExternalFilesDir(null);
		// Without external storage this prefix is empty, and only the internal one can match.
		String externalFiles = externalDir == null ? "" : externalDir.getParentFile()
				.getCanonicalPath() + File.separator;
		String rootPrefix = root.getPath() + File.separator;
		// Accepts names made of lowercase letters, digits and hyphens under any "recording-parts"
		// directory, such as "a1-b2.json". The root check below still applies.
		boolean inTemp = part.getPath().contains(File.separator + "recording-parts"
				+ File.separator)
				&& part.getName().matches("[a-z0-9-]+\\.json");
		// Writes and commits (requireField) may target only temporaries, for example
		// "vbt/user-7/day/set.json.tmp-12-3" relative to the root.
		boolean inField = requireField && part.getPath().startsWith(rootPrefix)
				&& part.getPath().substring(rootPrefix.length())
						.matches("vbt/user-[^/]+/(?:[^/]+/)*[^/]+\\.json\\.tmp-[0-9]+-[0-9]+");
		// Reads and removals may also target field files and their temporaries under the root.
		// Replacement targets are validated separately.
		boolean rootField = (allowRootField || !requireField) && part.getPath().startsWith(rootPrefix)
				&& part.getPath().substring(rootPrefix.length())
						.matches("vbt/user-[^/]+/(?:[^/]+/)*[^/]+\\.json(?:\\.tmp-[0-9]+-[0-9]+)?");
		inField = inField || rootField;
		// Rejects three cases: a root outside both private directories, a part outside the root,
		// and a part matching no pattern. All three surface as EINVAL.
		if ((!rootPrefix.startsWith(internalFiles)
				&& (externalFiles.isEmpty() || !rootPrefix.startsWith(externalFiles)))
				|| !part.getPath().startsWith(rootPrefix) || (!inTemp && !inField)) {
			throw new IllegalArgumentException("Invalid recording part");
		}
		return part;
	}

	private static String recordingOperation(Activity activity, String dofmindPath,
			String vbtRoot, String data, boolean remove, String commitTarget) {
		String request = UUID.randomUUID().toString();
		ARCHIVE_IO.execute(() -> {
			JSONObject result = new JSONObject();
			try {
				// Exactly one mode runs, chosen in this order: commit, remove, read (data is
				// null), then write.
				File part = recordingPart(activity, dofmindPath, vbtRoot, data != null || commitTarget != null, remove);
				if (commitTarget != null) {
					File target = new File(commitTarget).getCanonicalFile();
					// The target must equal the part minus its suffix, so ".../set.json.tmp-5-2"
					// may only become ".../set.json". This keeps the target inside the validated
					// directory.
					if (!part.getName().matches(".+\\.json\\.tmp-[0-9]+-[0-9]+")
							|| !target.getPath().equals(part.getPath()
									.replaceFirst("\\.tmp-[0-9]+-[0-9]+$", ""))) {
						throw new IllegalArgumentException("Invalid recording destination");
					}
					// A missing source is reported as ENOENT, not as an error.
					if (!part.exists()) result.put("code", "ENOENT");
					else if (!part.renameTo(target)) {
						throw new IllegalStateException("Unable to commit recording file");
					}
					else result.put("ok", true);
				} else if (remove) {
					// A missing file gives ENOENT, not an error.
					if (!part.exists()) result.put("code", "ENOENT");
					else if (!part.delete()) throw new IllegalStateException("Unable to remove recording part");
					else result.put("ok", true);
				} else if (data == null) {
					if (!part.exists()) {
						result.put("code", "ENOENT");
					} else {
						long size = part.length();
						// An oversized temporary part fails; a larger field file is
						// reported as chunked instead of being returned as one string.
						if (size > RECORDING_PART_BYTES) {
							// Oversized files under recording-parts fail with EINVAL. Oversized
							// field files return only {chunked:true}, with no data.
							if (part.getPath().contains(File.separator + "recording-parts"
									+ File.separator)) {
								throw new IllegalArgumentException("Recording part exceeds its bound");
							}
							result.put("chunked", true);
						} else {
							// Here size is at most 262144, so the int cast cannot overflow.
							byte[] bytes = new byte[(int) size];
							try (InputStream input = new FileInputStream(part)) {
								int offset = 0;
								while (offset < bytes.length) {
									// read may return fewer bytes than asked, so the loop fills
									// the buffer. Hitting the end early means the file shrank,
									// which gives EIO.
									int count = input.read(bytes, offset, bytes.length - offset);
									if (count < 0) throw new IllegalStateException("Incomplete recording part");
									offset += count;
								}
								// Fail if the file grew while it was being read.
								if (input.read() != -1) {
									throw new IllegalStateException("Recording part changed while reading");
								}
							}
							result.put("data", new String(bytes, StandardCharsets.UTF_8));
						}
					}
				} else {
					byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
					// Checks both the character count and the UTF-8 byte count. FileOutputStream
					// then truncates any existing content.
					if (data.length() > RECORDING_PART_CHARACTERS
							|| bytes.length > RECORDING_PART_BYTES) {
						throw new IllegalArgumentException("Recording part exceeds its bound");
					}
					try (OutputStream output = new FileOutputStream(part)) {
						output.write(bytes);
					}
					result.put("ok", true);
				}
			} catch (Exception error) {
				try {
					// Every IllegalArgumentException, including path rejections, becomes EINVAL.
					// Anything else, JSON errors included, becomes EIO. The message is always
					// generic.
					result.put("code", error instanceof IllegalArgumentException ? "EINVAL" : "EIO");
					result.put("message", "Recording part IO failed");
				} catch (Exception ignored) {}
			}
			// Stored on success and on failure alike, so every request id eventually gets a
			// result.
			RESULTS.put(request, result.toString());
		});
		return request;
	}

	public static String readRecordingPart(Activity activity, String dofmindPath, String vbtRoot) {
		return recordingOperation(activity, dofmindPath, vbtRoot, null, false, null);
	}

	public static String writeRecordingPart(Activity activity, String dofmindPath, String vbtRoot, String data) {
		return recordingOperation(activity, dofmindPath, vbtRoot, data, false, null);
	}

	/** Validates a batch of temporary recording parts, then writes them all. */
	public static String writeRecordingParts(Activity activity, String vbtRoot, String batch) {
		String request = UUID.randomUUID().toString();
		ARCHIVE_IO.execute(() -> {
			JSONObject result = new JSONObject();
			try {
				if (batch.length() > RECORDING_BATCH_BYTES) {
					throw new IllegalArgumentException("Recording batch exceeds its bound");
				}
				JSONArray parts = new JSONArray(batch);
				// Allows 1 to 16 entries. An empty array or a malformed array fails with EINVAL or
				// EIO respectively.
				if (parts.length() < 1 || parts.length() > RECORDING_BATCH_PARTS) {
					throw new IllegalArgumentException("Invalid recording batch");
				}
				// Adds up characters, not encoded bytes, across all parts. For example, four full
				// 65536-character parts reach exactly 262144, and any further character rejects
				// the batch.
				int bytes = 0;
				File[] files = new File[parts.length()];
				byte[][] encoded = new byte[parts.length()][];
				for (int index = 0; index < parts.length(); index++) {
					JSONObject write = parts.getJSONObject(index);
					String data = write.getString("text");
					files[index] = recordingPart(activity, write.getString("path"), vbtRoot,
							true, false);
					// Beyond the write rules in recordingPart, each batch path must lie under
					// recording-parts.
					if (!files[index].getPath().contains(File.separator + "recording-parts"
							+ File.separator) || data.length() > RECORDING_PART_CHARACTERS) {
						throw new IllegalArgumentException("Invalid recording batch");
					}
					bytes += data.length();
					if (bytes > RECORDING_PART_BYTES) {
						throw new IllegalArgumentException("Invalid recording batch");
					}
					encoded[index] = data.getBytes(StandardCharsets.UTF_8);
				}
				// Nothing is written until every part of the batch has been validated.
				for (int index = 0; index < files.length; index++) {
					// Files are written one by one. An I/O failure here gives EIO while earlier
					// parts stay written.
					try (OutputStream output = new FileOutputStream(files[index])) {
						output.write(encoded[index]);
					}
				}
				result.put("ok", true);
			} catch (Exception error) {
				try {
					result.put("code", error instanceof IllegalArgumentException ? "EINVAL" : "EIO");
					result.put("message", "Recording batch IO failed");
				} catch (Exception ignored) {}
			}
			RESULTS.put(request, result.toString());
		});
		return request;
	}

	public static String removeRecordingPart(Activity activity, String dofmindPath, String vbtRoot) {
		return recordingOperation(activity, dofmindPath, vbtRoot, null, true, null);
	}

	/** Moves the temporary part over its field target. */
	public static String replaceRecordingFile(Activity activity, String dofmindPath,
			String vbtRoot, String fieldPath) {
		return recordingOperation(activity, dofmindPath, vbtRoot, null, false, fieldPath);
	}

	private static String begin(Activity activity, boolean importing, String source, String filename) {
		String request = UUID.randomUUID().toString();
		// The fragment transaction must run on the UI thread, so the id is returned before the
		// fragment exists.
		activity.runOnUiThread(() -> {
			DofMindFileBridge bridge = new DofMindFileBridge();
			bridge.request = request;
			bridge.importing = importing;
			bridge.source = source;
			bridge.filename = filename;
			// Tagging by request id lets several picker requests coexist.
			activity.getFragmentManager().beginTransaction()
					.add(bridge, "dofmind-file-" + request).commit();
		});
		return request;
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// A retained fragment keeps its fields across activity recreation, and its onCreate, which
		// launches the picker, is not repeated.
		setRetainInstance(true);
		// Uses the system document picker.
		Intent intent = new Intent(importing ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/json");
		// For exports the caller's filename becomes the suggested document title.
		if (!importing) intent.putExtra(Intent.EXTRA_TITLE, filename);
		try {
			// The request code 17 is matched again in onActivityResult.
			startActivityForResult(intent, 17);
		} catch (Exception ignored) {
			// For example, no activity can handle the intent.
			finish("FILESYSTEM_UNAVAILABLE", "System file picker is unavailable", null);
		}
	}

	/**
	 * Priority: a code makes an error result, otherwise an importFile makes a path result,
	 * otherwise the result is {ok:true}, meaning an export succeeded.
	 */
	private void finish(String code, String message, File importFile) {
		try {
			JSONObject result = new JSONObject();
			if (code != null) {
				result.put("code", code);
				result.put("message", message);
			} else if (importFile != null) {
				result.put("path", importFile.getAbsolutePath());
				// The original display name is not kept; a fixed name is reported instead.
				result.put("name", "training-backup.json");
			} else {
				result.put("ok", true);
			}
			RESULTS.put(request, result.toString());
		} catch (Exception ignored) {}
		// The fragment may already be detached, in which case it is not removed.
		Activity activity = getActivity();
		if (activity != null) {
			// finish can run on a pool thread, so removal is posted back to the UI thread.
			// commitAllowingStateLoss avoids failures after state is saved.
			activity.runOnUiThread(() -> activity.getFragmentManager()
					.beginTransaction().remove(this).commitAllowingStateLoss());
		}
	}

	@Override public void onActivityResult(int code, int result, Intent data) {
		// Results for other request codes are ignored.
		if (code != 17) return;
		// A cancelled picker, or a result without a URI, gives USER_CANCELLED.
		if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
			finish("USER_CANCELLED", "File selection cancelled", null);
			return;
		}
		Uri uri = data.getData();
		// Captured on the UI thread for use by the worker.
		Activity activity = getActivity();
		// Document providers can block, so the copy runs off the UI thread in 8 KiB chunks.
		ARCHIVE_IO.execute(() -> {
			File temporary = null;
			try {
				// Imports land in a cache temporary whose path is returned; this code does not
				// delete it after success.
				if (importing) temporary = File.createTempFile("dofmind-import-",
						".json", activity.getCacheDir());
				// Exports need an absolute source path.
				if (!importing && (source == null || !new File(source).isAbsolute())) {
					throw new IllegalArgumentException();
				}
				try (InputStream input = importing
						? activity.getContentResolver().openInputStream(uri)
						: new FileInputStream(source);
						OutputStream output = importing
								? new FileOutputStream(temporary)
								: activity.getContentResolver().openOutputStream(uri, "wt")) {
					// The "wt" mode truncates the target document, so a shorter export leaves no
					// stale tail.
					byte[] buffer = new byte[8192];
					// A content resolver may return null streams, which are treated as an I/O
					// failure.
					if (input == null || output == null) throw new IllegalStateException();
					for (int count; (count = input.read(buffer)) != -1;) {
						output.write(buffer, 0, count);
					}
				}
				finish(null, null, temporary);
			} catch (Exception ignored) {
				// The partial import copy is deleted before reporting EIO.
				if (temporary != null) temporary.delete();
				finish("EIO", "Unable to read or write the selected document", null);
			}
		});
	}
}
