/*
 * Stand-in for React Native's ReactApplicationContext: the Android context a native module runs in,
 * and the way to the JS side. The host attaches the JS side's event emitter; until it does, or after
 * it detaches it, no JS instance is active.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The host's part: the JS side that receives emitted events, or null when JS is gone. */
    public void attachJS(DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter) {
        this.jsEventEmitter = jsEventEmitter;
    }

    public boolean hasActiveCatalystInstance() {
        return jsEventEmitter != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsEventEmitter == null) {
            throw new IllegalStateException("No active JS instance");
        }
        // Unlike React Native, which proxies any JS module interface, this returns only the
        // attached emitter, so other interfaces throw ClassCastException.
        return jsInterface.cast(jsEventEmitter);
    }
}
