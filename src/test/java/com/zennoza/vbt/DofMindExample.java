/*
 * Launches the app under Robolectric and prints, rather than asserts, the application class, the
 * launcher's orientation, the results of writing and then reading one recording part through
 * DofMindFileBridge, and whether a five-second connect timeout closes a pending GATT and empties
 * createGatt. It reuses await from DofMindFileBridgeTest and gatt from DofMindBleConnectionsTest.
 */
package com.zennoza.vbt;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.bluetooth.BluetoothBaseAdapter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does and plays the web runtime's part once: the page's file calls and
 * the Bluetooth adapter's connect timeout. Run it with `mvn -B test -Dtest=DofMindExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class DofMindExample {
	@Test public void run() throws Exception {
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		Activity launcher = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
		System.out.println("launcher orientation: " + launcher.getRequestedOrientation());

		File root = new File(launcher.getFilesDir(), "vbt-root");
		File part = new File(root, "recording-parts/part-1.json");
		// The part's directory is created before writing, as DofMindFileBridgeTest does in its
		// setup.
		part.getParentFile().mkdirs();
		System.out.println("write part: " + DofMindFileBridgeTest.await(DofMindFileBridge.writeRecordingPart(
				launcher, part.getPath(), root.getPath(), "{\"reps\":[0.61,0.58]}")));
		System.out.println("read part: " + DofMindFileBridgeTest.await(DofMindFileBridge.readRecordingPart(
				launcher, part.getPath(), root.getPath())));

		BluetoothBaseAdapter adapter = new BluetoothBaseAdapter();
		BluetoothGatt gatt = DofMindBleConnectionsTest.gatt("00:11:22:33:AA:BB");
		Map<String, Object> createGatt = ReflectionHelpers.getField(adapter, "createGatt");
		createGatt.put("00:11:22:33:AA:BB", gatt);
		// A plain adapter with no callbacks entry; idling exactly five seconds reaches the 5000 ms
		// delay, so the printout shows whether the GATT was closed and how many attempts remain.
		DofMindBleConnections.schedule(adapter, 5000, gatt);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		System.out.println("connect attempt timed out: closed=" + Shadows.shadowOf(gatt).isClosed()
				+ ", pending attempts left=" + createGatt.size());
	}
}
