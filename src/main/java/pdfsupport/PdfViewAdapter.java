package pdfsupport;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Scroll handle of a PDFView: a small label at its right edge showing the current page number.
 */
public class PdfViewAdapter extends TextView {
    public PdfViewAdapter(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setPadding(16, 8, 16, 8);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    }

    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
