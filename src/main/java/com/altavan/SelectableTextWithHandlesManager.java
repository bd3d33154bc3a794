/*
 * Exposes TextSelectionView to React Native as SelectableTextWithHandles, passing text, width,
 * line height, font size and colour props to the view and mapping its height and double-tap events
 * to onHeightMeasured and onDoubleTap.
 */
package com.altavan;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Native view manager for TextSelectionView.
 */
public class SelectableTextWithHandlesManager extends SimpleViewManager<TextSelectionView> {
  @Override
  public String getName() {
    return "SelectableTextWithHandles";
  }

  @Override
  public TextSelectionView createViewInstance(ThemedReactContext reactContext) {
    return new TextSelectionView(reactContext);
  }

  @ReactProp(name = "text")
  public void setText(TextSelectionView view, String text) {

    // Text longer than 20 characters is logged as its first and last ten characters, e.g. a
    // 25-character string shows characters 1 to 10, then ..., then 16 to 25; shorter text is
    // logged whole.
    String textPreview = text != null ? (text.length() > 20 ? text.substring(0, 10) + "..." + text.substring(text.length() - 10) : text) : "";
    AppLogger.info("debug", "SelectableTextWithHandlesManager.setText: " + textPreview);
    // Null becomes an empty string, so the view never receives null.
    view.setText(text != null ? text : "");
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return MapBuilder.<String, Object>builder()
        .put("topHeightMeasured", MapBuilder.of("registrationName", "onHeightMeasured"))
        .put("topDoubleTap", MapBuilder.of("registrationName", "onDoubleTap"))
        .build();
  }

  @ReactProp(name = "width")
  public void setWidth(TextSelectionView view, float width) {
    // RN 传入的是 dp（逻辑像素），这里换算成 px（物理像素）
    float density = view.getResources().getDisplayMetrics().density;
    float widthPx = width * density;
    AppLogger.info("debug", "SelectableTextWithHandlesManager.setWidth: widthDp=" + width + " widthPx=" + widthPx);
    view.setWidth(widthPx);
  }

  /**
   * The default of 21 applies when JS omits the prop or sets it to null.
   */
  @ReactProp(name = "lineHeight", defaultFloat = 21f)
  public void setLineHeight(TextSelectionView view, float lineHeight) {
    view.setLineHeight(lineHeight);
  }

  @ReactProp(name = "fontSize", defaultFloat = 15f)
  public void setFontSize(TextSelectionView view, float fontSize) {
    view.setTextSize(fontSize);
  }

  /**
   * The JS prop here is color, not textColor as on SelectableText.
   */
  @ReactProp(name = "color", defaultInt = android.graphics.Color.BLACK)
  public void setTextColor(TextSelectionView view, int color) {
    view.setTextColor(color);
  }
}
