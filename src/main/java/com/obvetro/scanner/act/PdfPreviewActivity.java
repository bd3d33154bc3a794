/*
 * Shows a PDF in a PDFView and reports back to the caller whether the user asked to convert it.
 * onCreate reads the "pdfPreviewSource" and "pdfPreviewFileName" extras and picks a content-URI or
 * file loader for the source. It then registers callbacks that update the "page/count" label,
 * toast single-page render errors, and end the screen on a load error. RESULT_OK is returned only
 * from a convert tap after a good load; back, a blank source or a load failure return
 * RESULT_CANCELED. The loadFailed flag is shared between the error callback and the convert
 * handler.
 */
package com.obvetro.scanner.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavik.sunflo.R;
import com.obvetro.widget.pdf.PDFView;

import pdfsupport.PdfViewAdapter;

import java.io.File;

public class PdfPreviewActivity extends Activity {
    private static final String TAG = "PdfPreviewActivity";

    private PDFView pdfView;
    private TextView pageText;
    /**
     * Set only by onLoadFailed. After that, convert taps are ignored even if the view still
     * reports pages.
     */
    private boolean loadFailed = false;

    /**
     * The caller receives only the result code, because the Intent carries no extras.
     */
    private void finishWithResult(boolean convert) {
        setResult(convert ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void onBackClicked(View view) {
        finishWithResult(false);
    }

    private void onConvertClicked(View view) {
        // Convert needs a view that was created, did not fail, and has at least one page. While
        // pdfView is still null, or the page count is 0, a tap does nothing.
        if (!loadFailed && pdfView != null && pdfView.getPageCount() > 0) {
            finishWithResult(true);
        }
    }

    /**
     * Adds 1 to the callback's index, so index 2 of 10 shows "3/10".
     */
    private void onPageChanged(int page, int pageCount) {
        updatePageLabel(page + 1, pageCount);
    }

    /**
     * Resets the label to page 1 once the document reports its page count, matching
     * defaultPage(0).
     */
    private void onLoadComplete(int pageCount) {
        updatePageLabel(1, pageCount);
    }

    /**
     * Only logs and toasts the 1-based page number; the preview stays open and other pages can
     * still be viewed.
     */
    private void onPageRenderFailed(int pageIndex, Throwable e) {
        Log.e(TAG, "render PDF page failed: page=" + (pageIndex + 1), e);
        Toast.makeText(this, "\u7b2c " + (pageIndex + 1) + " \u9875\u9884\u89c8\u5931\u8d25", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets loadFailed before finishing so that a convert tap arriving first cannot return
     * RESULT_OK.
     */
    private void onLoadFailed(Throwable e) {
        Log.e(TAG, "load PDF failed", e);
        loadFailed = true;
        Toast.makeText(this, "PDF \u9884\u89c8\u5931\u8d25\uff0c\u6587\u4ef6\u53ef\u80fd\u5df2\u635f\u574f\u6216\u52a0\u5bc6", Toast.LENGTH_LONG).show();
        finishWithResult(false);
    }

    private void updatePageLabel(int page, int pageCount) {
        pageText.setText(page + "/" + pageCount);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.rgb(0, 104, 103));
        window.setNavigationBarColor(Color.rgb(0, 104, 103));
        setContentView(R.layout.activity_pdf_preview);

        String pdfSource = getIntent().getStringExtra("pdfPreviewSource");
        // A null or whitespace-only file name falls back to a fixed default title.
        String fileName = getIntent().getStringExtra("pdfPreviewFileName");
        ((TextView) findViewById(R.id.pdf_preview_title))
                .setText(fileName == null || fileName.trim().isEmpty() ? "PDF \u9884\u89c8" : fileName);
        pageText = findViewById(R.id.pdf_preview_page);
        findViewById(R.id.pdf_preview_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.pdf_preview_convert).setOnClickListener(this::onConvertClicked);

        // The view is never assigned on this path, so pdfView stays null and onDestroy skips
        // recycle().
        if (pdfSource == null || pdfSource.trim().isEmpty()) {
            onLoadFailed(new IllegalArgumentException("PDF source is empty"));
            return;
        }

        pdfView = findViewById(R.id.pdf_preview_view);
        PDFView.Builder builder;
        // Content URIs are opened through the view's URI loader and are not turned into file
        // paths.
        if (pdfSource.startsWith("content://")) {
            Log.i(TAG, "load PDF from content URI: " + pdfSource);
            builder = pdfView.fromUri(Uri.parse(pdfSource));
        } else {
            if (pdfSource.startsWith("file://")) {
                pdfSource = Uri.parse(pdfSource).getPath();
            }
            File file = new File(pdfSource == null ? "" : pdfSource);
            // Logs whether the file exists, is readable, and its length, to help tell a missing
            // file from a corrupt one when onError fires.
            Log.i(TAG, "load PDF from file: path=" + file.getAbsolutePath()
                    + ", exists=" + file.exists()
                    + ", canRead=" + file.canRead()
                    + ", length=" + file.length());
            builder = pdfView.fromFile(file);
        }
        // Opens on page 0 with vertical swipe scrolling and 10 spacing. load() starts the work,
        // and its outcome returns only through the four callbacks registered here.
        builder.defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .enableAntialiasing(true)
                .spacing(10)
                .scrollHandle(new PdfViewAdapter(this))
                .onPageChange(this::onPageChanged)
                .onLoad(this::onLoadComplete)
                .onError(this::onLoadFailed)
                .onPageError(this::onPageRenderFailed)
                .load();
    }

    @Override
    protected void onDestroy() {
        // pdfView is null when the source was blank, because onCreate returned before looking it
        // up.
        if (pdfView != null) {
            pdfView.recycle();
        }
        super.onDestroy();
    }
}
