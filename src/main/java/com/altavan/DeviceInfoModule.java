/*
 * React Native native module that exposes device and app information to JavaScript through
 * promise-based methods. Most methods resolve straight from Build, PackageManager, Settings or
 * Locale and reject with code "ERROR" on an exception. getInstallChannel instead falls back to
 * "default". The OAID and Android ID go through static synchronous helpers that other native code
 * can call directly. These helpers cache their result in static fields shared by all instances, so
 * once a value is cached it is reused for the rest of the process.
 */
package com.altavan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@ReactModule(name="DeviceInfoModule")
public class DeviceInfoModule extends ReactContextBaseJavaModule {
    /**
     * Used by the bridge methods to reach the package manager, the package name and the
     * application context.
     */
    private final ReactApplicationContext reactContext;
    
    // OAID 缓存变量，只获取一次
    private static String cachedOaid = null;
    /**
     * cachedOaid above is set only when a valid OAID is obtained and otherwise stays null, so
     * later calls retry the SDK. cachedAndroidId holds the last Android ID read, or "" when the
     * system returned null.
     */
    private static String cachedAndroidId = null;
    
    public DeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

    }

    @Override
    public String getName() {
        // Must match the @ReactModule name, since JavaScript reaches the module under this string.
        return "DeviceInfoModule";
    }

    @ReactMethod
    public void getDeviceModel(Promise promise) {
        try {
            promise.resolve(Build.MODEL);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get device model: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getClientVersion(Promise promise) {
        try {
            PackageManager pm  = reactContext.getPackageManager();
            String packageName = reactContext.getPackageName();
            // Flag 0 requests only basic package info. If the manifest declares no versionName,
            // null is resolved.
            PackageInfo pi = pm.getPackageInfo(packageName,0);

            promise.resolve(pi.versionName);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get client version: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getPackageName(Promise promise) {
        try {
            promise.resolve(reactContext.getPackageName());
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get package name: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getVersionCode(Promise promise) {
        try {
            PackageManager pm  = reactContext.getPackageManager();
            String packageName = reactContext.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName,0);
            promise.resolve(pi.versionCode);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get version code: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getAndroidId(Promise promise) {
        try {
            promise.resolve(getAndroidIdSync(reactContext.getApplicationContext()));
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get Android ID: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getSysLocale(Promise promise) {
        try {
            // Uses the system resources, so this is the device's first preferred locale rather
            // than any app-level override. It is formatted as a BCP 47 tag such as "zh-CN".
            Locale systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            promise.resolve(systemLocale.toLanguageTag());
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get system locale: " + e.getMessage());
        }
    }
    
    @ReactMethod
    public void getCountryFromLocale(Promise promise) {
        try {
            Locale locale = Locale.getDefault();
            // Gives the country name in English; a default locale of zh_CN yields "China", and a
            // locale with no country yields "".
            promise.resolve(locale.getDisplayCountry(Locale.US));
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get country from locale: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getOAID(Promise promise) {
        try {
            AppLogger.info("other", "[getOAID] 方法开始");
            
            // 使用友盟SDK同步获取OAID
            String oaid = getOAIDSync(reactContext.getApplicationContext());
            AppLogger.info("other", "[getOAID] 方法结束，返回: " + oaid);
            promise.resolve(oaid);
        } catch (Exception e) {
            AppLogger.error("other", "[getOAID] 异常: " + e.getMessage(), e);
            promise.reject("ERROR", "Failed to get OAID: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getInstallChannel(Promise promise) {
        try {
            Context context = reactContext.getApplicationContext();
            String channel = ChannelReaderUtil.getChannel(context);
            // An empty or null channel and any exception both resolve to "default", so this
            // promise is never rejected.
            promise.resolve(TextUtils.isEmpty(channel) ? "default": channel);
        } catch (Exception e) {
            promise.resolve("default");
        }
    }

    /**
     * 同步获取 OAID（使用友盟 SDK），只获取一次，后续使用缓存
     * @param context Application Context
     * @return OAID 字符串，如果获取失败或为空则返回空字符串 ""
     */
    public static String getOAIDSync(Context context) {
        try {
            // 如果缓存存在、不为空且有效，直接返回缓存的值
            if (cachedOaid != null && !cachedOaid.isEmpty() && isValidOaid(cachedOaid)) {
                AppLogger.info("other", "[getOAIDSync] 从缓存返回 OAID: " + cachedOaid);
                return cachedOaid;
            }
            
            AppLogger.info("other", "[getOAIDSync] 缓存为空，调用友盟获取");
            
            // 友盟SDK通过回调返回OAID，这里等待回调结果
            final CountDownLatch latch = new CountDownLatch(1);
            final List<String> oaidResult = new ArrayList<>();
            
            UMConfigure.getOaid(context, new OnGetOaidListener() {
                @Override
                public void onGetOaid(String oaid) {
                    AppLogger.info("other", "[getOAIDSync] 友盟回调，OAID: " + oaid);
                    // Empty values are not recorded, so they end up as "" below, the same as a
                    // missing callback.
                    if (!TextUtils.isEmpty(oaid)) {
                        oaidResult.add(oaid);
                    }
                    latch.countDown();
                }
            });
            
            // 等待回调返回（最多等待1000毫秒）
            boolean timeout = !latch.await(1000, TimeUnit.MILLISECONDS);
            AppLogger.info("other", "[getOAIDSync] 等待结束，是否超时: " + timeout);
            
            String oaid = oaidResult.size() > 0 ? oaidResult.get(0) : "";
            
            // 验证 OAID 的有效性
            boolean isValid = isValidOaid(oaid);
            AppLogger.info("other", "[getOAIDSync] OAID验证结果: " + isValid + ", OAID: " + oaid);
            // Only a valid OAID is cached, so an invalid result leaves the cache unset and the
            // next call asks the SDK again.
            if (isValid) {
                // OAID 有效，只缓存一次
                cachedOaid = oaid;
                AppLogger.info("other", "[getOAIDSync] 成功获取有效 OAID: " + cachedOaid);
            } else {
                // OAID 无效（为空、全为0或全为-），返回空字符串，不缓存
                AppLogger.info("other", "[getOAIDSync] OAID无效，返回空字符串");
                return "";
            }
            
            return oaid;
            
        } catch (Exception e) {
            AppLogger.error("other", "[getOAIDSync] 异常: " + e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * 验证 OAID 是否有效
     * @param oaid OAID 字符串
     * @return true 如果 OAID 有效，false 如果 OAID 无效（为空、全为0或全为-）
     */
    private static boolean isValidOaid(String oaid) {
        // 如果为空，直接返回 false
        if (TextUtils.isEmpty(oaid)) {
            // Null and "" are rejected here. Below, matches must cover the whole string, so only
            // values made entirely of '0' and '-' are rejected. For example, "0-0" is rejected
            // while "a1-0" passes.
            return false;
        }
        
        // 如果全为 "0" 或 "-"，返回 false
        // 使用正则表达式：^[0-]+$ 表示只包含 0 和 - 字符的字符串
        return !oaid.matches("[0\\-]+");
    }

    /**
     * 获取缓存的 OAID（如果已获取）
     * @return OAID 字符串，如果未获取或无效则返回 null
     */
    public static String getCachedOAID() {
        // Returns null until getOAIDSync has cached a valid value, and never starts a lookup
        // itself.
        return cachedOaid;
    }
    
    /**
     * 同步获取 Android ID，只获取一次，后续使用缓存
     * @param context Application Context
     * @return Android ID 字符串，如果获取失败则返回空字符串
     */
    public static String getAndroidIdSync(Context context) {
        try {
            // 如果缓存存在且不为空，直接返回缓存的值
            if (cachedAndroidId != null && !cachedAndroidId.isEmpty()) {
                AppLogger.info("other", "[getAndroidIdSync] 从缓存返回 AndroidID: " + cachedAndroidId);
                return cachedAndroidId;
            }
            
            AppLogger.info("other", "[getAndroidIdSync] 缓存为空，获取 AndroidID");
            
            // 同步获取 AndroidID
            String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
            
            // 只缓存一次
            cachedAndroidId = androidId != null ? androidId : "";
            AppLogger.info("other", "[getAndroidIdSync] 成功获取 AndroidID: " + cachedAndroidId);
            
            return cachedAndroidId;
        } catch (Exception e) {
            AppLogger.error("other", "[getAndroidIdSync] 异常: " + e.getMessage(), e);
            // An exception yields "" and leaves the cache as it was.
            return "";
        }
    }
}
