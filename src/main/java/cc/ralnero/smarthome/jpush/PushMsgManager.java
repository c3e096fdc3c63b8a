/*
 * Turns a JSON push payload into a PushMsg, but only when its type field equals "call". Any other
 * type, a malformed document, a missing key or a non-numeric time yields null instead of an
 * exception.
 */
package cc.ralnero.smarthome.jpush;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgManager {
    private static final String JSON_CALL_TYPE = "push_type";
    private static final String JSON_PUSH_TYPE_CALL = "call";
    private static final String JSON_ROOM_ID = "room_id";
    private static final String JSON_UTC_TIME = "current_time_millis";

    public static PushMsg fetchPushMsg(String json) {
        PushMsg pushMsg = null;
        try {
            JSONObject obj = new JSONObject(json);

            String type = obj.getString(JSON_CALL_TYPE);
            if (type.equals(JSON_PUSH_TYPE_CALL)) {
                int roomId = obj.getInt(JSON_ROOM_ID);
                // The time arrives as a string and is parsed to a long. "1500" becomes 1500L,
                // while "abc" throws NumberFormatException, which is caught below.
                String timeText = obj.getString(JSON_UTC_TIME);
                long lTime = Long.parseLong(timeText);
                pushMsg = new PushMsg(roomId, lTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return pushMsg;
    }
}
