package uimodels;

/**
 * A row of ItemListAdapter: a title and the drawable id of its icon.
 */
public class ListItem {
    private String title;
    private int icon;

    public ListItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
