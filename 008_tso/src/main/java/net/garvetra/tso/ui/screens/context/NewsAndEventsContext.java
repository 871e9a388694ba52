/*
 * Remembers which of two views, news or events, a screen shows and a separate scroll offset for
 * each, so both can be restored when the screen is shown again.
 */
package net.garvetra.tso.ui.screens.context;

import java.util.HashMap;
import java.util.Map;

public class NewsAndEventsContext implements ScreenContext {
    public static enum ViewMode {EVENTS, NEWS}

    private ViewMode mode;
    private Map<ViewMode, Integer> scrollers = new HashMap<>();

    public NewsAndEventsContext() {
        mode = ViewMode.NEWS;
    }

    public NewsAndEventsContext(ViewMode mode, int newsScrollPos, int eventsScrollPos){
        this.mode = mode;
        scrollers.put(ViewMode.NEWS, newsScrollPos);
        scrollers.put(ViewMode.EVENTS, eventsScrollPos);
    }

    @SuppressWarnings("WeakerAccess")
    public int getScrollPosition(ViewMode mode){
        Integer n = scrollers.get(mode);
        // The no-argument constructor stores no offsets, so both modes read 0 here and the mode is
        // NEWS.
        return n == null ? 0 : n;
    }

    public ViewMode getMode() {
        return mode;
    }
}
