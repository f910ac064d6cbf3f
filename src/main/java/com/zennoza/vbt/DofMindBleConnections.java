package com.zennoza.vbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.StringUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONArray;

/** Native Android GATT bookkeeping for uni-app's Bluetooth adapter maps. */
public final class DofMindBleConnections {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by object identity, so two GATT objects for the same device address are tracked as
	 * separate attempts. Every access holds this map's lock.
	 */
	private static final Map<BluetoothGatt, Attempt> ATTEMPTS =
			new IdentityHashMap<BluetoothGatt, Attempt>();

	/** Reads private adapter fields by name. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> field(Object adapter, String name) {
		// The field is looked up again on each call. A missing field reaches the caller as
		// IllegalStateException.
		try {
			Field field = Class.forName("io.dcloud.feature.bluetooth.BluetoothBaseAdapter")
					.getDeclaredField(name);
			field.setAccessible(true);
			return (Map<String, Object>) field.get(adapter);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Unsupported Bluetooth SDK", exception);
		}
	}

	private static boolean isCurrent(Object adapter, BluetoothGatt gatt) {
		String deviceId = gatt.getDevice().getAddress();
		Map<String, Object> pending = field(adapter, "createGatt");
		Map<String, Object> connected = field(adapter, "bleConnected");
		// Compared by reference: a GATT counts as current only if it is the exact object stored
		// under its device address in either map.
		return pending != null && pending.get(deviceId) == gatt
				|| connected != null && connected.get(deviceId) == gatt;
	}

	private static void remove(Attempt attempt) {
		// Drops the map entry only while it still points to this attempt, so a newer attempt for
		// the same GATT survives.
		if (ATTEMPTS.get(attempt.gatt) == attempt) ATTEMPTS.remove(attempt.gatt);
		MAIN.removeCallbacks(attempt.timeout);
	}

	/** Removes one Android GATT from the uni-app adapter maps, then closes it. */
	private static void retire(Object adapter, BluetoothGatt gatt) {
		String deviceId = gatt.getDevice().getAddress();
		boolean current = false;
		Map<String, Object> pending = field(adapter, "createGatt");
		if (pending != null && pending.get(deviceId) == gatt) {
			pending.remove(deviceId);
			current = true;
		}
		Map<String, Object> connected = field(adapter, "bleConnected");
		if (connected != null && connected.get(deviceId) == gatt) {
			connected.remove(deviceId);
			current = true;
		}
		// Only remove the callback for the GATT that owned it; a stale connection
		// must not delete the callback of a newer one.
		if (current) {
			Map<String, Object> callbacks = field(adapter, "callbacks");
			if (callbacks != null) callbacks.remove(deviceId);
		}
		gatt.disconnect();
		gatt.close();
	}

	/** Arms a connect timeout for this GATT, replacing any earlier one. */
	public static void schedule(MessageHandler.IMessages adapter, long timeout, Object gatt) {
		BluetoothGatt current = (BluetoothGatt) gatt;
		synchronized (ATTEMPTS) {
			Attempt existing = ATTEMPTS.get(current);
			if (existing != null) remove(existing);
			Attempt attempt = new Attempt(adapter, current);
			ATTEMPTS.put(current, attempt);
			// The timeout runs on the main looper; the delay is in milliseconds.
			MAIN.postDelayed(attempt.timeout, timeout);
		}
	}

	/** Accepts only native callbacks whose GATT is the latest connection for its Bluetooth identity. */
	public static boolean acceptCallback(Object adapter, BluetoothGatt gatt) {
		synchronized (ATTEMPTS) {
			if (isCurrent(adapter, gatt)) return true;
			Attempt stale = ATTEMPTS.get(gatt);
			if (stale != null) remove(stale);
			// A stale GATT is closed here and its callback is dropped.
			gatt.close();
			return false;
		}
	}

	/** Releases the pending connect timeout of this GATT. */
	public static void completed(BluetoothGatt gatt) {
		synchronized (ATTEMPTS) {
			Attempt attempt = ATTEMPTS.get(gatt);
			if (attempt != null) remove(attempt);
		}
	}

