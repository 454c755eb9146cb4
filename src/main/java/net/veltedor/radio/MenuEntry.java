package net.veltedor.radio;

/**
 * One row of the navigation drawer's "other" section. The id is what MainActivity.onItemClick
 * switches on.
 */
public class MenuEntry {

    private int id;
    private String title;
    private String description;
    private int iconResId;

    /**
     * The fourth and fifth values (a kind and a link) are given by MainActivity but read by no
     * caller.
     */
    public MenuEntry(int id, String title, String description, int kind, String link, int iconResId) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconResId() {
        return iconResId;
    }
}
