/*
 * Lists the people a yellow card can be assigned to and, when Assign is pressed, writes the choice
 * into Firebase under the signed-in account's node. onCreate loads preferences and the database
 * reference, then fills the list from a JSONArray held statically by another class, then builds
 * the action bar that carries the Assign button. A row tap stores its position in the static
 * Global.mSelectedAssignTo, and the Assign handler reads that same index back through the adapter,
 * so it must point into the list currently shown. The starting intent is expected to carry the
 * "fromSelectedCard" and "ticketNumber" extras.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.AssignToAdapter;
import CustomUI.ViewAllCardsAdapter;

import Pojo.Assignee;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssignToActivity extends Activity {
    Typeface typeFace;
    /**
     * Backing list shared with arrayAdapter; it is refilled in place rather than replaced, so the
     * adapter keeps seeing the same object.
     */
    ArrayList<Assignee> assignto_list;

    AssignToAdapter arrayAdapter;
    ListView listView;
    FirebaseDatabase database;
    DatabaseReference firebaseUserDataReference;
    SharedPreferences sharedPref;

    static ArrayList<String> selectedAssignto;

    SharedPreferences.Editor editor;

    /**
     * Scratch fields overwritten on each pass of the loadAssignees loop; after loading they hold
     * the last row's values.
     */
    String firstName;
    String lastName;
    String email;
    String primaryPhone;
    int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priority);
        /*Lock orientation to portrait mode*/
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before setActionBar, which applies this typeface to the title.
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");

        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        //Initialize firebase database
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Every write made by the Assign button is a child path below this account node.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));

        assignto_list = new ArrayList<>();

        arrayAdapter = new AssignToAdapter(assignto_list, AssignToActivity.this);

        // listView has to be found before loadAssignees runs, because that method calls setAdapter
        // on it.
        listView = findViewById(R.id.problemtypeList);
        loadAssignees();


        setActionBar();

        selectedAssignto = new ArrayList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // selected item
                Assignee selected_assignto = (Assignee) a.getItemAtPosition(position);
                // The selection lives in a static global instead of an activity field; the Assign
                // handler reads it later. notifyDataSetChanged makes the list redraw its rows
                // after the change.
                Global.mSelectedAssignTo = position;
                arrayAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Chooses the source array from the "fromSelectedCard" extra: "true" in any letter case uses
     * ViewSelectedCardActivity.assigneeList, any other value uses ViewAllCardsAdapter.assignee. A
     * missing extra makes equalsIgnoreCase throw on null; the catch ends the method, no adapter is
     * set and the list stays blank.
     */
    private void loadAssignees() {

        try {
            String fromSelectedCard = getIntent().getStringExtra("fromSelectedCard");

            JSONArray assignee;

            if (fromSelectedCard.equalsIgnoreCase("true")) {
                assignee = ViewSelectedCardActivity.assigneeList;

            } else {
                assignee = ViewAllCardsAdapter.assignee;

            }

            // Clearing first means a second call replaces the rows instead of appending
            // duplicates.
            assignto_list.clear();
            for (int i = 0; i < assignee.length(); i++) {
                // Each row must supply firstName, lastName, email and primaryPhone as strings and
                // userId as an int. A missing key throws JSONException, which ends the loop before
                // setAdapter, so no rows are shown even though some were added.
                firstName = assignee.getJSONObject(i).getString("firstName");
                lastName = assignee.getJSONObject(i).getString("lastName");
                email = assignee.getJSONObject(i).getString("email");
                primaryPhone = assignee.getJSONObject(i).getString("primaryPhone");
                userId = assignee.getJSONObject(i).getInt("userId");

                Log.i("assign==", "firstname===" + firstName);
                assignto_list.add(new Assignee(userId, firstName,lastName, email, primaryPhone,"","",false));

            }


            // The adapter is attached only after the whole array was read without error.
            listView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }


    }

    /**
     * Replaces the standard action bar with a custom view that has an empty title and an Assign
     * button that performs the assignment.
     */
    public void setActionBar() {

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);


        ActionBar mActionBar = getActionBar();

        TextView txtTitle = mCustomView.findViewById(R.id.title);
        txtTitle.setText("");
        txtTitle.setTypeface(typeFace);

        Button nextBtn = mCustomView.findViewById(R.id.nextBtn);
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setText("Assign");
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // -20 is the value this handler treats as no row chosen.
                    if (Global.mSelectedAssignTo == -20) {
                        Toast.makeText(AssignToActivity.this, "Please select an assignee", Toast.LENGTH_LONG).show();
                    } else {
                        //Add an AUDIT log under yellowCardsUpdates/<ticketNumber>/<id>
                        //and update the card under yellowCards/<ticketNumber>
                        JSONObject assignedToJsonObj = new JSONObject();
                        // A phone that is not all digits throws NumberFormatException here. The
                        // outer catch says so, nothing is written and the screen stays open.
                        assignedToJsonObj.put("phone", Long.parseLong(arrayAdapter.getItem(Global.mSelectedAssignTo).getPrimaryPhone()));
                        // Every getItem call uses the same global index, so all assignedTo fields
                        // describe one row.
                        assignedToJsonObj.put("email", arrayAdapter.getItem(Global.mSelectedAssignTo).getEmailAddress());
                        assignedToJsonObj.put("name", arrayAdapter.getItem(Global.mSelectedAssignTo).getFirstName() + " " + arrayAdapter.getItem(Global.mSelectedAssignTo).getLastName());
                        assignedToJsonObj.put("userId", arrayAdapter.getItem(Global.mSelectedAssignTo).getUserId());

                        // The assigner is the current user, read from stored preferences rather
                        // than from the list.
                        JSONObject assignedByJsonObj = new JSONObject();
                        assignedByJsonObj.put("source", "ANDROID");
                        assignedByJsonObj.put("phone", sharedPref.getString("phoneNumber", ""));
                        // An empty or non-numeric stored userID throws here, before any write, and
                        // is reported the same way.
                        assignedByJsonObj.put("userId", Integer.parseInt(sharedPref.getString("userID", "")));
                        assignedByJsonObj.put("email", sharedPref.getString("emailAddress", ""));
                        assignedByJsonObj.put("name", sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));

                        JSONObject yCMetadataJsonObj = new JSONObject();
                        yCMetadataJsonObj.put("triggerGCFEvents", true);

                        Gson gson = new Gson();
                        Type type = new TypeToken<HashMap<String, Object>>() {
                        }.getType();
                        // Going through Gson turns each JSONObject into a plain Map that setValue
                        // accepts; Gson reads numbers into an Object map as Double, so userId 42
                        // arrives as 42.0.
                        Map<String, Object> assignedToMap = gson.fromJson(assignedToJsonObj.toString(), type);
                        Map<String, Object> assignedByMap = gson.fromJson(assignedByJsonObj.toString(), type);
                        Map<String, Object> yCMetadataMap = gson.fromJson(yCMetadataJsonObj.toString(), type);

                        //Get ID
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
                        // The key is the stored phone, an underscore and the local time of day,
                        // for example phone 5550100 at 09:05:07 gives 5550100_090507. The same
                        // phone and second on any day produce the same key, and setValue then
                        // replaces the earlier entry.
                        String id = sharedPref.getString("phoneNumber", "") + "_" + timeFormat.format(new Date());

                        JSONObject auditJsonObj = new JSONObject();
                        // A failure inside this block leaves auditJsonObj only partly filled, and
                        // the writes below still run. The userID parse at the end cannot be the
                        // first to fail, because the same value was already parsed for assignedBy.
                        try {
                            //UpdatedBy
                            JSONObject updatedByJsonObj = new JSONObject();
                            updatedByJsonObj.put("phone", sharedPref.getString("phoneNumber", ""));
                            updatedByJsonObj.put("email", sharedPref.getString("emailAddress", ""));
                            updatedByJsonObj.put("name", sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));
                            // Admin takes precedence over Supervisor; a user with neither flag is
                            // recorded as Technician.
                            boolean isAdmin = sharedPref.getBoolean("isAdmin", false);
                            if (isAdmin) {
                                updatedByJsonObj.put("role", "Admin");
                            } else {
                                boolean isSupervisor = sharedPref.getBoolean("isSupervisor", false);
                                if (isSupervisor) {
                                    updatedByJsonObj.put("role", "Supervisor");
                                } else {
                                    updatedByJsonObj.put("role", "Technician");
                                }
                            }

                            updatedByJsonObj.put("source", "ANDROID");
                            updatedByJsonObj.put("userId", Integer.parseInt(sharedPref.getString("userID", "")));

                            auditJsonObj.put("updatedBy", updatedByJsonObj);

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                            auditJsonObj.put("appVersion", BuildConfig.VERSION_NAME);
                            auditJsonObj.put("isActive", true);
                            // Each DateTime.now call reads the clock separately, so these four
                            // ISO-8601 UTC strings can differ by a few milliseconds.
                            auditJsonObj.put("dateCreated", DateTime.now(DateTimeZone.UTC).toString());
                            auditJsonObj.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                            auditJsonObj.put("displayTimestamp", DateTime.now(DateTimeZone.UTC).toString());
                            auditJsonObj.put("timestamp", DateTime.now(DateTimeZone.UTC).toString());
                            auditJsonObj.put("comments", "Card has been Assigned To " + arrayAdapter.getItem(Global.mSelectedAssignTo).getFirstName() + " " + arrayAdapter.getItem(Global.mSelectedAssignTo).getLastName());
                            auditJsonObj.put("eventType", "AUDIT");
                            auditJsonObj.put("ticketNumber", getIntent().getStringExtra("ticketNumber"));

                        } catch (Exception e) {

                        }

                        Map<String, Object> auditMap = gson.fromJson(auditJsonObj.toString(), type);

                        // The audit entry is written first, then the card fields one setValue at a
                        // time. Each write targets a single child, so the card's other fields are
                        // left as they are, but the writes are separate calls and not one atomic
                        // update.
                        firebaseUserDataReference.child("yellowCardsUpdates").child(getIntent().getStringExtra("ticketNumber")).child(id).setValue(auditMap);
                        firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber")).child("isRecordViewed").setValue(true);
                        firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber")).child("assignedTo").setValue(assignedToMap);
                        firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber")).child("assignedBy").setValue(assignedByMap);
                        firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber")).child("dateModified").setValue(DateTime.now(DateTimeZone.UTC).toString());
                        firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber")).child("YCMetadata").setValue(yCMetadataMap);

                        // setValue returns without waiting for the server, so this message
                        // confirms only that the writes were issued.
                        Toast.makeText(AssignToActivity.this, "Assigned To " + arrayAdapter.getItem(Global.mSelectedAssignTo).getFirstName() + " " + arrayAdapter.getItem(Global.mSelectedAssignTo).getLastName().toString() + " successfully", Toast.LENGTH_LONG).show();

                        // Closing the screen returns to the one that opened it; the global
                        // selection index is not reset here.
                        finish();
                    }
                } catch (Exception e) {
                    // Reached for any exception in the outer block, including the phone and userID
                    // parse failures noted above.
                    Toast.makeText(AssignToActivity.this, "The card could not be assigned", Toast.LENGTH_LONG).show();
                }
            }
        });


        // The home icon and the default title are hidden so that only the custom view built above
        // is visible.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);

    }


}
