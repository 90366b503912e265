/*
 * Holds one assignee's identity and contact details. Each field is private and set only by the
 * constructor, with no setters, so an instance keeps its values; callers read them through the
 * getters.
 */
package Pojo;

/**
 * A user a card can be assigned to, as the card service lists them.
 */
public class Assignee {
    private int userId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String primaryPhone;
    private String position;
    private String imageUrl;
    private boolean selected;

    public Assignee(int userId, String firstName, String lastName, String emailAddress, String primaryPhone,
                    String position, String imageUrl, boolean selected) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.primaryPhone = primaryPhone;
        this.position = position;
        this.imageUrl = imageUrl;
        this.selected = selected;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * AssignToAdapter joins this and getLastName with one space as the row text, so a null name
     * shows as the word "null".
     */
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }
}
