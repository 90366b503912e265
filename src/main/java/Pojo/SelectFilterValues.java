package Pojo;

/**
 * One choice in a pick list: the name shown, the value sent to the service, and whether it is
 * chosen. Saved and read with Gson, so it keeps plain fields.
 */
public class SelectFilterValues {
    private String name;
    private String value;
    private boolean selected;

    public SelectFilterValues(String name, String value, boolean selected) {
        this.name = name;
        this.value = value;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
