// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (not available
// here): EventBuilder builds the event as a map with the keys "category", "action" and "label",
// ScreenViewBuilder a screen view; the key "type" tells the two apart.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> event = new HashMap<>();

        public EventBuilder setCategory(String category) {
            event.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            event.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            event.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(event);
            hit.put("type", "event");
            return hit;
        }
    }

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
