/*
 * UI event that carries one measured height to JavaScript under the name topHeightMeasured. Both
 * dispatch and getEventData build the same single-key map with height, so the value is identical
 * whichever path delivers it. dispatch sends through the legacy RCTEventEmitter, keyed by the view
 * tag.
 */
package com.altavan;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 高度测量完成事件
 */
public class HeightMeasuredEvent extends Event {
    private final float height;

    public HeightMeasuredEvent(int surfaceId, int viewTag, float height) {
        super(surfaceId, viewTag);
        this.height = height;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap eventData = Arguments.createMap();
        // The float height is widened to double because WritableMap stores numbers as doubles.
        eventData.putDouble("height", height);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }

    @Override
    public String getEventName() {
        return "topHeightMeasured";
    }

    @Override
    public WritableMap getEventData() {
        WritableMap eventData = Arguments.createMap();
        eventData.putDouble("height", height);
        return eventData;
    }
}
