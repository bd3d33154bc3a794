/*
 * Renders plain text with a DynamicLayout and lets the user select it, copy it or select all of
 * it. A double tap selects the word under the finger, opens a floating menu and sends a
 * DoubleTapEvent. The selection can then be resized by dragging round handles at its start and
 * end, and each finished drag reopens the menu. onTouchEvent sends touches to handle dragging or
 * to the gesture detector, and the detector is not fed while a handle is dragged. Each layout
 * rebuild reports the text height in dp through a HeightMeasuredEvent.
 */
package com.altavan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;

import androidx.core.view.GestureDetectorCompat;

public class TextSelectionView extends View {

  /**
   * One builder for the view's lifetime; setText clears and refills it in place, and the
   * DynamicLayout is built on this same object.
   */
  private SpannableStringBuilder text;
  private DynamicLayout layout;
  private TextPaint textPaint;
  private Paint selectionPaint;
  private Paint handlePaint;

  private GestureDetectorCompat gestureHelper;

  /**
   * Selection bounds as character offsets, with -1 in both meaning none. hasSelection needs start
   * >= 0 and end > start, so an empty range counts as no selection.
   */
  private int selectionStart = -1;
  private int selectionEnd = -1;
  // 0: no handle, 1: start handle, 2: end handle
  private int dragHandle = 0;

  /**
   * textSize and lineHeight are in dp and are multiplied by density when used; width is used as
   * is, as the layout width in pixels.
   */
  private float textSize = 15f;
  private int textColor = 0xFF333333;
  private float lineHeight = 21f;
  private float width = 0;
  /**
   * Readable here because field initializers run after super(context) has set up the view's
   * resources.
   */
  private float density = getResources().getDisplayMetrics().density;

  /**
   * Replaced by a new popup on each showMenu; dismissMenu acts only on the latest one.
   */
  private PopupWindow popupWindow;

