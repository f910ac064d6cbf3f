// Stand-in for the web runtime's Bluetooth adapter: it holds the GATT maps, keyed by device
// address, that the project reads by reflection, and is called back when a connect times out.
package io.dcloud.feature.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import io.dcloud.common.adapter.util.MessageHandler;

import java.util.HashMap;
import java.util.Map;

public class BluetoothBaseAdapter implements MessageHandler.IMessages {
	private final Map<String, BluetoothGatt> createGatt = new HashMap<>();
	private final Map<String, BluetoothGatt> bleConnected = new HashMap<>();
	private final Map<String, Object> callbacks = new HashMap<>();

	@Override public void execute(Object message) {
		BluetoothGatt gatt = (BluetoothGatt) message;
		Log.i("BluetoothBaseAdapter", "connect timed out: " + gatt.getDevice().getAddress());
	}
}
