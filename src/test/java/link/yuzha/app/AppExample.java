/*
 * Runs the whole app once under Robolectric, with printed output and no assertions. It starts
 * PrivacyActivity from the package's launch intent, sets up a simulated Bluetooth device and a
 * Wi-Fi scan, then calls every bridge method of BlufiModule in the order a real session would use.
 * Its static helpers are shared with BlufiModuleTest, so a change to the device they offer or to
 * the module lookup changes both. offerDevice must run before connectToDevice, because the service
 * only appears when a GATT connection is opened.
 */
package link.yuzha.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its hosts would: Android starts the launcher activity, a BluFi device offers its
 * GATT service and sees a few Wi-Fi networks, and the JS side gets BlufiModule from BlufiPackage and
 * calls each of its methods, printing every answer and event.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * This is the service UUID that offerDevice gives the device and that BlufiClient looks for
     * when services are discovered.
     */
    static final UUID BLUFI_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    /** A device at this address that offers the given GATT service, with BluFi's characteristics. */
    static void offerDevice(String address, UUID serviceUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // BlufiClient writes every request to 0xFF01; it only looks up 0xFF02 and never writes to
        // it.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // The service is added by an interceptor that runs when a GATT connection to this address
        // is opened, so every later connection discovers it.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
    }

    /** The Wi-Fi networks around, as ssid and rssi pairs. */
    static void offerNetworks(Object... ssidAndRssi) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments must come in pairs. An odd count makes i + 1 run past the end and throw, and a
        // wrong type in a slot fails the cast. For example, ("Tank", -40, "Shop", -77) gives two
        // results in that order.
        for (int i = 0; i < ssidAndRssi.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = (String) ssidAndRssi[i];
            result.level = (Integer) ssidAndRssi[i + 1];
            results.add(result);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The results are set on the application's WifiManager, which is where BlufiClient reads
        // them when the device is asked to scan.
        shadowOf(wifi).setScanResults(results);
    }

    /** The module that BlufiPackage hands to React Native under the name "BlufiModule". */
    static BlufiModule blufiModule(ReactApplicationContext reactContext) {
        // The module is found by getName() rather than by position, so the package may return
        // other modules too; if none is named BlufiModule, the run fails.
        for (NativeModule module : new BlufiPackage().createNativeModules(reactContext)) {
            if (module.getName().equals("BlufiModule")) {
                return (BlufiModule) module;
            }
        }
        throw new AssertionError("BlufiPackage has no BlufiModule");
    }

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its layout and click
        // handlers exist before anything else runs.
        Activity screen = Robolectric.buildActivity(PrivacyActivity.class, launch).setup().get();
        System.out.println("Started " + screen.getComponentName().getClassName());

        String mac = "24:0A:C4:00:00:01";
        offerDevice(mac, BLUFI_SERVICE);
        offerNetworks("Aquarium-Home", -48, "Neighbour", -71, "Cafe", -83);

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // Events the module sends to JS reach this listener as a name and its data, which are
        // printed.
        reactContext.attachJS((name, data) -> System.out.println("event " + name + " " + data));
        BlufiModule blufi = blufiModule(reactContext);
        Callback answer = args -> System.out.println("answer " + Arrays.toString(args));

        // Connect comes first, because every later request answers "Client not initialized"
        // without a client. Close comes last.
        blufi.connectToDevice(mac, answer);
        blufi.negotiateSecurity(answer);
        blufi.requestDeviceVersion(answer);
        blufi.requestDeviceWifiScan(answer);
        blufi.configureDevice("Aquarium-Home", "secret", answer);
        blufi.requestDeviceStatus(answer);
        blufi.postCustomData("{\"light\":\"on\"}", answer);
        blufi.requestCloseConnection(answer);
    }
}
