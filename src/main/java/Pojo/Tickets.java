/*
 * Builds ticket objects from a JSON array of ticket records, copying each record's fields into
 * public members that callers read directly. fromJson stores the given Android Context in a static
 * field and then runs the JSONObject constructor once per array element. The constructor needs
 * that context to open a shared-preferences file, whose stored scope chooses which department
 * filter becomes the composite key. Absent optional keys leave defaults such as "", "no", false, 0
 * or null. A JSONException part-way through stops the rest of that record's parsing, but fromJson
 * still keeps the partly filled object.
 */
package Pojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import priritro.irestoreapp.com.yellowcard.R;

public class Tickets   {

    public String ticketNumber;
    public String reportLink;
    public String dateCreated;
    public String dateModified;
    public int status;
    /**
     * Initialised to false and only ever reassigned from a boolean, so it is never null.
     */
    public Boolean isActive = false;
    public String dueDate;
    public String complianceRelated;
    public boolean isRecordViewed;


    public int problemType;
    /**
     * Starts as an empty array, so it is non-null even when a record has no problemType key.
     */
    public JSONArray problemTypeArray = new JSONArray();


    /**
     * Each keeps "no" unless the record carries the matching key.
     */
    public String problemFixed = "no", digsafeRequired = "no", preMarkCompleted = "no";
    public int department;
    public int priority;
    public String meterNumber;
    public String workOrder;
    /**
     * Boxed, so a record without version or schemaVersion leaves null here rather than 0.
     */
    public Integer version;
    public Integer scemaVersion;

    public String description = "";
    public double latitude;
    public double longitude;

    public String timestamp;
    public String displayTimestamp;
    public int departmentId;
    public String deviceReportId;

    // submittedBy
    public String submitterName, submitterEmail,  submitterPhone = "",submitterPosition;
    /**
     * Holds submittedBy.userId as read by the constructor.
     */
    public int submitterImageURL;
    public String submitterSource;
    public String assigneeName,assigneeEmail, assigneePhone,url,assigneeImageURL,compositeKey;
    public String compositeKeyOnly;
    public String customerName, customerPhone;
    public String imageOne, imageTwo, imageThree, imageFour;

    // address
    public String address;
    public String city;
    public String county;
    public String countryShortName ;
    public String country;
    public String state ;
    public String subLocality ;
    public String zipcode;
    public String stateShortName;

    public String userAddress;
    public String resolvedAddress;
    public JSONArray imagesarray;
    public JSONArray imagesArray;
    /**
     * Opened in the constructor from the static context and read only to build the composite-key
     * filter name.
     */
    SharedPreferences sharedPref;
    /**
     * Stays 0 when assignedTo is absent, is not an object, or lacks userId.
     */
    public int assigneeUserId ;



    public String getCompositeKey() {
        return compositeKey;
    }

    public void setCompositeKey(String compositeKey) {
        this.compositeKey = compositeKey;
    }

    public JSONArray getImagesarray() {
        return imagesarray;
    }

    public void setImagesarray(JSONArray imagesarray) {
        this.imagesarray = imagesarray;
    }


