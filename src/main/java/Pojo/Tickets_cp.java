/*
 * Turns server ticket JSON into flat objects whose public fields hold ticket, submitter, assignee,
 * customer, address, image and location data. The static fromJson stores the caller's Context in a
 * shared static field and then builds one object per array element. The constructor opens a
 * SharedPreferences file through that Context, so the Context must be set before any construction.
 * The constructor reads keys in a fixed order inside one try block: it checks optional keys with
 * has() and reads required keys directly. A failed read stops parsing and leaves every later field
 * at its default. Address strings are cut at the zip code, and a stored scope picks the department
 * filter that fills compositeKey.
 */
package Pojo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import priritro.irestoreapp.com.yellowcard.R;

public class Tickets_cp {

    public String url;
    public int status;
    /**
     * Filled from the JSON key responsibleParty.
     */
    public int department;
    public int priority;
    public int problemType;
    public Integer version;
    /**
     * Filled from schemaVersion; like version, it stays null when parsing stops before these keys
     * are read.
     */
    public Integer scemaVersion;

    public String ticketNumber;
    public String dateCreated;
    public String dateModified;
    public String dueDate;
    public String meterNumber;
    public String complianceRelated;
    public String preMarkCompleted;
    public String digsafeRequired;
    public String workOrder;
    public String problemFixed;
    public String description;
    public String timestamp;
    public String displayTimestamp;
    /**
     * Filled from the JSON key deviceTicketId.
     */
    public String deviceReportId;
    public String compositeKeyOnly;
    public int departmentId;
    /**
     * Set to false when the key is absent, so it is null only when parsing stopped before it.
     */
    public Boolean isActive;

    public String submitterName;
    public String submitterEmail;
    public String submitterPhone;
    public String submitterPosition;
    public String submitterSource;
    /**
     * Receives submittedBy.userId as an int, and stays 0 when that member is absent.
     */
    public int submitterImageURL;

    public String assigneeName;
    public String assigneeEmail;
    public String assigneePhone;
    public String assigneeImageURL;
    /**
     * Stays 0 when assignedTo has no userId.
     */
    public int assigneeUserId;

    public String customerName;
    public String customerPhone;

    public String city;
    public String state;
    public String county;
    public String country;
    public String countryShortName;
    public String stateShortName;
    public String subLocality;
    public String zipcode;
    public String userAddress;
    public String resolvedAddress;

    public double latitude;
    public double longitude;
    /**
     * Trimmed value of the scope's department filter. It stays null when YCMetadata or its filters
     * object is absent, and is set to "" when filters lacks the key.
     */
    public String compositeKey;

    public String imageOne;
    public String imageTwo;
    public String imageThree;
    public String imageFour;

    public JSONArray imagesArray;

    public String getCompositeKey() {
        return compositeKey;
    }

    public void setCompositeKey(String compositeKey) {
        this.compositeKey = compositeKey;
    }

    /**
     * Shared by every instance and replaced by each fromJson call; the constructor dereferences
     * it, so it must be set first.
     */
    static Context context;
    /**
     * Opened per instance and read only for the stored scope string.
     */
    SharedPreferences sharedPref;
    /**
     * Receives the raw images array and stays null when the images key is absent; the constructor
     * does not fill imagesArray.
     */
    public JSONArray imagesarray;

    public JSONArray getImagesarray() {
        return imagesarray;
    }

    public void setImagesarray(JSONArray imagesarray) {
        this.imagesarray = imagesarray;
    }

