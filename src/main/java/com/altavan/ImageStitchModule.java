package com.altavan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@ReactModule(name = "ImageStitchModule")
public class ImageStitchModule extends ReactContextBaseJavaModule {
  // 缩放
  private static final int MAX_WIDTH = 3000; // 最大宽度
  /**
   * Soft cap on the stitched height. Measuring stops once the running total reaches it, but the
   * image that crosses it is still counted, so three images at 20000 scaled height give a
   * 60000-high canvas.
   */
  private static final int MAX_HEIGHT = 50000; // 最大高度

  public ImageStitchModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ImageStitchModule";
  }

  /**
   * 合并多张图片
   *
   * @param images  图片文件路径数组
   * @param savePath 合并后保存图片的路径
   */
  @ReactMethod
  public void stitchImages(ReadableArray images, String savePath, Promise promise) {
    try {
      // Null or empty input is rejected before any decoding.
      if (images == null || images.size() == 0) {
        promise.reject("ERROR", "No images to stitch");
        return;
      }

      Log.d("ImageStitch", "=== Starting image stitch ===");
      Log.d("ImageStitch", "Number of images: " + images.size());
      Log.d("ImageStitch", "Output path: " + savePath);

      // 获取高度，防止超高
      int tmpHeight = 0;
      int maxImages = 0;

      // A single image skips height measuring and is only scaled to MAX_WIDTH and saved.
      // saveBitmap settles the promise, so the method returns right after.
      if (images.size() == 1) {
        String onePicPath = images.getString(0);
        Log.d("ImageStitch", "Single image path: " + onePicPath);
        Bitmap image = getLocalBMPReachEdge(onePicPath, MAX_WIDTH);
        if (image != null) {
          saveBitmap(image, savePath, promise);
          image.recycle();
        } else {
          promise.reject("ERROR", "Failed to decode image: " + onePicPath);
        }
        return;
      }

      for (int i = 0; i < images.size(); i++) {
        String filePath = images.getString(i);
        Log.d("ImageStitch", "Processing image " + i + ": " + filePath);
        // Bounds come back as "width+height", already swapped for 90 and 270 degree EXIF rotation,
        // so the height summed here is the upright height.
        String picWidAndHei = getPicWidHei(filePath);
        Log.d("ImageStitch", "Image " + i + " dimensions: " + picWidAndHei);
        int picWid = getPicWid(picWidAndHei);
        int picHei = getPicHei(picWidAndHei);

        if (picWid > 0 && picHei > 0) {
          // Height after scaling to MAX_WIDTH: a 4000x3000 photo adds 3000 * (3000 / 4000) = 2250,
          // and the same photo tagged 90 degrees reads as 3000x4000 and adds 4000.
          tmpHeight += (int) (picHei * (MAX_WIDTH / (float) picWid));
          maxImages++;
          if (tmpHeight >= MAX_HEIGHT) {
            break;
          }
        } else {
          Log.w("ImageStitch", "Invalid dimensions for image " + i + ": " + picWid + "x" + picHei);
        }
      }

      Log.d("ImageStitch", "Total height: " + tmpHeight + ", max images: " + maxImages);

      // Rejects when no image had readable bounds, since a bitmap of zero height cannot be
      // created.
      if (tmpHeight <= 0 || maxImages <= 0) {
        promise.reject("ERROR", "Failed to calculate image dimensions");
        return;
      }

      // 创建合并Bitmap
      Bitmap combinedBitmap = Bitmap.createBitmap(MAX_WIDTH, tmpHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(combinedBitmap);

      // 合并多张图片
      int offsetY = 0;
      // maxImages never exceeds the list size. It counts the images with readable bounds, so paths
      // are taken in order until that many have been drawn.
      int imageCount = Math.min(maxImages, images.size());

      for (int i = 0; i < images.size() && imageCount > 0; i++) {
        // Each image is decoded, scaled to MAX_WIDTH, turned upright, drawn at the current offset
        // and recycled at once, so one source bitmap at a time sits beside the canvas.
        Bitmap bitmap = getLocalBMPReachEdge(images.getString(i), MAX_WIDTH);
        if (bitmap != null) {
          canvas.drawBitmap(bitmap, 0, offsetY, null);
          // The offset advances by the decoded bitmap's real height. A path that fails to decode
          // is skipped without moving it.
          offsetY += bitmap.getHeight();
          bitmap.recycle();
          imageCount--;
        }
      }

      // 保存图片
      saveBitmap(combinedBitmap, savePath, promise);
      combinedBitmap.recycle();

    } catch (Exception e) {
      // Exceptions from decoding, sizing or saving end here as an ERROR rejection carrying the
      // message.
      promise.reject("ERROR", "Image stitching failed: " + e.getMessage());
    }
  }

  /**
  * 伸缩 本地图片到足以上传的尺寸
  *
  * @param imageFilePath 图片路径
  * @param reachEdge 目标边长
  */
  private Bitmap getLocalBMPReachEdge(String imageFilePath, float reachEdge) {
    Bitmap localBMP = null;
    int rotate = 0; // 图片需要旋转的角度后续处理
    imageFilePath = imageFilePath.replace("file://", "");
    rotate = getPicRotate(imageFilePath);
    // Bounds are read first with inJustDecodeBounds, so no pixels are allocated until the sample
    // size is known.
    BitmapFactory.Options optsHeader = new BitmapFactory.Options();
    optsHeader.inJustDecodeBounds = true;
    localBMP = BitmapFactory.decodeFile(imageFilePath, optsHeader);
    int imageHeight = optsHeader.outHeight;
    int imageWidth = optsHeader.outWidth;
    Matrix matrix = new Matrix();

    // 按旋转后的宽度与目标边长的比例计算采样率
    float split_ratio = 1.0f;
    // For 90 or 270 degrees the stored height becomes the upright width, so the stored height is
    // what gets compared with reachEdge.
    if (rotate == 90 || rotate == 270) {
      split_ratio = imageHeight / reachEdge;
    } else {
      split_ratio = imageWidth / reachEdge;
    }
    // The integer part, rounded down to a power of two as the decoder does, becomes inSampleSize.
    // A 4500-wide image gives split_ratio 1.5 and a sample size of 1, a 9000-wide one 3 and 2. Any
    // image narrower than reachEdge gives 0, which is raised to 1.
    int bmpSampleSize = Integer.highestOneBit((int) Math.floor(split_ratio));
    if (bmpSampleSize == 0) {
      bmpSampleSize = 1;
    }
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = false;
    opts.inSampleSize = bmpSampleSize;
    localBMP = BitmapFactory.decodeFile(imageFilePath, opts);
    if (localBMP != null) {
      //尺寸过大和需要旋转的进行mtrix链式操作
      if (split_ratio - bmpSampleSize != 0 || rotate != 0) {
        if (split_ratio - bmpSampleSize != 0) {
          float last_split_ratio = bmpSampleSize / split_ratio;
          matrix.postScale(last_split_ratio, last_split_ratio);
        }
        if (rotate != 0) {
          matrix.postRotate(rotate); //图片在内存中是正的，按exif需要旋转
        }
        // createBitmap with filtering on builds the scaled, rotated copy, and the intermediate
        // decode is recycled right after.
        Bitmap transformedBMP = Bitmap.createBitmap(localBMP, 0, 0, localBMP.getWidth(), localBMP.getHeight(), matrix, true);
        localBMP.recycle();
        localBMP = transformedBMP;
      }
    }

    // Null when the file cannot be decoded.
    return localBMP;
  }

  @ReactMethod
  public void getImageRotation(String srcImagePath, Promise promise) {
    try {
      // getPicRotate catches its own errors, so a missing or unreadable file resolves with 0
      // rather than rejecting.
      promise.resolve(getPicRotate(srcImagePath));
    } catch (Exception e) {
      promise.reject("ERROR", "Failed to get image rotation: " + e.getMessage());
    }
  }

  /** 修改旋转角重新保存照片（不进行 bitmap 重绘，直接改 EXIF）
  * @param srcImagePath 图片路径
  * @param rotation 旋转角度 (0, 90, 180, 270)
  * @param promise 结果Promise
  */
  @ReactMethod
  public void setImageRotation(String srcImagePath, int rotation, Promise promise) {
    try {
      if (srcImagePath == null || srcImagePath.isEmpty()) {
        promise.reject("ERROR", "path is empty");
        return;
      }
      srcImagePath = srcImagePath.replace("file://", "");
      // Normalizes into 0..359: -90 becomes 270 and 450 becomes 90.
      int normalizedRotation = ((rotation % 360) + 360) % 360;
      ExifInterface exif = new ExifInterface(srcImagePath);
      // Only the EXIF orientation tag is rewritten, and the pixel data is left as it is. Angles
      // other than 90, 180 or 270, such as 45, write ORIENTATION_NORMAL, yet the promise still
      // resolves with the normalized number.
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getPhotoOrientation(normalizedRotation)));
      exif.saveAttributes();
      promise.resolve(normalizedRotation);
    } catch (Exception e) {
      promise.reject("ERROR", "Failed to set image rotation: " + e.getMessage());
    }
  }

   /*
    * 按目标像素面积缩放本地图片并保存，返回保存路径与缩放比例。
    */
   @ReactMethod
   public void getLocalBMP(String srcImagePath, int reqWidth, int reqHeight, String cachePath, Promise promise) {
     try {
       if (srcImagePath == null || srcImagePath.isEmpty()) {
         promise.reject("ERROR", "path is empty");
         return;
       }
       float[] outSampleSize = new float[1];
       // loadLocalBMP fills outSampleSize[0] with the final per-side scale factor relative to the
       // original.
       Bitmap dstBMP = loadLocalBMP(srcImagePath, reqWidth, reqHeight, outSampleSize);
       if (dstBMP == null) {
         promise.reject("ERROR", "Failed to decode image: " + srcImagePath);
         return;
       }

       String outPath = cachePath.replace("file://", "");
       File outFile = new File(outPath);
       File parent = outFile.getParentFile();
       parent.mkdirs();
       FileOutputStream out = new FileOutputStream(outFile);
       // Always written as JPEG at quality 90, whatever the source format.
       dstBMP.compress(Bitmap.CompressFormat.JPEG, 90, out);
       out.flush();
       out.close();
       dstBMP.recycle();
       WritableMap writableMap = Arguments.createMap();
       writableMap.putString("path", "file://" + outPath);
       // ratio is output side over original side. For example, 4000x3000 with 1000x1000 requested
       // gives about 0.289.
       writableMap.putDouble("ratio", outSampleSize[0]);
       promise.resolve(writableMap);
     } catch (Exception e) {
       promise.reject("ERROR", "getLocalBMP failed: " + e.getMessage());
     }
  }

   /**
   * 裁剪本地图片并保存到指定路径
   *
   * @param srcImagePath 原图 path
   * @param xRatio x轴裁切起点比例
   * @param yRatio y轴裁切起点比例
   * @param widthRatio 裁切宽度比例
   * @param heightRatio 裁切高度比例
   * @param outputPath 裁切后保存 path
   */
  @ReactMethod
  public void cropImageByRatio(String srcImagePath,
                               double xRatio, double yRatio,
                               double widthRatio, double heightRatio,
                               String outputPath,
                               Promise promise) {
    // The bitmaps are declared outside the try so that finally can recycle whichever were created,
    // on success, on an early return or after an exception.
    Bitmap srcBitmap = null;
    Bitmap rotatedBitmap = null;
    Bitmap croppedBitmap = null;
    try {
      if (srcImagePath == null || srcImagePath.isEmpty()) {
        promise.reject("ERROR", "path is empty");
        return;
      }
      if (outputPath == null || outputPath.isEmpty()) {
        promise.reject("ERROR", "outputPath is empty");
        return;
      }
      // Size ratios of zero or below are rejected. Start ratios are not checked here and are
      // clamped below instead.
      if (widthRatio <= 0d || heightRatio <= 0d) {
        promise.reject("ERROR", "crop ratio is invalid");
        return;
      }

      String srcPath = srcImagePath.replace("file://", "");
      // Decoded at full resolution, with no sampling.
      srcBitmap = BitmapFactory.decodeFile(srcPath);
      if (srcBitmap == null) {
        promise.reject("ERROR", "Failed to decode image: " + srcImagePath);
        return;
      }

      int rotation = getPicRotate(srcPath);
      rotatedBitmap = rotateBitmapIfNeeded(srcBitmap, rotation);
      // rotateBitmapIfNeeded returns the same object for 0 degrees, so the source is freed early
      // only when a separate rotated copy exists.
      if (rotatedBitmap != srcBitmap) {
        srcBitmap.recycle();
        srcBitmap = null;
      }

      int bmpWidth = rotatedBitmap.getWidth();
      int bmpHeight = rotatedBitmap.getHeight();
      // Ratios apply to the upright bitmap and are clamped inside it. For a 1000x800 bitmap,
      // xRatio 0.25 and widthRatio 0.9 give startX 250 and a width of 900, cut to 750. A yRatio of
      // 1.2 clamps startY to 799 and leaves a height of 1.
      int startX = clampInt((int) Math.round(bmpWidth * xRatio), 0, Math.max(0, bmpWidth - 1));
      int startY = clampInt((int) Math.round(bmpHeight * yRatio), 0, Math.max(0, bmpHeight - 1));
      int cropWidth = clampInt((int) Math.round(bmpWidth * widthRatio), 1, bmpWidth - startX);
      int cropHeight = clampInt((int) Math.round(bmpHeight * heightRatio), 1, bmpHeight - startY);

      croppedBitmap = Bitmap.createBitmap(rotatedBitmap, startX, startY, cropWidth, cropHeight);

      String outPath = outputPath.replace("file://", "");
      File outFile = new File(outPath);
      File parent = outFile.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      FileOutputStream out = new FileOutputStream(outFile);
      croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.flush();
      out.close();

      promise.resolve("file://" + outPath);
    } catch (Exception e) {
      promise.reject("ERROR", "cropImageByRatio failed: " + e.getMessage());
    } finally {
      // The isRecycled checks keep a bitmap that was already freed above from being recycled
      // twice.
      if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
        croppedBitmap.recycle();
      }
      if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
        rotatedBitmap.recycle();
      }
      if (srcBitmap != null && !srcBitmap.isRecycled()) {
        srcBitmap.recycle();
      }
    }
  }

  @ReactMethod
  public void getBitmapBase64(String srcImagePath, int quality, Promise promise) {
    try {
      if (srcImagePath == null || srcImagePath.isEmpty()) {
        promise.reject("ERROR", "path is empty");
        return;
      }
      // Decoded at full size without applying EXIF rotation, so the encoded image keeps its stored
      // orientation.
      Bitmap srcBitmap = BitmapFactory.decodeFile(srcImagePath.replace("file://", ""));
      if (srcBitmap == null) {
        promise.reject("ERROR", "Failed to decode image: " + srcImagePath);
        return;
      }
      // quality is passed straight to the JPEG compressor.
      String base64 = encodeBitmapToBase64(srcBitmap, quality);
      srcBitmap.recycle();
      promise.resolve(base64);
    } catch (Exception e) {
      promise.reject("ERROR", "getBitmapBase64 failed: " + e.getMessage());
    }
  }

  /**
  * 保存图片
  */
  private void saveBitmap(Bitmap bitmap, String filePath, Promise promise) {
    FileOutputStream fos;
    try {
      filePath = filePath.replace("file://", "");
      File file = new File(filePath);
      File parent = file.getParentFile();
      parent.mkdirs();
      fos = new FileOutputStream(file);
      // 保存图片文件
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      fos.flush();
      fos.close();
      promise.resolve("file://" + filePath);
    } catch (IOException e) {
      promise.reject("ERROR", "Failed to save image: " + e.getMessage());
    }
  }

  //获取照片宽和高
  private String getPicWidHei(String imagePath) {
    // An empty string signals unreadable bounds, and getPicWid and getPicHei turn it into 0.
    String ret = "";
    if (imagePath == null || imagePath.isEmpty()) {
      return ret;
    }
    // 创建BitmapFactory.Options对象
    BitmapFactory.Options options = new BitmapFactory.Options();
    // 设置inJustDecodeBounds为true，仅解码图片边界
    options.inJustDecodeBounds = true;
    imagePath = imagePath.replace("file://", "");
    // 解码图片
    BitmapFactory.decodeFile(imagePath, options);
    // 获取图片的宽度和高度
    int imageWidth = options.outWidth;
    int imageHeight = options.outHeight;
    int pic_rotate = getPicRotate(imagePath);
    // The orientation is folded in so the pair is upright, so a 4000x3000 image tagged 90 degrees
    // returns "3000+4000".
    if (imageWidth > 0 && imageHeight > 0) {
      if (pic_rotate == 0 || pic_rotate == 180) {
        ret = String.valueOf(imageWidth) + "+" + String.valueOf(imageHeight);
      } else {
        ret = String.valueOf(imageHeight) + "+" + String.valueOf(imageWidth);
      }
    }
    return ret;
  }

  //获取照片顺时针旋转角
  private int getPicRotate(String imagePath) {
    // Returns the clockwise angle for the three pure rotation tags. Normal, mirrored or transposed
    // tags, a missing tag, a null path and any read failure all give 0.
    int ret_angle = 0;
    try {
      imagePath = imagePath.replace("file://", "");
      ExifInterface exifInterface = new ExifInterface(imagePath);
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          ret_angle = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          ret_angle = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          ret_angle = 270;
          break;
        default:
          ret_angle = 0;
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret_angle;
  }

  /**
   * Inverse of getPicRotate for 90, 180 and 270. Any other angle maps to ORIENTATION_NORMAL.
   */
  private int getPhotoOrientation(int rotation) {
    switch (rotation) {
      case 90:
        return ExifInterface.ORIENTATION_ROTATE_90;
      case 180:
        return ExifInterface.ORIENTATION_ROTATE_180;
      case 270:
        return ExifInterface.ORIENTATION_ROTATE_270;
      default:
        return ExifInterface.ORIENTATION_NORMAL;
    }
  }

  //获取照片宽度
  private int getPicWid(String widWithHei) {
    int ret_wid = 0;
    if (widWithHei == null || widWithHei.isEmpty()) {
      return ret_wid;
    }
    try {
      // Parse errors are swallowed and leave 0, which stitchImages treats as invalid dimensions.
      ret_wid = Integer.parseInt(widWithHei.split("\\+")[0]);
    } catch (Exception e) {
    }
    return ret_wid;
  }

  //获取照片高度
  private int getPicHei(String widWithHei) {
    int ret_hei = 0;
    if (widWithHei == null || widWithHei.isEmpty()) {
      return ret_hei;
    }
    try {
      // A string with no '+' throws inside the try and yields 0.
      ret_hei = Integer.parseInt(widWithHei.split("\\+")[1]);
    } catch (Exception e) {
    }
    return ret_hei;
  }

  private Bitmap rotateBitmapIfNeeded(Bitmap src, int rotation) {
    // Returns the input itself for a null bitmap or 0 degrees, and otherwise a new filtered copy,
    // so callers compare references before recycling.
    if (src == null || rotation == 0) {
      return src;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
  }

  /**
   * Bounds are inclusive, and min is checked before max.
   */
  private int clampInt(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  private String encodeBitmapToBase64(Bitmap bitmap, int quality) {
    if (bitmap == null) {
      return "";
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
      // NO_WRAP keeps the Base64 text on a single line. A null bitmap or an IOException gives an
      // empty string.
      String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
      baos.close();
      return base64;
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * 统一的图片加载逻辑，保持原始比例并返回折扣比例
  */
  private Bitmap loadLocalBMP(String imageFilePath, int reqWidth, int reqHeight, float[] outSampleSize) {
    String srcImagePath = imageFilePath.replace("file://", "");
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(srcImagePath, options);

    int inWidth = options.outWidth;
    int inHeight = options.outHeight;
    if (inWidth <= 0 || inHeight <= 0) {
      return null;
    }

    // Scale is chosen by pixel area rather than per side, and the square root turns the area ratio
    // into a per-side factor. For example, 4000x3000 against 1000x1000 gives sqrt(12) ≈ 3.464.
    float requestedMaxPixel = reqWidth * reqHeight + 0.0f;
    float originPixel = inWidth * inHeight + 0.0f;
    float softScaleRatio = (float) Math.sqrt(originPixel / requestedMaxPixel);
    // Its floor rounded down to a power of two, as the decoder does, becomes inSampleSize: 2 in the
    // example. Images already under the requested area give a value below 1, which is raised to 1.
    int inSampleSize = Integer.highestOneBit((int) Math.floor(softScaleRatio));
    if (inSampleSize < 1) {
      inSampleSize = 1;
    }

    options.inSampleSize = inSampleSize;
    options.inJustDecodeBounds = false;
    Bitmap dstBMP = BitmapFactory.decodeFile(srcImagePath, options);

    float ratio = 1.0f / inSampleSize;
    int rotate = getPicRotate(srcImagePath);
    // Runs for any EXIF rotation, or when softScaleRatio is above inSampleSize. lastRatio, 2 / 3.464
    // ≈ 0.577 in the example, covers the rest of the scaling; an image under the requested area is
    // not enlarged.
    if (dstBMP != null && (rotate != 0 || softScaleRatio > inSampleSize)) {
      Matrix matrix = new Matrix();
      float lastRatio = Math.min(1.0f, inSampleSize / softScaleRatio);
      if (lastRatio != 1.0f) {
        matrix.postScale(lastRatio, lastRatio);
      }
      if (rotate != 0) {
        matrix.postRotate(rotate);
      }
      Bitmap transformedBMP = Bitmap.createBitmap(dstBMP, 0, 0, dstBMP.getWidth(), dstBMP.getHeight(), matrix, true);
      dstBMP.recycle();
      // With the matrix applied, the reported ratio is lastRatio / inSampleSize, 1 / softScaleRatio
      // ≈ 0.289 in the example. Otherwise it stays 1 / inSampleSize.
      ratio = lastRatio / inSampleSize;
      dstBMP = transformedBMP;
    }

    // The out array is optional, and a null or empty array is left untouched.
    if (outSampleSize != null && outSampleSize.length > 0) {
      outSampleSize[0] = ratio;
    }
    return dstBMP;
  }
}
