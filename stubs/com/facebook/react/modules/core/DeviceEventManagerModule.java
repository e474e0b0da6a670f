/*
 * Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JS side's
 * receiver of events that native code emits.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