  public TextSelectionView(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    text = new SpannableStringBuilder();

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(textColor);
    textPaint.setTextSize(textSize * density);

    selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    selectionPaint.setColor(0x6633B5E5);
    selectionPaint.setStyle(Paint.Style.FILL);

    handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    handlePaint.setColor(0xFF33B5E5);
    handlePaint.setStyle(Paint.Style.FILL);

    // A double tap selects the word at the touch point and opens the menu; a long press only asks
    // for the menu, which showMenu skips when nothing is selected.
    gestureHelper = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        int tappedOffset = offsetForPoint(e.getX(), e.getY());
        selectWord(tappedOffset);
        showMenu();
        TextSelectionView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        dispatchSelectionEvent();
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        showMenu();
        TextSelectionView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }
    });
  }

  
  /**
   * Null is treated as empty text. A selection ends with the text it was made in.
   */
  public void setText(String newText) {
    clearSelection();
    text.clear();
    if (newText != null) {
      text.append(newText);
    }
    rebuildLayout();
  }

  
  /**
   * Size, line height and width changes need a new layout, which also reports the height again.
   */
  public void setTextSize(float size) {
    this.textSize = size;
    textPaint.setTextSize(size * density);
    rebuildLayout();
  }

  
  /**
   * Colour affects painting only, so a redraw is enough and no height event is sent.
   */
  public void setTextColor(int color) {
    this.textColor = color;
    textPaint.setColor(color);
    invalidate();
  }

  
  public void setLineHeight(float height) {
    this.lineHeight = height;
    rebuildLayout();
  }

  
  public void setWidth(float w) {
    this.width = w;
    rebuildLayout();
  }

  
  public void setOnDoubleTapListener(Runnable listener) {

  }

  /**
   * Does nothing until setWidth gives a positive width. Spacing is added as extra pixels so each
   * line takes lineHeight dp: with lineHeight 21, density 2 and a font whose descent minus ascent
   * is 35 px, spacingAdd is 42 - 35 = 7 px. A lineHeight smaller than the font height makes it
   * negative and packs the lines tighter.
   */
  private void rebuildLayout() {
    if (width <= 0) return;
    int layoutWidth = (int) width;

    float spacingAdd = lineHeight * density - (textPaint.descent() - textPaint.ascent());

    // Android P and later use the builder; older versions pass the same alignment, spacing and
    // no-padding settings to the constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      layout = DynamicLayout.Builder.obtain(text, textPaint, layoutWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(spacingAdd, 1.0f)
        .setIncludePad(false)
        .build();
    } else {
      layout = new DynamicLayout(text, textPaint, layoutWidth,
        Layout.Alignment.ALIGN_NORMAL, 1.0f, spacingAdd, false);
    }

    // Layout height is in pixels; dividing by density gives dp, so 420 px at density 2 is 210 dp.
    float heightDp = layout.getHeight() / density;
    dispatchHeightChange(heightDp);
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Only a change in measured width triggers a rebuild, and only once setWidth has given a
    // width; the layout itself still uses that stored width.
    if (w != oldw && width > 0) {
      rebuildLayout();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (layout == null) return;

    canvas.save();
    canvas.translate(0, 0);

    // The highlight is drawn before the text so the glyphs stay on top; the handles are drawn
    // after so they cover the text.
    if (hasSelection()) {
      drawSelection(canvas);
    }

    layout.draw(canvas);

    if (hasSelection()) {
      drawHandles(canvas);
    }

    canvas.restore();
  }

  private void drawSelection(Canvas canvas) {
    if (layout == null || !hasSelection()) return;

    Path selectionPath = new Path();
    layout.getSelectionPath(selectionStart, selectionEnd, selectionPath);
    canvas.drawPath(selectionPath, selectionPaint);
  }

  private void drawHandles(Canvas canvas) {
    if (layout == null || !hasSelection()) return;

    // The start handle sits at the top of its line and the end handle at the bottom of its line;
    // hitTestHandle tests the same points.
    int startLine = layout.getLineForOffset(selectionStart);
    float startX = layout.getPrimaryHorizontal(selectionStart);
    float startY = layout.getLineTop(startLine);
    drawHandle(canvas, startX, startY);

    int endLine = layout.getLineForOffset(selectionEnd);
    float endX = layout.getPrimaryHorizontal(selectionEnd);
    float endY = layout.getLineBottom(endLine);
    drawHandle(canvas, endX, endY);
  }

  private void drawHandle(Canvas canvas, float x, float y) {
    // Drawn radius is 6 dp; the touch target in hitTestHandle is twice that.
    canvas.drawCircle(x, y, 6 * density, handlePaint);
  }

  private int offsetForPoint(float x, float y) {
    if (layout == null) return 0;
    // The clamp keeps the line index inside the layout, so a touch above or below the text maps to
    // the first or last line.
    int line = layout.getLineForVertical((int) y);
    if (line < 0) line = 0;
    if (line >= layout.getLineCount()) line = layout.getLineCount() - 1;
    return layout.getOffsetForHorizontal(line, x);
  }

  /**
   * Returns the dragHandle code of a handle within 12 dp of the touch: 1 for start, 2 for end, 0
   * for none. Start is tested first, so when both are in range, start wins.
   */
  private int hitTestHandle(float touchX, float touchY) {
    if (layout == null || !hasSelection()) return 0;

    float touchRadius = 12 * density;

    int startLine = layout.getLineForOffset(selectionStart);
    float startX = layout.getPrimaryHorizontal(selectionStart);
    float startY = layout.getLineTop(startLine);
    double distStart = Math.hypot(touchX - startX, touchY - startY);
    if (distStart < touchRadius) return 1;

    int endLine = layout.getLineForOffset(selectionEnd);
    float endX = layout.getPrimaryHorizontal(selectionEnd);
    float endY = layout.getLineBottom(endLine);
    double distEnd = Math.hypot(touchX - endX, touchY - endY);
    if (distEnd < touchRadius) return 2;

    return 0;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean consumed = false;
    // A down is handled before gestureHelper sees it, so the selection that a double tap makes on
    // this same down is not cleared at once.
    boolean down = event.getAction() == MotionEvent.ACTION_DOWN && handleActionDown(event);

    // While a handle is being dragged the detector is not fed, so a drag cannot also trigger a
    // long press or a double tap.
    if (dragHandle == 0) {
      if (gestureHelper.onTouchEvent(event)) {
        consumed = true;
      }
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        return down || consumed;
      case MotionEvent.ACTION_MOVE:
        return handleActionMove(event) || consumed;
      case MotionEvent.ACTION_UP:
        return handleActionUp(event) || consumed;
      // Cancel ends any drag and falls through to the default View handling.
      case MotionEvent.ACTION_CANCEL:
        dragHandle = 0;
        break;
    }

    if (!consumed) {
      consumed = super.onTouchEvent(event);
    }
    return consumed;
  }

  private boolean handleActionDown(MotionEvent event) {
    // A down on a handle starts a drag. The detector gets a copy of the event as a cancel, so it
    // drops the state this down would have started, such as a pending long press. The copy is
    // recycled because MotionEvent.obtain takes it from a pool.
    if (hasSelection()) {
      dragHandle = hitTestHandle(event.getX(), event.getY());
      if (dragHandle != 0) {
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        gestureHelper.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
        return true;
      }
    }

    // A down anywhere else drops the selection and the menu; returning false leaves the down
    // unclaimed here, so the detector's result decides.
    if (hasSelection()) {
      clearSelection();
      dismissMenu();
    }

    return false;
  }

  private boolean handleActionMove(MotionEvent event) {
    if (dragHandle == 0) return false;

    int offset = offsetForPoint(event.getX(), event.getY());
    // The offset is clamped to the range 0 to the text length.
    offset = Math.max(0, Math.min(offset, text.length()));

    // Each handle moves only while it stays on its own side of the other, so start stays below end
    // during a drag; with a selection from 3 to 8, dragging start to 9 leaves it at 3.
    if (dragHandle == 1) {
      if (offset < selectionEnd) {
        selectionStart = offset;
      }
    } else if (dragHandle == 2) {
      if (offset > selectionStart) {
        selectionEnd = offset;
      }
    }

    invalidate();
    return true;
  }

  private boolean handleActionUp(MotionEvent event) {
    // Ending a drag reopens the menu at the new selection start.
    if (dragHandle != 0) {
      dragHandle = 0;
      showMenu();
      return true;
    }
    return false;
  }

  /**
   * Grows left from the tapped character and right from the one after it, stopping at whitespace
   * or at a character isPunctuation accepts. In "hi there", tapping offset 4 (the h of there)
   * stops left at the space, giving start 3, and runs right to the end, giving end 8. An offset at
   * or past the end of the text selects nothing.
   */
  private void selectWord(int offset) {
    if (offset < 0 || offset >= text.length()) return;

    int start = offset;
    while (start > 0) {
      char c = text.charAt(start - 1);
      if (Character.isWhitespace(c) || isPunctuation(c)) break;
      start--;
    }

    // the character at the tapped offset is always part of the selection
    int end = offset + 1;
    while (end < text.length()) {
      char c = text.charAt(end);
      if (Character.isWhitespace(c) || isPunctuation(c)) break;
      end++;
    }

    if (start < end) {
      setSelection(start, end);
    }
  }

  /**
   * Word separators: common ASCII symbols plus a list of non-ASCII marks given by code.
   */
  private boolean isPunctuation(char c) {
    return c == '.' || c == ',' || c == '!' || c == '?' || c == ';' || c == ':'
      || c == '\'' || c == '"' || c == '(' || c == ')' || c == '[' || c == ']'
      || c == '{' || c == '}' || c == '-' || c == '_' || c == '/' || c == '\\'
      || c == '@' || c == '#' || c == '$' || c == '%' || c == '&' || c == '*'
      || c == '+' || c == '=' || c == '<' || c == '>' || c == '|' || c == '~'
      || c == '`' || c == '\u3002' || c == '\uFF0C' || c == '\uFF01' || c == '\uFF1F'
      || c == '\uFF1B' || c == '\uFF1A' || c == '\uFF08' || c == '\uFF09' || c == '\u3010'
      || c == '\u3011' || c == '\u300A' || c == '\u300B' || c == '"' || c == '"'
      || c == '\'' || c == '\'' || c == '\u3001' || c == '\u00B7'
      || c == '\uFF5E' || c == '\u2026';
  }

  /**
   * Clamps both ends into the text and forces end >= start; equal ends leave hasSelection false.
   */
  private void setSelection(int start, int end) {
    selectionStart = Math.max(0, Math.min(start, text.length()));
    selectionEnd = Math.max(selectionStart, Math.min(end, text.length()));
    invalidate();
  }

  private void clearSelection() {
    selectionStart = -1;
    selectionEnd = -1;
    invalidate();
  }

  private boolean hasSelection() {
    return selectionStart >= 0 && selectionEnd > selectionStart;
  }

  private void dispatchSelectionEvent() {
    // The event is sent only when the view sits in a ReactContext and a dispatcher exists for its
    // tag; otherwise it is dropped.
    if (getContext() instanceof ReactContext) {
      ReactContext reactContext = (ReactContext) getContext();
      int surfaceId = UIManagerHelper.getSurfaceId(this);
      EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId());
      if (dispatcher != null) {
        dispatcher.dispatchEvent(new DoubleTapEvent(surfaceId, getId()));
      }
    }
  }

  private void dispatchHeightChange(float heightDp) {
    if (getContext() instanceof ReactContext) {
      ReactContext reactContext = (ReactContext) getContext();
      int surfaceId = UIManagerHelper.getSurfaceId(this);
      EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId());
      if (dispatcher != null) {
        // Carries the dp height computed in rebuildLayout.
        dispatcher.dispatchEvent(new HeightMeasuredEvent(surfaceId, getId(), heightDp));
      }
    }
  }

  /**
   * Builds a new popup with copy and select-all items and shows it centred 16 dp above the
   * selection start. x is kept 8 px inside the display: a start at screen x 100 with a 300 px menu
   * gives x = -50, which becomes 8. If the menu would go above the screen top, it is placed 16 dp
   * below the last text line instead.
   */
  private void showMenu() {
    if (!hasSelection()) return;

    Context context = getContext();

    LinearLayout menuLayout = new LinearLayout(context);
    menuLayout.setOrientation(LinearLayout.HORIZONTAL);
    menuLayout.setBackgroundColor(0xFF323232);
    int padding = (int) (8 * density);
    menuLayout.setPadding(padding, padding / 2, padding, padding / 2);

    TextView copyItem = createMenuItem(context, "\u590D\u5236");
    TextView selectAllItem = createMenuItem(context, "\u5168\u9009");

    popupWindow = new PopupWindow(menuLayout,
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setElevation(8f);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setFocusable(true);

    copyItem.setOnClickListener(v -> onCopyClick(v));
    selectAllItem.setOnClickListener(v -> selectAll(v));

    menuLayout.addView(copyItem);
    menuLayout.addView(selectAllItem);

    // The menu has no parent yet, so it is measured without limits to learn the size used for
    // positioning.
    menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    int menuWidth = menuLayout.getMeasuredWidth();
    int menuHeight = menuLayout.getMeasuredHeight();

    int[] location = new int[2];
    this.getLocationOnScreen(location);
    int startOffset = selectionStart;
    int startLine = layout.getLineForOffset(startOffset);
    int startX = location[0] + (int) layout.getPrimaryHorizontal(startOffset);
    int startY = (int) (location[1] + layout.getLineTop(startLine));

    int x = startX - menuWidth / 2;
    int y = startY - menuHeight - (int) (16 * density);

    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    if (x < 0) x = 8;
    if (x + menuWidth > size.x) x = size.x - menuWidth - 8;
    if (y < 0) y = location[1] + layout.getLineBottom(layout.getLineCount() - 1) + (int)(16 * density);

    popupWindow.showAtLocation(this, android.view.Gravity.NO_GRAVITY, x, y);

    popupWindow.setOnDismissListener(() -> {
    });
  }

  private TextView createMenuItem(Context context, String title) {
    TextView textView = new TextView(context);
    textView.setText(title);
    textView.setTextColor(0xFFFFFFFF);
    textView.setTextSize(14f);
    // Item text size is in sp; padding is converted from 12 dp to pixels.
    int padding = (int) (12 * density);
    textView.setPadding(padding, padding / 2, padding, padding / 2);
    return textView;
  }

  private void onCopyClick(View v) {
    copyToClipboard();
    dismissMenu();
    clearSelection();
  }

  /**
   * Selects the whole text, then closes the menu and reopens it 100 ms later, so the new menu is
   * placed at the new start offset 0.
   */
  private void selectAll(View v) {
    setSelection(0, text.length());
    dismissMenu();
    postDelayed(this::refreshMenu, 100);
  }

  private void refreshMenu() {
    showMenu();
  }

  private void copyToClipboard() {
    if (!hasSelection()) return;

    // Copies from start (inclusive) to end (exclusive) as plain text labelled "text", then
    // confirms with a short toast.
    CharSequence selectedText = text.subSequence(selectionStart, selectionEnd);

    ClipboardManager clipboard = (ClipboardManager) getContext()
      .getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("text", selectedText);
    clipboard.setPrimaryClip(clip);

    Toast.makeText(getContext(), "\u5DF2\u590D\u5236", Toast.LENGTH_SHORT).show();
  }

  private void dismissMenu() {
    if (popupWindow != null && popupWindow.isShowing()) {
      popupWindow.dismiss();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Dismissing here keeps the popup from staying on screen after the view leaves its window.
    super.onDetachedFromWindow();
    dismissMenu();
  }
}
