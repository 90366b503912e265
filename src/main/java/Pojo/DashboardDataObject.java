/*
 * Holds one ticket row for a dashboard: ticket number, street and address, status, problem type,
 * responsible party, assignee phone, date, description, a read flag and a composite key. Three
 * constructors fill different subsets of these fields, so which getters return real data depends
 * on the constructor used. Fields a constructor skips keep Java defaults (null, 0 or false) until
 * a setter fills them. The problem type is carried either as a single int or as an org.json
 * JSONArray.
 */
package Pojo;

import org.json.JSONArray;

public class DashboardDataObject
{
    /**
     * These default to 0 when a constructor does not set them, so a stored 0 cannot be told apart
     * from an unset value.
     */
    private int userImageUrl, ticketStatus, problemTypeAt, responsibleParty;
    private String ticketNumber, streetName, addressStreet, assigneePhone, date, description;
    private boolean isRead;
    /**
     * No constructor sets state; it stays null until setState is called.
     */
    private String state;
    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    private String updatedBy;
    /**
     * Public as well as reachable through getCompositeKey and setCompositeKey; among the
     * constructors only the ten-argument one fills it.
     */
    public String compositeKey;
    private JSONArray problemTypeArray;

    public JSONArray getProblemTypeArray() {
        return problemTypeArray;
    }

    public void setProblemTypeArray(JSONArray problemTypeArray) {
        this.problemTypeArray = problemTypeArray;
    }

    public boolean isRead()
    {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public int getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(int userImageUrl) {
        this.userImageUrl = userImageUrl;
    }


    /**
     * Stores the problem type as a single int, while problemTypeArray, updatedBy, compositeKey and
     * state stay null; the ticketStatu argument goes into ticketStatus.
     */
    public DashboardDataObject(int userImageUrl, String ticketNumber, String streetName, int ticketStatu, int problemTypeAt,
                               String addressStreet, String assigneePhone, String date, int responsibleParty, String description, boolean isRead)
    {
        this.userImageUrl = userImageUrl;
        this.ticketNumber = ticketNumber;
        this.streetName = streetName;
        this.ticketStatus = ticketStatu;
        this.problemTypeAt = problemTypeAt;
        this.addressStreet = addressStreet;
        this.assigneePhone = assigneePhone;
        this.date = date;
        this.responsibleParty = responsibleParty;
        this.description = description;
        this.isRead = isRead;
    }
    /**
     * Stores the problem type as an array and leaves problemTypeAt at 0, so objects built here
     * carry their problem type only in getProblemTypeArray.
     */
    public DashboardDataObject(int userImageUrl, String ticketNumber, String streetName, int ticketStatus, JSONArray problemTypeArray,
                               String addressStreet, String assigneePhone, String date, int responsibleParty, String description, boolean isRead)
    {
        this.userImageUrl = userImageUrl;
        this.ticketNumber = ticketNumber;
        this.streetName = streetName;
        this.ticketStatus = ticketStatus;
        this.problemTypeArray = problemTypeArray;
        this.addressStreet = addressStreet;
        this.assigneePhone = assigneePhone;
        this.date = date;
        this.responsibleParty = responsibleParty;
        this.description = description;
        this.isRead = isRead;
    }

    public int getProblemTypeAt() {
        return problemTypeAt;
    }

    public void setProblemTypeAt(int problemTypeAt) {
        this.problemTypeAt = problemTypeAt;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAssigneePhone() {
        return assigneePhone;
    }

    public void setAssigneePhone(String assigneePhone) {
        this.assigneePhone = assigneePhone;
    }


    public String getCompositeKey() {
        return compositeKey;
    }

    public void setCompositeKey(String compositeKey) {
        this.compositeKey = compositeKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * There is no setter for responsibleParty, so its value is fixed by whichever constructor
     * built the object.
     */
    public int getResponsibleParty() {
        return responsibleParty;
    }

    /**
     * Fills updatedBy, compositeKey and assigneePhone but not addressStreet, description or
     * problemTypeArray, and isRead stays false. Mind the argument order: updatedBy comes before
     * date, and problemTypeAt comes after responsibleParty.
     */
    public DashboardDataObject(int userImageUrl, String ticketNumber, String streetName, int ticketStatus,String updatedBy , String date, int responsibleParty, int problemTypeAt,String compositeKey,String assigneePhone)
    {
        this.userImageUrl = userImageUrl;
        this.ticketNumber = ticketNumber;
        this.streetName = streetName;
        this.ticketStatus = ticketStatus;
        this.updatedBy = updatedBy;
        this.date = date;
        this.responsibleParty = responsibleParty;
        this.problemTypeAt = problemTypeAt;
        this.compositeKey=compositeKey;
        this.assigneePhone=assigneePhone;
    }



    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public int getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(int ticketStatus) {
        this.ticketStatus = ticketStatus;
    }


}
