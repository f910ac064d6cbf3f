/*
 * Bridges calls from a DCloud webview to Android GATT operations: turning notifications on or off,
 * reading a characteristic or writing one, with each call answered through the callback id in its
 * first argument. notifyValue, readValue and writeValue find their target through Request, then
 * register a Pending in the shared PENDING map, keyed by the BluetoothGatt instance, so each
 * connection has at most one operation outstanding. The GATT callback methods, connectionChanged,
 * adapterClosed and a ten-second main-thread timeout all end in finish. Whichever of these runs
 * first removes the entry and replies, and any later one finds the entry gone and does nothing. An
 * operation completes early only when the matching callback method is invoked; otherwise the
 * timeout answers it.
 */
package com.zennoza.vbt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DofMindGattOperations {
    private static final int NOTIFY = 1;
    private static final int READ = 2;
    private static final int WRITE = 3;
    /**
     * The standard Client Characteristic Configuration Descriptor, which is written to switch
     * notifications or indications on or off.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long TIMEOUT_MS = 10_000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Lookups compare keys by reference, so two distinct BluetoothGatt objects get separate slots.
     * Callers, the main handler and GATT callbacks all reach this map, and every access
     * synchronizes on the map itself.
     */
    private static final Map<BluetoothGatt, Pending> PENDING = new IdentityHashMap<>();

    private DofMindGattOperations() {}

    /**
     * The option "state" defaults to true. On success the reply comes later, from
     * descriptorWritten, once the descriptor write completes.
     */
    public static void notifyValue(Object adapter, IWebview webview, JSONArray args) {
        Pending pending = null;
        try {
            Request request = new Request(adapter, args);
            BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(CCCD);
            if (descriptor == null) throw new OperationError(10008, "no descriptor");
            boolean enable = request.options.optBoolean("state", true);
            pending = new Pending(adapter, webview, request.callback, request.gatt,
                    request.characteristic, descriptor, NOTIFY);
            // A false result means start has already sent the busy reply, so nothing else may
            // answer this call.
            if (!start(pending)) return;
            if (!request.gatt.setCharacteristicNotification(request.characteristic, enable)) {
                finish(pending, 10011, "notify failed");
                return;
            }
            // Indication is chosen whenever PROPERTY_INDICATE is set, even if notify is also
            // supported. Disabling always writes DISABLE_NOTIFICATION_VALUE, whichever mode was
            // on.
            byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE :
                    (request.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ?
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            descriptor.setValue(value);
            // A false return means the write was never queued, so no callback will arrive and the
            // pending must be finished here.
            if (!request.gatt.writeDescriptor(descriptor)) finish(pending, 10008, "descriptor write rejected");
        } catch (Exception e) {
            // Before a Pending exists, reject maps the exception to a code. After that, finish is
            // used so the map entry and its timeout are cleared as well.
            if (pending == null) reject(webview, args, e);
            else finish(pending, 10008, "descriptor write failed");
        }
    }

    /**
     * The reply carries only a code and a message; the value that was read is not included in it.
     */
    public static void readValue(Object adapter, IWebview webview, JSONArray args) {
        Pending pending = null;
        try {
            Request request = new Request(adapter, args);
            pending = new Pending(adapter, webview, request.callback, request.gatt,
                    request.characteristic, null, READ);
            // Short-circuiting skips the read when start refused the call.
            if (start(pending) && !request.gatt.readCharacteristic(request.characteristic)) {
                finish(pending, 10008, "characteristic read rejected");
            }
        } catch (Exception e) {
            if (pending == null) reject(webview, args, e);
            else finish(pending, 10008, "characteristic read failed");
        }
    }

    public static void writeValue(Object adapter, IWebview webview, JSONArray args) {
        Pending pending = null;
        try {
            Request request = new Request(adapter, args);
            String value = request.options.optString("value");
            // The value must be hex digits in pairs. For example, "0A1f" is 4 characters and gives
            // 2 bytes.
            if (value.isEmpty() || value.length() % 2 != 0) {
                throw new OperationError(10013, "invalid characteristic value");
            }
            byte[] bytes = new byte[value.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                int high = Character.digit(value.charAt(i * 2), 16);
                int low = Character.digit(value.charAt(i * 2 + 1), 16);
                if (high < 0 || low < 0) throw new OperationError(10013, "invalid characteristic value");
                // For "A5", high is 10 and low is 5, so (10 << 4) | 5 = 0xA5, which is stored as
                // the signed byte -91.
                bytes[i] = (byte) ((high << 4) | low);
            }
            String requested = request.options.optString("writeType");
            int supported = request.characteristic.getProperties();
            int writeType;
            if ("writeNoResponse".equals(requested)) writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            else if ("write".equals(requested)) writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            else if (requested.isEmpty()) writeType = (supported & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ?
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            else throw new OperationError(10013, "invalid write type");
            int required = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ?
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE;
            // A rejected type fails with 10007 before anything is registered, so no timeout is
            // posted.
            if ((supported & required) == 0) throw new OperationError(10007, "write property not supported");
            pending = new Pending(adapter, webview, request.callback, request.gatt,
                    request.characteristic, null, WRITE);
            // The write type and bytes are set only after start succeeds, so a busy rejection
            // leaves the characteristic's value untouched.
            if (!start(pending)) return;
            request.characteristic.setWriteType(writeType);
            request.characteristic.setValue(bytes);
            if (!request.gatt.writeCharacteristic(request.characteristic)) {
                finish(pending, 10008, "characteristic write rejected");
            }
        } catch (Exception e) {
            if (pending == null) reject(webview, args, e);
            else finish(pending, 10008, "characteristic write failed");
        }
    }

    /**
     * Matching needs both kind NOTIFY and the same descriptor object. Any other descriptor
     * callback is ignored, and the pending is left to its own completion or its timeout.
     */
    public static void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Pending pending = pending(gatt, NOTIFY);
        if (pending != null && pending.descriptor == descriptor) {
            // A status other than GATT_SUCCESS is put into the message.
            finish(pending, status == BluetoothGatt.GATT_SUCCESS ? 0 : 10008,
                    status == BluetoothGatt.GATT_SUCCESS ? "ok" : "descriptor write failed (" + status + ")");
        }
    }

    /**
     * Only a pending WRITE on this same characteristic object is completed; other write callbacks
     * are ignored.
     */
    public static void characteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Pending pending = pending(gatt, WRITE);
        if (pending != null && pending.characteristic == characteristic) {
            finish(pending, status == BluetoothGatt.GATT_SUCCESS ? 0 : 10008,
                    status == BluetoothGatt.GATT_SUCCESS ? "ok" : "characteristic write failed (" + status + ")");
        }
    }

    /**
     * Only a pending READ on this same characteristic object is completed.
     */
    public static void characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Pending pending = pending(gatt, READ);
        if (pending != null && pending.characteristic == characteristic) {
            finish(pending, status == BluetoothGatt.GATT_SUCCESS ? 0 : 10008,
                    status == BluetoothGatt.GATT_SUCCESS ? "ok" : "characteristic read failed (" + status + ")");
        }
    }

    public static void connectionChanged(BluetoothGatt gatt, int status, int state) {
        // Any non-success status, or a disconnected state, fails whatever operation is pending on
        // this gatt, of any kind. A successful status with a connected state changes nothing.
        if (status != BluetoothGatt.GATT_SUCCESS || state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
            Pending pending;
            synchronized (PENDING) { pending = PENDING.get(gatt); }
            if (pending != null) finish(pending, 10006, "connection lost");
        }
    }

    public static void adapterClosed(Object adapter) {
        ArrayList<Pending> list = new ArrayList<>();
        // Matches are collected under the lock but finished outside it, because finish takes the
        // lock again and then calls into the webview.
        synchronized (PENDING) {
            for (Pending pending : PENDING.values()) if (pending.adapter == adapter) list.add(pending);
        }
        for (Pending pending : list) finish(pending, 10006, "Bluetooth adapter closed");
    }

    /**
     * The check and the insert happen under one lock, so two concurrent calls on the same gatt
     * cannot both start. The losing call is answered as busy, and its Pending is never stored.
     */
    private static boolean start(Pending pending) {
        synchronized (PENDING) {
            if (PENDING.containsKey(pending.gatt)) {
                reply(pending.webview, pending.callback, 10008, "GATT operation already in progress");
                return false;
            }
            PENDING.put(pending.gatt, pending);
            // The timeout runs on the main looper 10,000 ms after the operation starts, unless
            // finish removes it first.
            MAIN.postDelayed(pending.timeout, TIMEOUT_MS);
        }
        return true;
    }

    private static void finish(Pending pending, int code, String message) {
        synchronized (PENDING) {
            // The identity check makes finish answer only once. A callback, a disconnect and the
            // timeout racing each other produce exactly one reply. A Pending that start refused is
            // never in the map, so finishing it does nothing.
            if (PENDING.get(pending.gatt) != pending) return;
            PENDING.remove(pending.gatt);
            MAIN.removeCallbacks(pending.timeout);
        }
        // The reply is sent outside the lock.
        reply(pending.webview, pending.callback, code, message);
    }

    private static Pending pending(BluetoothGatt gatt, int kind) {
        synchronized (PENDING) {
            Pending pending = PENDING.get(gatt);
            // An entry of a different kind counts as no match, so a read callback cannot complete
            // a pending write.
            return pending == null || pending.kind != kind ? null : pending;
        }
    }

    private static void reply(IWebview webview, String callback, int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JSUtil.execCallback(webview, callback, result.toString(),
                code == 0 ? JSUtil.OK : JSUtil.ERROR, true, false);
    }

    private static void reject(IWebview webview, JSONArray args, Exception error) {
        // An OperationError keeps its own code. An IllegalArgumentException, such as a malformed
        // UUID string or an adapter of the wrong class in Field.get, maps to 10013. Any other
        // exception maps to 10008.
        int code = error instanceof OperationError ? ((OperationError) error).code :
                error instanceof IllegalArgumentException ? 10013 : 10008;
        reply(webview, args == null ? "" : args.optString(0), code,
                error.getMessage() == null ? "GATT operation failed" : error.getMessage());
    }

    private static final class OperationError extends Exception {
        final int code;

        OperationError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Request {
        final String callback;
        final JSONObject options;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic characteristic;

        /**
         * Argument 0 is the callback id and argument 1 is the options object. Each required id
         * must be non-empty, or the call fails with 10013.
         */
        Request(Object adapter, JSONArray args) throws Exception {
            callback = args.optString(0);
            options = args.optJSONObject(1);
            if (options == null) throw new OperationError(10013, "invalid parameters");
            String deviceId = options.optString("deviceId");
            String serviceId = options.optString("serviceId");
            String characteristicId = options.optString("characteristicId");
            if (deviceId.isEmpty() || serviceId.isEmpty() || characteristicId.isEmpty()) {
                throw new OperationError(10013, "invalid parameters");
            }
            // The connected GATT objects live in a private map of the DCloud Bluetooth adapter.
            Field field = Class.forName("io.dcloud.feature.bluetooth.BluetoothBaseAdapter")
                    .getDeclaredField("bleConnected");
            field.setAccessible(true);
            // If the adapter is not a BluetoothBaseAdapter, Field.get throws
            // IllegalArgumentException, which reject reports as 10013.
            Object value = field.get(adapter);
            // The map is looked up by the deviceId string. A missing entry or a value that is not
            // a BluetoothGatt both give 10004.
            Object candidate = value instanceof Map<?, ?> ? ((Map<?, ?>) value).get(deviceId) : null;
            if (!(candidate instanceof BluetoothGatt)) throw new OperationError(10004, "no connection");
            gatt = (BluetoothGatt) candidate;
            // A malformed UUID throws IllegalArgumentException here. A well-formed UUID that the
            // gatt does not know gives 10004.
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
            if (service == null) throw new OperationError(10004, "no service");
            characteristic = service.getCharacteristic(UUID.fromString(characteristicId));
            if (characteristic == null) throw new OperationError(10005, "no characteristic");
        }
    }

    private static final class Pending {
        final Object adapter;
        final IWebview webview;
        final String callback;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final int kind;
        final Runnable timeout;

        Pending(Object adapter, IWebview webview, String callback, BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor,
                int kind) {
            this.adapter = adapter;
            this.webview = webview;
            this.callback = callback;
            this.gatt = gatt;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.kind = kind;
            // The lambda captures this Pending so that finish can check identity. If the operation
            // has already finished, the timeout does nothing.
            timeout = () -> finish(this, 10008, "GATT operation timed out");
        }
    }
}
