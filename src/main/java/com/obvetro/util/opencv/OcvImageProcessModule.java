package com.obvetro.util.opencv;

import android.media.ExifInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.obvetro.util.OCVUtil;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

@ReactModule(name = OcvImageProcessModule.NAME)
public class OcvImageProcessModule extends ReactContextBaseJavaModule {
    public static final String NAME = "OcvImageProcessModule";
    /**
     * Building the module touches OCVUtil, which triggers its native library loading. The Java
     * object holds no native handle itself.
     */
    private final OCVUtil ocvUtil = new OCVUtil();

    public OcvImageProcessModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void detectDocumentPoints(String imagePath, Promise promise) {
        if (imagePath == null || imagePath.isEmpty()) {
            promise.reject("ERROR", "imagePath 为空");
            return;
        }

        Mat src = null;
        // 0L means no handle was created, which lets finally skip cleanOCVUtil when creation
        // failed or threw.
        long nativeOcvUtilPtr = 0L;
        try {
            String normalizedPath = normalizePath(imagePath);
            nativeOcvUtilPtr = ocvUtil.createOCVUtil();
            if (nativeOcvUtilPtr == 0L) {
                throw new IllegalStateException("createOCVUtil 返回 0");
            }

            src = Imgcodecs.imread(normalizedPath);
            // Throwing here sends the error through the catch to the promise, and finally still
            // releases anything already created.
            if (src == null || src.empty()) {
                throw new IllegalStateException("读取图片失败: " + normalizedPath);
            }

            getExifRotate(normalizedPath);

            Object[] result = ocvUtil.getTransformedImageArray(
                    src.nativeObj,
                    false,
                    0,
                    nativeOcvUtilPtr
            );

            WritableArray pointsArray = Arguments.createArray();
            // Only the first four entries are read, and any entry that is not a double[] with at
            // least two values is skipped. For example, if the second of four entries is null,
            // only 3 points are returned.
            if (result != null) {
                int pointCount = Math.min(4, result.length);
                for (int i = 0; i < pointCount; i++) {
                    Object item = result[i];
                    if (item instanceof double[]) {
                        double[] xy = (double[]) item;
                        if (xy.length >= 2) {
                            WritableMap pointMap = Arguments.createMap();
                            pointMap.putDouble("x", xy[0]);
                            pointMap.putDouble("y", xy[1]);
                            pointsArray.pushMap(pointMap);
                        }
                    }
                }
            }

            WritableMap resultMap = Arguments.createMap();
            resultMap.putArray("points", pointsArray);
            // These are the same two values that cropAndTransform passes to buildScaledCorners as
            // the image size. Sending them back unchanged as frameWidth and frameHeight therefore
            // gives a scale of 1.
            resultMap.putInt("frameWidth", src.width());
            resultMap.putInt("frameHeight", src.height());
            promise.resolve(resultMap);
        } catch (Exception e) {
            promise.reject("ERROR", "detectDocumentPoints 失败: " + e.getMessage(), e);
        } finally {
            releaseMat(src);
            // Cleanup exceptions are swallowed so that they cannot replace the promise outcome
            // already settled in try or catch.
            if (nativeOcvUtilPtr != 0L) {
                try {
                    ocvUtil.cleanOCVUtil(nativeOcvUtilPtr);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @ReactMethod
    public void cropAndTransform(
            String imagePath,
            ReadableArray pointsArray,
            int frameWidth,
            int frameHeight,
            String outputPath,
            Promise promise
    ) {
        if (imagePath == null || imagePath.isEmpty()) {
            promise.reject("ERROR", "imagePath 为空");
            return;
        }
        if (outputPath == null || outputPath.isEmpty()) {
            promise.reject("ERROR", "outputPath 为空");
            return;
        }
        // Only the first four points are used; any extra points are ignored.
        if (pointsArray == null || pointsArray.size() < 4) {
            promise.reject("ERROR", "points 至少需要 4 个角点");
            return;
        }

        Mat ori = null;
        Mat temp = null;
        Mat result = null;
        long nativeOcvUtilPtr = 0L;
        try {
            String normalizedInputPath = normalizePath(imagePath);
            String normalizedOutputPath = normalizePath(outputPath);
            nativeOcvUtilPtr = ocvUtil.createOCVUtil();
            if (nativeOcvUtilPtr == 0L) {
                throw new IllegalStateException("createOCVUtil 返回 0");
            }

            ori = Imgcodecs.imread(normalizedInputPath);
            if (ori == null || ori.empty()) {
                throw new IllegalStateException("读取图片失败: " + normalizedInputPath);
            }

            Object[] rect = buildScaledCorners(
                    pointsArray,
                    frameWidth,
                    frameHeight,
                    ori.width(),
                    ori.height()
            );

            temp = new Mat();
            result = new Mat();

            // The order matters: cutRect fills temp from ori, then transformTs reads temp into
            // result. Both calls receive the same scaled corners.
            ocvUtil.cutRect(nativeOcvUtilPtr, temp.nativeObj, ori.nativeObj, rect);
            ocvUtil.transformTs(nativeOcvUtilPtr, result.nativeObj, temp.nativeObj, rect);

            // Uses result when it passes the same check that rejects an unread image above;
            // otherwise it uses temp. If neither passes, it throws.
            Mat finalMat = (!result.empty()) ? result : temp;
            if (finalMat.empty()) {
                throw new IllegalStateException("cutRect/transformTs 结果为空");
            }

            File outFile = new File(normalizedOutputPath);
            File outDir = outFile.getParentFile();
            // The mkdirs() result is not checked; a directory that still does not exist shows up
            // as an imwrite failure below.
            if (outDir != null && !outDir.exists()) {
                outDir.mkdirs();
            }

            boolean saved = Imgcodecs.imwrite(normalizedOutputPath, finalMat);
            if (!saved) {
                throw new IllegalStateException("保存矫正图失败: " + normalizedOutputPath);
            }

            promise.resolve(addFilePrefix(normalizedOutputPath));
        } catch (Exception e) {
            promise.reject("ERROR", "cropAndTransform 失败: " + e.getMessage(), e);
        } finally {
            // Releases in reverse order of creation. releaseMat accepts nulls, which covers Mats
            // that were never created because of an early throw.
            releaseMat(result);
            releaseMat(temp);
            releaseMat(ori);
            if (nativeOcvUtilPtr != 0L) {
                try {
                    ocvUtil.cleanOCVUtil(nativeOcvUtilPtr);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private Object[] buildScaledCorners(
            ReadableArray pointsArray,
            int frameWidth,
            int frameHeight,
            int imageWidth,
            int imageHeight
    ) {
        // A non-positive frame size falls back to the image size, giving a scale of 1. For
        // example, a 1000x750 frame with a 4000x3000 image gives a scale of 4, so the point (250,
        // 100) becomes (1000, 400), and an x of 1100 becomes 4400, clamped to 3999.
        double safeFrameWidth = frameWidth > 0 ? frameWidth : imageWidth;
        double safeFrameHeight = frameHeight > 0 ? frameHeight : imageHeight;
        double scaleX = imageWidth / safeFrameWidth;
        double scaleY = imageHeight / safeFrameHeight;

        Object[] rect = new Object[4];
        for (int i = 0; i < 4; i++) {
            ReadableMap point = pointsArray.getMap(i);
            // A missing map or key yields 0, which pulls that corner to the image's top or left
            // edge rather than failing.
            double x = (point != null && point.hasKey("x")) ? point.getDouble("x") : 0;
            double y = (point != null && point.hasKey("y")) ? point.getDouble("y") : 0;

            // Math.max(1, ...) keeps the upper bound at least 1 even when the image dimension is 0
            // or 1.
            rect[i] = new double[]{
                    clamp(x * scaleX, 0.0, Math.max(1, imageWidth - 1)),
                    clamp(y * scaleY, 0.0, Math.max(1, imageHeight - 1))
            };
        }

        return rect;
    }

    /**
     * ORIENTATION_ROTATE_90 gives 90, ORIENTATION_ROTATE_180 gives 180 and ORIENTATION_ROTATE_270
     * gives 270. Any other value, or any read exception, gives 0.
     */
    private int getExifRotate(String normalizedPath) {
        int rotateAngle = 0;
        try {
            ExifInterface exif = new ExifInterface(normalizedPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateAngle = 270;
            }
        } catch (Exception ignored) {
        }
        return rotateAngle;
    }

    private String normalizePath(String imagePath) {
        if (imagePath.startsWith("file://")) {
            return imagePath.substring("file://".length());
        }
        return imagePath;
    }

    private String addFilePrefix(String path) {
        // A path that already has the prefix is returned as is, so the prefix is never doubled.
        if (path.startsWith("file://")) {
            return path;
        }
        return "file://" + path;
    }

    /**
     * Assumes min <= max. The min check runs first, so if min > max the result is min.
     */
    private double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Accepts null, and swallows exceptions so that cleanup in finally keeps going for the
     * remaining Mats.
     */
    private void releaseMat(Mat mat) {
        if (mat != null) {
            try {
                mat.release();
            } catch (Exception ignored) {
            }
        }
    }

    // 按旋转角度返回旋转后的新 Mat，其他角度返回拷贝
    private Mat rotateByExif(Mat mat, int rotateAngle) {
        // Every branch returns the new Mat created here, so the caller owns it and must release it
        // with releaseMat.
        Mat rotated = new Mat();
        if (rotateAngle == 90) {
            Core.rotate(mat, rotated, Core.ROTATE_90_CLOCKWISE);
            return rotated;
        }
        if (rotateAngle == 180) {
            Core.rotate(mat, rotated, Core.ROTATE_180);
            return rotated;
        }
        if (rotateAngle == 270) {
            Core.rotate(mat, rotated, Core.ROTATE_90_COUNTERCLOCKWISE);
            return rotated;
        }
        mat.copyTo(rotated);
        return rotated;
    }

}
