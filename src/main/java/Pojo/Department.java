package Pojo;

/**
 * A row of the department or priority pick list: its id, whether it is the chosen one, and the
 * name shown.
 */
public class Department {
    private int id;
    private boolean selected;
    private String displayName;

    public Department(int id, boolean selected, String displayName) {
        this.id = id;
        this.selected = selected;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
