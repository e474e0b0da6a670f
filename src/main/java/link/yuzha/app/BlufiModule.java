/*
 * Bridges React Native JavaScript to an ESP BluFi device over Bluetooth LE: JS calls a
 * @ReactMethod, which forwards the request to a shared BlufiClient and parks the JS callback in a
 * single pending slot. The answer comes back later on a BluFi or GATT callback thread, where
 * invokeCallback completes that slot once. Progress, status and unsolicited device data go out
 * separately as "EventReminder" events, each carrying a key and a value. connectToDevice must run
 * first, because every other request answers "Client not initialized" while the client is null.
 * Disconnects, connection failures and some errors null the client again.
 */
package link.yuzha.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

/**
 * Holds at most one client and one pending callback, so two requests in flight share one slot and
 * the later overwrites the earlier.
 */
public class BlufiModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BlufiModule";
    /**
     * Set only by connectToDevice and cleared by closeClient or safelyCloseClient; the null check
     * in each request method depends on this.
     */
    private BlufiClient client;
    /**
     * The single pending JS callback; invokeCallback clears it after use, so a second result for
     * the same request is dropped.
     */
    private Callback currentCallback;

    @Override
    public String getName() {
        return "BlufiModule";
    }

    /**
     * Emits through the JS-side DeviceEventEmitter; listeners subscribe to the event name, here
     * always "EventReminder" via triggerEvent.
     */
    private void sendEvent(String eventName, WritableMap params) {
        this.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Adjusted by the addListener and removeListeners bridge methods that JS NativeEventEmitter
     * calls; no emit path in this class reads it.
     */
    private int listenerCount = 0;

    @ReactMethod
    public void addListener(String eventName) {
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        listenerCount -= count;
    }

    /**
     * Value convention used throughout this module: "200" for success, "100" for failure or
     * progress notices, "99" for onError; some keys carry free text instead.
     */
    public void triggerEvent(String key, String value) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        // Emitting without an active Catalyst instance would fail, so the event is logged and
        // dropped instead.
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            Log.w(TAG, "React context inactive, skip event: " + key);
            return;
        }
        try {
            WritableMap map = Arguments.createMap();
            map.putString("key", key);
            map.putString("value", value);
            sendEvent("EventReminder", map);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send event: " + key, e);
        }
    }

    public BlufiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    // 初始化 BlufiClient 并连接设备
    @ReactMethod
    public void connectToDevice(String deviceMac, Callback callback) {
        // Only one connection is kept: an earlier client is closed and nulled before the new one
        // replaces it.
        if (client != null) {
            // reset previous client
            safelyCloseClient("connectToDevice: reset existing client");
        }
        // Android's getRemoteDevice throws IllegalArgumentException for a malformed MAC string,
        // which then reaches the bridge before any client is created.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceMac);
        client = new BlufiClient(this.getReactApplicationContext(), device);
        client.setGattCallback(gattCallback);
        client.setBlufiCallback(blufiCallback);
        // Stored before connect so the first result callback, such as onGattPrepared,
        // onServicesDiscovered or a failed onConnectionStateChange, can complete it.
        this.currentCallback = callback;

        // Connect to the Bluetooth device
        client.setGattWriteTimeout(5000);
        // Returns at once; the outcome is reported only through gattCallback and blufiCallback,
        // and the 5000 ms write timeout set above surfaces as CODE_GATT_WRITE_TIMEOUT in onError.
        client.connect();
    }

    // 协商安全
    @ReactMethod
    public void negotiateSecurity(Callback callback) {
        // Each request method below follows the same pattern: park the callback, then fire the
        // client request; the matching blufiCallback handler later completes it.
        if (client != null) {
            this.currentCallback = callback;
            client.negotiateSecurity();
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 请求设备版本
    @ReactMethod
    public void requestDeviceVersion(Callback callback) {
        if (client != null) {
            this.currentCallback = callback;
            client.requestDeviceVersion();
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 请求设备扫描Wi-Fi
    @ReactMethod
    public void requestDeviceWifiScan(Callback callback) {
        if (client != null) {
            this.currentCallback = callback;
            client.requestDeviceWifiScan();
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 发送自定义数据
    @ReactMethod
    public void postCustomData(String customData, Callback callback) {
        if (client != null) {
            this.currentCallback = callback;
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            client.postCustomData(customData.getBytes());
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 请求设备状态
    @ReactMethod
    public void requestDeviceStatus(Callback callback) {
        if (client != null) {
            this.currentCallback = callback;
            client.requestDeviceStatus();
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 配置设备的Wi-Fi参数
    @ReactMethod
    public void configureDevice(String ssid, String password, Callback callback) {
        if (client != null) {
            this.currentCallback = callback;
            // Configures the device as a Wi-Fi station only; the outcome arrives in
            // onPostConfigureParams or onConfigureResult, and whichever runs first consumes the
            // callback.
            BlufiConfigureParams params = new BlufiConfigureParams();
            params.setOpMode(BlufiParameter.OP_MODE_STA);
            params.setStaSSIDBytes(ssid.getBytes());
            params.setStaPassword(password);
            client.configure(params);
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 请求关闭连接
    @ReactMethod
    public void requestCloseConnection(Callback callback) {
        if (client != null) {
            this.currentCallback = callback;
            // The callback is completed immediately with success rather than waiting for any
            // device reply, and the client stays non-null until a disconnect or closeClient clears
            // it.
            client.requestCloseConnection();
            triggerEvent("onConnectionClosed", "200");
            invokeCallback(null, "Connection closed successfully");
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    /**
     * Synchronized together with closeClient so the two cannot both close the same client; it also
     * runs from GATT callback threads.
     */
    private synchronized void safelyCloseClient(String reason) {
        Log.w(TAG, "safelyCloseClient: " + reason);
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close BlufiClient", e);
            } finally {
                // Nulling in finally means that even if close throws, later requests see "Client
                // not initialized" rather than a half-closed client.
                client = null;
            }
        }
    }
    // 关闭并清理BluetoothGatt和BlufiClient
    @ReactMethod
    public synchronized void closeClient(Callback callback) {
        // Unlike safelyCloseClient, a failure in close here is not caught, so it escapes before
        // the event and callback run.
        if (client != null) {
            this.currentCallback = callback;
            client.close();
            client = null;
            triggerEvent("onClientClosed", "200");
            invokeCallback(null, "Client closed successfully");
        } else {
            callback.invoke("Client not initialized", null);
        }
    }

    // 处理 BlufiCallback 回调
    BlufiCallback blufiCallback = new BlufiCallback() {
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            // Any missing service or characteristic disconnects and returns without touching the
            // pending callback; the disconnect then reaches onConnectionStateChange.
            if (service == null) {
                gatt.disconnect();
                triggerEvent("onGattPrepared", "100");
                return;
            }
            if (writeChar == null) {
                gatt.disconnect();
                triggerEvent("onGattPrepared", "100");
                return;
            }
            if (notifyChar == null) {
                gatt.disconnect();
                triggerEvent("onGattPrepared", "100");
                return;
            }
            triggerEvent("onGattPrepared", "200");
            // The connect callback is completed before the MTU request, so JS may send data while
            // the MTU change is still pending.
            invokeCallback(null, "GATT prepared");

            // A false return means the MTU request could not be started, so onMtuChanged will not
            // run for it.
            if (!gatt.requestMtu(512)) {
                triggerEvent("Request mtu failed 512", "100");
            }
        }

        @Override
        public void onError(BlufiClient client, int errCode) {
            triggerEvent("onError", "99");
            // A write timeout and any unlisted code close the client, while code 11 only emits a
            // retry notice; no branch completes the pending callback, which waits for a later
            // result or a newer request.
            if (errCode == CODE_GATT_WRITE_TIMEOUT) {
                triggerEvent("Gatt write timeout", "100");
                safelyCloseClient("Gatt write timeout");
            } else if (errCode == 11) {
                triggerEvent("Scan failed, please retry later", "100");
            } else {
                Log.w(TAG, "Unhandled blufi error code: " + errCode);
                safelyCloseClient("Unhandled error " + errCode);
            }
        }
        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            // Success yields (null, message) and failure yields (message with status, null), the
            // same error-first shape used by the other result handlers.
            invokeCallback(status == STATUS_SUCCESS ? null : "Security negotiation failed: " + status, status == STATUS_SUCCESS ? "Security negotiation successful" : null);
        }

        @Override
        public void onConfigureResult(BlufiClient client, int status) {
            invokeCallback(status == STATUS_SUCCESS ? null : "Configuration failed: " + status, status == STATUS_SUCCESS ? "Configuration successful" : null);
        }

        @Override
        public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
            // The response is read only when status is STATUS_SUCCESS, so a failed request never
            // reaches getVersionString.
            invokeCallback(status == STATUS_SUCCESS ? null : "Failed to get device version: " + status, status == STATUS_SUCCESS ? "Device version: " + response.getVersionString() : null);
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            if (status == STATUS_SUCCESS) {
                // Only the operating mode is reported, turned into text by getOpModeString.
                invokeCallback(null, getOpModeString(response.getOpMode()));
            } else {
                invokeCallback("Failed to get device status: " + status, null);
            }
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
            if (status == STATUS_SUCCESS) {
                WritableArray resultArray = Arguments.createArray();
                // Each network becomes {ssid, rssi}; with results [A at -40, B at -70], JS
                // receives [{ssid:"A",rssi:-40},{ssid:"B",rssi:-70}].
                for (BlufiScanResult result : results) {
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putString("ssid", result.getSsid());
                    resultMap.putInt("rssi", result.getRssi());
                    resultArray.pushMap(resultMap);
                }
                invokeCallback(null, resultArray);
            } else {
                invokeCallback("Failed to get device scan result: " + status, null);
            }
        }
        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            // Reported both as an event and through the callback, so JS can observe the outcome
            // even after the callback slot was taken by another request.
            if (status == STATUS_SUCCESS) {
                triggerEvent("onPostCustomDataResult", "200");
            } else {
                triggerEvent("onPostCustomDataResult", "Failed, status=" + status);
            }
            invokeCallback(status == STATUS_SUCCESS ? null : "Failed to send custom data: " + status, status == STATUS_SUCCESS ? "Custom data sent successfully" : null);
        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            // The event is sent before the callback, so a listener sees the outcome before the
            // configureDevice callback runs.
            if (status == STATUS_SUCCESS) {
                triggerEvent("onPostConfigureParams", "200");
                invokeCallback(null, "Post configure params complete");
            } else {
                triggerEvent("onPostConfigureParams", "Post configure params failed, code=" + status);
                invokeCallback("Post configure params failed, code=" + status, null);
            }
        }

        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            // Device-initiated data never touches the callback slot; the bytes are decoded with
            // the default charset and emitted as the event value.
            if (status == STATUS_SUCCESS && data != null) {
                triggerEvent("onReceiveCustomData", new String(data));
            } else {
                triggerEvent("onReceiveCustomData", "Failed to receive custom data: " + status);
            }
        }
    };

    // 处理 BluetoothGattCallback 回调
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The event keys embed the device address, so JS must match on prefixes such as
            // "Connected " rather than on fixed keys.
            String addr = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        triggerEvent(String.format("Connected %s", addr), "100");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The GATT is closed here and safelyCloseClient then closes the client
                        // too, leaving the module ready for a fresh connectToDevice.
                        gatt.close();

                        triggerEvent(String.format("Disconnected %s", addr), "100");
                        triggerEvent("onConnectionClosed", "Device disconnected");
                        safelyCloseClient("BluetoothGatt disconnected");
                        break;
                }
            } else {
                gatt.close();

                // Concatenated with no separators: status 8 and newState 0 give
                // "onConnectionStateChange" + addr + "80".
                triggerEvent("onConnectionStateChange" + addr + status + newState, "100");
                triggerEvent("onConnectionClosed", "Connection failed, status=" + status);
                // A failed connect completes the pending connectToDevice callback with an error
                // before the client is closed.
                invokeCallback("Connection failed, status=" + status, null);
                safelyCloseClient("Connection failed status=" + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                triggerEvent("Set mtu complete, mtu=" + mtu, "200");
            } else {
                if (client != null) {
                    // On failure the client is told to send packets of at most 20 bytes instead of
                    // relying on the requested MTU.
                    client.setPostPackageLengthLimit(20);
                }

                triggerEvent("Set mtu failed, mtu=" + mtu + ", status=" + status, "100");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a successful discovery this can complete the pending callback before
            // onGattPrepared, which then finds the slot empty.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                invokeCallback(null, "Services discovered");
            } else {
                gatt.disconnect();
                invokeCallback("Error discovering services", null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write disconnects, and onConnectionStateChange then tears down the client.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                triggerEvent("WriteChar error status " + status, "100");
            }
        }
    };

    // 回调管理
    private void invokeCallback(String error, Object result) {
        // Completes the pending callback once and clears it; results arriving with no pending
        // callback are silently dropped.
        if (currentCallback != null) {
            currentCallback.invoke(error, result);
            currentCallback = null;
        }
    }

    // 操作模式解析
    private String getOpModeString(int opMode) {
        // OP_MODE_STA and the literal values 2 and 3 map to fixed texts; any other value gives
        // "Unknown operation mode".
        switch (opMode) {
            case BlufiParameter.OP_MODE_STA:
                return "Station mode is currently enabled.";
            case 2:
                return "SoftAP mode is currently enabled";
            case 3:
                return "Station/SoftAP mode is currently enabled";
            default:
                return "Unknown operation mode";
        }
    }
}
