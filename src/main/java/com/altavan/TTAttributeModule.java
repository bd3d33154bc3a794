/*
 * Lets JavaScript start attribution: the constructor hands the React context to TTAttributeHelper,
 * and init passes it the current activity. Failures, including having no activity, are logged
 * rather than thrown, so JS gets no error signal.
 */
package com.altavan;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TTAttributeModule extends ReactContextBaseJavaModule {
    public TTAttributeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        TTAttributeHelper.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return "TTAttributeModule";
    }

    @ReactMethod
    public void init() {
        try {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                TTAttributeHelper.initAttribution(activity);
            } else {
                AppLogger.error("attribute", "TTAttributeModule.init: currentActivity is null", null);
            }
        } catch (Exception e) {
            AppLogger.error("attribute", "TTAttributeModule.init failed", e);
        }
    }
}
