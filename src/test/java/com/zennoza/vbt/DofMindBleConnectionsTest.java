/*
 * Tests the connect-timeout and cleanup rules that DofMindBleConnections applies to the runtime's
 * BluetoothBaseAdapter. The adapter's private maps createGatt, callbacks and bleConnected are
 * filled by reflection to set up a device that is connecting or connected. A timeout is seen
 * through RecordingAdapter.execute, and time moves only when idle advances the main looper, so a
 * scheduled timeout fires only once idle reaches its delay. The tests cover rearming, GATT objects
 * replaced by newer ones, completion and failure callbacks, a cancel sent from the page, Bluetooth
 * turning off, and the text of disconnect events.
 */
package com.zennoza.vbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.bluetooth.BluetoothBaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DofMindBleConnectionsTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";

	/** The runtime's adapter; it records the connections whose timeout it is told of. */
	static class RecordingAdapter extends BluetoothBaseAdapter {
		/**
		 * Holds each object execute received; the tests expect it to be the timed-out
		 * BluetoothGatt.
		 */
		final List<Object> timedOut = new ArrayList<>();

		@Override public void execute(Object message) {
			timedOut.add(message);
			// The base behaviour still runs, so the adapter's own timeout handling happens as it
			// would without the recording.
			super.execute(message);
		}

		Map<String, Object> map(String name) {
			// Reads a private field by name through reflection; the result is cast to a map
			// unchecked, and a wrong name throws.
			return ReflectionHelpers.getField(this, name);
		}
	}

	private final RecordingAdapter adapter = new RecordingAdapter();
	private final List<String> replies = new ArrayList<>();
	/**
	 * Turns each reply into one "id ok|error message" string so asserts can compare whole lists.
	 */
	private final IWebview page = (id, message, status, isJson, keep) ->
			replies.add(id + " " + (status == JSUtil.OK ? "ok" : "error") + " " + message);

	static BluetoothGatt gatt(String address) {
		return ShadowBluetoothGatt.newInstance(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	private BluetoothGatt pending(String address) {
		BluetoothGatt gatt = gatt(address);
		// Makes gatt the current attempt for its address and adds a callback entry, the two things
		// the cleanup is expected to remove.
		adapter.map("createGatt").put(address, gatt);
		adapter.map("callbacks").put(address, "callback of " + address);
		return gatt;
	}

	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	@Test public void connectTimeoutRunsAdapterThenRetiresGatt() {
		BluetoothGatt gatt = pending(ADDRESS);
		DofMindBleConnections.schedule(adapter, 5000, gatt);
		// Four seconds is short of the 5000 ms delay; the next idle(1) reaches exactly five
		// seconds and fires it.
		idle(4);
		assertTrue(adapter.timedOut.isEmpty());
		idle(1);
		assertEquals(List.of(gatt), adapter.timedOut);
		// After the adapter has handled the timeout, the GATT is gone from both maps and closed.
		assertTrue(adapter.map("createGatt").isEmpty());
		assertTrue(adapter.map("callbacks").isEmpty());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test public void rearmingReplacesTheEarlierTimeout() {
		BluetoothGatt gatt = pending(ADDRESS);
		DofMindBleConnections.schedule(adapter, 1000, gatt);
		// The second schedule for the same GATT replaces the first: at two seconds the 1000 ms
		// timer would have fired, but nothing is recorded until five.
		DofMindBleConnections.schedule(adapter, 5000, gatt);
		idle(2);
		assertTrue(adapter.timedOut.isEmpty());
		idle(3);
		assertEquals(List.of(gatt), adapter.timedOut);
	}

	@Test public void timeoutOfAGattNoLongerCurrentDoesNothing() {
		BluetoothGatt old = pending(ADDRESS);
		DofMindBleConnections.schedule(adapter, 1000, old);
		// newer replaces old in createGatt, so when old's timer fires, old is no longer current;
		// nothing runs, old stays open and newer stays in the map.
		BluetoothGatt newer = pending(ADDRESS);
		idle(2);
		assertTrue(adapter.timedOut.isEmpty());
		assertFalse(shadowOf(old).isClosed());
		assertSame(newer, adapter.map("createGatt").get(ADDRESS));
	}

	@Test public void completionAndFailuresReleaseTheTimeoutButAConnectKeepsIt() {
		BluetoothGatt completed = pending("00:00:00:00:00:01");
		BluetoothGatt failed = pending("00:00:00:00:00:02");
		BluetoothGatt disconnected = pending("00:00:00:00:00:03");
		BluetoothGatt connected = pending("00:00:00:00:00:04");
		for (BluetoothGatt gatt : List.of(completed, failed, disconnected, connected)) {
			DofMindBleConnections.schedule(adapter, 1000, gatt);
		}
		DofMindBleConnections.completed(completed);
		DofMindBleConnections.stateChanged(failed, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
		DofMindBleConnections.stateChanged(disconnected, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// Completion, a failure status and a disconnect each cancel their timer, while a
		// successful connected state keeps it, so only connected times out after two seconds.
		DofMindBleConnections.stateChanged(connected, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle(2);
		assertEquals(List.of(connected), adapter.timedOut);
	}

	@Test public void staleCallbacksCloseTheirGatt() {
		BluetoothGatt old = pending(ADDRESS);
		BluetoothGatt current = pending(ADDRESS);
		// acceptCallback returns true for the GATT currently in createGatt and leaves it open; for
		// one that was replaced it returns false and closes it.
		assertTrue(DofMindBleConnections.acceptCallback(adapter, current));
		assertFalse(shadowOf(current).isClosed());
		assertFalse(DofMindBleConnections.acceptCallback(adapter, old));
		assertTrue(shadowOf(old).isClosed());
	}

	@Test public void cancelPendingRetiresTheAttemptAndAnswersThePage() throws Exception {
		BluetoothGatt gatt = pending(ADDRESS);
		DofMindBleConnections.schedule(adapter, 1000, gatt);
		JSONArray args = new JSONArray().put("cb1").put(new JSONObject().put("deviceId", ADDRESS));
		// A fresh adapter has no pending attempt for the address, so the cancel returns false and
		// the page gets no reply.
		assertFalse(DofMindBleConnections.cancelPending(new RecordingAdapter(), page, args));
		assertTrue(replies.isEmpty());

		assertTrue(DofMindBleConnections.cancelPending(adapter, page, args));
		// The page is answered with code 0, the GATT is closed and removed, its timer no longer
		// fires, and a second cancel finds nothing.
		assertEquals(List.of("cb1 ok {code:0,message:'ok'}"), replies);
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(adapter.map("createGatt").isEmpty());
		idle(2);
		assertTrue(adapter.timedOut.isEmpty());
		assertFalse(DofMindBleConnections.cancelPending(adapter, page, args));
	}

	@Test public void retiringAStaleGattLeavesTheNewerOneAndItsCallback() throws Exception {
		BluetoothGatt old = pending(ADDRESS);
		DofMindBleConnections.schedule(adapter, 1000, old);
		BluetoothGatt newer = pending(ADDRESS);
		JSONArray args = new JSONArray().put("cb1").put(new JSONObject().put("deviceId", ADDRESS));
		// The attempt found is old, the one with a scheduled timeout; only old is closed, while
		// newer and the callback entry for the address are kept.
		assertTrue(DofMindBleConnections.cancelPending(adapter, page, args));
		assertTrue(shadowOf(old).isClosed());
		assertFalse(shadowOf(newer).isClosed());
		assertSame(newer, adapter.map("createGatt").get(ADDRESS));
		assertEquals("callback of " + ADDRESS, adapter.map("callbacks").get(ADDRESS));
	}

	@Test public void bluetoothOffRetiresEveryGatt() {
		BluetoothGatt connecting = pending("00:00:00:00:00:01");
		DofMindBleConnections.schedule(adapter, 1000, connecting);
		BluetoothGatt connected = gatt("00:00:00:00:00:02");
		adapter.map("bleConnected").put("00:00:00:00:00:02", connected);

		// A different action with STATE_OFF and a state change to STATE_ON both leave every GATT
		// open.
		DofMindBleConnections.adapterStateChanged(adapter, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		DofMindBleConnections.adapterStateChanged(adapter, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertFalse(shadowOf(connecting).isClosed());
		assertFalse(shadowOf(connected).isClosed());

		DofMindBleConnections.adapterStateChanged(adapter, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		// STATE_TURNING_OFF closes both the connecting and the connected GATT, empties all three
		// maps and cancels the pending timer.
		assertTrue(shadowOf(connecting).isClosed());
		assertTrue(shadowOf(connected).isClosed());
		assertTrue(adapter.map("createGatt").isEmpty());
		assertTrue(adapter.map("bleConnected").isEmpty());
		assertTrue(adapter.map("callbacks").isEmpty());
		idle(2);
		assertTrue(adapter.timedOut.isEmpty());
	}

	@Test public void disconnectEventCarriesTheAndroidStatus() {
		String template = "{deviceId:'%s',connected:%b}";
		// A nonzero status with connected false appends status, nativeErrorDomain and reason;
		// status 0, connected true, or a template without a connected key is returned unchanged,
		// even with status 8.
		assertEquals("{deviceId:'A',connected:false,status:8,nativeErrorDomain:'AndroidGatt',"
				+ "reason:'android-gatt-disconnect'}",
				DofMindBleConnections.formatConnectionEvent(template, new Object[]{"A", false}, 8));
		assertEquals("{deviceId:'A',connected:true}",
				DofMindBleConnections.formatConnectionEvent(template, new Object[]{"A", true}, 0));
		assertEquals("{deviceId:'A',value:false}",
				DofMindBleConnections.formatConnectionEvent("{deviceId:'%s',value:%b}", new Object[]{"A", false}, 8));
	}
}
