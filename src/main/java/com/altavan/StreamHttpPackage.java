/*
 * React Native package that gives React Native one new StreamHttpModule, wrapped in an immutable
 * single-element list, each time createNativeModules runs; it registers no view managers.
 */
package com.altavan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * StreamHttp Package
 * 用于管理 StreamHttp 相关的 Native Module
 */
public class StreamHttpPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new StreamHttpModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
