/*
 * Lists the device's images, videos and audio from the MediaStore external Files table for a React
 * Native caller, groups the rows into album directories, pages through them, builds cached JPEG
 * thumbnails, and copies a chosen item to a file path. Each exposed method does its work on a new
 * background thread and settles its Promise from there. getDirectories and loadMedia both go
 * through queryMedia, which builds the selection and its bound arguments from the same type and
 * directory. Both then turn each cursor row into a JS map with buildMediaMap. Thumbnails are
 * cached under the app cache directory, keyed by a hash of URI and size.
 */
package com.obvetro.modules;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@ReactModule(name = "AlbumModule")
public class AlbumModule extends ReactContextBaseJavaModule {
  /**
   * Log tag shared by every message in this module.
   */
  private static final String TAG = "AlbumModule";
  private static final String TYPE_ALL = "all";
  private static final String TYPE_IMAGE = "image";
  private static final String TYPE_VIDEO = "video";
  private static final String TYPE_AUDIO = "audio";

  /**
   * An empty directory path means no directory filter: buildSelection adds no LIKE clause for it.
   * It is also the key of the aggregate "全部" entry sent to JS.
   */
  private static final String DIR_ALL = "";

  /**
   * Kept for the content resolver, the cache directory and the permission checks.
   */
  private final ReactApplicationContext reactContext;

