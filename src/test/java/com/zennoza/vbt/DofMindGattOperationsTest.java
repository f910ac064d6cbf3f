/*
 * Tests DofMindGattOperations, which carries out the page's read, write and notify requests on the
 * GATT held in the adapter's bleConnected map and answers each callback id once the device
 * responds. The shadow GATT sends its callbacks to characteristicRead, characteristicWritten and
 * descriptorWritten while answers is true; setting it false holds them back so a test can deliver
 * them itself or let time run out. The page lambda checks that a reply's status matches its code,
 * 0 meaning ok and anything else error, and records "id code message". The tests cover notify
 * values, hex writes, one operation per connection at a time, timeouts, lost connections, adapter
 * close, and the codes for bad requests.
 */
package com.zennoza.vbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.bluetooth.BluetoothBaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DofMindGattOperationsTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	/**
	 * The descriptor every test characteristic carries; subscribing writes the enable or disable
	 * value asserted in the notify test.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int READ_ONLY = BluetoothGattCharacteristic.PROPERTY_READ;

	private final BluetoothBaseAdapter adapter = new BluetoothBaseAdapter();
	private final List<String> replies = new ArrayList<>();
	private final IWebview page = (id, message, status, isJson, keep) -> {
		try {
			JSONObject reply = new JSONObject(message);
			assertEquals(reply.getInt("code") == 0 ? JSUtil.OK : JSUtil.ERROR, status);
			replies.add(id + " " + reply.getInt("code") + " " + reply.getString("message"));
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	};
	private BluetoothGatt gatt;
	private BluetoothGattService service;
	/** Whether the device answers at once, as the runtime's GATT callback hands it on. */
	private boolean answers = true;

	@Before public void connect() {
		gatt = DofMindBleConnectionsTest.gatt(ADDRESS);
		// Set on the shadow so that the shadow GATT's read and write calls report back through
		// these methods.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (answers) DofMindGattOperations.characteristicRead(g, c, status);
			}
			@Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (answers) DofMindGattOperations.characteristicWritten(g, c, status);
			}
			@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				if (answers) DofMindGattOperations.descriptorWritten(g, d, status);
			}
		});
		service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		shadowOf(gatt).addDiscoverableService(service);
		// Putting the GATT in bleConnected is what makes the device count as connected for the
		// operations.
		Map<String, Object> connected = ReflectionHelpers.getField(adapter, "bleConnected");
		connected.put(ADDRESS, gatt);
	}

	private BluetoothGattCharacteristic characteristic(String id, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
				UUID.fromString(id), properties, 0);
		// Each characteristic gets the descriptor and is allowed to notify on the shadow, then
		// services are discovered again so it can be found.
		characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
		service.addCharacteristic(characteristic);
		shadowOf(gatt).allowCharacteristicNotification(characteristic);
		gatt.discoverServices();
		return characteristic;
	}

	private static JSONArray args(BluetoothGattCharacteristic characteristic, String... options) throws Exception {
		JSONObject object = new JSONObject().put("deviceId", ADDRESS).put("serviceId", SERVICE)
				.put("characteristicId", characteristic.getUuid().toString());
		// Options are key/value pairs put after the defaults, so a repeated key replaces a
		// default, e.g. characteristicId "not-a-uuid".
		for (int i = 0; i < options.length; i += 2) object.put(options[i], options[i + 1]);
		return new JSONArray().put("cb").put(object);
	}

	@Test public void notifySubscribesWithIndicationFirstAndUnsubscribes() throws Exception {
		BluetoothGattCharacteristic both = characteristic("00000001-0000-1000-8000-00805f9b34fb",
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
		DofMindGattOperations.notifyValue(adapter, page, args(both));
		// With both notify and indicate, the indication value is the one written.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		BluetoothGattCharacteristic notify = characteristic("00000002-0000-1000-8000-00805f9b34fb",
				BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		DofMindGattOperations.notifyValue(adapter, page, args(notify));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		JSONArray unsubscribe = args(notify);
		// state false unsubscribes, writing the disable value.
		unsubscribe.getJSONObject(1).put("state", false);
		DofMindGattOperations.notifyValue(adapter, page, unsubscribe);
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(List.of("cb 0 ok", "cb 0 ok", "cb 0 ok"), replies);
	}

	@Test public void readIsAnsweredWhenTheValueArrives() throws Exception {
		// The characteristic reuses the SERVICE UUID string as its own id; only its lookup within
		// the service matters here.
		BluetoothGattCharacteristic characteristic = characteristic(SERVICE, READ_ONLY);
		characteristic.setValue(new byte[]{42});
		DofMindGattOperations.readValue(adapter, page, args(characteristic));
		// The reply arrives only once the shadow's read callback has passed the result to
		// characteristicRead.
		assertEquals(List.of("cb 0 ok"), replies);
	}

	@Test public void writeSendsTheHexValueWithItsWriteType() throws Exception {
		BluetoothGattCharacteristic characteristic = characteristic(SERVICE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		// Hex is read without regard to case, "0a1B" giving {0x0a, 0x1b}, and writeNoResponse
		// selects WRITE_TYPE_NO_RESPONSE; leaving writeType out gives the default type.
		DofMindGattOperations.writeValue(adapter, page, args(characteristic, "value", "0a1B", "writeType", "writeNoResponse"));
		assertArrayEquals(new byte[]{0x0a, 0x1b}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());

		DofMindGattOperations.writeValue(adapter, page, args(characteristic, "value", "ff"));
		assertArrayEquals(new byte[]{(byte) 0xff}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());
		assertEquals(List.of("cb 0 ok", "cb 0 ok"), replies);
	}

	@Test public void aBusyConnectionAnswersOnlyItsOwnCallback() throws Exception {
		answers = false;
		BluetoothGattCharacteristic own = characteristic(SERVICE, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGattCharacteristic other = characteristic("00000002-0000-1000-8000-00805f9b34fb", READ_ONLY);
		DofMindGattOperations.readValue(adapter, page, args(own));
		// The read is still waiting, so the write is refused at once with 10008, while the read
		// itself has no reply yet.
		DofMindGattOperations.writeValue(adapter, page, args(own, "value", "01"));
		assertEquals(List.of("cb 10008 GATT operation already in progress"), replies);

		// Callbacks for another characteristic, for a write or for a descriptor don't match the
		// waiting read and are ignored; the first read of own completes it and the repeat finds
		// nothing waiting.
		DofMindGattOperations.characteristicRead(gatt, other, BluetoothGatt.GATT_SUCCESS);
		DofMindGattOperations.characteristicWritten(gatt, own, BluetoothGatt.GATT_SUCCESS);
		DofMindGattOperations.descriptorWritten(gatt, own.getDescriptor(CCCD), BluetoothGatt.GATT_SUCCESS);
		assertEquals(1, replies.size());
		DofMindGattOperations.characteristicRead(gatt, own, BluetoothGatt.GATT_SUCCESS);
		DofMindGattOperations.characteristicRead(gatt, own, BluetoothGatt.GATT_SUCCESS);
		assertEquals("cb 0 ok", replies.get(1));
		assertEquals(2, replies.size());
	}

	@Test public void timeoutsLostConnectionsAndFailuresAreAnswered() throws Exception {
		answers = false;
		BluetoothGattCharacteristic characteristic = characteristic(SERVICE, READ_ONLY);
		DofMindGattOperations.readValue(adapter, page, args(characteristic));
		// After ten seconds without an answer the read ends with 10008, timed out.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		DofMindGattOperations.readValue(adapter, page, args(characteristic));
		// A GATT_FAILURE status ends the next read as lost even with STATE_CONNECTED; a successful
		// connected state ends nothing, and the disconnect that follows ends the read before it.
		DofMindGattOperations.connectionChanged(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
		DofMindGattOperations.readValue(adapter, page, args(characteristic));
		DofMindGattOperations.connectionChanged(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		DofMindGattOperations.connectionChanged(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		DofMindGattOperations.readValue(adapter, page, args(characteristic));
		DofMindBleConnections.adapterClosed(adapter);
		assertEquals(List.of("cb 10008 GATT operation timed out", "cb 10006 connection lost",
				"cb 10006 connection lost", "cb 10006 Bluetooth adapter closed"), replies);

		// adapterClosed emptied bleConnected, so the GATT is put back before the next read.
		Map<String, Object> connected = ReflectionHelpers.getField(adapter, "bleConnected");
		connected.put(ADDRESS, gatt);
		DofMindGattOperations.readValue(adapter, page, args(characteristic));
		// A non-success status such as 133 is answered with 10008 and the status inside the
		// message.
		DofMindGattOperations.characteristicRead(gatt, characteristic, 133);
		assertEquals("cb 10008 characteristic read failed (133)", replies.get(4));
	}

	@Test public void badRequestsAreRefusedWithTheirCodes() throws Exception {
		BluetoothGattCharacteristic readOnly = characteristic(SERVICE, READ_ONLY);
		DofMindGattOperations.readValue(adapter, page, new JSONArray().put("cb"));
		DofMindGattOperations.readValue(adapter, page, args(readOnly, "characteristicId", "not-a-uuid"));
		DofMindGattOperations.writeValue(adapter, page, args(readOnly, "value", "0g"));
		DofMindGattOperations.writeValue(adapter, page, args(readOnly, "value", "abc"));
		DofMindGattOperations.writeValue(adapter, page, args(readOnly, "value", "01", "writeType", "fast"));
		DofMindGattOperations.readValue(adapter, page, args(readOnly, "deviceId", "00:00:00:00:00:09"));
		DofMindGattOperations.readValue(adapter, page, args(readOnly, "serviceId", CCCD.toString()));
		DofMindGattOperations.readValue(adapter, page, args(readOnly, "characteristicId", CCCD.toString()));
		DofMindGattOperations.writeValue(adapter, page, args(readOnly, "value", "01"));
		List<String> codes = new ArrayList<>();
		for (String reply : replies) codes.add(reply.split(" ")[1]);
		// A missing object, a bad UUID, non-hex or odd-length hex and an unknown writeType give
		// 10013; an unknown device or service gives 10004, an unknown characteristic 10005, and a
		// write to a read-only characteristic 10007.
		assertEquals(List.of("10013", "10013", "10013", "10013", "10013", "10004", "10004", "10005", "10007"), codes);
	}
}
