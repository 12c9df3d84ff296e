/* Stand-in for the Facebook Android SDK 3 GraphObject: a Graph object backed by a JSONObject. */
package com.facebook.model;

import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

public interface GraphObject {

    void setProperty(String name, Object value);

    JSONObject getInnerJSONObject();

    final class Factory {

        public static GraphObject create() {
            return create(new JSONObject(), GraphObject.class);
        }

        public static <T extends GraphObject> T create(JSONObject json, Class<T> type) {
            // Only GraphObject and GraphUser can be built; other types fail the cast, whereas the
            // SDK proxies any GraphObject interface.
            return type.cast(new JsonGraphObject(json));
        }

        private static class JsonGraphObject implements GraphUser {
            private final JSONObject json;

            JsonGraphObject(JSONObject json) {
                this.json = json;
            }

            public void setProperty(String name, Object value) {
                try {
                    json.put(name, value);
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
            }

            public JSONObject getInnerJSONObject() {
                return json;
            }
        }
    }
}
