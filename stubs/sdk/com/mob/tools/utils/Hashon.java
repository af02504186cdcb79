/* Stand-in for the maker's tools: JSON <-> HashMap on Android's org.json (numbers stay Integer where they fit). */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {

	// 无法解析时返回空表
	public HashMap<String, Object> fromJson(String json) {
		try {
			return (HashMap<String, Object>) toValue(new JSONObject(json));
		} catch (Throwable t) {
			return new HashMap<String, Object>();
		}
	}

	public String fromHashMap(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	private Object toValue(Object value) throws Throwable {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toValue(json.get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

}
