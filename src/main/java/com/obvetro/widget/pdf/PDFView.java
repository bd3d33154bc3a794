/*
 * Opens a PDF with MuPDF on a worker thread, renders each page to a bitmap as wide as the view,
 * and appends the bitmaps as images to a vertical list inside a ScrollView. A Builder collects the
 * source and options; load wires touch and scroll listeners and starts rendering, and results are
 * posted to the main thread. pageCount and recycled cross threads. currentPage is touched only by
 * updateCurrentPage on the main thread.
 */
package com.obvetro.widget.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.DisplayList;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.DrawDevice;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import pdfsupport.PdfViewAdapter;

/**
 * Shows every page of a PDF, rendered with MuPDF at the view's width, in a vertical scroll list.
 * Loading runs on a background thread; the callbacks run on the main thread.
 */
public class PDFView extends FrameLayout {
    public interface OnPageChangeListener { void onPageChanged(int page, int pageCount); }

    public interface OnLoadCompleteListener { void loadComplete(int pageCount); }

    public interface OnErrorListener { void onError(Throwable t); }

    public interface OnPageErrorListener { void onPageError(int page, Throwable t); }

    private final ScrollView scrollView;
    private final LinearLayout pages;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the worker once the document is open. updateCurrentPage reports nothing while it is
     * 0.
     */
    private volatile int pageCount = 0;
    /**
     * Checked by the render loop before each page and by addPage before each view. Recycling
     * therefore stops rendering and drops bitmaps that are still in flight.
     */
    private volatile boolean recycled = false;
    /**
     * Starts at -1 so the first computed page, even page 0, counts as a change and is reported.
     */
    private int currentPage = -1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);
        addView(scrollView);
    }

    public Builder fromFile(File file) {
        return new Builder(file, null);
    }

    public Builder fromUri(Uri uri) {
        return new Builder(null, uri);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void recycle() {
        recycled = true;
        pages.removeAllViews();
    }

    public class Builder {
        private final File file;
        private final Uri uri;
        private int defaultPage = 0;
        private boolean enableSwipe = true;
        private int spacing = 0;
        private PdfViewAdapter scrollHandle;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;
        private OnPageErrorListener onPageError;

        private Builder(File file, Uri uri) {
            this.file = file;
            this.uri = uri;
        }

        public Builder defaultPage(int page) { defaultPage = page; return this; }

        public Builder enableSwipe(boolean enable) { enableSwipe = enable; return this; }

        /** Pages are always laid out vertically. */
        public Builder swipeHorizontal(boolean horizontal) { return this; }

        /** Double tap has no zoom in this view. */
        public Builder enableDoubletap(boolean enable) { return this; }

        /** Pages are always rendered antialiased. */
        public Builder enableAntialiasing(boolean enable) { return this; }

        /**
         * Bottom margin per page in dp, scaled by density in addPage: 10 dp at density 2.0 gives
         * 20 px.
         */
        public Builder spacing(int spacingDp) { spacing = spacingDp; return this; }

        public Builder scrollHandle(PdfViewAdapter handle) { scrollHandle = handle; return this; }

        public Builder onPageChange(OnPageChangeListener l) { onPageChange = l; return this; }

        public Builder onLoad(OnLoadCompleteListener l) { onLoad = l; return this; }

        public Builder onError(OnErrorListener l) { onError = l; return this; }

        public Builder onPageError(OnPageErrorListener l) { onPageError = l; return this; }

        public void load() {
            if (scrollHandle != null) {
                addView(scrollHandle);
            }
            // Returning true consumes every touch, so the list cannot be scrolled by hand when
            // swipe is disabled.
            scrollView.setOnTouchListener((v, e) -> !enableSwipe);
            scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> updateCurrentPage(this));
            // Before the first layout the width is 0, so the screen width is used. A 1080 px
            // screen renders each page 1080 px wide.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            new Thread(() -> render(width), "pdf-view-load").start();
        }

        /**
         * Runs on the worker thread. An open failure goes to onError and ends the load. Once the
         * document is open, the page count is posted before any page, and pages are rendered in
         * order until the count is reached or the view is recycled.
         */
        private void render(int width) {
            Document document;
            try {
                document = Document.openDocument(sourcePath());
            } catch (Throwable t) {
                mainHandler.post(() -> { if (onError != null) onError.onError(t); });
                return;
            }
            try {
                int count = document.countPages();
                pageCount = count;
                mainHandler.post(() -> { if (onLoad != null) onLoad.loadComplete(count); });
                for (int i = 0; i < count && !recycled; i++) {
                    final int index = i;
                    try {
                        Bitmap bitmap = renderPage(document, i, width);
                        mainHandler.post(() -> addPage(bitmap, index));
                    } catch (Throwable t) {
                        mainHandler.post(() -> { if (onPageError != null) onPageError.onPageError(index, t); });
                    }
                }
            } finally {
                document.destroy();
            }
        }

        /**
         * openDocument is given a file path, so a content Uri is copied into the cache dir first.
         * The fixed name means each Uri load overwrites the previous copy.
         */
        private String sourcePath() throws Exception {
            if (file != null) {
                return file.getAbsolutePath();
            }
            File copy = new File(getContext().getCacheDir(), "pdf_view_source.pdf");
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return copy.getAbsolutePath();
        }

        private void addPage(Bitmap bitmap, int index) {
            if (recycled) {
                return;
            }
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = (int) (spacing * getResources().getDisplayMetrics().density);
            pages.addView(image, params);
            if (index == defaultPage) {
                // getTop is known only after layout, so the scroll is posted to run once the image
                // has been laid out.
                image.post(() -> scrollView.scrollTo(0, image.getTop()));
                updateCurrentPage(this);
            }
        }
    }

    private static Bitmap renderPage(Document document, int index, int width) {
        Page page = document.loadPage(index);
        try {
            Rect bounds = page.getBounds();
            // The zoom fits the page width to the target width, and a zero-width page counts as 1
            // unit wide. For a 612 by 792 page at 1080 px, zoom is about 1.765 and the bitmap
            // about 1080 by 1397.
            float zoom = width / Math.max(bounds.x1 - bounds.x0, 1f);
            Rect pixmapBounds = new Rect(0, 0, (bounds.x1 - bounds.x0) * zoom, (bounds.y1 - bounds.y0) * zoom);
            Pixmap pixmap = new Pixmap(ColorSpace.DeviceRGB, pixmapBounds);
            // Clearing to 255 makes page areas with no content come out white.
            pixmap.clear(255);
            DisplayList list = page.toDisplayList();
            DrawDevice device = new DrawDevice(pixmap);
            list.run(device, Matrix.Identity().scale(zoom, zoom), pixmapBounds, null);
            device.close();
            Bitmap bitmap = Bitmap.createBitmap(pixmap.getPixels(), pixmap.getWidth(), pixmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            pixmap.destroy();
            list.destroy();
            return bitmap;
        } finally {
            page.destroy();
        }
    }

    private void updateCurrentPage(Builder builder) {
        // The page is the last child whose top is at or above the scroll offset: with tops 0, 1400
        // and 2800, offset 1500 gives page 1.
        int y = scrollView.getScrollY();
        int page = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getTop() <= y) {
                page = i;
            }
        }
        // At the bottom of the list the last page is chosen, since a short last page may never
        // reach the top edge. Offset 0 keeps the first page.
        if (y > 0 && !scrollView.canScrollVertically(1)) {
            page = pages.getChildCount() - 1;
        }
        // Only changes are reported, and nothing before the document is open. The handle shows the
        // 1-based number and the listener gets the 0-based index.
        if (page != currentPage && pageCount > 0) {
            currentPage = page;
            if (builder.scrollHandle != null) {
                builder.scrollHandle.setPageNum(page + 1);
            }
            if (builder.onPageChange != null) {
                builder.onPageChange.onPageChanged(page, pageCount);
            }
        }
    }
}
