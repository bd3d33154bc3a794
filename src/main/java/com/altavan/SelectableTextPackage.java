/*
 * Supplies two view managers, SelectableTextManager and SelectableTextWithHandlesManager, and no
 * native modules. Arrays.asList returns a fixed-size list, so callers cannot add to it.
 */
package com.altavan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectableTextPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new SelectableTextManager(), new SelectableTextWithHandlesManager());
    }
}
