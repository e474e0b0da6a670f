/*
 * Checks BlufiModule's bridge behaviour against a simulated BluFi device over Robolectric's
 * Bluetooth shadows. Each test gets a fresh React context: its JS events are recorded as strings
 * in events, and its callback answers are recorded as argument lists in answers. Most tests call
 * connect() first, which offers the device, connects and clears both lists, so the assertions see
 * only what the request under test produced. Answers are (error, result) pairs, where a null first
 * element means success. Some tests call the module's blufiCallback or gattCallback directly, to
 * inject device events that the simulated link would not produce by itself.
 */
package link.yuzha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import blufi.espressif.BlufiCallback;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BlufiModuleTest {
    private static final String MAC = "24:0A:C4:00:00:01";
    /**
     * Each entry is the event name, a space and its data's toString, as in "EventReminder
     * {key=onGattPrepared, value=200}".
     */
    private final List<String> events = new ArrayList<>();
    private final List<List<Object>> answers = new ArrayList<>();
    /**
     * Arrays.asList keeps nulls, so a success answer compares equal to Arrays.asList(null, text).
     */
    private final Callback answer = args -> answers.add(Arrays.asList(args));
    private ReactApplicationContext reactContext;
    private BlufiModule blufi;

    @Before
    public void setUp() {
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.attachJS((name, data) -> events.add(name + " " + data));
        // The module is taken through BlufiPackage, as React Native would take it, so every test
        // also covers its registration.
        blufi = AppExample.blufiModule(reactContext);
    }

    private List<Object> lastAnswer() {
        // Throws when nothing has answered yet, which fails the test instead of letting it pass
        // silently.
        return answers.get(answers.size() - 1);
    }

    private void connect() {
        AppExample.offerDevice(MAC, AppExample.BLUFI_SERVICE);
        blufi.connectToDevice(MAC, answer);
        // Clearing here keeps the connection's own events and its "Services discovered" answer out
        // of the test that follows.
        events.clear();
        answers.clear();
    }

    private BluetoothGatt gatt() {
        // The last GATT in the list is the one opened by the most recent connectToDevice on this
        // address.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private void assertNotInitialized() {
        // Any request shows whether a client is still held. The version request is used because
        // the device keeps no state for it.
        blufi.requestDeviceVersion(answer);
        assertEquals(Arrays.asList("Client not initialized", null), lastAnswer());
    }

    @Test
    public void packageRegistersTheModuleWithItsJsMethods() throws Exception {
        assertEquals("BlufiModule", blufi.getName());
        for (String name : new String[] {"addListener", "removeListeners", "connectToDevice", "negotiateSecurity",
                "requestDeviceVersion", "requestDeviceWifiScan", "postCustomData", "requestDeviceStatus",
                "configureDevice", "requestCloseConnection", "closeClient"}) {
            // getMethods lists only public methods, so each JS-callable name must be public and
            // carry @ReactMethod.
            assertTrue(name, Arrays.stream(BlufiModule.class.getMethods())
                    .anyMatch(method -> method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)));
        }
    }

    @Test
    public void connectPreparesTheBlufiServiceAndRaisesTheMtu() {
        AppExample.offerDevice(MAC, AppExample.BLUFI_SERVICE);
        blufi.connectToDevice(MAC, answer);
        // The connect callback answers exactly once, after service discovery. The events must come
        // in exactly this order: link up, GATT prepared, then the MTU result of 512.
        assertEquals(Arrays.asList(Arrays.asList(null, "Services discovered")), answers);
        assertEquals(Arrays.asList(
                "EventReminder {key=Connected " + MAC + ", value=100}",
                "EventReminder {key=onGattPrepared, value=200}",
                "EventReminder {key=Set mtu complete, mtu=512, value=200}"), events);
    }

    @Test
    public void deviceWithoutBlufiServiceIsDisconnected() {
        // A service other than BluFi's makes BlufiClient hand onGattPrepared a null service. The
        // module is expected to report 100 and drop the client.
        AppExample.offerDevice(MAC, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        blufi.connectToDevice(MAC, answer);
        assertTrue(events.contains("EventReminder {key=onGattPrepared, value=100}"));
        assertTrue(events.contains("EventReminder {key=onConnectionClosed, value=Device disconnected}"));
        assertNotInitialized();
    }

    @Test
    public void negotiateSecurityAnswersSuccess() {
        connect();
        blufi.negotiateSecurity(answer);
        assertEquals(Arrays.asList(null, "Security negotiation successful"), lastAnswer());
    }

    @Test
    public void requestDeviceVersionAnswersTheVersion() {
        connect();
        blufi.requestDeviceVersion(answer);
        // The version "1.0" is the fixed DEVICE_VERSION that BlufiClient answers with.
        assertEquals(Arrays.asList(null, "Device version: 1.0"), lastAnswer());
    }

    @Test
    public void wifiScanListsEachNetworkTheDeviceSees() {
        // The networks must be offered before the scan is requested, because the device reads the
        // phone's scan at request time.
        AppExample.offerNetworks("Tank", -40, "Shop", -77);
        connect();
        blufi.requestDeviceWifiScan(answer);
        // Only the result half is checked, through its toString: a list of ssid and rssi maps in
        // scan order.
        assertEquals("[{ssid=Tank, rssi=-40}, {ssid=Shop, rssi=-77}]", String.valueOf(lastAnswer().get(1)));
    }

    @Test
    public void configureSetsTheOpModeThatStatusReports() {
        connect();
        blufi.requestDeviceStatus(answer);
        // Before any configure, the device's op mode is still 0, which the module reports as
        // unknown.
        assertEquals(Arrays.asList(null, "Unknown operation mode"), lastAnswer());
        // The device keeps the op mode it was configured with, so the next status request reports
        // station mode.
        blufi.configureDevice("Tank", "secret", answer);
        assertEquals(Arrays.asList(null, "Post configure params complete"), lastAnswer());
        assertEquals(Arrays.asList("EventReminder {key=onPostConfigureParams, value=200}"), events);
        blufi.requestDeviceStatus(answer);
        assertEquals(Arrays.asList(null, "Station mode is currently enabled."), lastAnswer());
    }

    @Test
    public void customDataIsSentAndWhatTheDeviceSendsBackArrives() {
        connect();
        blufi.postCustomData("feed:2", answer);
        assertEquals(Arrays.asList(null, "Custom data sent successfully"), lastAnswer());
        // The device echoes custom data back, so one post gives a result event and then a
        // received-data event, in that order.
        assertEquals(Arrays.asList("EventReminder {key=onPostCustomDataResult, value=200}",
                "EventReminder {key=onReceiveCustomData, value=feed:2}"), events);
    }

    @Test
    public void customDataPushedDuringARequestLeavesItsAnswerAlone() {
        connect();
        // Swapping in an empty callback hides the status request's write acknowledgement from
        // BlufiClient, so the request stays pending. The original callback is kept to acknowledge
        // it later.
        ShadowBluetoothGatt link = shadowOf(gatt());
        BluetoothGattCallback device = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {});
        blufi.requestDeviceStatus(answer);
        // Custom data pushed while the status request is pending must become an event only, and
        // must not use up that request's callback.
        blufi.blufiCallback.onReceiveCustomData(null, BlufiCallback.STATUS_SUCCESS, "feed:2".getBytes());
        assertEquals(Arrays.asList("EventReminder {key=onReceiveCustomData, value=feed:2}"), events);
        assertTrue(answers.isEmpty());
        // Acknowledging the held write lets the device answer the status request. The test expects
        // that answer to reach the status callback alone.
        device.onCharacteristicWrite(gatt(), gatt().getService(AppExample.BLUFI_SERVICE).getCharacteristic(
                UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")), BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList(Arrays.asList(null, "Unknown operation mode")), answers);
    }

    @Test
    public void mtuFailureFallsBackToTwentyBytePackets() {
        connect();
        // The MTU failure is injected straight into the module's gatt callback. The 257 in the
        // expected event is the value of BluetoothGatt.GATT_FAILURE.
        blufi.gattCallback.onMtuChanged(gatt(), 512, BluetoothGatt.GATT_FAILURE);
        assertEquals("EventReminder {key=Set mtu failed, mtu=512, status=257, value=100}", events.get(0));
        // The frame is 55 bytes: one type byte plus 54 characters. With a limit of 20, each packet
        // holds a marker byte and up to 19 frame bytes, so the frame goes as packets of 20, 20 and
        // 18 bytes. Only the last packet is checked.
        String text = "a schedule that needs more than one twenty-byte packet";
        blufi.postCustomData(text, answer);
        ShadowBluetoothGatt link = shadowOf(gatt());
        assertTrue(link.getLatestWrittenBytes().length <= 20);
        // The echo arriving whole shows the device joined the packets back into one frame.
        assertEquals("EventReminder {key=onReceiveCustomData, value=" + text + "}", events.get(events.size() - 1));
    }

    @Test
    public void requestCloseConnectionEndsTheLink() {
        connect();
        blufi.requestCloseConnection(answer);
        // A stray security result after the close must not produce a second answer, because the
        // client is gone.
        blufi.blufiCallback.onNegotiateSecurityResult(null, BlufiCallback.STATUS_SUCCESS);
        assertEquals(Arrays.asList(Arrays.asList(null, "Connection closed successfully")), answers);
        assertEquals(Arrays.asList("EventReminder {key=Disconnected " + MAC + ", value=100}",
                "EventReminder {key=onConnectionClosed, value=Device disconnected}",
                "EventReminder {key=onConnectionClosed, value=200}"), events);
        assertNotInitialized();
    }

    @Test
    public void closeClientClosesTheGatt() {
        connect();
        blufi.closeClient(answer);
        blufi.blufiCallback.onNegotiateSecurityResult(null, BlufiCallback.STATUS_SUCCESS);
        assertEquals(Arrays.asList(Arrays.asList(null, "Client closed successfully")), answers);
        assertEquals(Arrays.asList("EventReminder {key=onClientClosed, value=200}"), events);
        // isClosed shows the module called BlufiClient.close(), which closes the GATT.
        assertTrue(shadowOf(gatt()).isClosed());
        assertNotInitialized();
    }

    @Test
    public void droppedOrFailedLinkClearsTheClient() {
        connect();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // A disconnect reported by the link, with no request pending, must still drop the client.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(events.contains("EventReminder {key=onConnectionClosed, value=Device disconnected}"));
        assertNotInitialized();

        String away = "24:0A:C4:00:00:02";
        // This second address has no offered service. The failure is simulated with status 133,
        // which is expected unchanged in both the event and the answer.
        blufi.connectToDevice(away, answer);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(away))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(events.contains("EventReminder {key=onConnectionClosed, value=Connection failed, status=133}"));
        // The failed connect answers its callback with the error, so the callback is not left
        // pending.
        assertEquals(Arrays.asList("Connection failed, status=133", null), lastAnswer());
        assertNotInitialized();
    }

    @Test
    public void everyRequestBeforeConnectIsNotInitialized() {
        blufi.negotiateSecurity(answer);
        blufi.requestDeviceVersion(answer);
        blufi.requestDeviceWifiScan(answer);
        blufi.postCustomData("x", answer);
        blufi.requestDeviceStatus(answer);
        blufi.configureDevice("Tank", "secret", answer);
        blufi.requestCloseConnection(answer);
        blufi.closeClient(answer);
        // Eight calls give eight answers: each method answers exactly once with the error, and
        // none of them throws.
        assertEquals(8, answers.size());
        for (List<Object> each : answers) {
            assertEquals(Arrays.asList("Client not initialized", null), each);
        }
    }

    @Test
    public void eventsWithoutJsAreDroppedAndLogged() {
        // With no JS attached, events cannot be delivered, so they are expected in the log under
        // the BlufiModule tag instead.
        reactContext.attachJS(null);
        connect();
        assertTrue(events.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("BlufiModule").stream()
                .anyMatch(log -> log.msg.equals("React context inactive, skip event: onGattPrepared")));
    }

    @Test
    public void onlyErrorElevenKeepsTheClient() {
        connect();
        // Error 11 is expected to keep the client and raise a generic onError event with 99, then
        // a retry message with 100. The next request still succeeds.
        blufi.blufiCallback.onError(null, 11);
        assertEquals(Arrays.asList("EventReminder {key=onError, value=99}",
                "EventReminder {key=Scan failed, please retry later, value=100}"), events);
        blufi.negotiateSecurity(answer);
        assertEquals(Arrays.asList(null, "Security negotiation successful"), lastAnswer());

        // The write-timeout code drops the client, like every code other than 11 checked here.
        blufi.blufiCallback.onError(null, -4000);
        assertTrue(events.contains("EventReminder {key=Gatt write timeout, value=100}"));
        assertNotInitialized();

        connect();
        // Error 5 raises only the generic event, with no message, and still drops the client.
        blufi.blufiCallback.onError(null, 5);
        assertEquals(Arrays.asList("EventReminder {key=onError, value=99}"), events);
        assertNotInitialized();
    }
}
