/*
 * Exposes SelectableTextView to React Native as the SelectableText component, mapping JS props
 * onto the view and renaming its native double-tap and height events to onDoubleTap and
 * onHeightMeasured. Setting text also triggers a height measurement on the view.
 */
package com.altavan;

import android.text.TextUtils;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class SelectableTextManager extends SimpleViewManager<SelectableTextView> {
  @Override
  public String getName() {
    return "SelectableText";
  }

  @Override
  public SelectableTextView createViewInstance(ThemedReactContext reactContext) {
    return new SelectableTextView(reactContext);
  }

  @ReactProp(name = "text")
  public void setText(SelectableTextView view, String text) {

    // Builds a log preview from the first and last ten characters; for short text the two halves
    // overlap, e.g. "abc" logs as abc...abc, and null logs as an empty string.
    String textPreview = text != null ? (text.substring(0, Math.min(10, text.length())) + "..." + text.substring(text.length() >= 10 ? text.length() - 10 : 0, text.length())) : "";
    AppLogger.info("debug", "SelectableTextManager.setText: " + textPreview);
    view.setText(text, android.widget.TextView.BufferType.SPANNABLE);
    // Measured after the new text is set so the height reported back reflects the current content.
    view.measureAndDispatchHeight();
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Keys are the native event names, values the JS callback prop names.
    return MapBuilder.<String, Object>builder()
        .put("topDoubleTap", MapBuilder.of("registrationName", "onDoubleTap"))
        .put("topHeightMeasured", MapBuilder.of("registrationName", "onHeightMeasured"))
        .build();
  }

  @ReactProp(name = "width")
  public void setWidth(SelectableTextView view, float width) {
    float density = view.getResources().getDisplayMetrics().density;
    // JS sends dp; multiplying by density gives pixels, e.g. 360 dp at density 3.0 becomes 1080
    // px.
    float widthPx = width * density;
    AppLogger.info("debug", "SelectableTextManager.setWidth: widthDp=" + width + " widthPx=" + widthPx);
    view.setMeasuredWidth(widthPx);
  }

  @ReactProp(name = "fontSize", defaultFloat = 15f)
  public void setFontSize(SelectableTextView view, float fontSize) {
    // The value is treated as sp, so it scales with the user's font size setting.
    view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize);
  }

  @ReactProp(name = "lineHeight", defaultFloat = 0f)
  public void setLineHeight(SelectableTextView view, float lineHeight) {
    view.setLineHeight(lineHeight);
  }

  @ReactProp(name = "maxLines", defaultInt = 0)
  public void setMaxLines(SelectableTextView view, int maxLines) {
    // 0 or any negative value means no limit: lines become Integer.MAX_VALUE and ellipsizing is
    // turned off, while a positive count truncates with a trailing ellipsis.
    if (maxLines > 0) {
      view.setMaxLines(maxLines);
      view.setEllipsize(TextUtils.TruncateAt.END);
    } else {
      view.setMaxLines(Integer.MAX_VALUE);
      view.setEllipsize(null);
    }
  }

  @ReactProp(name = "textColor", defaultInt = android.graphics.Color.BLACK)
  public void setTextColor(SelectableTextView view, int color) {
    view.setTextColor(color);
  }
}