	private static final class Attempt {
		final MessageHandler.IMessages adapter;
		final BluetoothGatt gatt;
		final Runnable timeout;
		Attempt(final MessageHandler.IMessages owner, final BluetoothGatt nativeGatt) {
			adapter = owner;
			gatt = nativeGatt;
			timeout = () -> { synchronized (ATTEMPTS) {
				// Does nothing for a runnable that was already dequeued when its attempt was
				// replaced or removed.
				if (ATTEMPTS.get(nativeGatt) != this) return;
				remove(this);
				// Retirement is valid only while this concrete Android GATT remains current.
				if (!isCurrent(owner, nativeGatt)) return;
				Log.i("DofMindBLE", "event=connect-timeout gatt=" + System.identityHashCode(nativeGatt));
				owner.execute(nativeGatt);
				retire(owner, nativeGatt);
			}};
		}
	}

	/** Preserves the existing StringUtil envelope and appends Android's actual disconnect status. */
	public static String formatConnectionEvent(String callbackTemplate, Object[] params, int status) {
		String message = StringUtil.format(callbackTemplate, params);
		if (!callbackTemplate.contains("connected:%b") || params.length != 2
				|| !Boolean.FALSE.equals(params[1])) return message;
		// Assumes the formatted message ends in one closing brace. It is dropped and re-added
		// after the extra fields, e.g. '{...,connected:false}' becomes
		// '{...,connected:false,status:8,...}'.
		return message.substring(0, message.length() - 1) + ",status:" + status
				+ ",nativeErrorDomain:'AndroidGatt',reason:'android-gatt-disconnect'}";
	}

	/** Cancels a pending connection attempt for the given device and reports success to JS. */
	public static boolean cancelPending(Object adapter, IWebview webview, JSONArray args) {
		// args[1] must be a JSON object, otherwise this throws. Only the first matching pending
		// attempt is retired and acknowledged. False means no attempt of this adapter was pending
		// for the device.
		String deviceId = args.optJSONObject(1).optString("deviceId");
		synchronized (ATTEMPTS) {
			for (Attempt attempt : new ArrayList<Attempt>(ATTEMPTS.values())) {
				if (attempt.adapter != adapter || !attempt.gatt.getDevice().getAddress().equals(deviceId)) continue;
				remove(attempt);
				Log.i("DofMindBLE", "event=cancel-pending gatt=" + System.identityHashCode(attempt.gatt));
				retire(adapter, attempt.gatt);
				JSUtil.execCallback(webview, args.optString(0), "{code:0,message:'ok'}", JSUtil.OK, true, false);
				return true;
			}
		}
		return false;
	}

	/** Retires every pending and connected GATT of this adapter. */
	public static void adapterClosed(Object adapter) {
		synchronized (ATTEMPTS) {
			// Collected first because retire() removes entries from the adapter maps being
			// iterated. The identity map also ensures that a GATT found both in ATTEMPTS and in an
			// adapter map is retired once.
			Map<BluetoothGatt, Boolean> retired = new IdentityHashMap<BluetoothGatt, Boolean>();
			for (Attempt attempt : new ArrayList<Attempt>(ATTEMPTS.values())) {
				if (attempt.adapter != adapter) continue;
				remove(attempt);
				retired.put(attempt.gatt, true);
			}
			for (String name : new String[]{"createGatt", "bleConnected"}) {
				Map<String, Object> gatts = field(adapter, name);
				if (gatts == null) continue;
				for (Object value : gatts.values()) {
					if (value instanceof BluetoothGatt) retired.put((BluetoothGatt) value, true);
				}
			}
			for (BluetoothGatt gatt : retired.keySet()) {
				Log.i("DofMindBLE", "event=adapter-close-gatt gatt=" + System.identityHashCode(gatt));
				retire(adapter, gatt);
			}
			DofMindGattOperations.adapterClosed(adapter);
		}
	}

	/** Releases the connect timeout on failures and on disconnection. */
	public static void stateChanged(BluetoothGatt gatt, int status, int state) {
		Log.i("DofMindBLE", "event=connection-state gatt=" + System.identityHashCode(gatt)
				+ " status=" + status + " state=" + state);
		// Successful transitions to any state other than disconnected keep the timeout.
		if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothGatt.STATE_DISCONNECTED) {
			completed(gatt);
		}
	}

	/** Closes all connections of this adapter when Android turns Bluetooth off. */
	public static void adapterStateChanged(Object adapter, Intent intent) {
		if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
		// A missing extra yields -1, which matches neither state.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
		// STATE_TURNING_OFF and STATE_OFF both close the adapter.
		if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
			adapterClosed(adapter);
		}
	}
}
