/*
 * Turns a JSON style template into a two-level map from group name to element name to a
 * ColorApplier that holds the element's type, a default colour and a selected colour. The single
 * static method walks groups, then the elements inside each group, and keeps no state between
 * calls. An element needs a "default" object; its "selected" colour falls back to the default when
 * "selected" is absent.
 */
package com.zalnovio.app.layout;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads a colour-filled style template,
 * {group:{element:{"type":"bg|txt|brdr|icon","data":{"default":{"type":"solid","color":"#AARRGGBB"},"selected":{..}}}}},
 * into colour appliers by group and element; values that are not objects, and colours that do not
 * parse, are skipped.
 */
public class LayoutParser {

	/**
	 * A null template yields an empty map. A "default" or "selected" object without a "color"
	 * string makes getString throw a JSONException, which leaves the whole call rather than
	 * skipping the element.
	 */
	public static HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> parse(JSONObject template) throws JSONException {
		HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> groups = new HashMap<String, HashMap<String, LayoutApplier.ColorApplier>>();
		if (template == null) {
			return groups;
		}
		Iterator<String> groupNames = template.keys();
		while (groupNames.hasNext()) {
			String groupName = groupNames.next();
			JSONObject group = template.optJSONObject(groupName);
			if (group == null) {
				continue;
			}
			// A group with no usable elements still gets an entry: an empty map, stored at the end
			// of the loop.
			HashMap<String, LayoutApplier.ColorApplier> appliers = new HashMap<String, LayoutApplier.ColorApplier>();
			Iterator<String> elementNames = group.keys();
			while (elementNames.hasNext()) {
				String elementName = elementNames.next();
				JSONObject element = group.optJSONObject(elementName);
				JSONObject data = element != null ? element.optJSONObject("data") : null;
				if (data == null || data.optJSONObject("default") == null) {
					continue;
				}
				try {
					int color = Color.parseColor(data.getJSONObject("default").getString("color"));
					JSONObject selected = data.optJSONObject("selected");
					// Example: default {"color":"#FF112233"} and no "selected" gives both colours
					// the same value.
					int selectedColor = selected != null ? Color.parseColor(selected.getString("color")) : color;
					// optString gives an empty string when "type" is missing, so the applier never
					// receives a null type.
					String type = element.optString("type");
					appliers.put(elementName, new LayoutApplier.ColorApplier(type, color, selectedColor));
				} catch (IllegalArgumentException e) {
					// not a colour (e.g. a "$name" the colour theme lacks)
				}
			}
			groups.put(groupName, appliers);
		}
		return groups;
	}
}
