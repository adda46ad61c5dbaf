package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the app server's token call at /iot/token: to a POST of
 * {"userName","userSecret"} of a user it knows it answers {"code":0,"iotToken":<a new token>},
 * to anyone else {"code":1023,...}.
 */
public class TokenServer extends StandInServer {
    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    public TokenServer(int port) throws IOException {
        super(port, "/iot/token");
    }

    public void addUser(String userName, String userSecret) {
        secrets.put(userName, userSecret);
    }

    @Override
    protected String answer(String query, String body) {
        try {
            JSONObject request = new JSONObject(body);
            JSONObject answer = new JSONObject();
            if (request.optString("userSecret").equals(secrets.get(request.optString("userName")))) {
                answer.put("code", 0);
                answer.put("iotToken", UUID.randomUUID().toString());
            } else {
                answer.put("code", 1023);
                answer.put("message", "unknown user or secret");
            }
            return answer.toString();
        } catch (JSONException e) {
            return "{\"code\":400,\"message\":\"not JSON\"}";
        }
    }
}
