/*
 * Declares the JNI entry points for native image processing and loads opencv_java3 and native-lib
 * once, when the class is first initialised. Callers get a native handle from createOCVUtil, pass
 * it as m to the other methods, and release it with cleanOCVUtil. Mats are passed by their native
 * addresses.
 */
package com.obvetro.util;

import android.util.Log;

public class OCVUtil {
    static {
        // A load failure is only logged, so the class still initialises, and later native calls
        // throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("opencv_java3");
            System.loadLibrary("native-lib");   // 你的业务 so 库（需要确保这个库存在）
        } catch (UnsatisfiedLinkError e) {
            Log.e("OCVUtil", "加载 native 库失败", e);
        }
    }

    /**
     * 创建一个 native 侧 OCVUtil 对象实例
     * @return native 侧指针
     */
    public native long createOCVUtil();

    /**
     * 清理 native 侧 OCVUtil 对象
     */
    public native void cleanOCVUtil(long m);

    /**
     * 处理 OpenCV Mat
     * @param matAddr OpenCV Mat 的内存地址
     * @param m native 侧 OCVUtil 指针
     * @return 结果数组
     */
    public native Object[] getTransformedImageArray(long matAddr, boolean isPerspective, int orientation, long m);
    /**
     * 根据图片路径处理
     */
    public native Object[] getTransformedImageArrayByPath(String originPath, boolean isPerspective, int orientation, long m);

    public native void transformTs(long m, long outMatAddr, long srcMatAddr, Object[] rect);
    public native void cutRect(long m, long outMatAddr, long srcMatAddr, Object[] rect);
}
