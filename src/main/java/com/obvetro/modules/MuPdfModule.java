/*
 * Exposes MuPDF and Android file access to React Native: it lists PDF files known to the media
 * store, opens the system PDF picker and an in-app preview screen, and renders every page of a PDF
 * to PNG files. Picking and previewing each park the caller's promise in a field and settle it in
 * the activity-result listener, matched by request code, so only one of each can be pending at
 * once. Each conversion runs on its own thread, registered in a concurrent map under the caller's
 * task id. Progress is emitted as device events, and cancelling sets a flag on the task, then
 * waits on a latch until the conversion thread has cleaned up.
 */
package com.obvetro.modules;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.DisplayList;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.DrawDevice;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Rect;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obvetro.scanner.act.PdfPreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@ReactModule(name = "MuPdfModule")
public class MuPdfModule extends ReactContextBaseJavaModule {

    /**
     * Pixel area (about six million) that small pages are scaled up to before rendering. Pages
     * already at or above it render at zoom 1 and are never scaled down.
     */
    private static final float TARGET_PIXEL_AREA = 6.00078E06F;

    /**
     * Request code the activity-result listener uses to route a picker result back to
     * pickPdfPromise. It must differ from the preview code.
     */
    private static final int REQUEST_PICK_PDF = 10831;

    /**
     * Request code that routes the preview screen's result to previewPdfPromise.
     */
    private static final int REQUEST_PREVIEW_PDF = 10832;

    /**
     * Thrown by throwIfCancelled to unwind the render loop. convertPdf catches it apart from other
     * failures so it can reject with its own cancellation code.
     */
    private static class ConversionCancelledException extends RuntimeException {
        ConversionCancelledException() {
            super("PDF conversion cancelled");
        }
    }

    /**
     * Per-conversion state shared between the conversion thread and cancelConvertPdf's thread,
     * hence the volatile fields and the latch.
     */
    private static class ConversionTask {
        /**
         * Set once the task's output directory has been created.
         */
        volatile File outputDir;

        /**
         * Set by cancelConvertPdf and polled between conversion steps, so work already running
         * (one page render, one copy) finishes before the flag is seen.
         */
        volatile boolean cancelled = false;

        /**
         * Counted down exactly once, in convertPdf's finally block, after the task has been
         * removed from the map; cancel waiters block on it.
         */
        final CountDownLatch finished = new CountDownLatch(1);
    }

    /**
     * One row from the media store query, held so the rows can be re-sorted before being turned
     * into bridge maps.
     */
    private static class PdfFileEntry {
        final String id;

        final String uri;

        final String path;

        final String name;

        final long size;

        final long modifyTime;

        PdfFileEntry(
                String id,
                String uri,
                String path,
                String name,
                long size,
                long modifyTime
        ) {
            this.id = id;
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.size = size;
            this.modifyTime = modifyTime;
        }

        /**
         * Builds the map shape JavaScript receives for a listed file; buildPickedPdfMap produces
         * the same keys for picked files.
         */
        WritableMap toWritableMap() {

            WritableMap item = Arguments.createMap();

            // Falls back to the file path when the media store row had no id, so every entry still
            // carries a non-empty identifier.
            item.putString("id", id.isEmpty() ? path : id);

            item.putString("uri", uri);

            item.putString("path", path);

            item.putString("name", name);

            // The bridge map has no long setter, so size and time travel as doubles, which hold
            // these values exactly while they stay below 2^53.
            item.putDouble("size", size);

            item.putDouble("modifyTime", modifyTime);

            // A path with no parent, such as a bare file name, yields an empty directoryPath
            // instead of failing.
            File parent = new File(path).getParentFile();

            item.putString(
                    "directoryPath",
                    parent == null ? "" : parent.getAbsolutePath()
            );

            return item;
        }
    }

    /**
     * Kept for content-resolver access, directory lookups and emitting events from background
     * threads.
     */
    private final ReactApplicationContext reactContext;

