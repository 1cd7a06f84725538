// Plain stand-in for the Google Analytics v3 SDK's MapBuilder (the analytics service is not
// rebuilt): builds the fields of an event hit as a map of strings.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	// a null label or value is left out
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.set("hitType", "event");
		builder.set("category", category);
		builder.set("action", action);
		builder.set("label", label);
		builder.set("value", value == null ? null : value.toString());
		return builder;
	}

	private void set(String key, String value) {
		if (value != null)
			fields.put(key, value);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
