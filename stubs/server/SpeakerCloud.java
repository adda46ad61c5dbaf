package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain stand-in for the speaker cloud's state call at /device/state?userId=ID: it answers
 * {"errId":0,"sn":...} when it holds a speaker bound to that user, and {"errId":404,...} when not.
 * It counts the state requests it gets; it tells no speaker anything.
 */
public class SpeakerCloud extends StandInServer {
    private final Map<String, String> speakers = new ConcurrentHashMap<>();
    private final AtomicInteger stateRequests = new AtomicInteger();

    public SpeakerCloud(int port) throws IOException {
        super(port, "/device/state");
    }

    public void bindSpeaker(String userId, String sn) {
        speakers.put(userId, sn);
    }

    public int getStateRequests() {
        return stateRequests.get();
    }

    @Override
    protected String answer(String query, String body) {
        stateRequests.incrementAndGet();
        String userId = query != null && query.startsWith("userId=") ? query.substring(7) : "";
        String sn = speakers.get(userId);
        try {
            JSONObject answer = new JSONObject();
            if (sn == null) {
                answer.put("errId", 404);
                answer.put("errMsg", "no speaker bound to user " + userId);
            } else {
                answer.put("errId", 0);
                answer.put("sn", sn);
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