    /**
     * Active conversions keyed by the caller's task id. putIfAbsent in convertPdf rejects a second
     * task under an id that is still running.
     */
    private final ConcurrentHashMap<String, ConversionTask> conversionTasks =
            new ConcurrentHashMap<>();

    /**
     * Promise of the one pending picker call, or null. It is set before launching the picker and
     * cleared before it is settled.
     */
    private Promise pickPdfPromise;

    /**
     * Promise of the one pending preview call, or null. It follows the same set-then-clear rule as
     * pickPdfPromise.
     */
    private Promise previewPdfPromise;

    /**
     * Receives every activity result delivered to this React context and acts only on this
     * module's two request codes when a matching promise is pending.
     */
    private final ActivityEventListener activityEventListener =
            new BaseActivityEventListener() {

                @Override
                public void onActivityResult(
                        Activity activity,
                        int requestCode,
                        int resultCode,
                        Intent data
                ) {

                    // Preview results are checked first. Any result code other than OK, including
                    // the user backing out, resolves false instead of rejecting.
                    if (
                            requestCode == REQUEST_PREVIEW_PDF &&
                                    previewPdfPromise != null
                    ) {

                        Promise promise = previewPdfPromise;

                        previewPdfPromise = null;

                        promise.resolve(resultCode == Activity.RESULT_OK);

                        return;
                    }

                    // Results for other request codes, or late results with no pending picker, are
                    // left alone.
                    if (
                            requestCode != REQUEST_PICK_PDF ||
                                    pickPdfPromise == null
                    ) {

                        return;
                    }

                    Promise promise = pickPdfPromise;

                    // Clears the field before settling, so a new pickPdf call can start even if
                    // building the result below throws.
                    pickPdfPromise = null;

                    // A cancelled picker resolves null, not an error, so callers can tell cancel
                    // apart from failure.
                    if (
                            resultCode != Activity.RESULT_OK ||
                                    data == null ||
                                    data.getData() == null
                    ) {

                        promise.resolve(null);

                        return;
                    }

                    Uri uri = data.getData();

                    try {

                        // Keeps only the read grant from the returned intent. Persisting it lets
                        // the URI stay readable after the app restarts.
                        int flags = data.getFlags() &
                                Intent.FLAG_GRANT_READ_URI_PERMISSION;

                        reactContext.getContentResolver()
                                    .takePersistableUriPermission(uri, flags);

                    } catch (Exception ignored) {

                        // 当前 URI 仍可临时读取，不影响第一次导入。
                    }

                    // Reads the display name and size from the provider; the promise then carries
                    // the same key set as listPdfFiles entries.
                    try {
                        promise.resolve(buildPickedPdfMap(uri));
                    } catch (Exception e) {
                        promise.reject("PICK_PDF_FAILED", "读取所选 PDF 失败", e);
                    }
                }
            };

    /**
     * Registers the activity listener at construction, so pick and preview results can only reach
     * this instance's promise fields.
     */
    public MuPdfModule(ReactApplicationContext reactContext) {

        super(reactContext);

        this.reactContext = reactContext;

        reactContext.addActivityEventListener(activityEventListener);
    }

    @Override
    public String getName() {
        return "MuPdfModule";
    }

    /**
     * No-op entry points that the JavaScript event emitter calls when listeners are added or
     * removed; progress events are emitted whether or not any are registered.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }

    /**
     * Before Android 11 there is no all-files permission to grant, so the answer is always true
     * there.
     */
    @ReactMethod
    public void hasAllFilesAccess(Promise promise) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            promise.resolve(true);

