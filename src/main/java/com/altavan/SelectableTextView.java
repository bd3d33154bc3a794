/*
 * TextView for React Native that turns off its own scrolling and the platform text selection, and
 * handles selection itself. Touches pass through onTouchEvent into a GestureDetector. A long press
 * selects the word under the finger, then opens a floating popup with copy and select-all items,
 * and a double tap is sent to JavaScript. The selection lives in the Spannable text as a Selection
 * range plus BackgroundColorSpan highlights, and a new touch-down or closing the popup removes
 * both. Height reporting needs setMeasuredWidth with a positive pixel width first; the view is
 * then re-measured at that width and the height is sent in dp.
 */
package com.altavan;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;

@SuppressLint("AppCompatCustomView")
public class SelectableTextView extends TextView {

    /**
     * Created once in the constructor and fed every touch event; when it consumes an event,
     * onTouchEvent returns true without calling super.
     */
    private final GestureDetector touchHelper;
    /**
     * Line height in dp; zero or less means no custom spacing. It is stored so that setTextSize
     * can recompute the spacing, which depends on font metrics.
     */
    private float lineHeight = 0;
    /**
     * Width in pixels, set only through setMeasuredWidth; while it is zero or negative,
     * measureAndDispatchHeight does nothing.
     */
    private float measuredWidth = 0;


