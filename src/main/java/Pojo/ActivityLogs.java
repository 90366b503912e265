/*
 * Holds one activity-log entry as plain values: user name, date-time and comments as strings, a
 * problem-fixed string, an optional update image URL and an int userImageUrl. Three constructors
 * fill different subsets of these, and getters and setters expose every field.
 */
package Pojo;

public class ActivityLogs
{
    private String userName, comments;
    private String  dateTime;
    private String updateImageUrl;
    private String problemFixed;
    private  int userImageUrl;

    public int getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(int userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getUpdateImageUrl() {
        return updateImageUrl;
    }

    public void setUpdateImageUrl(String updateImageUrl) {
        this.updateImageUrl = updateImageUrl;
    }

    /**
     * Leaves updateImageUrl null and userImageUrl 0 until their setters are called.
     */
    public ActivityLogs(String userName, String dateTime, String comments, String problemFixed) {
        this.userName = userName;
        this.problemFixed = problemFixed;
        this.dateTime = dateTime;
        this.comments = comments;
    }
    /**
     * The only constructor that fills all six fields.
     */
    public ActivityLogs(String userName, String dateTime, String comments, String problemFixed, String updateImageUrl, int userImageUrl) {
        this.userName = userName;
        this.problemFixed = problemFixed;
        this.dateTime = dateTime;
        this.comments = comments;
        this.updateImageUrl = updateImageUrl;
        this.userImageUrl = userImageUrl;

    }
    public String getProblemFixed() {
        return problemFixed;
    }

    public void setProblemFixed(String problemFixed) {
        this.problemFixed = problemFixed;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Leaves problemFixed and updateImageUrl null and userImageUrl 0; userName is taken from the
     * name argument.
     */
    public ActivityLogs(String name, String dateTime, String comments) {
        this.userName = name;
        this.dateTime = dateTime;
        this.comments = comments;
    }
}
