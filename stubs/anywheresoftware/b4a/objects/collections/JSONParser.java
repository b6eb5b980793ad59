// Replaces B4A's JSON library: objects become Maps of java.util.Map / java.util.List values, and back.
package anywheresoftware.b4a.objects.collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class JSONParser {
	private String text;

	public void Initialize(String text) {
		this.text = text;
	}

	public Map NextObject() throws JSONException {
		Map m = new Map();
		m.setObject((java.util.Map<?, ?>) toJava(new JSONObject(text)));
		return m;
	}

	private static Object toJava(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> keys = ((JSONObject) o).keys(); keys.hasNext();) {
				String key = keys.next();
				m.put(key, toJava(((JSONObject) o).get(key)));
			}
			return m;
		}
		if (o instanceof JSONArray) {
			ArrayList<Object> l = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				l.add(toJava(((JSONArray) o).get(i)));
			return l;
		}
		return o == JSONObject.NULL ? null : o;
	}

	public static class JSONGenerator {
		private JSONObject json;

		public void Initialize(Map map) {
			json = new JSONObject(map.getObject());
		}

		public String ToString() {
			return json.toString();
		}
	}
}
