/*
 * Exposes RegionImageView to React Native as the ZoomableImage view, with two props, source and
 * maxZoom.
 */
package com.altavan;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Native view manager for RegionImageView.
 */
public class ZoomableImageManager extends SimpleViewManager<RegionImageView> {
  @Override
  public String getName() {
    return "ZoomableImage";
  }

  @Override
  public RegionImageView createViewInstance(ThemedReactContext reactContext) {
    return new RegionImageView(reactContext);
  }

  @ReactProp(name = "source")
  public void setSource(RegionImageView view, String uri) {
    // A null source is ignored, so removing the prop leaves the last image shown.
    if (uri != null) {
      view.setImageUri(uri);
    }
  }

  /**
   * When the prop is absent or removed, React passes 8.
   */
  @ReactProp(name = "maxZoom", defaultFloat = 8f)
  public void setMaxZoom(RegionImageView view, float maxZoom) {
    view.setMaxZoom(maxZoom);
  }
}
