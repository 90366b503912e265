/*
 * Gathers a new card from state left behind by the earlier screens of the flow (the static
 * selections of SelectProblemActivity, SelectDepartmentActivity and PriorityActivity,
 * AndroidCameraApi.ticketNo, and the photo list, location and address fields in Global) and from
 * the preference store filled at sign-in. onCreate shows that state and the input fields, and
 * setActionBar wires Submit to submitCard. submitCard validates, builds the card and audit JSON,
 * converts both to maps and writes them to Firebase. Only after both writes does it call
 * setFileToUpload. That method inserts an upload row for each new photo before starting its
 * transfer, so the TransferListener's completion update finds the row.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.ExpandableHeightGridView;
import CustomUI.GridViewAdapterCamera;

import Database.DatabaseHelper;

import Pojo.GridItemCamera;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of a new card, opened by Done on the images screen. It shows what the flow gathered
 * (photos, problem types, department, priority, address) and asks for the rest of the card. Submit
 * writes the card to <accountKey>/yellowCards/<ticketNo>, an AUDIT entry beside it under
 * yellowCardsUpdates, queues the photos in the upload table and starts their uploads. The ticket
 * number is the one AndroidCameraApi made, so the photo keys are <ticketNo>-<i>.png.
 */
public class NewCardActivity extends Activity {