            return;
        }

        promise.resolve(Environment.isExternalStorageManager());
    }

    /**
     * Tries the per-app all-files settings page first and falls back to the general list screen if
     * that intent cannot be started. It resolves true as soon as a screen opens, not when access
     * is granted.
     */
    @ReactMethod
    public void openAllFilesAccessSettings(Promise promise) {

        Activity activity = getCurrentActivity();

        if (activity == null) {

            promise.reject("NO_ACTIVITY", "无法打开权限设置");

            return;
        }

        try {

            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
            );

            // The package URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:" + reactContext.getPackageName()));

            activity.startActivity(intent);

            promise.resolve(true);

        } catch (Exception e) {

            try {

                activity.startActivity(
                        new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                );

                promise.resolve(true);

            } catch (Exception nestedException) {

                promise.reject(
                        "OPEN_SETTINGS_FAILED",
                        "无法打开权限设置",
                        nestedException
                );
            }
        }
    }

    /**
     * Queries the external media store for paths ending in .pdf on a background thread. It
     * resolves an array of entry maps, newest first, keeping only rows whose path points to an
     * existing regular file.
     */
    @ReactMethod
    public void listPdfFiles(Promise promise) {

        new Thread(() -> {

            Cursor cursor = null;

            try {

                String[] projection = {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED
                };

                // Matching is done on the stored file path, so only rows that record a path ending
                // in .pdf are returned.
                String selection =
                        MediaStore.Files.FileColumns.DATA + " LIKE ?";

                String[] selectionArgs = {
                        "%.pdf"
                };

                String sortOrder =
                        MediaStore.Files.FileColumns.DATE_MODIFIED +
                                " DESC";

                cursor = reactContext.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder
                );

                List<PdfFileEntry> entries = new ArrayList<>();

                // A null cursor (provider unavailable) just yields an empty array.
                while (cursor != null && cursor.moveToNext()) {

                    String path = getString(
                            cursor,
                            MediaStore.Files.FileColumns.DATA
                    );

                    // Rows with no stored path cannot be opened as files and are skipped.
                    if (path.isEmpty()) {
                        continue;
                    }

                    File file = new File(path);

                    // The media store can list files that were since deleted or moved, so each
                    // path is checked on disk.
                    if (!file.exists() || !file.isFile()) {
                        continue;
                    }

                    String displayName = getString(
                            cursor,
                            MediaStore.Files.FileColumns.DISPLAY_NAME
                    );

                    // DATE_MODIFIED is stored in seconds and is multiplied by 1000 into
                    // milliseconds, matching the System.currentTimeMillis value used for picked
                    // files. A missing size or date reads as 0.
                    entries.add(
                            new PdfFileEntry(
                                    getString(
                                            cursor,
                                            MediaStore.Files.FileColumns._ID
                                    ),
                                    Uri.fromFile(file).toString(),
                                    path,
                                    displayName.isEmpty()
                                            ? file.getName()
                                            : displayName,
                                    getLong(
                                            cursor,
                                            MediaStore.Files.FileColumns.SIZE
                                    ),
                                    getLong(
                                            cursor,
                                            MediaStore.Files.FileColumns.DATE_MODIFIED
                                    ) * 1000
                            )
                    );
                }

                // Sorts by the millisecond modify time, newest first. Rows with equal times keep
                // their query order, because Collections.sort is stable.
                Collections.sort(
                        entries,
                        Comparator
                                .comparingLong(
                                        (PdfFileEntry entry) -> entry.modifyTime
                                )
                                .reversed()
                );

                WritableArray files = Arguments.createArray();

                for (PdfFileEntry entry : entries) {

                    files.pushMap(entry.toWritableMap());
                }

                // Any exception from the query or row reading rejects the whole call; partial
                // results are not returned.
                promise.resolve(files);

            } catch (Exception e) {

                promise.reject("LIST_PDF_FAILED", "加载 PDF 文件失败", e);

            } finally {

                // The cursor is closed on both the success and the failure path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }, "list-pdf-files").start();
    }

    /**
     * Opens the system document picker filtered to PDFs. The result arrives later through the
     * activity listener, which resolves a file map or null.
     */
    @ReactMethod
    public void pickPdf(Promise promise) {

        Activity activity = getCurrentActivity();

        if (activity == null) {

            promise.reject("NO_ACTIVITY", "无法打开文件选择器");

            return;
        }

        // Only one picker may be pending, because the listener can settle just the single stored
        // promise.
        if (pickPdfPromise != null) {

            promise.reject("PICKER_BUSY", "文件选择器正在使用中");

            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("application/pdf");

        // These flags describe the grants the picker should give; the listener later persists the
        // read grant that comes back.
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );

        // Stored before launching, since the result can only be matched to a promise already in
        // the field.
        pickPdfPromise = promise;

        try {

            activity.startActivityForResult(intent, REQUEST_PICK_PDF);

        } catch (Exception e) {

            // Cleared again if launching fails, otherwise every later pickPdf call would be
            // refused as busy.
            pickPdfPromise = null;

            promise.reject(
                    "OPEN_PICKER_FAILED",
                    "无法打开文件选择器",
                    e
            );
        }
    }

    /**
     * Starts PdfPreviewActivity on the given source and file name. Its promise resolves true when
     * that screen finishes with RESULT_OK and false otherwise.
     */
    @ReactMethod
    public void previewPdf(
            String source,
            String fileName,
            Promise promise
    ) {

        Activity activity = getCurrentActivity();

        if (activity == null) {

            promise.reject("NO_ACTIVITY", "无法打开 PDF 预览");

            return;
        }

        if (previewPdfPromise != null) {

            promise.reject("PREVIEW_BUSY", "PDF 预览正在使用中");

            return;
        }

        // A blank or whitespace-only source is rejected before any activity starts.
        if (source == null || source.trim().isEmpty()) {

            promise.reject("INVALID_PDF_SOURCE", "PDF 文件地址不能为空");

            return;
        }

        Intent intent = new Intent(activity, PdfPreviewActivity.class);

        intent.putExtra("pdfPreviewSource", source);

        intent.putExtra("pdfPreviewFileName", fileName);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Same order as pickPdf: store the promise, launch, and clear it again if launching
        // throws.
        previewPdfPromise = promise;

        try {

            activity.startActivityForResult(intent, REQUEST_PREVIEW_PDF);

        } catch (Exception e) {

            previewPdfPromise = null;

            promise.reject(
                    "OPEN_PREVIEW_FAILED",
                    "无法打开 PDF 预览",
                    e
            );
        }
    }

    @ReactMethod
    public void convertPdf(
            String filePath,
            String taskId,
            Promise promise
    ) {

        // The task id keys both the map and the progress events, so a blank id is refused.
        if (taskId == null || taskId.trim().isEmpty()) {
            promise.reject("INVALID_TASK_ID", "PDF 转换任务标识不能为空");
            return;
        }

        ConversionTask task = new ConversionTask();

        // putIfAbsent registers the task atomically; a concurrent call with the same id gets
        // DUPLICATE_TASK_ID instead of replacing the running task.
        if (conversionTasks.putIfAbsent(taskId, task) != null) {
            promise.reject("DUPLICATE_TASK_ID", "PDF 转换任务已存在");
            return;
        }

        // Every exit path ends in the finally block below, which unregisters the task and releases
        // any cancel waiters.
        new Thread(() -> {

            File copiedPdf = null;

            File outputDir = null;

            try {

                throwIfCancelled(task);

                // A null filePath throws here; the catch below turns that into CONVERT_PDF_FAILED
                // like any other failure.
                String path = normalizeFilePath(filePath);

                // MuPDF opens documents by path, so content URIs are first copied to a cache file,
                // which is deleted in finally.
                if (filePath.startsWith("content://")) {

                    copiedPdf = copyContentUriToCache(
                            Uri.parse(filePath)
                    );

                    path = copiedPdf.getAbsolutePath();
                }

                throwIfCancelled(task);

                // External app storage is preferred; the internal cache is used when external
                // storage is unavailable.
                File appFilesDir = reactContext.getExternalFilesDir(null);

                if (appFilesDir == null) {

                    appFilesDir = reactContext.getCacheDir();
                }

                File outputRoot = new File(
                        appFilesDir,
                        "tmp/pdf_images"
                );

                // A fresh random directory per conversion keeps concurrent tasks from writing over
                // each other's page-0000.png files.
                outputDir = new File(
                        outputRoot,
                        UUID.randomUUID().toString()
                );

                // mkdirs returns false when the directory already exists, so isDirectory decides
                // whether that case is a real failure.
                if (!outputDir.mkdirs() && !outputDir.isDirectory()) {

                    throw new IllegalStateException(
                            "无法创建 PDF 图片目录"
                    );
                }

                task.outputDir = outputDir;

                List<String> images =
                        renderPdf(
                                path,
                                outputDir,
                                taskId,
                                task
                        );

                // A zero-page document is reported as a failure, not as an empty result.
                if (images.isEmpty()) {

                    throw new IllegalStateException(
                            "PDF 没有可转换的页面"
                    );
                }

                // Last cancel check, so a task cancelled during its final page rejects instead of
                // resolving.
                throwIfCancelled(task);

                WritableMap result =
                        Arguments.createMap();

                WritableArray pages =
                        Arguments.createArray();

                for (String image : images) {

                    pages.pushString(image);
                }

                result.putArray("images", pages);

                result.putInt("total", images.size());

                promise.resolve(result);

            } catch (ConversionCancelledException e) {

                // Deletes the pages rendered so far, so a cancelled conversion leaves no images
                // behind.
                if (outputDir != null) {
                    deleteRecursively(outputDir);
                }

                promise.reject(
                        "PDF_CONVERSION_CANCELLED",
                        "PDF 转换已取消",
                        e
                );

            } catch (Exception e) {

                if (outputDir != null) {
                    deleteRecursively(outputDir);
                }

                promise.reject(
                        "CONVERT_PDF_FAILED",
                        "PDF 转换图片失败",
                        e
                );

            } finally {

                // The copied source is deleted on every outcome; a path the caller passed in is
                // never touched.
                if (copiedPdf != null && copiedPdf.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    copiedPdf.delete();
                }

                // The two-argument remove deletes the entry only while it still maps to this task
                // object.
                conversionTasks.remove(taskId, task);

                // Counted down last, so a cancel waiter resumes only after cleanup and
                // unregistering are done.
                task.finished.countDown();
            }
        }, "convert-pdf").start();
    }

    /**
     * Resolves false right away for an unknown or finished id. Otherwise it sets the flag and
     * resolves true once the conversion thread has finished, however that thread ended.
     */
    @ReactMethod
    public void cancelConvertPdf(
            String taskId,
            Promise promise
    ) {

        ConversionTask task = conversionTasks.get(taskId);

        if (task == null) {
            promise.resolve(false);
            return;
        }

        // Setting the flag does not interrupt the worker; it stops at its next throwIfCancelled
        // call.
        task.cancelled = true;

        // The wait runs on its own thread so the bridge thread is not blocked while the current
        // page finishes rendering.
        new Thread(() -> {

            try {

                task.finished.await();

                promise.resolve(true);

            } catch (InterruptedException e) {

                Thread.currentThread().interrupt();

                promise.reject(
                        "CANCEL_PDF_FAILED",
                        "等待 PDF 转换取消失败",
                        e
                );
            }
        }, "cancel-pdf").start();
    }

    /**
     * Opens the document with MuPDF and renders pages in order into outputDir, returning file
     * URIs. Cancellation is checked before each page and again after each save, and native objects
     * are released even when a page throws.
     */
    private List<String> renderPdf(
            String path,
            File outputDir,
            String taskId,
            ConversionTask task
    ) {

        Document document = null;

        List<String> images = new ArrayList<>();

        try {

            throwIfCancelled(task);

            // A missing or unreadable file throws here, after which the outer finally has nothing
            // to destroy.
            document = Document.openDocument(path);

            int pageCount = document.countPages();

            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {

                throwIfCancelled(task);

                Page page = null;

                DisplayList displayList = null;

                Pixmap pixmap = null;

                DrawDevice device = null;

                try {

                    page = document.loadPage(pageIndex);

                    Rect bounds = page.getBounds();

                    // Width and height are clamped to at least 1 point, which keeps the area below
                    // nonzero for the division and the pixmap non-empty.
                    float width = Math.max(bounds.x1 - bounds.x0, 1.0f);

                    float height = Math.max(bounds.y1 - bounds.y0, 1.0f);

                    float area = width * height;

                    float zoom = 1.0f;

                    // Small pages are scaled up to about the target pixel area.
                    if (area < TARGET_PIXEL_AREA) {

                        // For a 612 x 792 page, area is 484704, the ratio is about 12.38 and zoom
                        // about 3.52, giving a pixmap of about 2153 x 2787 pixels, close to the
                        // target area.
                        zoom =
                                (float) Math.sqrt(
                                        TARGET_PIXEL_AREA / area
                                );
                    }

                    // The pixmap starts at the origin and is sized to the page's scaled width and
                    // height.
                    Rect pixmapBounds =
                            new Rect(
                                    0,
                                    0,
                                    width * zoom,
                                    height * zoom
                            );

                    displayList =
                            page.toDisplayList();

                    pixmap =
                            new Pixmap(
                                    ColorSpace.DeviceRGB,
                                    pixmapBounds
                            );

                    // Fills every sample with 255, giving a white background before content is
                    // drawn.
                    pixmap.clear(255);

                    device =
                            new DrawDevice(pixmap);

                    // The display list is replayed through the zoom matrix into the draw device,
                    // which writes into the pixmap, with the pixmap bounds used as the drawing
                    // area.
                    displayList.run(
                            device,
                            Matrix.Identity()
                                    .scale(zoom, zoom),
                            pixmapBounds,
                            null
                    );

                    // The device is closed before the pixmap is saved so drawing is complete
                    // first.
                    device.close();

                    // Nulled so the finally block does not close the device a second time.
                    device = null;

                    // Zero-based index padded to four digits, so page 0 becomes page-0000.png and
                    // names sort in page order up to page 9999.
                    File output = new File(
                            outputDir,
                            String.format(
                                    Locale.ENGLISH,
                                    "page-%04d.png",
                                    pageIndex
                            )
                    );

                    pixmap.saveAsPNG(
                            output.getAbsolutePath()
                    );

                    // Checked after the save, so a page finished during cancellation is not added
                    // or reported; convertPdf deletes the file along with its directory.
                    throwIfCancelled(task);

                    images.add(
                            Uri.fromFile(output)
                                    .toString()
                    );

                    // Progress is one-based: after the first of ten pages it reports current 1 of
                    // 10.
                    emitProgress(
                            taskId,
                            pageIndex + 1,
                            pageCount
                    );

                } finally {

                    // Each native object is released in reverse order of creation, whether or not
                    // the page rendered.
                    if (device != null) {
                        device.close();
                    }

                    if (pixmap != null) {
                        pixmap.destroy();
                    }

                    if (displayList != null) {
                        displayList.destroy();
                    }

                    if (page != null) {
                        page.destroy();
                    }
                }
            }

        } finally {

            // The document is destroyed even when a page throws or cancellation unwinds the loop.
            if (document != null) {
                document.destroy();
            }
        }

        return images;
    }

    /**
     * Builds a file map for a picked content URI from the provider's name and size columns.
     * Because there is no file path, the URI serves as the id, path and directory are empty, and
     * the time is the moment of picking.
     */
    private WritableMap buildPickedPdfMap(Uri uri) {

        Cursor cursor = null;

        // Fallback name, kept when the provider returns no display name.
        String name = "已选择的 PDF";

        long size = 0;

        try {

            cursor = reactContext.getContentResolver()
                    .query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                int nameIndex = cursor.getColumnIndex(
                        OpenableColumns.DISPLAY_NAME
                );

                int sizeIndex = cursor.getColumnIndex(
                        OpenableColumns.SIZE
                );

                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    name = cursor.getString(nameIndex);
                }

                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        WritableMap item = Arguments.createMap();

        String uriString = uri.toString();

        item.putString("id", uriString);

        item.putString("uri", uriString);

        item.putString("path", "");

        item.putString("name", name);

        item.putDouble("size", size);

        // The provider's modify time is not queried; the current time stands in for it here.
        item.putDouble(
                "modifyTime",
                System.currentTimeMillis()
        );

        item.putString("directoryPath", "");

        return item;
    }

    /**
     * Copies the content URI's bytes to a uniquely named cache file and returns it. The caller
     * owns the file and must delete it.
     */
    private File copyContentUriToCache(Uri uri) throws Exception {

        File output = new File(
                reactContext.getCacheDir(),
                "pdf_source_" + UUID.randomUUID() + ".pdf"
        );

        // try-with-resources closes both streams even when the copy throws.
        try (
                InputStream input =
                        reactContext.getContentResolver()
                                .openInputStream(uri);
                FileOutputStream outputStream =
                        new FileOutputStream(output)
        ) {

            // openInputStream can return null, for example when the provider has crashed; that is
            // reported as an unreadable PDF.
            if (input == null) {

                throw new IllegalStateException(
                        "无法读取所选 PDF"
                );
            }

            // Copies in 64 KiB chunks and writes only the count each read returns.
            byte[] buffer = new byte[64 * 1024];

            int length;

            while ((length = input.read(buffer)) != -1) {

                outputStream.write(
                        buffer,
                        0,
                        length
                );
            }

            outputStream.flush();
        }

        return output;
    }

    /**
     * Emits a MuPdfConversionProgress event with the task id so JavaScript can tell concurrent
     * conversions apart.
     */
    private void emitProgress(
            String taskId,
            int current,
            int total
    ) {

        WritableMap event =
                Arguments.createMap();

        event.putString("taskId", taskId);

        event.putInt("current", current);

        event.putInt("total", total);

        reactContext
                .getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter.class
                )
                .emit(
                        "MuPdfConversionProgress",
                        event
                );
    }

    /**
     * Shared cancel check for convertPdf and renderPdf; the exception it throws unwinds through
     * their finally blocks.
     */
    private void throwIfCancelled(
            ConversionTask task
    ) {

        if (task.cancelled) {

            throw new ConversionCancelledException();
        }
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once its children are gone.
     * Failures are ignored.
     */
    private void deleteRecursively(File file) {

        if (file.isDirectory()) {

            // listFiles returns null when the directory cannot be read; then only the directory
            // itself is attempted.
            File[] files = file.listFiles();

            if (files != null) {

                for (File child : files) {

                    deleteRecursively(child);
                }
            }
        }

        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    private String normalizeFilePath(
            String filePath
    ) {

        if (
                filePath.startsWith("file://")
        ) {

            Uri uri =
                    Uri.parse(filePath);

            return uri.getPath();
        }

        return filePath;
    }

    /**
     * Reads a column as text, returning an empty string when the column is absent or null; callers
     * treat that empty string as missing.
     */
    private String getString(
            Cursor cursor,
            String columnName
    ) {

        int index =
                cursor.getColumnIndex(
                        columnName
                );

        if (
                index < 0 ||
                        cursor.isNull(index)
        ) {

            return "";
        }

        return cursor.getString(index);
    }

    /**
     * Reads a column as long, returning 0 when the column is absent or null.
     */
    private long getLong(
            Cursor cursor,
            String columnName
    ) {

        int index =
                cursor.getColumnIndex(
                        columnName
                );

        if (
                index < 0 ||
                        cursor.isNull(index)
        ) {

            return 0;
        }

        return cursor.getLong(index);
    }
}
