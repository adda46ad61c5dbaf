/*
 * A JSONObject whose put calls return the JsonMap itself for chaining and turn JSONException into
 * an unchecked IllegalArgumentException.
 */
package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose put throws no checked exception.
 */
public class JsonMap extends JSONObject {

    public JsonMap() {
    }

    public JsonMap(String json) throws JSONException {
        super(json);
    }

    public JsonMap getObject(String name) throws JSONException {
        // Re-parses the nested object's text, so the result is a separate copy, and changes to it
        // do not reach this map.
        return new JsonMap(getJSONObject(name).toString());
    }

    @Override
    public JsonMap put(String name, int value) {
        // Boxes the int and goes through the Object overload, so that both overloads share the
        // same exception wrapping.
        return put(name, (Object) value);
    }

    @Override
    public JsonMap put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // org.json rejects, for example, a null name or a NaN or infinite number.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
