/*
 * Displays one image file as a pannable, pinch-zoomable view: a downsampled bitmap of the whole
 * image is stretched to the zoomed rect, and above 1.5x zoom a sharper crop of just the visible
 * area is drawn over it. setImageUri raises a request id and queues work on a single background
 * thread, which reads bounds and EXIF rotation and opens a region decoder; the main thread then
 * installs that decoder and queues the base decode. Gestures change scale and offsets on the main
 * thread, clamp them, and queue a detail decode from a snapshot of that state. Each decoded bitmap
 * is posted back to the main thread and kept only if its request id still matches. Detaching frees
 * everything and replaces the executor; reattaching reloads the last URI, if any.
 */
package com.altavan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RegionImageView extends View {

    // Two-layer rendering:
    // Base layer: Bitmap loaded via decodeRegion with rotation applied, stretched
    //   to the fitted image rect in the view.
    // Detail layer: BitmapRegionDecoder crops at full resolution for sub-pixel detail.
    //   Only drawn when zoom > 1.5 and spatially aligned to the displayed region.

    private BitmapRegionDecoder regionDecoder;
    private Bitmap baseBitmap;      // Whole image, rotated, sampled down to display density
    private Bitmap detailBitmap;    // High-res crop for zoom > 1.5
    private RectF detailRect;       // View-space pixels where detailBitmap is drawn

    /**
     * Raw source dimensions as stored in the file, before EXIF rotation; zero until a decoder is
     * installed, which makes clampOffsets return early.
     */
    private int imageWidth;
    private int imageHeight;
    private int orientation = 0;    // 0, 90, 180, 270

    /**
     * Set only in onSizeChanged; zero before the first layout, so onDraw draws nothing and
     * submitDecodeTask falls back to a fixed size.
     */
    private int viewWidth;
    private int viewHeight;

    // Zoom & pan
    private float scale = 1.0f;
    /**
     * Distance in view pixels from the view centre to the centre of the scaled image; clampOffsets
     * bounds it so no gap opens at an edge while the image is larger than the view.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Upper zoom bound used by pinch and double tap; the lower bound is fixed at 1.
     */
    private float maxZoom = 8.0f;

    // Gestures
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Held so a new fling or a detach can cancel one that is still running.
     */
    private ValueAnimator flingAnimator;

    // Threading
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Latest detail-decode task only; cancel(false) skips it if still queued but lets a running
     * decode finish and post.
     */
    private Future pendingDecode;
    /**
     * Generation counter checked by every posted result; setImageUri and onDetachedFromWindow
     * raise it, so results for an earlier image or attachment are recycled on arrival. Gestures do
     * not change it.
     */
    private int requestId = 0;
    /**
     * Kept so onAttachedToWindow can reopen the image after a detach freed the decoder and
     * bitmaps.
     */
    private String imageUri = null;
    /**
     * Background tasks post their results here so every field write happens on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Cached paint
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public RegionImageView(Context context) {
        super(context);
        setupGestureDetectors();
    }

    // =====================================================================
    // Layout / Measurement
    // =====================================================================

    /**
     * Compute the display dimensions (oriented width/height * fit-to-view scale).
     * Returns { fitWidth, fitHeight }. Used by both base and detail layers.
     */
    private static float[] computeFittedSize(int imgW, int imgH, int orientation, int viewW, int viewH) {
        float orientedWidth, orientedHeight;
        // Example: an 8000x6000 file with orientation 90 in a 1080x1920 view is treated as
        // 6000x8000; fitScale is min(0.18, 0.24) = 0.18, giving 1080x1440.
        if (orientation == 90 || orientation == 270) {
            orientedWidth = imgH;
            orientedHeight = imgW;
        } else {
            orientedWidth = imgW;
            orientedHeight = imgH;
        }
        float fitScale = Math.min((float) viewW / orientedWidth,
                (float) viewH / orientedHeight);
        return new float[]{orientedWidth * fitScale, orientedHeight * fitScale};
    }

    /**
     * Compute the view-space top-left of the image rect (centered, with scale + offset).
     */
    private static float centeredStartX(float fitW, float scale, float offsetX, int viewW) {
        // Example: fitW 1080 at scale 2 in a 1080-wide view with zero offset starts at (1080 -
        // 2160) / 2 = -540, so the image overhangs both edges by 540.
        return (viewW - fitW * scale) / 2f + offsetX;
    }

    private static float centeredStartY(float fitH, float scale, float offsetY, int viewH) {
        return (viewH - fitH * scale) / 2f + offsetY;
    }

    // =====================================================================
    // Touch Handling
    // =====================================================================

    private void setupGestureDetectors() {
        // Offsets are rescaled around the focal point so that it stays fixed while zooming.
        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float newScale = scale * detector.getScaleFactor();
                        // Pinch zoom never goes below the fitted size or above maxZoom.
                        newScale = Math.max(1f, Math.min(maxZoom, newScale));

                        // Scale the offset from center and apply the focal point delta
                        // so the focal point stays on the same content pixel.
                        float scaleRatio = newScale / scale;
                        float focalX = detector.getFocusX();
                        float focalY = detector.getFocusY();
                        // Example: offset 0, focus 100 px right of centre, ratio 2 gives offset
                        // -100, shifting the image left so the content under the fingers stays
                        // put.
                        offsetX = offsetX * scaleRatio + (focalX - viewWidth / 2f) * (1 - scaleRatio);
                        offsetY = offsetY * scaleRatio + (focalY - viewHeight / 2f) * (1 - scaleRatio);
                        scale = newScale;

                        // Clamping comes after the focal shift, so near an edge the focal content
                        // can drift slightly rather than open a gap.
                        clampOffsets();
                        // Queues a crop for the new view state; it returns at once while scale is
                        // 1.5 or less.
                        scheduleDetailDecode();
                        invalidate();
                        return true;
                    }
                });

        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Double tap toggles: any zoom above 1 returns to the fitted view,
                        // otherwise it zooms to 2 (or maxZoom if lower) around the tapped point
                        // with the same focal formula as pinch.
                        if (scale > 1.0f) {
                            scale = 1.0f;
                            offsetX = 0;
                            offsetY = 0;
                            // The crop was decoded for the old zoom, so it is freed here instead
                            // of lingering.
                            recycleBitmap(detailBitmap);
                            detailBitmap = null;
                            detailRect = null;
                        } else {
                            float targetScale = Math.min(2.0f, maxZoom);
                            float scaleRatio = targetScale / scale;
                            offsetX = offsetX * scaleRatio + (e.getX() - viewWidth / 2f) * (1 - scaleRatio);
                            offsetY = offsetY * scaleRatio + (e.getY() - viewHeight / 2f) * (1 - scaleRatio);
                            scale = targetScale;
                            clampOffsets();
                            scheduleDetailDecode();
                        }
                        invalidate();
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        // At scale 1 the fitted image is no larger than the view, so clampOffsets
                        // pins both offsets at zero and there is nothing to fling.
                        if (scale <= 1.0f) return false;
                        // Cancelling first keeps two animators from writing the offsets at once.
                        if (flingAnimator != null) flingAnimator.cancel();

                        float startX = offsetX;
                        float startY = offsetY;
                        // Velocity is in px/s, so 0.25 sets the target to about a quarter second
                        // of travel. The offsets ease out and settle at the target.
                        float targetX = startX + vx * 0.25f;
                        float targetY = startY + vy * 0.25f;

                        flingAnimator = ValueAnimator.ofFloat(0f, 1f);
                        flingAnimator.setDuration(350);
                        flingAnimator.addUpdateListener(anim -> {
                            float t = (float) anim.getAnimatedValue();
                            float inv = 1f - t;
                            // Ease-out 1 - (1 - t)^2: at t = 0.5 it has covered 75% of the
                            // distance. Example: vx 2000 px/s targets 500 px; each frame is
                            // clamped, so the image stops at an edge.
                            offsetX = startX + (targetX - startX) * (1f - inv * inv);
                            offsetY = startY + (targetY - startY) * (1f - inv * inv);
                            clampOffsets();
                            // Runs every animation frame; each call cancels the previously queued
                            // decode if it has not started.
                            scheduleDetailDecode();
                            invalidate();
                        });
                        flingAnimator.start();
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        // Multi-finger movement is left to the scale detector so a pinch does not
                        // also pan.
                        if (e2.getPointerCount() > 1) return false;
                        // distanceX is previous minus current position, so subtracting it moves
                        // the image with the finger.
                        offsetX -= distanceX;
                        offsetY -= distanceY;
                        clampOffsets();
                        scheduleDetailDecode();
                        invalidate();
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps an enclosing scroll container or pager from taking over the gesture after this
            // view has received the first touch.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Both detectors see every event, and the view always consumes the stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void clampOffsets() {
        // Before layout or before an image is open the fitted size cannot be computed, so the
        // offsets are left unchanged.
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0) return;
        float[] fitted = computeFittedSize(imageWidth, imageHeight, orientation, viewWidth, viewHeight);
        float totalWidth = fitted[0] * scale;
        float totalHeight = fitted[1] * scale;
        // Half the overhang on each axis, zero while the image fits. Example: fitted 1080x810 at
        // scale 2 in 1080x1920 allows 540 horizontally but 0 vertically, since 1620 is still under
        // 1920, so the image stays vertically centred.
        float maxWidthOff = Math.max(0, (totalWidth - viewWidth) / 2f);
        float maxHeightOff = Math.max(0, (totalHeight - viewHeight) / 2f);
        offsetX = Math.max(-maxWidthOff, Math.min(maxWidthOff, offsetX));
        offsetY = Math.max(-maxHeightOff, Math.min(maxHeightOff, offsetY));
    }

    // =====================================================================
    // Background Decoding — Detail Layer Scheduling
    // =====================================================================

    private void scheduleDetailDecode() {
        // Below 1.5 the base bitmap is used alone and onDraw skips the detail layer.
        if (regionDecoder == null || scale <= 1.5f) return;

        if (pendingDecode != null) pendingDecode.cancel(false);

        // Fields are copied here because the main thread keeps changing them while the worker
        // runs; only regionDecoder is read live on the worker.
        final int req = requestId;
        final float snapScale = scale;
        final float snapOffX = offsetX;
        final float snapOffY = offsetY;
        final int snapViewW = viewWidth;
        final int snapViewH = viewHeight;
        final int snapImgW = imageWidth;
        final int snapImgH = imageHeight;
        final int snapOrient = orientation;

        // The single-thread executor runs tasks in submit order, so crops are posted in the order
        // their snapshots were taken.
        pendingDecode = executor.submit(() ->
                decodeDetailRegion(snapImgW, snapImgH, snapOrient,
                        snapViewW, snapViewH, snapScale, snapOffX, snapOffY, req));
    }

    // =====================================================================
    // Background Decoding — Base Layer
    // =====================================================================

    private void submitDecodeTask(int req) {
        if (regionDecoder == null) return;
        final int snapImgW = imageWidth;
        final int snapImgH = imageHeight;
        final int snapOrient = orientation;
        // Before the first layout a nominal portrait size picks the sample; onSizeChanged
        // redecodes only if no base bitmap has arrived yet.
        final int snapViewW = viewWidth > 0 ? viewWidth : 1080;
        final int snapViewH = viewHeight > 0 ? viewHeight : 1920;
        executor.submit(() ->
                decodeRegionAsync(snapOrient, snapImgH, snapImgW, snapViewW, snapViewH, req));
    }

    private void decodeRegionAsync(int orient, int snapImgH, int snapImgW,
                                   int viewW, int viewH, int req) {
        int orientedW = (orient == 90 || orient == 270) ? snapImgH : snapImgW;
        int orientedH = (orient == 90 || orient == 270) ? snapImgW : snapImgH;
        // Integer division, taking the larger per-axis factor: the axis that limits the fit, so
        // the bitmap keeps about twice the display density there. Example: 8000x6000 in 1080x1920
        // gives 8000/2160 = 3 and 6000/3840 = 1, so the sample is 3.
        int baseSample = Math.max(1, Math.max(
                Math.max(1, orientedW / (viewW * 2)),
                Math.max(1, orientedH / (viewH * 2))
        ));

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = baseSample;

        try {
            // Decode with unrotated rect (decodeRegion ignores orientation)
            Rect decodeRect = new Rect(0, 0, snapImgW, snapImgH);
            Bitmap bitmap = regionDecoder.decodeRegion(decodeRect, opts);
            if (bitmap != null && orient != 0) {
                // Rotating after decoding leaves a bitmap in display orientation, matching the
                // fitted rect onDraw stretches it to.
                bitmap = rotateBitmap(bitmap, orient);
            }

            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                // A newer setImageUri or a detach raised requestId after this task was queued, so
                // the bitmap is freed instead of shown.
                if (req != requestId) {
                    recycleBitmap(result);
                    return;
                }
                // The old base is recycled only once the new one is ready, so onDraw always has
                // one to draw.
                recycleBitmap(baseBitmap);
                baseBitmap = result;
                invalidate();
            });
        } catch (Exception e) {
            // A decode failure is logged and the previous base bitmap stays in place.
            e.printStackTrace();
        }
    }

    // =====================================================================
    // Background Decoding — Detail Layer
    // =====================================================================

    private void decodeDetailRegion(int snapImgW, int snapImgH, int orient,
                                    int viewW, int viewH, float snapScale,
                                    float snapOffX, float snapOffY, int req) {
        try {
            float[] fit = computeFittedSize(snapImgW, snapImgH, orient, viewW, viewH);

            // Compute visible source-pixel region
            Rect region = computeVisibleRegion(snapScale, snapOffX, snapOffY,
                    viewW, viewH, fit, snapImgW, snapImgH, orient);
            // Null when the image rect misses the view or rounds to an empty source rect; nothing
            // is decoded.
            if (region == null) return;

            // Compute zoom-aware inSampleSize so output bitmap matches screen density
            float srcW = region.right - region.left;
            float srcH = region.bottom - region.top;
            float displayW = srcW / snapImgW * fit[0] * snapScale;
            float displayH = srcH / snapImgH * fit[1] * snapScale;
            // srcW / displayW reduces to the source-to-screen ratio. Example: orientation 0,
            // 8000x6000 in 1080x1920 gives fitW 1080; at scale 2 the ratio is 8000 / 2160 = 3.7,
            // sample 3, and at scale 4 it is 1.85, sample 1. Taking the smaller axis ratio keeps
            // the crop at least as fine as the screen.
            int sample = Math.max(1, (int) Math.min(srcW / displayW, srcH / displayH));

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;

            Bitmap bitmap = regionDecoder.decodeRegion(region, opts);
            // A null decode is dropped silently and the previous crop stays.
            if (bitmap == null) return;

            if (orient != 0) {
                // Rotated to display orientation so it can be drawn straight into a view-space
                // rect.
                bitmap = rotateBitmap(bitmap, orient);
            }

            final int resultReq = req;
            final Bitmap resultBitmap = bitmap;
            // The view rect is rebuilt from the integer region actually decoded, not the
            // fractional visible edges, so the crop lines up with the base layer; it uses the
            // snapshot, so it can lag the live offsets until the next crop arrives.
            final RectF resultRect = mapRegionToView(region, snapScale, snapOffX, snapOffY,
                    viewW, viewH, fit, snapImgW, snapImgH, orient);

            mainHandler.post(() -> {
                if (resultReq != requestId) {
                    recycleBitmap(resultBitmap);
                    return;
                }
                recycleBitmap(detailBitmap);
                detailBitmap = resultBitmap;
                detailRect = resultRect;
                invalidate();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =====================================================================
    // View ↔ Source coordinate mapping for detail layer
    // =====================================================================

    /**
     * Compute which source-pixel region is currently visible in the view.
     * Inverse of the base bitmap's matrix mapping (bitmap→target).
     */
    private static Rect computeVisibleRegion(float scale, float offsetX, float offsetY,
                                             int viewW, int viewH, float[] fit,
                                             int imgW, int imgH, int orient) {
        float fitW = fit[0];
        float fitH = fit[1];
        float startX = centeredStartX(fitW, scale, offsetX, viewW);
        float startY = centeredStartY(fitH, scale, offsetY, viewH);

        float totalW = fitW * scale;
        float totalH = fitH * scale;

        // The on-screen part of the image rect, that is, its intersection with the view bounds.
        float vLeft = Math.max(0, startX);
        float vRight = Math.min(viewW, startX + totalW);
        float vTop = Math.max(0, startY);
        float vBottom = Math.min(viewH, startY + totalH);

        if (vRight <= vLeft || vBottom <= vTop) return null;

        // Fractions from 0 to 1 across the displayed, already-rotated image.
        float oL = (vLeft - startX) / totalW;
        float oR = (vRight - startX) / totalW;
        float oT = (vTop - startY) / totalH;
        float oB = (vBottom - startY) / totalH;

        int srcLeft, srcRight, srcTop, srcBottom;
        switch (orient) {
            // For 90 degrees clockwise, displayed x runs along source y reversed and displayed y
            // along source x. Example: the displayed top-left quarter (oL 0, oR 0.5, oT 0, oB 0.5)
            // maps to source x 0..W/2 and y H/2..H.
            case 90:
                srcLeft = (int) (oT * imgW);
                srcRight = (int) (oB * imgW);
                srcTop = (int) ((1 - oR) * imgH);
                srcBottom = (int) ((1 - oL) * imgH);
                break;
            case 180:
                // 180 reverses both axes without swapping them.
                srcLeft = (int) ((1 - oR) * imgW);
                srcRight = (int) ((1 - oL) * imgW);
                srcTop = (int) ((1 - oB) * imgH);
                srcBottom = (int) ((1 - oT) * imgH);
                break;
            case 270:
                // 270 mirrors the 90 case: displayed x follows source y, and displayed y runs
                // along source x reversed.
                srcLeft = (int) ((1 - oB) * imgW);
                srcRight = (int) ((1 - oT) * imgW);
                srcTop = (int) (oL * imgH);
                srcBottom = (int) (oR * imgH);
                break;
            default:
                srcLeft = (int) (oL * imgW);
                srcRight = (int) (oR * imgW);
                srcTop = (int) (oT * imgH);
                srcBottom = (int) (oB * imgH);
                break;
        }

        // Casts truncate and float error can push an edge past the image, so the rect is clamped
        // to the source bounds before the emptiness check.
        srcLeft = Math.max(0, srcLeft);
        srcRight = Math.min(imgW, srcRight);
        srcTop = Math.max(0, srcTop);
        srcBottom = Math.min(imgH, srcBottom);
        if (srcRight <= srcLeft || srcBottom <= srcTop) return null;

        return new Rect(srcLeft, srcTop, srcRight, srcBottom);
    }

    /**
     * Map a source-pixel region back to view-space pixels.
     * Exact inverse of computeVisibleRegion.
     */
    private static RectF mapRegionToView(Rect region, float scale, float offsetX, float offsetY,
                                         int viewW, int viewH, float[] fit,
                                         int imgW, int imgH, int orient) {
        float fitW = fit[0];
        float fitH = fit[1];
        float startX = centeredStartX(fitW, scale, offsetX, viewW);
        float startY = centeredStartY(fitH, scale, offsetY, viewH);

        float totalW = fitW * scale;
        float totalH = fitH * scale;

        // Fractions of the unrotated source; each case below swaps and reverses them to undo the
        // mapping chosen in computeVisibleRegion.
        float oL = (float) region.left / imgW;
        float oR = (float) region.right / imgW;
        float oT = (float) region.top / imgH;
        float oB = (float) region.bottom / imgH;

        float vLeft, vRight, vTop, vBottom;
        switch (orient) {
            case 90:
                vLeft = startX + (1 - oB) * totalW;
                vRight = startX + (1 - oT) * totalW;
                vTop = startY + oL * totalH;
                vBottom = startY + oR * totalH;
                break;
            case 180:
                vLeft = startX + (1 - oR) * totalW;
                vRight = startX + (1 - oL) * totalW;
                vTop = startY + (1 - oB) * totalH;
                vBottom = startY + (1 - oT) * totalH;
                break;
            case 270:
                vLeft = startX + oT * totalW;
                vRight = startX + oB * totalW;
                vTop = startY + (1 - oR) * totalH;
                vBottom = startY + (1 - oL) * totalH;
                break;
            default:
                vLeft = startX + oL * totalW;
                vRight = startX + oR * totalW;
                vTop = startY + oT * totalH;
                vBottom = startY + oB * totalH;
                break;
        }

        return new RectF(vLeft, vTop, vRight, vBottom);
    }

    // =====================================================================
    // Decoder Lifecycle
    // =====================================================================

    private void openImageDecoder(String normalized, int req) {
        try {
            BitmapFactory.Options dimOpts = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels; non-positive
            // sizes mean the file could not be parsed, and nothing is posted.
            dimOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(normalized, dimOpts);
            final int w = dimOpts.outWidth;
            final int h = dimOpts.outHeight;
            if (w <= 0 || h <= 0) return;

            final int orient = readExifRotation(normalized);
            // Opened on the worker thread; the post below hands it to the main thread, which
            // either installs or recycles it.
            final BitmapRegionDecoder result = BitmapRegionDecoder.newInstance(normalized, false);

            mainHandler.post(() -> {
                // A newer request superseded this one, so this decoder is freed instead of
                // installed.
                if (req != requestId) {
                    result.recycle();
                    return;
                }
                // The old decoder and both layers are freed before the new image is installed, and
                // zoom and pan return to the fitted view.
                if (regionDecoder != null) regionDecoder.recycle();
                recycleBitmap(baseBitmap);
                recycleBitmap(detailBitmap);
                baseBitmap = null;
                detailBitmap = null;
                detailRect = null;

                regionDecoder = result;
                imageWidth = w;
                imageHeight = h;
                orientation = orient;
                scale = 1.0f;
                offsetX = 0;
                offsetY = 0;

                // The base decode is queued behind any tasks already on the executor, under the
                // same request id so a later image still invalidates it.
                submitDecodeTask(req);
            });
        } catch (IOException e) {
            // An open failure is logged and the view keeps whatever image it already had.
            e.printStackTrace();
        }
    }

    /**
     * Read EXIF orientation from a file path and return the CW rotation in degrees.
     */
    private static int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int value = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            // Only the three pure rotations map to degrees; a missing tag and mirrored or
            // transposed values all give 0, as does a read failure.
            switch (value) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are ignored, so callers may pass fields that were
        // never set.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private Bitmap rotateBitmap(Bitmap source, int degrees) {
        if (degrees == 0) return source;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
            // createBitmap may return the source itself; the source is recycled only when a
            // distinct rotated copy was made.
            if (rotated != source) {
                source.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            // On out-of-memory the unrotated source is returned as the result.
            return source;
        }
    }

    // =====================================================================
    // Drawing
    // =====================================================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the first base bitmap arrives and the view has a size.
        if (baseBitmap == null || viewWidth == 0 || viewHeight == 0) return;

        // Base layer: whole bitmap stretched to the scaled, offset image rect via matrix.
        float[] fit = computeFittedSize(imageWidth, imageHeight, orientation, viewWidth, viewHeight);
        float startX = centeredStartX(fit[0], scale, offsetX, viewWidth);
        float startY = centeredStartY(fit[1], scale, offsetY, viewHeight);
        float totalW = fit[0] * scale;
        float totalH = fit[1] * scale;

        Matrix matrix = new Matrix();
        // FILL stretches the sampled bitmap over the whole scaled rect whatever its pixel size;
        // since it is already rotated, its aspect matches the fitted rect up to sampling rounding.
        matrix.setRectToRect(
                new RectF(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()),
                new RectF(startX, startY, startX + totalW, startY + totalH),
                Matrix.ScaleToFit.FILL
        );
        canvas.drawBitmap(baseBitmap, matrix, paint);

        // Detail layer: BitmapRegionDecoder crop for sub-pixel sharpness.
        // Only drawn when zoom > 1.5, spatially aligned to the displayed region.
        if (scale > 1.5f && detailBitmap != null && detailRect != null) {
            // The crop is drawn after the base, so it covers the base wherever the two overlap.
            canvas.drawBitmap(detailBitmap,
                    new Rect(0, 0, detailBitmap.getWidth(), detailBitmap.getHeight()),
                    detailRect, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Handles an image opened before the first layout; once a base bitmap exists, a resize
        // only reclamps without redecoding.
        if (baseBitmap == null && regionDecoder != null) {
            restartDecode();
        }
        // The fitted size depends on the view size, so the allowed offset range changes with it.
        clampOffsets();
        invalidate();
    }

    private void restartDecode() {
        // Reuses the current id, so the result is accepted unless a new image or a detach comes
        // first.
        submitDecodeTask(requestId);
    }

    // =====================================================================
    // Lifecycle
    // =====================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The detach freed the decoder and bitmaps, so the image is reopened from scratch under a
        // new request id.
        if (imageUri != null) {
            setImageUri(imageUri);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Raising the id first makes any result already posted or still running be recycled on
        // arrival.
        requestId++;
        if (flingAnimator != null) flingAnimator.cancel();
        if (pendingDecode != null) {
            pendingDecode.cancel(false);
            pendingDecode = null;
        }
        if (regionDecoder != null) {
            regionDecoder.recycle();
            regionDecoder = null;
        }
        recycleBitmap(baseBitmap);
        baseBitmap = null;
        recycleBitmap(detailBitmap);
        detailBitmap = null;
        // shutdownNow interrupts the worker and drops queued tasks; a shut-down executor rejects
        // new work, so a fresh one is made for the next attach.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    // =====================================================================
    // Public API
    // =====================================================================

    public void setImageUri(String uri) {
        this.imageUri = uri;
        // Pre-incrementing gives this request a new id, which invalidates every result still in
        // flight for earlier ones.
        final int req = ++requestId;
        final String normalized = uri.startsWith("file://") ? uri.substring(7) : uri;
        executor.submit(() -> openImageDecoder(normalized, req));
    }

    public void setMaxZoom(float maxZoom) {
        // Takes effect from the next gesture; the current scale is not clamped to it.
        this.maxZoom = maxZoom;
    }

}
