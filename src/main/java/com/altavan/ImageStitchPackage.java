/*
 * React Native package for ImageStitchModule; each createNativeModules call builds a new list
 * holding one new ImageStitchModule for the given context, and it contributes no view managers.
 */
package com.altavan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片拼接 Package
 * 用于管理 ImageStitch 相关的 Native Module
 */
public class ImageStitchPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList<>();
        modules.add(new ImageStitchModule(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
