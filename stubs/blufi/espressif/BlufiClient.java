/*
 * Stand-in for Espressif's BluFi library and for the device at the other end of the link, neither of
 * which can be had here. The link goes through Android's Bluetooth API: connect() opens a GATT
 * connection, finds the BluFi service (0xFFFF, write characteristic 0xFF01, notify characteristic
 * 0xFF02) and hands every GATT event on to the app's gatt callback. Each request is written to 0xFF01
 * as one frame (its type, then its data), split into packets no longer than the post package length
 * limit, each led by a byte that tells whether more packets follow. Once the device has a whole
 * frame it answers as a BluFi device would, from what it was given: the op mode configured, the
 * custom data sent (echoed back), the Wi-Fi networks around it (the phone's WifiManager scan).
 */
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlufiClient {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final String DEVICE_VERSION = "1.0";

    private static final int NEGOTIATE_SECURITY = 0;
    private static final int DEVICE_VERSION_REQUEST = 1;
    private static final int WIFI_SCAN = 2;
    private static final int CUSTOM_DATA = 3;
    private static final int DEVICE_STATUS = 4;
    private static final int CONFIGURE = 5;
    private static final int CLOSE_CONNECTION = 6;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable writeTimeout = () -> this.blufiCallback.onError(this, BlufiCallback.CODE_GATT_WRITE_TIMEOUT);
    private BluetoothGattCallback gattCallback;
    private BlufiCallback blufiCallback;
    private long gattWriteTimeout;
    private int postPackageLengthLimit;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;

    // The device's side of the link.
    private final ByteArrayOutputStream deviceFrame = new ByteArrayOutputStream();
    private int deviceOpMode;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        this.gattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        this.blufiCallback = callback;
    }

    /** Milliseconds a written packet may wait for its acknowledgement; 0 waits for ever. */
    public void setGattWriteTimeout(long timeout) {
        this.gattWriteTimeout = timeout;
    }

    /** Bytes one written packet may hold; 0 or less sends each request in one packet. */
    public void setPostPackageLengthLimit(int lengthLimit) {
        this.postPackageLengthLimit = lengthLimit;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, linkCallback, BluetoothDevice.TRANSPORT_LE);
        gatt.connect();
    }

    public void negotiateSecurity() {
        // Only an empty request is sent, and the simulated device reports success at once. The
        // BluFi library instead runs a key exchange with the device and encrypts later frames.
        post(NEGOTIATE_SECURITY, new byte[0]);
    }

    public void requestDeviceVersion() {
        post(DEVICE_VERSION_REQUEST, new byte[0]);
    }

    public void requestDeviceWifiScan() {
        post(WIFI_SCAN, new byte[0]);
    }

    public void postCustomData(byte[] data) {
        post(CUSTOM_DATA, data);
    }

    public void requestDeviceStatus() {
        post(DEVICE_STATUS, new byte[0]);
    }

    public void configure(BlufiConfigureParams params) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(params.getOpMode());
        data.writeBytes(params.getStaSSIDBytes());
        data.write(0);
        data.writeBytes(params.getStaPassword().getBytes());
        post(CONFIGURE, data.toByteArray());
    }

    public void requestCloseConnection() {
        post(CLOSE_CONNECTION, new byte[0]);
    }

    /** Releases the GATT connection; no GATT event of it is handed on after this. */
    public void close() {
        handler.removeCallbacks(writeTimeout);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private void post(int type, byte[] data) {
        // Frames here hold only a type byte and the data, behind a more-packets byte. BluFi frames
        // also carry frame control, a sequence number, a data length and an optional checksum.
        byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) type;
        System.arraycopy(data, 0, frame, 1, data.length);
        int chunk = postPackageLengthLimit > 1 ? postPackageLengthLimit - 1 : frame.length;
        for (int offset = 0; offset < frame.length; offset += chunk) {
            int end = Math.min(frame.length, offset + chunk);
            byte[] packet = new byte[end - offset + 1];
            packet[0] = (byte) (end < frame.length ? 1 : 0);
            System.arraycopy(frame, offset, packet, 1, end - offset);
            if (gattWriteTimeout > 0) {
                handler.postDelayed(writeTimeout, gattWriteTimeout);
            }
            if (gatt == null || writeChar == null || !writeChar.setValue(packet)
                    || !gatt.writeCharacteristic(writeChar)) {
                handler.removeCallbacks(writeTimeout);
                blufiCallback.onError(this, BluetoothGatt.GATT_FAILURE);
                return;
            }
        }
    }

    private final BluetoothGattCallback linkCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            gattCallback.onConnectionStateChange(g, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            gattCallback.onServicesDiscovered(g, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = g.getService(SERVICE_UUID);
            writeChar = service == null ? null : service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyChar = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            blufiCallback.onGattPrepared(BlufiClient.this, g, service, writeChar, notifyChar);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            gattCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.removeCallbacks(writeTimeout);
            gattCallback.onCharacteristicWrite(g, characteristic, status);
            // Answers come straight from the write acknowledgement, whereas a BluFi device answers
            // through notifications on 0xFF02. No notification is ever enabled here.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(WRITE_UUID)) {
                deviceReceive(g, characteristic.getValue());
            }
        }
    };

    /** The device: gathers the packets of a frame, then answers it. */
    private void deviceReceive(BluetoothGatt g, byte[] packet) {
        deviceFrame.write(packet, 1, packet.length - 1);
        if (packet[0] != 0) {
            return;
        }
        byte[] frame = deviceFrame.toByteArray();
        deviceFrame.reset();
        byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
        switch (frame[0]) {
            case NEGOTIATE_SECURITY:
                blufiCallback.onNegotiateSecurityResult(this, BlufiCallback.STATUS_SUCCESS);
                break;
            case DEVICE_VERSION_REQUEST:
                blufiCallback.onDeviceVersionResponse(this, BlufiCallback.STATUS_SUCCESS,
                        new BlufiVersionResponse(DEVICE_VERSION));
                break;
            case WIFI_SCAN:
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<BlufiScanResult> results = new ArrayList<>();
                for (ScanResult result : wifi.getScanResults()) {
                    results.add(new BlufiScanResult(result.SSID, result.level));
                }
                blufiCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results);
                break;
            case CUSTOM_DATA:
                blufiCallback.onPostCustomDataResult(this, BlufiCallback.STATUS_SUCCESS, data);
                blufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data);
                break;
            case DEVICE_STATUS:
                blufiCallback.onDeviceStatusResponse(this, BlufiCallback.STATUS_SUCCESS,
                        new BlufiStatusResponse(deviceOpMode));
                break;
            case CONFIGURE:
                deviceOpMode = data[0];
                blufiCallback.onPostConfigureParams(this, BlufiCallback.STATUS_SUCCESS);
                break;
            case CLOSE_CONNECTION:
                g.disconnect();
                break;
        }
    }
}