    /**
     * Catches its own JSONException, so a failure partway leaves later fields at their defaults.
     * For example, a ticket without status keeps ticketNumber and both dates, but leaves isActive
     * null and every field after it unset.
     */
    public Tickets_cp(JSONObject jsonObject) {
        try {
            // Runs before any JSON read. A null context fails here with a NullPointerException,
            // which the JSONException catch does not handle.
            sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // ticketNumber stays null when absent, unlike the two dates, which fall back to "".
            if (jsonObject.has("ticketNumber")) {
                this.ticketNumber = jsonObject.getString("ticketNumber");
            }

            if (jsonObject.has("dateCreated")) {
                this.dateCreated = jsonObject.getString("dateCreated");
            } else {
                this.dateCreated = "";
            }

            if (jsonObject.has("dateModified")) {
                this.dateModified = jsonObject.getString("dateModified");
            } else {
                this.dateModified = "";
            }
            // Required: a missing or non-numeric status throws and ends parsing here.
            this.status = jsonObject.getInt("status");
            if (jsonObject.has("isActive")) {
                this.isActive = jsonObject.getBoolean("isActive");
            } else {
                this.isActive = false;
            }

            if (jsonObject.has("dueDate")) {
                this.dueDate = jsonObject.getString("dueDate");
            }

            if (jsonObject.has("complianceRelated")) {
                this.complianceRelated = jsonObject.getString("complianceRelated");
            }

            // problemType, department and priority stay 0 when their keys are absent.
            if (jsonObject.has("problemType")) {
                this.problemType = jsonObject.getInt("problemType");
            }

            if (jsonObject.has("responsibleParty")) {
                this.department = jsonObject.getInt("responsibleParty");
            }

            if (jsonObject.has("priority")) {
                this.priority = jsonObject.getInt("priority");
            }

            if (jsonObject.has("meterNumber")) {
                this.meterNumber = jsonObject.getString("meterNumber");
            } else {
                this.meterNumber = "";
            }
            if (jsonObject.has("workOrder")) {
                this.workOrder = jsonObject.getString("workOrder");
            }

            // These six keys are required, and the first missing one ends parsing, so description
            // is trimmed only when all the keys before it exist.
            this.version = jsonObject.getInt("version");
            this.scemaVersion = jsonObject.getInt("schemaVersion");
            this.problemFixed = jsonObject.getString("problemFixed");
            this.digsafeRequired = jsonObject.getString("digsafeRequired");
            this.preMarkCompleted = jsonObject.getString("preMarkCompleted");
            this.description = jsonObject.getString("description").trim();
            // Like the read above, a missing dateCreated gives "".
            this.displayTimestamp = jsonObject.optString("dateCreated");

            if (jsonObject.has("timestamp")) {
                this.timestamp = jsonObject.getString("timestamp");
            }
            if (jsonObject.has("deviceTicketId")) {
                this.deviceReportId = jsonObject.getString("deviceTicketId");
            }

            // submittedBy itself is required, and its absence skips assignee, customer, address,
            // images, location and compositeKey. Each member inside it is optional.
            if (jsonObject.getJSONObject("submittedBy").has("name")) {
                this.submitterName = jsonObject.getJSONObject("submittedBy").getString("name");
            }
            if (jsonObject.getJSONObject("submittedBy").has("email")) {
                this.submitterEmail = jsonObject.getJSONObject("submittedBy").getString("email");
            }
            if (jsonObject.getJSONObject("submittedBy").has("phone")) {
                this.submitterPhone = jsonObject.getJSONObject("submittedBy").getString("phone");
            }
            if (jsonObject.getJSONObject("submittedBy").has("role")) {
                this.submitterPosition = jsonObject.getJSONObject("submittedBy").getString("role");
            }
            if (jsonObject.getJSONObject("submittedBy").has("userId")) {
                this.submitterImageURL = jsonObject.getJSONObject("submittedBy").getInt("userId");
            }
            if (jsonObject.getJSONObject("submittedBy").has("source")) {
                this.submitterSource = jsonObject.getJSONObject("submittedBy").getString("source");
            }

            // Once assignedTo is present, name, email and phone are required; userId alone is
            // optional.
            if (jsonObject.has("assignedTo")) {
                this.assigneeName = jsonObject.getJSONObject("assignedTo").getString("name");
                this.assigneeEmail = jsonObject.getJSONObject("assignedTo").getString("email");
                this.assigneePhone = jsonObject.getJSONObject("assignedTo").getString("phone");

                if (jsonObject.getJSONObject("assignedTo").has("userId")) {
                    assigneeUserId = jsonObject.getJSONObject("assignedTo").getInt("userId");
                }
            }

            // Once customerInfo is present, both name and phone are required.
            if (jsonObject.has("customerInfo")) {
                this.customerName = jsonObject.getJSONObject("customerInfo").getString("name");
                this.customerPhone = jsonObject.getJSONObject("customerInfo").getString("phone");
            }

            // address is required. A present city key is copied as given, while an absent key
            // leaves city null. county, countryShortName, country and zipcode follow the same
            // rule.
            if (jsonObject.getJSONObject("address").has("city")) {
                if (!jsonObject.getJSONObject("address").getString("city").isEmpty()) {
                    this.city = jsonObject.getJSONObject("address").getString("city");
                } else {
                    this.city = "";
                }
            }
            if (jsonObject.getJSONObject("address").has("county")) {
                if (!jsonObject.getJSONObject("address").getString("county").isEmpty()) {
                    this.county = jsonObject.getJSONObject("address").getString("county");
                } else {
                    this.county = "";
                }

            }
            if (jsonObject.getJSONObject("address").has("countryShortName")) {
                if (!jsonObject.getJSONObject("address").getString("countryShortName").isEmpty()) {
                    this.countryShortName = jsonObject.getJSONObject("address").getString("countryShortName");
                } else {
                    this.countryShortName = "";
                }
            }
            if (jsonObject.getJSONObject("address").has("country")) {
                if (!jsonObject.getJSONObject("address").getString("country").isEmpty()) {
                    this.country = jsonObject.getJSONObject("address").getString("country");
                } else {
                    this.country = "";
                }
            }
            // state and subLocality also get "" when the key is absent, so they are non-null once
            // this step runs.
            if (jsonObject.getJSONObject("address").has("state")) {
                if (!jsonObject.getJSONObject("address").getString("state").isEmpty()) {
                    this.state = jsonObject.getJSONObject("address").getString("state");
                } else {
                    this.state = "";
                }
            } else {
                this.state = "";
            }
            if (jsonObject.getJSONObject("address").has("subLocality")) {
                if (!jsonObject.getJSONObject("address").getString("subLocality").isEmpty()) {
                    this.subLocality = jsonObject.getJSONObject("address").getString("subLocality");
                } else {
                    this.subLocality = "";
                }
            } else {
                this.subLocality = "";
            }
            // A null zipcode skips both address cuts below.
            if (jsonObject.getJSONObject("address").has("zipcode")) {
                if (!jsonObject.getJSONObject("address").getString("zipcode").isEmpty()) {
                    this.zipcode = jsonObject.getJSONObject("address").getString("zipcode");
                } else {
                    this.zipcode = "";
                }
            }
            // A missing stateShortName gives "".
            if (!jsonObject.getJSONObject("address").optString("stateShortName").isEmpty()) {
                this.stateShortName = jsonObject.getJSONObject("address").getString("stateShortName");
            } else {
                this.stateShortName = "";
            }
            // Cut the addresses off at the zip code
            if (jsonObject.getJSONObject("address").has("userAddress")) {
                this.userAddress = jsonObject.getJSONObject("address").getString("userAddress");
                // Cuts from the last occurrence of the zip code onward. For example, "Oak St 12345
                // USA" with zipcode "12345" becomes "Oak St ". An empty zipcode leaves the text
                // unchanged, because lastIndexOf("") returns the length; so does a missing zipcode.
                if (zipcode != null && userAddress.contains(zipcode)) {
                    this.userAddress = userAddress.substring(0, userAddress.lastIndexOf(zipcode));
                }
            }
            if (jsonObject.getJSONObject("address").has("resolvedAddress")) {
                this.resolvedAddress = jsonObject.getJSONObject("address").getString("resolvedAddress");

            }
            // Cut only when both resolvedAddress and zipcode were given.
            if (resolvedAddress != null && zipcode != null && resolvedAddress.contains(zipcode)) {
                // lastIndexOf keeps an earlier copy of the zip: "12345 Elm 12345" with zipcode
                // "12345" becomes "12345 Elm ".
                this.resolvedAddress = resolvedAddress.substring(0, resolvedAddress.lastIndexOf(zipcode));
            }
            // Falls back to the resolved address, which has already been cut at the zip code, when
            // no user address was given.
            if (userAddress == null || userAddress.equalsIgnoreCase("")) {
                // This also catches a user address emptied by the cut. For example, "12345 Oak St"
                // with zipcode "12345" is cut at index 0 to "", so resolvedAddress is used
                // instead, and that may itself be null.
                this.userAddress = resolvedAddress;
            }

            if (jsonObject.has("images")) {
                imagesarray = jsonObject.getJSONArray("images");
            }
            // coordinates is read as [longitude, latitude], with element 1 as latitude and element
            // 0 as longitude. loc is required, and without it compositeKey is never reached.
            this.latitude = jsonObject.getJSONObject("loc").getJSONArray("coordinates").getDouble(1);
            this.longitude = jsonObject.getJSONObject("loc").getJSONArray("coordinates").getDouble(0);

            // Department key for the stored scope, e.g. "<scope>_DEPARTMENT"
            if (jsonObject.has("YCMetadata") && jsonObject.getJSONObject("YCMetadata").has("filters")) {
                if (jsonObject.getJSONObject("YCMetadata").getJSONObject("filters").has(sharedPref.getString("scope", "") + "_DEPARTMENT")) {
                    this.compositeKey = jsonObject.getJSONObject("YCMetadata").getJSONObject("filters").getString(sharedPref.getString("scope", "") + "_DEPARTMENT").trim();
                } else {
                    this.compositeKey = "";
                }
            }
        } catch (JSONException e) {
            // Only logs; the object keeps whatever fields were set before the failure and is still
            // returned to the caller.
            e.printStackTrace();
        }

    }


    /**
     * Sets the static context before constructing, so every constructor in this loop sees
     * mContext. Any later direct construction reuses the last Context passed here.
     */
    public static ArrayList<Tickets_cp> fromJson(JSONArray jsonObjects, Context mContext) {
        ArrayList<Tickets_cp> tickets = new ArrayList<Tickets_cp>();
        context = mContext;
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // Only a non-object element throws at this point; it is logged and skipped, so the
                // list can be shorter than the input. Parse failures inside a ticket still add the
                // partly filled object.
                tickets.add(new Tickets_cp(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tickets;
    }
}