    public SelectableTextView(Context context) {
        super(context);
        // With built-in selection off, long press and highlighting are handled only by the gesture
        // listener below.
        setTextIsSelectable(false);
        setIncludeFontPadding(false);
        // 清除 padding，避免高度偏大
        setPadding(0, 0, 0, 0);
        // Gesture detector for double tap and long press
        touchHelper = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                handleDoubleTap();
                // Returning true marks the double tap as consumed, so onTouchEvent skips the
                // TextView's own handling for it.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // View-local coordinates are used for text offsets and raw screen coordinates for
                // the popup; the word is selected first so the menu's copy action finds a
                // selection.
                onLongPressSelect((int) e.getX(), (int) e.getY());
                onLongPressMenu((int) e.getRawX(), (int) e.getRawY());
            }
        });
    }

    private void clearSelection() {
        // Text that is not a Spannable cannot hold a selection or spans, so nothing is cleared.
        if (getText() instanceof Spannable) {
            Spannable spannable = (Spannable) getText();
            Selection.removeSelection(spannable);
            removeHighlightSpans(spannable);
            invalidate();
        }
    }

    private void handleDoubleTap() {
        dispatchDoubleTapEvent();
    }

    private void dispatchDoubleTapEvent() {
        // Outside a ReactContext the double tap is dropped silently; a null dispatcher drops it as
        // well.
        if (getContext() instanceof ReactContext) {
            ReactContext reactContext = (ReactContext) getContext();
            int surfaceId = UIManagerHelper.getSurfaceId(this);

            EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(
                    reactContext,
                    getId()
            );

            if (eventDispatcher != null) {
                eventDispatcher.dispatchEvent(new DoubleTapEvent(
                        surfaceId,
                        getId()
                ));
            }
        }
    }

    private void onLongPressSelect(int x, int y) {
        selectWordAt(x, y);
    }

    private void onLongPressMenu(int x, int y) {
        showSelectionMenu(x, y);
    }

    /**
     * 触发事件，发送高度数据给JavaScript
     */
    private void dispatchHeightEvent(float height) {
        AppLogger.info("debug", "SelectableTextView.dispatchHeightEvent: dispatching height=" + height + " to JS");
        // Without a ReactContext there is no dispatcher to look up, so the height is not sent.
        if (!(getContext() instanceof ReactContext)) {
            AppLogger.info("debug", "SelectableTextView.dispatchHeightEvent: context is not ReactContext, skipping");
            return;
        }

        ReactContext reactContext = (ReactContext) getContext();
        int surfaceId = UIManagerHelper.getSurfaceId(this);
        EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId());

        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new HeightMeasuredEvent(surfaceId, getId(), height));
            AppLogger.info("debug", "SelectableTextView.dispatchHeightEvent: event dispatched successfully");
        } else {
            AppLogger.info("debug", "SelectableTextView.dispatchHeightEvent: dispatcher is null, failed to dispatch");
        }
    }

    private boolean isSeparator(CharSequence s, int index) {
        // Out-of-range indexes count as separators, which stops word expansion at both ends of the
        // text. CJK ideographs are letters, not whitespace or punctuation, so a run of Chinese
        // without punctuation expands as one word.
        if (index < 0 || index >= s.length()) return true;
        char c = s.charAt(index);
        // Standard whitespace
        if (Character.isWhitespace(c)) return true;
        // Unicode punctuation categories
        int type = Character.getType(c);
        if (type == Character.START_PUNCTUATION || type == Character.END_PUNCTUATION || type == Character.OTHER_PUNCTUATION)
            return true;
        // Punctuation (English & Chinese)
        if (c == ',' || c == '.' || c == '!' || c == '?' || c == ';' || c == ':' ||
                c == '，' || c == '。' || c == '！' || c == '？' || c == '；' || c == '：' ||
                c == '、' || c == '「' || c == '」' || c == '『' || c == '』' ||
                c == '(' || c == ')' || c == '[' || c == ']' || c == '{' || c == '}' ||
                c == '（' || c == '）' || c == '【' || c == '】' ||
                c == '"' || c == '"' || c == '\'' || c == '\'' ||
                c == '—' || c == '…'
        ) return true;
        return false;
    }

    private void selectWordAt(int x, int y) {
        if (getLayout() == null) return;
        CharSequence text = getText();
        if (text == null || text.length() == 0) return;

        // The offset of the character nearest the touch point; an offset at or past the end is
        // rejected, so touching below the last character selects nothing.
        int offset = getOffsetForPosition(x, y);
        if (offset < 0 || offset >= text.length()) return;

        int start = offset;
        int end = offset;

        // Expand left
        while (start > 0 && !isSeparator(text, start - 1)) {
            start--;
        }
        // Expand right
        while (end < text.length() && !isSeparator(text, end)) {
            end++;
        }

        // Ignore an empty selection
        if (start >= end) return;

        if (getText() instanceof Spannable) {
            Spannable spannable = (Spannable) getText();
            // Remove existing selection
            Selection.removeSelection(spannable);
            // Set new selection
            Selection.setSelection(spannable, start, end);
            // Add highlight span
            spannable.setSpan(
                    new BackgroundColorSpan(0x6633B5E5),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            invalidate();
        }
    }

    private void showSelectionMenu(int touchX, int touchY) {
        // A new popup and layout are built on every call, so select-all can discard the old popup
        // and show a fresh one.
        Context context = getContext();

        // 创建菜单布局
        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        menuLayout.setBackgroundColor(0xFF323232);
        // 8 dp converted to pixels; at density 2 this is 16 px left and right and 8 px top and
        // bottom.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        menuLayout.setPadding(padding, padding / 2, padding, padding / 2);

        // 复制按钮 (只保留复制和全选)
        TextView copyButton = createMenuItem(context, "复制");
        // 全选按钮
        TextView selectAllButton = createMenuItem(context, "全选");

        // The final true makes the popup focusable, so it takes key input and can be dismissed
        // with back.
        final PopupWindow popup = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 设置阴影
        popup.setElevation(8);
        // 点击外部自动关闭
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        // Copy action
        copyButton.setOnClickListener(v -> copySelection(context, popup, v));

        // Select All action - re-show menu with new selection
        selectAllButton.setOnClickListener(v -> selectAllAndShowMenu(popup, touchX, touchY, v));

        menuLayout.addView(copyButton);
        menuLayout.addView(selectAllButton);

        // 测量菜单大小
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int menuWidth = menuLayout.getMeasuredWidth();
        int menuHeight = menuLayout.getMeasuredHeight();

        // 获取文本在屏幕上的位置
        int[] location = new int[2];
        getLocationOnScreen(location);

        // 计算菜单位置 - 放在触摸点上方，居中对齐
        int popupX = touchX - menuWidth / 2;
        int popupY = touchY - menuHeight - (int) (16 * getResources().getDisplayMetrics().density);

        // 确保不超出屏幕
        android.view.Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        // The left clamp runs before the right, so a menu wider than the screen ends up aligned by
        // the right clamp; a menu that would go above the top moves 16 dp below the touch instead.
        if (popupX < 0) popupX = 8;
        if (popupX + menuWidth > size.x) popupX = size.x - menuWidth - 8;
        if (popupY < 0) popupY = touchY + (int) (16 * getResources().getDisplayMetrics().density);

        popup.showAtLocation(this, Gravity.NO_GRAVITY, popupX, popupY);

        // 菜单关闭时清除选择高亮
        popup.setOnDismissListener(this::onMenuDismissed);
    }

    /**
     * Copy the selected text to clipboard
     */
    private void copySelection(Context context, PopupWindow popup, View v) {
        // Reads the range set by selectWordAt or select-all; an empty or missing range copies
        // nothing, but the menu still closes.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start >= 0 && end > start) {
            CharSequence selectedText = getText().subSequence(start, end);
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", selectedText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
        }
        // The copy runs before dismissal because dismissing triggers clearSelection through the
        // listener; the direct call below clears the selection again.
        popup.dismiss();
        clearSelection();
    }

    /**
     * Select all text and show the selection menu near the original touch position
     */
    private void selectAllAndShowMenu(PopupWindow popup, int touchX, int touchY, View v) {
        if (getText() instanceof Spannable) {
            // Old highlights are removed first so the full-text span does not stack on the
            // previous word's span.
            Spannable spannable = (Spannable) getText();
            // Clear existing selection/highlight
            Selection.removeSelection(spannable);
            removeHighlightSpans(spannable);
            // Select all text
            Selection.setSelection(spannable, 0, getText().length());
            // Add highlight span for visual feedback
            spannable.setSpan(new BackgroundColorSpan(0x6633B5E5), 0, getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            invalidate();
        }
        // Keep the new selection when the old menu closes
        popup.setOnDismissListener(null);
        popup.dismiss();

        // Re-show menu at slightly delayed position to allow selection to be visible
        postDelayed(() -> showSelectionMenuAt(touchX, touchY), 100);
    }

    /**
     * Show selection menu at specified position
     */
    private void showSelectionMenuAt(int touchX, int touchY) {
        showSelectionMenu(touchX, touchY);
    }

    /**
     * Clear highlight when menu is dismissed
     */
    private void onMenuDismissed() {
        clearSelection();
    }

    private TextView createMenuItem(Context context, String text) {
        // Each item is white text at 14 sp, padded 12 dp left and right and 6 dp top and bottom,
        // and has no click handler until the caller sets one.
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextColor(0xFFFFFFFF);
        item.setTextSize(14);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding / 2, padding, padding / 2);
        return item;
    }

    public void setLineHeight(float lineHeight) {
        // Stored before the guard so that a zero or negative value is remembered and disables
        // recomputation in setTextSize, while the existing spacing stays as it is.
        this.lineHeight = lineHeight;

        if (lineHeight <= 0) return;

        float density = getResources().getDisplayMetrics().density; // 获取当前屏幕密度
        float lineHeightPx = lineHeight * density; // 将 dp 单位的行高转换为像素

        Paint.FontMetrics fm = getPaint().getFontMetrics();
        float lineSpacingPx = fm.descent - fm.ascent; // 获取默认行距
        // Example: 20 dp at density 3 is 60 px; if descent minus ascent is 48 px, 12 px are added
        // per line, and a smaller target gives a negative value that tightens lines.
        float extraSpacingPx = lineHeightPx - lineSpacingPx; // 额外添加的空间（像素增量值）

        setLineSpacing(extraSpacingPx, 1.0f); // 设置行距
    }

    private void removeHighlightSpans(Spannable spannable) {
        // Every BackgroundColorSpan in the text is removed, including any that this class did not
        // add.
        BackgroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Only logs the new and old size with the first and last ten characters of the text; layout is
     * left unchanged.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        String txt = this.getText().toString();

        AppLogger.info("debug", "onSizeChanged" + w + " h=" + h + ", oldw=" + oldw + ", oldh=" + oldh + ",txt:" + (txt != null ? (txt.substring(0, Math.min(10, txt.length())) + "..." + txt.substring(txt.length() >= 10 ? txt.length() - 10 : 0, txt.length())) : ""));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 如果布局发生变化，立即重置滚动位置
        if (changed) {
            // super.scrollTo is called directly because this class's scrollTo ignores calls; this
            // is the only path here that moves the scroll offset, resetting it to the origin after
            // a layout change.
            super.scrollTo(0, 0);
        }
    }

    /**
     * Ignoring scroll requests keeps the text fixed at its origin, whatever the TextView would
     * otherwise scroll to.
     */
    @Override
    public void scrollTo(int x, int y) {
        // 完全禁用滚动
        return;
    }

    @Override
    public void scrollBy(int x, int y) {
        // 完全禁用滚动
        return;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // 按下时清除选择
        if (action == MotionEvent.ACTION_DOWN) {
            if (getText() instanceof Spannable) {
                if (getSelectionStart() != getSelectionEnd()) {
                    clearSelection();
                }
            }
        }

        // When the detector consumes an event, the TextView never sees it; double taps are
        // consumed this way.
        if (touchHelper.onTouchEvent(event)) {
            return true;
        }

        boolean res = super.onTouchEvent(event);

        // 移动时允许父视图拦截触摸事件
        if (action == MotionEvent.ACTION_MOVE) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        return res;
    }

    /**
     * 手动测量文本并触发高度回调
     */
    public void measureAndDispatchHeight() {
        // Until a positive width is set, nothing is measured or sent.
        if (measuredWidth <= 0) {
            AppLogger.info("debug", "SelectableTextView.measureAndDispatchHeight: skipped, width=" + measuredWidth);
            return;
        }

        CharSequence text = getText();
        // Empty text reports 0 without measuring.
        if (text == null || text.length() == 0) {
            AppLogger.info("debug", "SelectableTextView.measureAndDispatchHeight: empty text, dispatching height=0");
            dispatchHeightEvent(0);
            return;
        }

        // 使用 MeasureSpec 测量文本高度
        int widthSpec = MeasureSpec.makeMeasureSpec((int) measuredWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        measure(widthSpec, heightSpec);

        float textHeightPx = getMeasuredHeight();
        float textHeightDp = textHeightPx / getResources().getDisplayMetrics().density;

        String txt = text.toString();
        AppLogger.info("debug", "~SelectableTextView.measureAndDispatchHeight: heightPx=" + textHeightPx + " heightDp=" + textHeightDp + ", widthPx=" + measuredWidth + ",txt:" + (txt != null ? (txt.substring(0, Math.min(10, txt.length())) + "..." + txt.substring(txt.length() >= 10 ? txt.length() - 10 : 0, txt.length())) : ""));

        // 直接以 dp 为单位传递高度
        dispatchHeightEvent(textHeightDp);
    }

    /**
     * 设置测量宽度
     */
    public void setMeasuredWidth(float width) {
        AppLogger.info("debug", "SelectableTextView.setMeasuredWidth: width=" + width + ", text=" + (getText() != null ? getText().length() : 0) + " chars");

        // Every call measures and dispatches at once, so setting the same width again sends the
        // height again.
        this.measuredWidth = width;

        // 立即触发测量并发送高度数据给JavaScript
        measureAndDispatchHeight();
    }

    /**
     * A new size changes the font metrics, so the stored line height is reapplied to keep lines at
     * the requested height.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        if (lineHeight > 0) setLineHeight(lineHeight);
    }

}
