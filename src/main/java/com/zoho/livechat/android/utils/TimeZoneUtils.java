package com.zoho.livechat.android.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device's time zones as maps for the zone picker. Each map holds "id" (e.g. "Asia/Kolkata"),
 * "name" (the id shown in the list), "gmt" (the current offset, e.g. "GMT+05:30") and "tz_name"
 * (the long display name, e.g. "India Standard Time").
 */
public class TimeZoneUtils {

    /**
     * Region zones ("Area/City") whose name, offset or display name contains filter; all of them
     * for a null filter.
     */
    public static ArrayList<Map<String, Object>> getTimeZones(String filter) {
        ArrayList<Map<String, Object>> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (!id.contains("/")) {
                continue;
            }
            Map<String, Object> zone = zoneMap(TimeZone.getTimeZone(id));
            if (filter == null || matches(zone, filter)) {
                zones.add(zone);
            }
        }
        return zones;
    }

    /**
     * Position of the zone with the given id in zones, or 0 when it is not there.
     */
    public static int indexOf(ArrayList<Map<String, Object>> zones, String zoneId) {
        for (int i = 0; i < zones.size(); i++) {
            if (zoneId.equalsIgnoreCase((String) zones.get(i).get("id"))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The device's current zone.
     */
    public static Map<String, Object> getCurrentTimeZone() {
        return zoneMap(TimeZone.getDefault());
    }

    private static boolean matches(Map<String, Object> zone, String filter) {
        for (String key : new String[]{"name", "gmt", "tz_name"}) {
            if (((String) zone.get(key)).toLowerCase(Locale.ROOT).contains(filter)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> zoneMap(TimeZone timeZone) {
        int offsetMinutes = timeZone.getOffset(new Date().getTime()) / 60000;
        String gmt = String.format(Locale.ROOT, "GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
        Map<String, Object> zone = new Hashtable<>();
        zone.put("id", timeZone.getID());
        zone.put("name", timeZone.getID());
        zone.put("gmt", gmt);
        zone.put("tz_name", timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.LONG));
        return zone;
    }
}
