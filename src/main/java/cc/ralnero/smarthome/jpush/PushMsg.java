/*
 * Holds one incoming call notification as a room id and a millisecond time, and looks up the
 * room's display name only when the content is requested.
 */
package cc.ralnero.smarthome.jpush;

import cc.ralnero.smarthome.model.Area;

public class PushMsg {
    private final int roomId;
    private final long time;

    public PushMsg(int roomId, long time) {
        this.roomId = roomId;
        this.time = time;
    }

    public int getRoomId() {
        return roomId;
    }

    public long getTime() {
        return time;
    }

    public String getContent() {
        String areaName = Area.queryAreaName(roomId);
        // A room id with no stored name falls back to a fixed placeholder label, so the content is
        // never null.
        if (areaName == null) {
            areaName = "未知房间";
        }
        return areaName;
    }
}
