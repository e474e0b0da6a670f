/*
 * Stand-in for React Native's ReactPackage (react-android can't run on this JVM): the host asks a
 * package for the native modules it hands to JS.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
