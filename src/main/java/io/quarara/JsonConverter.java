/*
 * Converts org.json trees into plain Java maps and lists recursively, and turns maps back into a
 * JSONObject for request bodies.
 */
package io.quarara;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between the JSON of the REST replies and requests and the maps the resources keep.
 */
final class JsonConverter {

  static Map<String, Object> toMap(JSONObject json) {
    // A HashMap, so the key order of the reply is not kept.
    Map<String, Object> map = new HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // Nested objects become maps, arrays become lists and JSON null becomes Java null; for
      // example {"a":[1,null]} gives a=[1, null].
      map.put(key, fromJson(json.opt(key)));
    }
    return map;
  }

  /**
   * Null stays null, so a request without parameters has no body.
   */
  static JSONObject toJson(Map<String, Object> map) {
    return map == null ? null : new JSONObject(map);
  }

  /**
   * Numbers, strings and booleans come through unchanged, as org.json typed them.
   */
  private static Object fromJson(Object value) {
    if (value instanceof JSONObject) {
      return toMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJson(array.opt(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
