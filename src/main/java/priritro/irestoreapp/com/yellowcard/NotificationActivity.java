/*
 * Opened from a push notification, this screen shows a progress bar for two seconds. It then reads
 * the card named by the pushReportId extra once from the account's yellowCards node in Firebase.
 * showPage copies the card's fields into extras and starts ViewSelectedCardActivity with them. The
 * delay runs through a Handler field that onDestroy clears, and the activity finishes right after
 * issuing the read, so the card screen is started later from the read's callback. A card that
 * lacks any required field, or a failed read, opens nothing.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationActivity extends PermissionsActivity {
    /**
     * Delay in milliseconds before the card is read.
     */
    private static int TIME_OUT = 2000;
    /**
     * Created with the activity on the main thread, so the delayed runnable runs there; kept as a
     * field so onDestroy can cancel it.
     */
    private final Handler handler = new Handler();
    ProgressBar notificationProgress;
    String ticketNumber;
    SharedPreferences sharedPref;
    FirebaseDatabase database;
    DatabaseReference firebaseUserDataReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        notificationProgress = findViewById(R.id.notificationProgress);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Points at the node named by the stored accountKey, the same root the messaging service
        // uses.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey",""));
        Log.i("Notification Reading","000000000000");
        Bundle bundle = getIntent().getExtras();
        // Without extras, ticketNumber stays null and is still passed to showPage.
        if (bundle != null) {
            // pushReportId is the ticketNumber that MyFirebaseMessagingService put into the
            // notification's intent.
            ticketNumber =   bundle.getString("pushReportId");
        }
        // After the delay, hides the progress bar, starts the read and then finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationProgress.setVisibility(View.GONE);
                showPage(ticketNumber);
                // Nothing here removes the single-value listener, so its callback can still start
                // the card screen after this finish and call finish again.
                finish();
            };
        }, TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the delay ends, no card is opened.
        handler.removeCallbacksAndMessages(null);
    }

    private void showPage(String ticketNumber) {
        // Loaded once, so a later change to this card does not open its detail again.
        firebaseUserDataReference.child("yellowCards").child(ticketNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A LinkedHashMap keeps the children in snapshot order. Firebase returns nested
                // nodes as maps and lists, which the JSONObject constructor wraps as JSONObject
                // and JSONArray, so getJSONObject and getJSONArray below work on them.
                Map<String, Object> reportDetail = new LinkedHashMap<>();
                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                    reportDetail.put(childSnapshot.getKey(), childSnapshot.getValue());
                }
                // Any required key that is missing or of the wrong type throws a JSONException
                // into the empty catch, and no screen opens. A ticket with no data gives an empty
                // map and fails at isActive.
                try {
                    JSONObject reportDetailJson = new JSONObject(reportDetail);
                    Intent intent = new Intent();
                    intent.setClass(NotificationActivity.this, ViewSelectedCardActivity.class);
                    // Firebase returns whole numbers as Long; getInt narrows them to int.
                    intent.putExtra("isActive", reportDetailJson.getBoolean("isActive"));
                    intent.putExtra("version", reportDetailJson.getInt("version"));
                    intent.putExtra("scemaVersion", reportDetailJson.getInt("schemaVersion"));
                    intent.putExtra("ticketNumber", reportDetailJson.getString("ticketNumber").toString());
                    intent.putExtra("status", reportDetailJson.getInt("status"));
                    // The whole address object goes as a JSON string, and selected parts of it
                    // also go as separate extras below.
                    intent.putExtra("address", reportDetailJson.getJSONObject("address").toString());
                    // The address parts, report link and viewed flag are optional in a card, as the
                    // card list reads them.
                    for (String part : new String[]{"city", "state", "stateShortName", "country", "county", "countryShortName", "subLocality", "zipcode"}) {
                        intent.putExtra(part, reportDetailJson.getJSONObject("address").optString(part));
                    }
                    intent.putExtra("reportLink", reportDetailJson.optString("reportLink"));
                    intent.putExtra("isRecordViewed", reportDetailJson.optBoolean("isRecordViewed"));
                    // Unlike the optional parts above, userAddress and resolvedAddress must exist
                    // in the address, since getString throws when a key is absent.
                    intent.putExtra("userAddress", reportDetailJson.getJSONObject("address").getString("userAddress").toString());
                    Log.i("Notification Reading","user add "+reportDetailJson.getJSONObject("address").getString("userAddress"));
                    intent.putExtra("resolvedAddress", reportDetailJson.getJSONObject("address").getString("resolvedAddress").toString());
                    intent.putExtra("workOrder", reportDetailJson.getString("workOrder").toString());
                    Log.i("Notification Reading","44444444");
                    intent.putExtra("dueDate", reportDetailJson.getString("dueDate").toString());
                    Log.i("Notification Reading","45555555555555555");
                    intent.putExtra("complianceRelated", reportDetailJson.getString("complianceRelated").toString());
                    intent.putExtra("meterNumber", reportDetailJson.getString("meterNumber").toString());
                    Log.i("Notification Reading","666666666666666");
                    // problemType must be an array; it is passed on as JSON text.
                    intent.putExtra("problemTypeArray", reportDetailJson.getJSONArray("problemType").toString());
                    Log.i("Notification Reading","777777777777");
                    // The same responsibleParty number goes under both department and
                    // departmentId.
                    intent.putExtra("department", reportDetailJson.getInt("responsibleParty"));
                    Log.i("Notification Reading","88888888888");
                    intent.putExtra("departmentId", reportDetailJson.getInt("responsibleParty"));
                    intent.putExtra("priority", reportDetailJson.getInt("priority"));
                    Log.i("Notification Reading","999999999999");
                    // submittedBy is required, with phone, email, name, role, userId and source;
                    // its integer userId is stored under the submitterImageURL extra.
                    intent.putExtra("submitterPhone", reportDetailJson.getJSONObject("submittedBy").getString("phone").toString());
                    intent.putExtra("submitterEmail", reportDetailJson.getJSONObject("submittedBy").getString("email").toString());
                    intent.putExtra("submitterName", reportDetailJson.getJSONObject("submittedBy").getString("name").toString());
                    intent.putExtra("submitterPosition", reportDetailJson.getJSONObject("submittedBy").getString("role").toString());
                    intent.putExtra("submitterImageURL", reportDetailJson.getJSONObject("submittedBy").getInt("userId"));
                    intent.putExtra("submitterSource", reportDetailJson.getJSONObject("submittedBy").getString("source").toString());
                    Log.i("Notification Reading","aaaaaaaaaaaaaaaaa");
                    intent.putExtra("deviceTicketId", reportDetailJson.getString("deviceTicketId").toString());
                    Log.i("Notification Reading","tttttttttttttt");
                    intent.putExtra("timestamp", reportDetailJson.getString("timestamp").toString());
                    Log.i("Notification Reading","yyyyyyyyyyyyyyyyyy");
                    intent.putExtra("dateCreated", reportDetailJson.getString("dateCreated").toString());
                    Log.i("Notification Reading","tuuuuuuuuuuuuuuuu");
                    intent.putExtra("description", reportDetailJson.getString("description").toString());
                    intent.putExtra("problemFixed", reportDetailJson.getString("problemFixed").toString());
                    intent.putExtra("digsafeRequired", reportDetailJson.getString("digsafeRequired").toString());
                    intent.putExtra("preMarkCompleted", reportDetailJson.getString("preMarkCompleted").toString());
                    // coordinates hold longitude first and latitude second: for [-71.06, 42.36],
                    // latitude is 42.36 and longitude is -71.06.
                    intent.putExtra("latitude", reportDetailJson.getJSONObject("loc").getJSONArray("coordinates").getDouble(1));
                    intent.putExtra("longitude", reportDetailJson.getJSONObject("loc").getJSONArray("coordinates").getDouble(0));
                    Log.i("Notification Reading","bbbbbbbbbbbbbb");
                    // displayTimestamp carries dateCreated, the same text as the dateCreated
                    // extra.
                    intent.putExtra("displayTimestamp", reportDetailJson.getString("dateCreated").toString());
                    // assignedTo and customerInfo are optional, as the card list reads them; once
                    // assignedTo is there, its email, phone and name must all exist for the screen to
                    // open.
                    if(reportDetailJson.has("assignedTo") && reportDetailJson.getJSONObject("assignedTo").getString("email")!= null) {
                        intent.putExtra("assigneeEmail", reportDetailJson.getJSONObject("assignedTo").getString("email"));
                    }
                    Log.i("Notification Reading","ccccccccccccc");
                    if(reportDetailJson.has("assignedTo") && reportDetailJson.getJSONObject("assignedTo").getString("phone")!= null) {
                        intent.putExtra("assigneePhone", reportDetailJson.getJSONObject("assignedTo").getString("phone"));
                    }
                    Log.i("Notification Reading","ddddddddddddddd");
                    if(reportDetailJson.has("assignedTo") && reportDetailJson.getJSONObject("assignedTo").getString("name")!= null) {
                        intent.putExtra("assigneeName", reportDetailJson.getJSONObject("assignedTo").getString("name"));
                    }
                    // Once assignedTo is present, userId must exist too, since getInt throws
                    // otherwise; only a value other than -1 is passed on.
                    if(reportDetailJson.has("assignedTo") && reportDetailJson.getJSONObject("assignedTo").getInt("userId")!= -1) {
                        intent.putExtra("assigneeUserId", reportDetailJson.getJSONObject("assignedTo").getInt("userId"));
                    }
                    if(reportDetailJson.has("customerInfo") && reportDetailJson.getJSONObject("customerInfo").getString("phone")!= null) {
                        intent.putExtra("customerPhone", reportDetailJson.getJSONObject("customerInfo").getString("phone"));
                    }
                    if(reportDetailJson.has("customerInfo") && reportDetailJson.getJSONObject("customerInfo").getString("name")!= null) {
                        intent.putExtra("customerName", reportDetailJson.getJSONObject("customerInfo").getString("name"));
                    }
                    Log.i("Notification Reading","bbbbbbbbbbbbbb");
                    // getJSONArray throws when images is absent or not an array, so images is
                    // required for the screen to open.
                    if(reportDetailJson.getJSONArray("images")!= null) {
                        intent.putExtra("imageOne", reportDetailJson.getJSONArray("images").toString());
                    }
                    // This activity finishes once the card screen starts, so Back does not return
                    // here.
                    startActivity(intent);
                    finish();
                }catch (Exception e) {
                }
            }

            // A cancelled read, such as one denied by database rules, opens nothing and shows no
            // message.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