  public AlbumModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "AlbumModule";
  }

  @ReactMethod
  public void getDirectories(String type, Promise promise) {
    // The full MediaStore scan runs off the calling thread. The cursor is closed in finally on
    // both the success and the failure path.
    new Thread(() -> {
      Cursor cursor = null;
      try {
        Log.i(TAG, "getDirectories start mediaType=" + type + ", permissions=" + getPermissionLog());
        // Rows arrive newest-modified first and a LinkedHashMap keeps insertion order. So
        // directories are listed by their newest item, and each directory's cover is the first row
        // seen for it, which is its newest item.
        Map<String, Directory> directories = new LinkedHashMap<>();
        cursor = queryMedia(type, DIR_ALL);
        while (cursor != null && cursor.moveToNext()) {
          ReadableMap media = buildMediaMap(cursor);
          String dirPath = media.getString("directoryPath");
          Directory directory = directories.get(dirPath);
          if (directory == null) {
            directory = new Directory(dirPath, media.getString("directoryName"), media.getString("uri"));
            directories.put(dirPath, directory);
          }
          // Every row counts toward its directory, including rows whose directory path is empty.
          directory.count++;
        }

        WritableArray result = Arguments.createArray();
        // A synthetic entry is placed first. Its count is the sum over all directories, and its
        // cover comes from the first directory, which holds the newest item overall.
        WritableMap all = Arguments.createMap();
        all.putString("directoryPath", DIR_ALL);
        all.putString("name", "全部");
        all.putInt("count", getTotalCount(directories));
        all.putString("coverUri", getFirstCover(directories));
        result.pushMap(all);
        for (Directory directory : directories.values()) {
          result.pushMap(directory.toMap());
        }
        Log.i(TAG, "getDirectories result mediaType=" + type + ", dirCount=" + directories.size()
            + ", total=" + getTotalCount(directories) + ", firstCover=" + getFirstCover(directories));
        promise.resolve(result);
      } catch (Exception e) {
        Log.e(TAG, "getDirectories failed", e);
        promise.reject("GET_DIRECTORIES_FAILED", e.getMessage(), e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }).start();
  }

  @ReactMethod
  public void loadMedia(String type, String directoryPath, double offset, double limit, Promise promise) {
    new Thread(() -> {
      Cursor cursor = null;
      try {
        Log.i(TAG, "loadMedia start mediaType=" + type + ", directoryPath=" + directoryPath
            + ", offset=" + offset + ", limit=" + limit + ", permissions=" + getPermissionLog());
        // Doubles from JS are truncated. Offset is clamped to at least 0 and limit to at least 1,
        // so a limit of 0 still returns one item.
        int offsetValue = Math.max((int) offset, 0);
        int limitValue = Math.max((int) limit, 1);
        int skipped = 0;
        int count = 0;
        String firstItem = "null";
        cursor = queryMedia(type, directoryPath);
        WritableArray items = Arguments.createArray();
        // Paging walks the cursor instead of using SQL LIMIT/OFFSET, and it reads one row past the
        // limit to learn whether more exist. Example: with offset 20 and limit 10, the first 20
        // rows are skipped and the next 10 are pushed. The 11th row makes count 11 > 10, breaks
        // the loop and sets hasMore to true. If only 5 rows remain, count ends at 5 and hasMore is
        // false.
        while (cursor != null && cursor.moveToNext()) {
          if (skipped < offsetValue) {
            skipped++;
            continue;
          }
          if (count < limitValue) {
            WritableMap item = buildMediaMap(cursor);
            // Only the first returned item is recorded, and only for the log line.
            if ("null".equals(firstItem)) {
              firstItem = mapToLog(item);
            }
            items.pushMap(item);
          }
          count++;
          if (count > limitValue) {
            break;
          }
        }
        WritableMap result = Arguments.createMap();
        result.putArray("items", items);
        result.putBoolean("hasMore", count > limitValue);
        Log.i(TAG, "loadMedia result mediaType=" + type + ", directoryPath=" + directoryPath
            + ", offset=" + offsetValue + ", limit=" + limitValue + ", skipped=" + skipped
            + ", count=" + count + ", hasMore=" + (count > limitValue) + ", first=" + firstItem);
        promise.resolve(result);
      } catch (Exception e) {
        Log.e(TAG, "loadMedia failed", e);
        promise.reject("LOAD_MEDIA_FAILED", e.getMessage(), e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }).start();
  }

  @ReactMethod
  public void createThumbnail(ReadableMap item, double size, Promise promise) {
    new Thread(() -> {
      try {
        String uri = item.getString("uri");
        boolean isVideo = item.getBoolean("isVideo");
        // Thumbnails are requested as squares no smaller than 120 px.
        int width = Math.max((int) size, 120);
        File thumbFile = getThumbFile(uri, width);
        // A non-empty cached file for this URI and width is returned at once without decoding
        // anything.
        if (thumbFile.exists() && thumbFile.length() > 0) {
          promise.resolve(Uri.fromFile(thumbFile).toString());
          return;
        }

        Bitmap bitmap = loadThumbnailBitmap(uri, isVideo, width);
        // When the platform gives no bitmap, the original URI is resolved so the caller can show
        // the source itself.
        if (bitmap == null) {
          promise.resolve(uri);
          return;
        }

        FileOutputStream outputStream = new FileOutputStream(thumbFile);
        try {
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, outputStream)) {
            throw new IOException("thumbnail not written");
          }
          outputStream.flush();
        } catch (IOException e) {
          // A partly written file would later be served from the cache as a thumbnail.
          thumbFile.delete();
          throw e;
        } finally {
          outputStream.close();
          bitmap.recycle();
        }
        promise.resolve(Uri.fromFile(thumbFile).toString());
      } catch (Exception e) {
        Log.e(TAG, "createThumbnail failed", e);
        promise.reject("CREATE_THUMBNAIL_FAILED", e.getMessage(), e);
      }
    }).start();
  }

  @ReactMethod
  public void copyMediaToFile(String sourceUri, String targetPath, Promise promise) {
    new Thread(() -> {
      // Built before the try so the catch block can delete partial output. A null path becomes an
      // empty path.
      File targetFile = new File(targetPath == null ? "" : targetPath);
      try {
        if (sourceUri == null || sourceUri.trim().isEmpty()) {
          throw new IllegalArgumentException("媒体文件地址不能为空");
        }
        if (targetPath == null || targetPath.trim().isEmpty()) {
          throw new IllegalArgumentException("目标文件路径不能为空");
        }
        File parent = targetFile.getParentFile();
        // The target must have a parent directory, which is created when it does not exist. A bare
        // file name with no parent is rejected.
        if (parent == null || !parent.exists() && !parent.mkdirs()) {
          throw new IllegalStateException("无法创建目标文件目录");
        }

        Uri uri = Uri.parse(sourceUri);
        InputStream inputStream;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
          inputStream = reactContext.getContentResolver().openInputStream(uri);
        } else {
          String path = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : sourceUri;
          inputStream = new FileInputStream(new File(path == null ? "" : path));
        }

        if (inputStream == null) {
          throw new IllegalStateException("无法读取所选图片");
        }

        // Both streams are closed by try-with-resources. The output is opened without append, so
        // an existing file at the target is overwritten. Copying uses a 64 KiB buffer.
        try (InputStream input = inputStream; FileOutputStream output = new FileOutputStream(targetFile, false)) {
          byte[] buffer = new byte[64 * 1024];
          int length;
          while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
          }
          output.flush();
        }

        // A zero-length result counts as failure, so an empty source ends in a rejection and the
        // target is removed.
        if (!targetFile.exists() || targetFile.length() <= 0) {
          throw new IllegalStateException("复制后的图片文件为空");
        }
        promise.resolve(Uri.fromFile(targetFile).toString());
      } catch (Exception e) {
        // Any failure removes the target file so that no partial copy is left behind.
        if (targetFile.exists()) {
          targetFile.delete();
        }
        Log.e(TAG, "copyMediaToFile failed: source=" + sourceUri + ", target=" + targetPath, e);
        promise.reject("COPY_MEDIA_FAILED", "复制所选图片失败", e);
      }
    }, "copy-album-media").start();
  }

  /**
   * Results are sorted by modification time, newest first. The directory grouping and the cover
   * choice in getDirectories rely on this order.
   */
  private Cursor queryMedia(String requestType, String directoryPath) {
    Uri uri = getQueryUri(requestType);
    String[] projection = getProjection(requestType);
    String selection = buildSelection(requestType, directoryPath);
    String[] args = buildSelectionArgs(requestType, directoryPath);
    Log.i(TAG, "queryMedia uri=" + uri + ", selection=" + selection + ", args=" + Arrays.toString(args));
    return reactContext.getContentResolver().query(
        uri,
        projection,
        selection,
        args,
        MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
    );
  }

  private Uri getQueryUri(String type) {
    // The Files table is queried for every type, and the type filter lives entirely in the
    // selection.
    return MediaStore.Files.getContentUri("external");
  }

  /**
   * One projection serves all types. Columns that don't apply to a row, such as duration for
   * images, come back null and are read as 0 by getLong.
   */
  private String[] getProjection(String type) {
    return new String[] {
      MediaStore.MediaColumns._ID,
      MediaStore.Files.FileColumns.MEDIA_TYPE,
      MediaStore.MediaColumns.DATA,
      MediaStore.MediaColumns.MIME_TYPE,
      MediaStore.MediaColumns.DATE_MODIFIED,
      MediaStore.MediaColumns.WIDTH,
      MediaStore.MediaColumns.HEIGHT,
      MediaStore.MediaColumns.SIZE,
      MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.BUCKET_ID,
      MediaStore.MediaColumns.DURATION
    };
  }

  /**
   * This must stay in step with buildSelectionArgs: each "?" here matches one argument there, in
   * the same order. "all" covers images and videos only, and an unrecognised type adds no type
   * filter. Example: type "image" with directory "/sdcard/DCIM" gives "media_type=? AND _data LIKE
   * ? AND _data NOT LIKE ?" with the arguments MEDIA_TYPE_IMAGE, "/sdcard/DCIM/%" and
   * "/sdcard/DCIM/%/%".
   */
  private String buildSelection(String type, String directoryPath) {
    StringBuilder selection = new StringBuilder();
    if (TYPE_IMAGE.equals(type)) {
      selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
    } else if (TYPE_VIDEO.equals(type)) {
      selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
    } else if (TYPE_AUDIO.equals(type)) {
      selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
    } else if (TYPE_ALL.equals(type)) {
      selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" IN (?, ?)");
    }
    if (directoryPath != null && !directoryPath.isEmpty()) {
      if (selection.length() > 0) {
        selection.append(" AND ");
      }
      selection.append(MediaStore.MediaColumns.DATA).append(" LIKE ? AND ")
          .append(MediaStore.MediaColumns.DATA).append(" NOT LIKE ?");
    }
    if (selection.length() == 0) {
      // A null selection asks the resolver for every row of the table.
      return null;
    }
    return selection.toString();
  }

  private String[] buildSelectionArgs(String type, String directoryPath) {
    ArrayList<String> args = new ArrayList<>();
    if (TYPE_IMAGE.equals(type)) {
      args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
    } else if (TYPE_VIDEO.equals(type)) {
      args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
    } else if (TYPE_AUDIO.equals(type)) {
      args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
    } else if (TYPE_ALL.equals(type)) {
      args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
      args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
    }
    if (directoryPath != null && !directoryPath.isEmpty()) {
      // The separator plus "%" matches files in the directory and in all of its subdirectories;
      // the second pattern leaves the subdirectories out, as getDirectories groups them apart.
      // Any "%" or "_" already in the path also acts as a LIKE wildcard.
      args.add(directoryPath + File.separator + "%");
      args.add(directoryPath + File.separator + "%" + File.separator + "%");
    }
    if (args.isEmpty()) {
      // Null when nothing needs binding, which matches the null selection above.
      return null;
    }
    return args.toArray(new String[0]);
  }

  private WritableMap buildMediaMap(Cursor cursor) {
    WritableMap map = Arguments.createMap();
    long id = getLong(cursor, MediaStore.MediaColumns._ID);
    long mediaType = getLong(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE);
    String mimeType = getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
    // Audio is checked first, then video, with image as the fallback. Either the media type column
    // or the MIME prefix can decide. The choice sets both the content URI table and the id prefix,
    // so equal numeric ids from different tables stay distinct.
    boolean isAudio = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
        || mimeType.startsWith("audio");
    boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        || mimeType.startsWith("video");
    Uri contentUri = ContentUris.withAppendedId(
        isAudio
            ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            : isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        id
    );
    String data = getString(cursor, MediaStore.MediaColumns.DATA);
    // When the file path is missing or sits at the root, this is "", so the item falls under the
    // same key as the aggregate entry.
    String directoryPath = getDirectoryPath(data);
    String bucketName = getString(cursor, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
    String displayName = getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);

    map.putString("id", (isAudio ? "audio_" : isVideo ? "video_" : "image_") + id);
    map.putString("uri", contentUri.toString());
    map.putString("path", data);
    map.putString("mimeType", mimeType);
    map.putBoolean("isVideo", isVideo);
    map.putBoolean("isAudio", isAudio);
    // Numbers are sent as doubles for JS. Missing or null columns become 0. DATE_MODIFIED is in
    // seconds, as MediaStore stores it.
    map.putDouble("duration", getLong(cursor, MediaStore.MediaColumns.DURATION));
    map.putDouble("modifyTime", getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED));
    map.putDouble("width", getLong(cursor, MediaStore.MediaColumns.WIDTH));
    map.putDouble("height", getLong(cursor, MediaStore.MediaColumns.HEIGHT));
    map.putDouble("size", getLong(cursor, MediaStore.MediaColumns.SIZE));
    map.putString("directoryPath", directoryPath);
    map.putString("directoryName", bucketName.isEmpty() ? "未知相册" : bucketName);
    // When the display name is missing, the last segment of the file path is used instead.
    map.putString("fileName", displayName.isEmpty() ? new File(data).getName() : displayName);
    return map;
  }

  private int getTotalCount(Map<String, Directory> directories) {
    int total = 0;
    for (Directory directory : directories.values()) {
      total += directory.count;
    }
    return total;
  }

  /**
   * Returns the first non-empty cover in insertion order, which is the newest item's directory.
   * Returns "" when no rows matched.
   */
  private String getFirstCover(Map<String, Directory> directories) {
    for (Directory directory : directories.values()) {
      if (directory.coverUri != null && !directory.coverUri.isEmpty()) {
        return directory.coverUri;
      }
    }
    return "";
  }

  /**
   * Used only for logging. From Android 13 the storage read permission is split into one
   * permission per media type, so each is reported.
   */
  private String getPermissionLog() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return "READ_MEDIA_IMAGES=" + (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_MEDIA_IMAGES)
          == PackageManager.PERMISSION_GRANTED)
          + ",READ_MEDIA_VIDEO=" + (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_MEDIA_VIDEO)
              == PackageManager.PERMISSION_GRANTED)
          + ",READ_MEDIA_AUDIO=" + (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_MEDIA_AUDIO)
              == PackageManager.PERMISSION_GRANTED);
    }
    return "READ_EXTERNAL_STORAGE=" + (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED);
  }

  private String mapToLog(WritableMap map) {
    if (map == null) {
      return "null";
    }
    return map.toString();
  }

  private Bitmap loadThumbnailBitmap(String uriString, boolean isVideo, int size) throws Exception {
    Uri uri = Uri.parse(uriString);
    // API 29 and later use the resolver's loadThumbnail with square bounds. Older versions read
    // the legacy MINI_KIND thumbnails by the numeric id parsed from the URI. parseId throws if the
    // last path segment is not a number, and the caller turns that into a rejection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return reactContext.getContentResolver().loadThumbnail(uri, new Size(size, size), null);
    }
    long id = ContentUris.parseId(uri);
    if (isVideo) {
      return MediaStore.Video.Thumbnails.getThumbnail(
          reactContext.getContentResolver(),
          id,
          MediaStore.Video.Thumbnails.MINI_KIND,
          null
      );
    }
    return MediaStore.Images.Thumbnails.getThumbnail(
        reactContext.getContentResolver(),
        id,
        MediaStore.Images.Thumbnails.MINI_KIND,
        null
    );
  }

  private File getThumbFile(String uri, int width) throws Exception {
    File dir = new File(reactContext.getCacheDir(), "album_thumb");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    // The file name is the MD5 of the URI plus "_" plus the width, so each size of the same item
    // gets its own cache file. Example: ".../media/42" at 200 px hashes "…/media/42_200" into a
    // 32-character name ending in ".jpg".
    return new File(dir, md5(uri + "_" + width) + ".jpg");
  }

  private String md5(String value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    byte[] array = digest.digest(value.getBytes("UTF-8"));
    StringBuilder builder = new StringBuilder();
    for (byte item : array) {
      // Each digest byte becomes two lowercase hex digits. The Formatter treats negative bytes as
      // unsigned here, so the result is always 32 characters.
      builder.append(String.format(Locale.ENGLISH, "%02x", item));
    }
    return builder.toString();
  }

  private String getDirectoryPath(String data) {
    if (data == null) {
      return "";
    }
    int index = data.lastIndexOf(File.separator);
    // No separator, or only a leading one, gives "". Example: "/storage/emulated/0/DCIM/a.jpg"
    // gives "/storage/emulated/0/DCIM".
    if (index <= 0) {
      return "";
    }
    return data.substring(0, index);
  }

  private String getString(Cursor cursor, String key) {
    int index = cursor.getColumnIndex(key);
    // A missing column or an SQL NULL reads as "", so callers can call isEmpty and startsWith
    // without null checks.
    if (index < 0 || cursor.isNull(index)) {
      return "";
    }
    return cursor.getString(index);
  }

  private long getLong(Cursor cursor, String key) {
    int index = cursor.getColumnIndex(key);
    // The same rule applies to numbers: a missing or null value reads as 0.
    if (index < 0 || cursor.isNull(index)) {
      return 0;
    }
    return cursor.getLong(index);
  }

  /**
   * Per-directory accumulator filled by getDirectories. count starts at 0 and grows by one for
   * each row in that directory.
   */
  private static class Directory {
    String directoryPath;
    String name;
    String coverUri;
    int count;

    Directory(String directoryPath, String name, String coverUri) {
      // Null inputs get defaults so that toMap never sends null strings to JS.
      this.directoryPath = directoryPath == null ? DIR_ALL : directoryPath;
      this.name = name == null || name.isEmpty() ? "未知相册" : name;
      this.coverUri = coverUri == null ? "" : coverUri;
      this.count = 0;
    }

    WritableMap toMap() {
      // Uses the same keys as the aggregate entry, so JS can read every directory entry the same
      // way.
      WritableMap map = Arguments.createMap();
      map.putString("directoryPath", directoryPath);
      map.putString("name", name);
      map.putString("coverUri", coverUri);
      map.putInt("count", count);
      return map;
    }
  }
}
