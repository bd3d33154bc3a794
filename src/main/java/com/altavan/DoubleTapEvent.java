/*
 * UI event that reaches JavaScript under the name topDoubleTap for the given surface and view tag,
 * with an empty payload map.
 */
package com.altavan;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/**
 * 双击事件
 */
public class DoubleTapEvent extends Event {
    public DoubleTapEvent(int surfaceId, int viewTag) {
        super(surfaceId, viewTag);
    }

    @Override
    public String getEventName() {
        return "topDoubleTap";
    }

    @Override
    public WritableMap getEventData() {
        return Arguments.createMap();
    }
}
