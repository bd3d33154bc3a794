/*
 * Sets up the BDConvert attribution SDK from an Activity. Its lifecycle callback logs every
 * outcome and forwards init success and event-send success to JavaScript as device events. Custom
 * callbacks supply the OAID, fetched through UMConfigure, and the Android ID, both read through
 * the application context captured here. Events reach JavaScript only after setReactContext has
 * stored a context with an active catalyst instance; events raised before that, or with no active
 * instance, are dropped.
 */
package com.altavan;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.umeng.commonsdk.UMConfigure;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class TTAttributeHelper {
    /**
     * Static and shared by all callers; null until setReactContext runs, so early events are
     * discarded.
     */
    private static ReactApplicationContext reactContext;

    static void sendEvent(String eventName, WritableMap params) {
        emitEvent(eventName, params);
    }

    public static void initAttribution(Activity activity) {
        Context appContext = activity.getApplicationContext();

        BDConvertConfig convertConfig = new BDConvertConfig();
        convertConfig.setLifecycleCallback(new BDConvertLifecycleCallback() {
            @Override
            public void onEventSendFailure(String eventName, int code, String msg, Throwable throwable) {
                AppLogger.error("attribute", "onEventSendFailure: " + eventName + "-" + code + " " + msg, throwable);
            }

            @Override
            public void onEventSendSuccess(String eventName, String requestId) {
                AppLogger.info("attribute", "onEventSendSuccess: " + eventName + "-" + requestId);
                WritableMap successParams = Arguments.createMap();
                successParams.putString("eventName", eventName);
                successParams.putString("requestId", requestId);
                // JavaScript receives eventName and requestId under TTAttributeEventSuccess; init
                // success is sent as TTAttributeInitSuccess with null params.
                sendEvent("TTAttributeEventSuccess", successParams);
            }

            @Override
            public void onInitFailure(int code, Throwable throwable) {
                AppLogger.error("attribute", "onInitFailure: " + code, throwable);
            }

            @Override
            public void onInitSuccess() {
                AppLogger.info("attribute", "onInitSuccess");
                sendEvent("TTAttributeInitSuccess", null);
            }

            @Override
            public void onOtherError(int code, Throwable throwable) {
                AppLogger.error("attribute", "onOtherError: " + code, throwable);
            }
        });
        // Launch events are sent automatically and SDK logging, play sessions and OAID collection
        // are enabled before init.
        convertConfig.setAutoSendLaunchEvent(true);
        convertConfig.setEnableLog(true);
        convertConfig.setPlaySessionEnable(true);
        convertConfig.setEnableOAID(true);

        convertConfig.setCustomOaidCallback(() -> {
            // The one-element array lets OaidListener write a result that this lambda reads after
            // waiting; it starts as "" so a missing id returns an empty string.
            final String[] oaidHolder = {""};
            CountDownLatch latch = new CountDownLatch(1);
            UMConfigure.getOaid(appContext, new OaidListener(oaidHolder, latch));
            try {
                // The calling thread blocks for up to 1000 ms; on timeout or interruption the code
                // continues and returns whatever the holder has, usually "".
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            AppLogger.info("attribute", "oaid: " + oaidHolder[0]);
            return oaidHolder[0];
        });

        convertConfig.setCustomAndroidIDCallback(() -> {
            String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null Android ID is turned into "" so the SDK always receives a string.
            if (androidId == null) {
                androidId = "";
            }
            AppLogger.info("attribute", "androidId: " + androidId);
            return androidId;
        });

        BDConvert.INSTANCE.init(appContext, convertConfig, activity);
    }

    private static void emitEvent(String eventName, WritableMap params) {
        ReactContext context = reactContext;
        // A null context or one without an active catalyst instance drops the event instead of
        // failing.
        if (context != null && context.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    public static void setReactContext(ReactApplicationContext context) {
        // The context should be set before events are expected; it stays until replaced.
        reactContext = context;
    }
}