    /**
     * Returns tickets in the array's order; an element that getJSONObject cannot return as an
     * object is skipped with a stack trace. Because the constructor catches its own JSONException,
     * a record that fails mid-parse is still added with only its earlier fields set.
     */
    public static ArrayList<Tickets> fromJson(JSONArray response, Context mContext) {
        ArrayList<Tickets> tickets = new ArrayList<Tickets>();
        // Must run before any Tickets constructor call, since the constructor reads this static
        // field; each call replaces the context for all later constructions.
        context = mContext;
        for (int i = 0; i < response.length(); i++) {
            try {
                tickets.add(new Tickets(response.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tickets;
    }

    /**
     * Shared by every Tickets instance; only fromJson assigns it.
     */
    static Context context;


    public Tickets(JSONObject jsonObject) {
        try {

            // A null context throws NullPointerException here, which the JSONException catch at
            // the end does not handle.
            sharedPref = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            // ticketNumber, status, dueDate, complianceRelated, priority, workOrder and timestamp
            // have no else branch, so an absent key leaves null or 0.
            if(jsonObject.has("ticketNumber")) ticketNumber = jsonObject.getString("ticketNumber");

            if(jsonObject.has("reportLink")) {
                reportLink = jsonObject.getString("reportLink");
            } else {
                reportLink = "";
            }

            if (jsonObject.has("dateCreated")) {
                 dateCreated = jsonObject.getString("dateCreated");
            } else {
                dateCreated = "";
            }

            if (jsonObject.has("dateModified")) {
                 dateModified = jsonObject.getString("dateModified");
            } else {
                dateModified = "";
            }


            if(jsonObject.has("status")) status = jsonObject.getInt("status");

            if(jsonObject.has("isActive")) {
                isActive = jsonObject.getBoolean("isActive");
            } else {
                isActive = false;
            }

            if (jsonObject.has("dueDate")) dueDate = jsonObject.getString("dueDate");

            if (jsonObject.has("complianceRelated")) complianceRelated = jsonObject.getString("complianceRelated");

            if (jsonObject.has("isRecordViewed")){
                isRecordViewed = jsonObject.getBoolean("isRecordViewed");
            }
            else
            {
                isRecordViewed = false;
            }


            if (jsonObject.has("problemType"))
            {
                Log.i("test", "ticketNumber=================  "+ticketNumber);
                problemTypeArray=jsonObject.getJSONArray("problemType");
                // The dashboard's list shows one problem type: the first (-99: none).
                problemType = problemTypeArray.optInt(0, -99);

            }
            if (jsonObject.has("responsibleParty")){

                // The record's responsibleParty value is stored in department.
                department = jsonObject.getInt("responsibleParty");
            }
            if (jsonObject.has("priority")) priority = jsonObject.getInt("priority");

            if(jsonObject.has("meterNumber")) {
                meterNumber = jsonObject.getString("meterNumber");
            } else {
                meterNumber = "";
            }

            if (jsonObject.has("workOrder")) workOrder = jsonObject.getString("workOrder");

            if (jsonObject.has("version")) version = jsonObject.getInt("version");

            if (jsonObject.has("schemaVersion")) scemaVersion = jsonObject.getInt("schemaVersion");


            if (jsonObject.has("problemFixed")) problemFixed = jsonObject.getString("problemFixed");

            if (jsonObject.has("digsafeRequired")) digsafeRequired = jsonObject.getString("digsafeRequired");

            if (jsonObject.has("preMarkCompleted")) preMarkCompleted = jsonObject.getString("preMarkCompleted");

            // Trimmed, so a value such as "  leak \n" is stored as "leak".
            if (jsonObject.has("description")) description = jsonObject.getString("description").trim();

            // Like the read above, a missing "dateCreated" gives "".
            displayTimestamp = jsonObject.optString("dateCreated");

            if(jsonObject.has("timestamp")) timestamp = jsonObject.getString("timestamp");

            // The JSON key read is deviceTicketId, stored in deviceReportId.
            if(jsonObject.has("deviceTicketId")) deviceReportId = jsonObject.getString("deviceTicketId");


            // Each submittedBy subkey is optional on its own: submitterPhone keeps its "" default
            // when phone is absent, and the others stay null or 0.
            if (jsonObject.has("submittedBy")){

                if (jsonObject.getJSONObject("submittedBy").has("name"))
                submitterName = jsonObject.getJSONObject("submittedBy").getString("name");

                if (jsonObject.getJSONObject("submittedBy").has("email"))
                    submitterEmail = jsonObject.getJSONObject("submittedBy").getString("email");

                if (jsonObject.getJSONObject("submittedBy").has("phone"))
                submitterPhone = jsonObject.getJSONObject("submittedBy").getString("phone");

                if (jsonObject.getJSONObject("submittedBy").has("role"))
                submitterPosition = jsonObject.getJSONObject("submittedBy").getString("role");

                if (jsonObject.getJSONObject("submittedBy").has("userId"))
                submitterImageURL = jsonObject.getJSONObject("submittedBy").getInt("userId");


                if (jsonObject.getJSONObject("submittedBy").has("source"))
                submitterSource = jsonObject.getJSONObject("submittedBy").getString("source");

            }

            if (jsonObject.has("assignedTo")) {
                // A non-object value, such as a JSON null or a string, clears every assignee field
                // instead of throwing; an absent assignedTo key leaves the strings null.
                if (jsonObject.get("assignedTo") instanceof JSONObject) {
                    // name is required here; a missing email or phone gives "".
                    assigneeName = jsonObject.getJSONObject("assignedTo").getString("name");
                    assigneeEmail = jsonObject.getJSONObject("assignedTo").optString("email");
                    assigneePhone = jsonObject.getJSONObject("assignedTo").optString("phone");

                    if (jsonObject.getJSONObject("assignedTo").has("userId")) assigneeUserId = jsonObject.getJSONObject("assignedTo").getInt("userId");
                } else {
                    assigneeName = "";
                    assigneeEmail = "";
                    assigneePhone = "";
                    assigneeUserId = 0;
                }
            }

            // Both name and phone are required once customerInfo exists; a missing one throws and
            // ends this record's parsing, so address, images, location and composite key stay
            // unset.
            if (jsonObject.has("customerInfo")){
                customerName = jsonObject.getJSONObject("customerInfo").getString("name");
                customerPhone = jsonObject.getJSONObject("customerInfo").getString("phone");
            }

            if (jsonObject.has("address")){
                // Keeps the whole address object as JSON text alongside the separated parts.
                address = jsonObject.getJSONObject("address").toString();


                // For city, county, countryShortName, country and zipcode an absent key leaves the
                // field null while an empty value gives ""; state and subLocality below become ""
                // in both cases.
                if (jsonObject.getJSONObject("address").has("city")){
                    if (!jsonObject.getJSONObject("address").getString("city").isEmpty())
                         city = jsonObject.getJSONObject("address").getString("city");
                    else
                        city="";
                }

                if (jsonObject.getJSONObject("address").has("county"))
                {
                    if (!jsonObject.getJSONObject("address").getString("county").isEmpty())
                         county = jsonObject.getJSONObject("address").getString("county");
                    else
                        county="";
                }


                if (jsonObject.getJSONObject("address").has("countryShortName")){
                    if (!jsonObject.getJSONObject("address").getString("countryShortName").isEmpty())
                         countryShortName = jsonObject.getJSONObject("address").getString("countryShortName");
                    else
                        countryShortName="";
                }

                if (jsonObject.getJSONObject("address").has("country"))
                {
                    if (!jsonObject.getJSONObject("address").getString("country").isEmpty())
                         country = jsonObject.getJSONObject("address").getString("country");
                    else
                        country="";
                }

                if (jsonObject.getJSONObject("address").has("state"))
                {
                    if (!jsonObject.getJSONObject("address").getString("state").isEmpty())
                         state = jsonObject.getJSONObject("address").getString("state");
                    else
                        state="";
                }
                else
                    state="";

                if (jsonObject.getJSONObject("address").has("subLocality"))
                {
                    if (!jsonObject.getJSONObject("address").getString("subLocality").isEmpty())
                         subLocality = jsonObject.getJSONObject("address").getString("subLocality");
                    else
                        subLocality="";
                }
                else
                    subLocality="";

                if (jsonObject.getJSONObject("address").has("zipcode"))
                {
                    if (!jsonObject.getJSONObject("address").getString("zipcode").isEmpty())
                         zipcode = jsonObject.getJSONObject("address").getString("zipcode");
                    else
                        zipcode="";
                }

                // An address without stateShortName gives "".
                if (!jsonObject.getJSONObject("address").optString("stateShortName").isEmpty())
                     stateShortName = jsonObject.getJSONObject("address").getString("stateShortName");
                else
                    stateShortName="";

                if (jsonObject.getJSONObject("address").has("userAddress"))
                userAddress = jsonObject.getJSONObject("address").getString("userAddress");



                // If userAddress is missing or empty it takes resolvedAddress, so
                // {"userAddress":"","resolvedAddress":"X"} gives userAddress "X", and when both
                // keys are absent userAddress ends up null.
                if (jsonObject.getJSONObject("address").has("resolvedAddress"))  resolvedAddress = jsonObject.getJSONObject("address").getString("resolvedAddress");

                    // fall back to the resolved address when no user address was given
                    if(userAddress == null || userAddress.equalsIgnoreCase(""))
                        userAddress=resolvedAddress;
            }




            // Left null when the record has no images key.
            if (jsonObject.has("images")){
                imagesarray=jsonObject.getJSONArray("images");
            }


            // The coordinates array lists longitude first and latitude second, so [-71.0, 42.3]
            // gives latitude 42.3 and longitude -71.0. loc and coordinates are required: without
            // them a JSONException skips the composite-key step below and leaves both values at
            // 0.0.
            latitude = jsonObject.getJSONObject("loc").getJSONArray("coordinates").getDouble(1);
            longitude = jsonObject.getJSONObject("loc").getJSONArray("coordinates").getDouble(0);


            // compositeKey comes from YCMetadata.filters under the stored scope plus "_DEPARTMENT"
            // and is trimmed; for example, scope "ABC" reads the key "ABC_DEPARTMENT". It stays
            // null when YCMetadata or filters is missing, and becomes "" when filters lacks that
            // key.
            if(jsonObject.has("YCMetadata")) {
                if(jsonObject.getJSONObject("YCMetadata").has("filters")) {
                    if(jsonObject.getJSONObject("YCMetadata").getJSONObject("filters").has(sharedPref.getString("scope","")+"_DEPARTMENT")) {
                        compositeKey = jsonObject.getJSONObject("YCMetadata").getJSONObject("filters")
                                .getString(sharedPref.getString("scope","")+"_DEPARTMENT").trim();
                    } else {
                        compositeKey = "";
                    }
                }
            }

        } catch (JSONException e) {
            // Logs and swallows the error, so the constructor returns normally with whatever
            // fields were set before the failing read.
            e.printStackTrace();
        }

    }


}
