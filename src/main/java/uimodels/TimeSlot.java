package uimodels;

import com.google.gson.JsonArray;

/**
 * One group of the slot picker: a title (a date, or today's date for a widget card) and its slot
 * labels.
 */
public class TimeSlot {
    private String title;
    private JsonArray slots;

    public TimeSlot(String title, JsonArray slots) {
        this.title = title;
        this.slots = slots;
    }

    public String getTitle() {
        return title;
    }

    public JsonArray getSlots() {
        return slots;
    }
}
