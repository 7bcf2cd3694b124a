// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (not available
// here): EventBuilder builds the event as a map with the keys "category", "action" and "label".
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
            return new HashMap<>(event);
        }
    }
}