    ExpandableHeightGridView photoGrid;
    /**
     * CheckBox and EditText are TextView subclasses, which lets the font loop in onCreate take
     * these together with the boxes and text fields below.
     */
    TextView imageCount, problemTypeValue, departmentValue, priorityValue, dueDateValue;
    EditText addressValue, meterNoValue, workOrderValue, descriptionText, nameValue, phoneValue;
    CheckBox preCompletedChkBox, digSafeChkBox, problemFixedChkBox, complianceRequiredChkBox;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Each maps an id string to its display label, as decoded from the preference store in
     * onCreate; any of them may be null.
     */
    HashMap<String, String> problemTypeHash, departmentHash, priorityHash;
    FirebaseDatabase database;
    DatabaseReference firebaseUserDataReference;
    TransferUtility transferUtility;
    DatabaseHelper myDb;
    /**
     * Copied once in onCreate from AndroidCameraApi.ticketNo; the card path, the photo keys and
     * the upload rows all use this copy.
     */
    String ticketNumber;
    /**
     * The due date as written to the card, MM-dd-yyyy; empty until one is picked.
     */
    String duedateSelected = "";
    Typeface typeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_card);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // id -> label maps stored by the dashboard, as InfoFragment reads them.
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        Gson gson = new Gson();
        // Gson returns null for the empty default, so a map never stored leaves the field null,
        // and labels then shows an empty string.
        problemTypeHash = gson.fromJson(sharedPref.getString("problemTypeHashMap", ""), type);
        departmentHash = gson.fromJson(sharedPref.getString("departmentHashMap", ""), type);
        priorityHash = gson.fromJson(sharedPref.getString("priorityHashmap", ""), type);

        // The root reference is the signed-in account key, so every write below lands under that
        // account's node.
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));
        myDb = new DatabaseHelper(this);
        Global.credentialsProvider(NewCardActivity.this);
        transferUtility = new TransferUtility(Global.s3, getApplicationContext());
        // Read before any view is built, so the whole screen works on the ticket number that was
        // current when it opened.
        ticketNumber = AndroidCameraApi.ticketNo;

        imageCount = findViewById(R.id.imageCount);
        photoGrid = findViewById(R.id.photoGrid);
        problemTypeValue = findViewById(R.id.problemTypeValue);
        departmentValue = findViewById(R.id.departmentValue);
        priorityValue = findViewById(R.id.priorityValue);
        addressValue = findViewById(R.id.addressValue);
        meterNoValue = findViewById(R.id.meterNoValue);
        workOrderValue = findViewById(R.id.workOrderValue);
        dueDateValue = findViewById(R.id.dueDateValue);
        preCompletedChkBox = findViewById(R.id.preCompletedChkBox);
        digSafeChkBox = findViewById(R.id.digSafeChkBox);
        problemFixedChkBox = findViewById(R.id.problemFixedChkBox);
        complianceRequiredChkBox = findViewById(R.id.complianceRequiredChkBox);
        descriptionText = findViewById(R.id.descriptionText);
        nameValue = findViewById(R.id.nameValue);
        phoneValue = findViewById(R.id.phoneValue);

        // The photos of the draft, shown as the images screen shows them.
        ArrayList<GridItemCamera> gridItems = new ArrayList<GridItemCamera>();
        for (int i = 0; i < Global.assets_images_array.size(); i++) {
            GridItemCamera item = new GridItemCamera();
            // Photos taken in this flow ("new") are shown from their local file path; any other
            // photo is shown from its presigned URL.
            if (Global.assets_images_array.get(i).getType().equalsIgnoreCase("new")) {
                item.setImage(Global.assets_images_array.get(i).getImageUrl());
            } else {
                item.setImage(Global.assets_images_array.get(i).getImagePresignedUrl());
            }
            gridItems.add(item);
        }
        photoGrid.setExpanded(true);
        photoGrid.setAdapter(new GridViewAdapterCamera(NewCardActivity.this, R.layout.grid_single_camera, gridItems));
        imageCount.setText(Global.assets_images_array.size() + " Photos");

        problemTypeValue.setText(labels(SelectProblemActivity.selectedProblemTypes, problemTypeHash));
        departmentValue.setText(labels(SelectDepartmentActivity.selectedDepartment, departmentHash));
        priorityValue.setText(labels(PriorityActivity.selectedPriority, priorityHash));
        // The address found for the photos' location; it can be corrected here.
        addressValue.setText(Global.addressString);

        // Fifteen views share one font; adding a field to the layout needs an entry here for it to
        // match.
        TextView[] texts = {imageCount, problemTypeValue, departmentValue, priorityValue, addressValue, meterNoValue,
                workOrderValue, dueDateValue, preCompletedChkBox, digSafeChkBox, problemFixedChkBox,
                complianceRequiredChkBox, descriptionText, nameValue, phoneValue};
        for (TextView text : texts) {
            text.setTypeface(typeFace);
        }

        // Same picker as the card detail: from today on, shown MM/dd/yyyy, kept MM-dd-yyyy.
        dueDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(NewCardActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Day and month are zero-padded, and monthOfYear is zero-based, so day 5
                        // of monthOfYear 2 gives "03/05/Y" on screen and "03-05-Y" in
                        // duedateSelected for year Y.
                        String dayString = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                        String monthString = (monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                        dueDateValue.setText(monthString + "/" + dayString + "/" + year);
                        duedateSelected = monthString + "-" + dayString + "-" + year;
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // The minimum is the current instant, so every day before today is disabled in the
                // picker.
                datePickerDialog.getDatePicker().setMinDate(c.getTime().getTime());
                datePickerDialog.show();
            }
        });

        setActionBar();
    }

    /**
     * The labels of the chosen ids, joined by ", ".
     */
    private String labels(ArrayList<String> ids, HashMap<String, String> hash) {
        ArrayList<String> names = new ArrayList<String>();
        // A null id list or a null label map gives an empty result rather than an exception.
        if (ids != null && hash != null) {
            for (String id : ids) {
                // Example: ids ["2","5"] with labels {2: "Leak", 5: "Outage"} gives "Leak,
                // Outage".
                names.add(hash.get(id));
            }
        }
        return TextUtils.join(", ", names);
    }

    public void setActionBar() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        // getActionBar() returns null when the theme has no framework action bar, and the calls
        // below need one.
        ActionBar actionBar = getActionBar();
        TextView title = mCustomView.findViewById(R.id.title);
        title.setText("New Card");
        title.setTypeface(typeFace);
        Button submitBtn = mCustomView.findViewById(R.id.nextBtn);
        submitBtn.setText("Submit");
        submitBtn.setTypeface(typeFace);
        // Shown explicitly, whatever the title bar layout's default visibility is.
        submitBtn.setVisibility(View.VISIBLE);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCard();
            }
        });
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView);
    }

    /**
     * Checks the input in the card detail's order (meter number, problem type, image, address,
     * description), then writes the card and its audit entry, starts the uploads and goes back to
     * the dashboard.
     */
    public void submitCard() {
        String meterNumber = meterNoValue.getText().toString().trim();
        // The meter number is optional; a blank value skips both checks. A filled value must pass
        // the pole number format and stay within 12 characters, so a 13-character value is refused
        // even when its format is valid.
        if (!meterNumber.isEmpty()) {
            if (!Global.isValidPoleNumber(meterNumber)) {
                Toast.makeText(this, getResources().getString(R.string.invalid_meternumber), Toast.LENGTH_SHORT).show();
                return;
            } else if (meterNumber.length() > 12) {
                Toast.makeText(this, getResources().getString(R.string.invalid_meternumber_value), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Checking null before size lets a flow that never opened the problem screen fail with a
        // message instead of an exception.
        if (SelectProblemActivity.selectedProblemTypes == null || SelectProblemActivity.selectedProblemTypes.size() == 0) {
            Toast.makeText(this, "Please select  a Problem Type", Toast.LENGTH_SHORT).show();
            return;
        }
        // The image check counts every photo in the draft, whether new or already stored.
        if (Global.assets_images_array.size() == 0) {
            Toast.makeText(this, "Please add at least one image", Toast.LENGTH_LONG).show();
            return;
        }
        if (addressValue.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Please enter address", Toast.LENGTH_LONG).show();
            return;
        }
        if (descriptionText.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Please add a description", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // One UTC instant, as an ISO-8601 string, is used for every timestamp field of the
            // card and of its audit entry, so all of them agree.
            String now = DateTime.now(DateTimeZone.UTC).toString();

            // The user as submitter, last updater and audit author. userID must be a numeric
            // string; otherwise parseInt throws and nothing is written.
            JSONObject user = new JSONObject();
            user.put("source", "ANDROID");
            user.put("phone", sharedPref.getString("phoneNumber", ""));
            user.put("userId", Integer.parseInt(sharedPref.getString("userID", "")));
            user.put("email", sharedPref.getString("emailAddress", ""));
            user.put("name", sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));
            // Admin takes precedence over Supervisor, and a user with neither flag is reported as
            // Technician.
            if (sharedPref.getBoolean("isAdmin", false)) {
                user.put("role", "Admin");
            } else if (sharedPref.getBoolean("isSupervisor", false)) {
                user.put("role", "Supervisor");
            } else {
                user.put("role", "Technician");
            }

            // GeoJSON Point: [longitude, latitude], from the photos' location.
            JSONObject loc = new JSONObject();
            loc.put("type", "Point");
            JSONArray coordinates = new JSONArray();
            // Longitude goes at index 0 and latitude at index 1, the GeoJSON order.
            coordinates.put(0, Global.addAssetLongitude);
            coordinates.put(1, Global.addAssetLatitude);
            loc.put("coordinates", coordinates);

            // userAddress is the address as typed here, resolvedAddress the one found for the
            // location; every key is present, empty when unknown.
            JSONObject address = new JSONObject();
            address.put("subLocality", Global.street);
            address.put("city", Global.city);
            address.put("countryShortName", Global.countryAbbr);
            address.put("county", "");
            address.put("userAddress", addressValue.getText().toString());
            address.put("zipcode", Global.zipCode);
            address.put("country", Global.country);
            address.put("state", Global.state);
            address.put("resolvedAddress", Global.addressString);
            address.put("stateShortName", Global.stateAbbr);

            JSONObject cardObject = new JSONObject();
            cardObject.put("isActive", true);
            cardObject.put("dateCreated", now);
            cardObject.put("dateModified", now);
            // A new card is open; with the fixed box ticked it is open with the repair complete.
            cardObject.put("status", problemFixedChkBox.isChecked() ? 3 : 1);
            cardObject.put("ticketNumber", ticketNumber);
            // True only when a supervisor submits the card; any other submitter leaves it false.
            cardObject.put("isRecordViewed", sharedPref.getBoolean("isSupervisor", false));
            JSONArray problemTypes = new JSONArray();
            for (int i = 0; i < SelectProblemActivity.selectedProblemTypes.size(); i++) {
                problemTypes.put(Integer.valueOf(SelectProblemActivity.selectedProblemTypes.get(i)));
            }
            cardObject.put("problemType", problemTypes);
            // Only the first chosen department and the first priority are written. An empty or
            // null list, or an id that is not a number, throws here, and the catch below then
            // skips both writes.
            cardObject.put("responsibleParty", Integer.valueOf(SelectDepartmentActivity.selectedDepartment.get(0)));
            cardObject.put("schemaVersion", 1.0);
            cardObject.put("version", 1);
            cardObject.put("priority", Integer.valueOf(PriorityActivity.selectedPriority.get(0)));
            cardObject.put("meterNumber", meterNumber);
            cardObject.put("problemFixed", problemFixedChkBox.isChecked() ? "yes" : "no");
            cardObject.put("digsafeRequired", digSafeChkBox.isChecked() ? "yes" : "no");
            cardObject.put("preMarkCompleted", preCompletedChkBox.isChecked() ? "yes" : "no");
            cardObject.put("complianceRelated", complianceRequiredChkBox.isChecked() ? "yes" : "no");
            cardObject.put("description", descriptionText.getText().toString());
            cardObject.put("submittedBy", user);
            cardObject.put("lastUpdatedBy", user);

            JSONObject customerInfo = new JSONObject();
            customerInfo.put("phone", phoneValue.getText().toString());
            customerInfo.put("name", nameValue.getText().toString());
            cardObject.put("customerInfo", customerInfo);

            JSONObject YCMetadata = new JSONObject();
            YCMetadata.put("triggerGCFEvents", true);
            cardObject.put("YCMetadata", YCMetadata);

            // Nobody is assigned yet.
            JSONObject assignedTo = new JSONObject();
            assignedTo.put("phone", "");
            assignedTo.put("email", "");
            assignedTo.put("name", "");
            assignedTo.put("userId", 0);
            cardObject.put("assignedTo", assignedTo);

            cardObject.put("displayTimestamp", now);
            // The device ticket id is the same ticket number stored under ticketNumber.
            cardObject.put("deviceTicketId", ticketNumber);
            cardObject.put("workOrder", workOrderValue.getText().toString());
            cardObject.put("timestamp", now);
            // Empty when no date was picked, otherwise MM-dd-yyyy as set by the picker.
            cardObject.put("dueDate", duedateSelected);
            cardObject.put("loc", loc);
            cardObject.put("address", address);

            // Each photo i is stored as <ticketNo>-<i>.png, the key it is uploaded under below;
            // its thumbnail lives in the bucket named with "-thumbnails".
            JSONArray imagesJSONArray = new JSONArray();
            for (int i = 0; i < Global.assets_images_array.size(); i++) {
                // Example: ticket T with three photos gives T-0.png, T-1.png and T-2.png. The
                // index counts every photo, so these names match the ones setFileToUpload uses.
                String imageName = ticketNumber + "-" + i + ".png";
                JSONObject imageObject = new JSONObject();
                imageObject.put("original", "https://" + sharedPref.getString("s3Bucket", "") + Global.S3_URL + sharedPref.getString("accountKey", "") + "/" + imageName);
                imageObject.put("comments", Global.assets_images_array.get(i).getComments());
                imageObject.put("thumbnail", "https://" + sharedPref.getString("s3Bucket", "") + "-thumbnails" + Global.S3_URL + sharedPref.getString("accountKey", "") + "/" + imageName);
                imagesJSONArray.put(i, imageObject);
            }
            cardObject.put("images", imagesJSONArray);

            // Firebase takes plain maps, so the JSON goes through Gson (numbers become Double).
            Type mapType = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            Gson gson = new Gson();
            // Nested JSON objects and arrays come out as maps and lists, which setValue accepts.
            Map<String, Object> cardMap = gson.fromJson(cardObject.toString(), mapType);
            // setValue replaces whatever is stored at this ticket's node with the new card.
            firebaseUserDataReference.child("yellowCards").child(ticketNumber).setValue(cardMap);

            JSONObject updateObject = new JSONObject();
            updateObject.put("updatedBy", user);
            updateObject.put("appVersion", BuildConfig.VERSION_NAME);
            updateObject.put("isActive", true);
            updateObject.put("dateCreated", now);
            updateObject.put("dateModified", now);
            updateObject.put("displayTimestamp", now);
            updateObject.put("timestamp", now);
            updateObject.put("comments", "Card created by " + sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));
            updateObject.put("problemFixed", problemFixedChkBox.isChecked() ? "yes" : "no");
            updateObject.put("eventType", "AUDIT");
            updateObject.put("ticketNumber", ticketNumber);
            updateObject.put("loc", loc);
            updateObject.put("address", address);
            // The entry id is the user's phone, "_" and the local time as HHmmss.
            String deviceUpdateId = sharedPref.getString("phoneNumber", "") + "_" + new SimpleDateFormat("HHmmss").format(new Date());
            Map<String, Object> updateMap = gson.fromJson(updateObject.toString(), mapType);
            // The audit entry shares the card's user, location and address objects, so both
            // records describe the same submitter and place.
            firebaseUserDataReference.child("yellowCardsUpdates").child(ticketNumber).child(deviceUpdateId).setValue(updateMap);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The photos are queued and their uploads started before this screen is left.
        setFileToUpload();
        Toast.makeText(this, getString(R.string.card_submitted), Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        // Back to the dashboard below the flow, which lists the new card; the flow's screens are
        // closed, so Back cannot return to the submitted draft.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(NewCardActivity.this, DashboardScreen.class);
        startActivity(intent);
    }

    /**
     * Queues each new photo as "NO" in the upload table and uploads it to
     * <s3Bucket>/<accountKey>/<ticketNo>-<i>.png; a finished upload marks its row "YES". Rows
     * left at "NO" are sent again by the dashboard.
     */
    public void setFileToUpload() {
        for (int i = 0; i < Global.assets_images_array.size(); i++) {
            // Only photos taken in this flow are uploaded. The others are listed in the card but
            // not sent again, while the index i still advances so each key matches its entry in
            // the card's images.
            if (Global.assets_images_array.get(i).getType().equalsIgnoreCase("new")) {
                String imageName = ticketNumber + "-" + i + ".png";
                File imageFile = new File(Global.assets_images_array.get(i).getImageUrl());
                // The row is inserted before the transfer starts so that the completion callback
                // always has a row to mark.
                myDb.insertData(ticketNumber, imageName, imageFile.toString(), "NO");
                TransferObserver transferObserver = transferUtility.upload(
                        sharedPref.getString("s3Bucket", "") + "/" + sharedPref.getString("accountKey", ""),
                        imageName,
                        imageFile);
                // Each transfer gets its own listener, holding that transfer's observer for the
                // row lookup.
                transferObserverListener(transferObserver);
            }
        }
    }

    public void transferObserverListener(final TransferObserver transferObserver) {
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only a finished transfer changes its row. Failed, paused or cancelled transfers
                // leave it at "NO" for the dashboard to send again.
                if (state == TransferState.COMPLETED) {
                    // The row is found by ticket number, the transfer's key (the image name) and
                    // its file path, the values insertData stored.
                    myDb.updateData(ticketNumber, transferObserver.getKey(), transferObserver.getAbsoluteFilePath(), "YES");
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Logs progress as a whole percentage, for example 512 of 2048 bytes gives 25.
                Log.e("percentage", "" + (int) ((double) bytesCurrent / bytesTotal * 100));
            }

            @Override
            public void onError(int id, Exception ex) {
                // Errors are only logged; the row stays at "NO".
                Log.e("error", "error " + ex);
            }
        });
    }
}
