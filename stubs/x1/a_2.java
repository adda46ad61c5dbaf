package x1;

import org.json.JSONObject;

/**
 * Stand-in for the AWS SDK's configuration (shrunk name x1.a_2): it holds the configuration's JSON.
 */
public class a_2 {
    private final JSONObject json;

    public a_2(JSONObject json) {
        this.json = json;
    }

    /** The configuration's JSON. */
    public JSONObject a() {
        return json;
    }
}
