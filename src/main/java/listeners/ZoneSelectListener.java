package listeners;

import java.util.Map;

/**
 * Receives the chosen time zone.
 */
public interface ZoneSelectListener {
    void onZoneSelected(Map<String, Object> zone);
}
