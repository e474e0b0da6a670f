/*
 * Hands React Native one BlufiModule built on the given React context; it is the only native
 * module this package registers.
 */
package link.yuzha.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers BlufiModule with React Native. */
public class BlufiPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new BlufiModule(reactContext));
    }
}
