/*
 * Parses ticket update records from JSON into flat objects that hold the update's dates, comment
 * text, updater contact, address, images and location. fromJson builds one object per array
 * element and, unlike the ticket parser, needs no Context. The constructor reads keys in order
 * inside one try block, so the first missing required key stops parsing and leaves all later
 * fields at their defaults.
 */
package Pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatedTickets {

    public String url;

    public String ticketNumber;
    public String dateCreated;
    public String dateModified;
    public String dueDate;
    public String problemFixed;
    public String description;
    public String timestamp;
    public String displayTimestamp;
    public String deviceReportId;

    public String updatedByName;
    public String updatedByEmail;
    public String updatedByPhone;
    public String updatedByPosition;
    /**
     * Receives updatedBy.userId as an int.
     */
    public int updatedByImageURL;

    public String city;
    public String state;
    public String county;
    public String countryShortName;
    public String stateShortName;
    public String subLocality;
    public String zipcode;
    public String userAddress;
    public String resolvedAddress;

    public double latitude;
    public double longitude;

    public String imageOne;
    public String imageTwo;
    public String imageThree;
    public String imageFour;

    public JSONArray imagesArray;
    public JSONArray imagesarray;

    public JSONArray getImagesarray() {
        return imagesarray;
    }

    public void setImagesarray(JSONArray imagesarray) {
        this.imagesarray = imagesarray;
    }

    /**
     * dateCreated, dateModified, comments and every updatedBy member are required; description is
     * filled from comments.
     */
    public UpdatedTickets(JSONObject jsonObject) {
        try {
            // A missing dateCreated ends parsing at once, leaving every field null or 0.
            this.dateCreated = jsonObject.getString("dateCreated");
            this.dateModified = jsonObject.getString("dateModified");
            if (jsonObject.has("problemFixed")) {
                this.problemFixed = jsonObject.getString("problemFixed");
            }
            this.description = jsonObject.getString("comments").trim();
            this.displayTimestamp = jsonObject.getString("dateCreated");

            if (jsonObject.has("timestamp")) {
                this.timestamp = jsonObject.getString("timestamp");
            }

            // All five updatedBy members are required. A missing role, for instance, leaves
            // userId, address, images and location unread.
            this.updatedByName = jsonObject.getJSONObject("updatedBy").getString("name");
            this.updatedByEmail = jsonObject.getJSONObject("updatedBy").getString("email");
            this.updatedByPhone = jsonObject.getJSONObject("updatedBy").getString("phone");
            this.updatedByPosition = jsonObject.getJSONObject("updatedBy").getString("role");
            this.updatedByImageURL = jsonObject.getJSONObject("updatedBy").getInt("userId");

            // address is optional, but once it is present, its state, zipcode and stateShortName
            // keys are required. A missing one skips the rest of the address, plus images and loc.
            if (jsonObject.has("address")) {
                if (jsonObject.getJSONObject("address").has("city")) {
                    if (!jsonObject.getJSONObject("address").getString("city").isEmpty()) {
                        this.city = jsonObject.getJSONObject("address").getString("city");
                    } else {
                        // An empty city falls back to subLocality, which must then exist.
                        this.city = jsonObject.getJSONObject("address").getString("subLocality");
                    }
                }
                if (jsonObject.getJSONObject("address").has("county")) {
                    if (!jsonObject.getJSONObject("address").getString("county").isEmpty()) {
                        this.county = jsonObject.getJSONObject("address").getString("county");
                    }
                }
                // Empty values leave these fields null rather than "".
                if (!jsonObject.getJSONObject("address").getString("state").isEmpty()) {
                    this.state = jsonObject.getJSONObject("address").getString("state");
                }
                if (!jsonObject.getJSONObject("address").getString("zipcode").isEmpty()) {
                    this.zipcode = jsonObject.getJSONObject("address").getString("zipcode");
                }
                if (!jsonObject.getJSONObject("address").getString("stateShortName").isEmpty()) {
                    this.stateShortName = jsonObject.getJSONObject("address").getString("stateShortName");
                }
                if (jsonObject.getJSONObject("address").has("userAddress")) {
                    this.userAddress = jsonObject.getJSONObject("address").getString("userAddress");
                }
                if (jsonObject.getJSONObject("address").has("resolvedAddress")) {
                    this.resolvedAddress = jsonObject.getJSONObject("address").getString("resolvedAddress");
                }

                // Unlike the ticket parser, neither address is cut at the zip code, and only a
                // null userAddress, not an empty one, takes resolvedAddress.
                if (this.userAddress == null) {
                    this.userAddress = this.resolvedAddress;
                }
            }
            if (jsonObject.has("images")) {
                this.imagesarray = jsonObject.getJSONArray("images");
            }
            // loc is optional here, and without it latitude and longitude stay 0.0. Element 1 is
            // latitude and element 0 is longitude.
            if (jsonObject.has("loc")) {
                this.latitude = jsonObject.getJSONObject("loc").getJSONArray("coordinates").getDouble(1);
                this.longitude = jsonObject.getJSONObject("loc").getJSONArray("coordinates").getDouble(0);

            }

        } catch (JSONException e) {
            // Only logs; the partly filled object is still returned.
            e.printStackTrace();
        }

    }

    /**
     * Skips and logs any element that is not a JSON object, so the list can be shorter than the
     * input.
     */
    public static ArrayList<UpdatedTickets> fromJson(JSONArray jsonObjects) {
        ArrayList<UpdatedTickets> updates = new ArrayList<UpdatedTickets>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                updates.add(new UpdatedTickets(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updates;
    }
}
