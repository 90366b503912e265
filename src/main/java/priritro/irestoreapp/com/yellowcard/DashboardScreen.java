/*
 * Shows the signed-in user's yellow-card dashboard. On creation it restores saved filters, queues
 * pending image uploads from the local database to S3, fetches the department's assignee list over
 * HTTP, and attaches Firebase listeners that copy tenant and UI lookup data into SharedPreferences
 * and Global maps. On each resume it attaches a listener on the tenant's yellowCards node and
 * filters cards by role, location and department into the RecyclerView. The department listener
 * requests the notification rules, which need the department map it has just built, and saves the
 * checked selection lists under preference keys. A drawer and action bar lead to the other
 * screens, and an optional forced-upgrade check compares the installed version with one scraped
 * from the store page.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.MyRecyclerViewAdapter;

import Database.DatabaseHelper;

import Pojo.DashboardDataObject;
import Pojo.SelectFilterValues;
import Pojo.Tickets;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the drawer buttons and the floating new-card button;
 * onClick routes each click by view id to the matching screen.
 */
public class DashboardScreen extends SyncActivity implements View.OnClickListener {

    /**
     * Rebuilt on every resume from the list getDataSet returns; the Firebase callback fills that
     * list later and calls notifyDataSetChanged on this adapter for each card it adds.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Assignees array from the department request; the same array is also committed as a string
     * under the "assignedToList" preference.
     */
    public JSONArray assignedToList;
    TextView menuHeading, appVersion, updateProfile;
    Button homeBtn, notificationsBtn, updateProfileBtn, settingsBtn, viewCardBtn, submitCardBtn, viewYellowCardsBtn;
    ImageView submitNewCardBtn;
    TextView userName, userDesignation;
    private DrawerLayout mDrawerLayout;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    TransferUtility transferUtility;
    Typeface typeFace;
    /**
     * Cards parsed from the latest yellowCards snapshot; after filtering, its first entries are
     * the shown cards in display order, so a RecyclerView position indexes it directly in the
     * item-click handler.
     */
    ArrayList<Tickets> tickets;
    public static JSONObject filterResponseObj;
    ProgressBar progressLoading;
    ProgressBar pBar;
    GPSTracker gps;
    /**
     * Static and public; set from the "Message" field of a failed assignee response only when that
     * body parses and carries an "Error" key, otherwise left unchanged.
     */
    public static String assigneeFailureMessage;
    private LinearLayoutManager mLayoutManager;
    private static String LOG_TAG = "CardViewActivity";
    public static int CAMERA_PREVIEW_RESULT = 1;
    ImageView profileImg;
    ProgressBar imageProgress;
    DatabaseHelper myDb;
    ArrayList results;
    /**
     * Last parsed bodies of the assignee request and the notification-rules request, held
     * statically and overwritten by each new response.
     */
    static JSONObject responseObj, createRulesObject;
    private ActionBarDrawerToggle mDrawerToggle;
    FirebaseDatabase database;
    DatabaseReference firebaseUserDataReferenceUI, firebaseTenantDataReference;
    /**
     * Both success handlers parse the body only while this is null, so a non-null value makes them
     * show the generic "Error" toast instead.
     */
    Exception exception;
    /**
     * Department id, as a string, to display name; re-read from preferences inside
     * LoadDeptTypeFireBase, and getNotificationsRules maps the rule's numeric department ids
     * through it.
     */
    HashMap<String, String> departmentHash;
    /**
     * Ends as the number of departments processed in the latest department snapshot; e.g. three
     * departments leave it at 3, which equals the array length and triggers getNotificationsRules.
     * An empty array leaves the earlier value, which is at least 1, so no request is made.
     */
    int getRule = 1;
    /**
     * Captured once in onCreate; onClick reads it to warn that saved filters will not be applied
     * when the card list is opened offline.
     */
    public boolean isNetworkAvailable = false;
    /**
     * Query fragment built in onCreate when saved filters exist; e.g. scope "STATE" with locations
     * "MA" gives "&state=MA", "STATE" with "all" gives "&state= " with a trailing space, and scope
     * "division" with "all" gives "&division=".
     */
    String compositeFilter;
    /**
     * The YellowCards folder under the app's external Pictures directory, where the profile
     * picture is cached as <userID>.png.
     */
    File appDirectory,fullappDirectory,internalStorage;
    String rootDirectory;
    TextView noCardsAvailable;
    /**
     * Saved filter maps restored from preferences JSON; Gson returns null for a missing (empty)
     * preference, which onCreate treats the same as an empty map.
     */
    HashMap<String, String> savedFiltersHashMap;
    HashMap<String, String> savedFiltersHashMapToShow;



    /**
     * Preferences, the database and the transfer utility are set up before viewAll queues uploads,
     * and both Firebase references exist before the Load… methods attach listeners to them; the
     * views are bound later because those listener callbacks run asynchronously and only write
     * preferences and Global maps.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Permits every operation on the main thread, so network or disk access made from it is
        // not rejected by StrictMode.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        gps = new GPSTracker(this);

        // All settings and cached lookup data in this screen go through this one preferences file,
        // and the single editor below is shared by every listener and callback.
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        myDb = new DatabaseHelper(this);

        // Called before setTransferUtility, which builds its TransferUtility from Global.s3.
        Global.credentialsProvider(this);
        setTransferUtility();


        // Runs once per activity creation; each local row still flagged "NO" is handed to S3 here,
        // and completed transfers flip the row to "YES".
        viewAll();

        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Tenant data is read from a node named by the stored account key, while configuration
        // shared by the app comes from the UIData node.
        firebaseTenantDataReference = database.getReference(sharedPref.getString("accountKey",""));
        firebaseUserDataReferenceUI = database.getReference("UIData");

        appDirectory = new File( getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YellowCards" );
        // mkdirs also returns false when the folder already exists, so this log line fires on
        // every run after the first, not only on a real failure.
        if (!appDirectory.mkdirs()) {
            Log.i("SAFFFF","Directory not created");
        }

        // Deleting the cached profile picture makes loadProfilePicFromServer, on the next resume,
        // download a fresh copy rather than read the old file.
        File newfile = new File(appDirectory, sharedPref.getString("userID","") + ".png");
        if (newfile.exists ()) newfile.delete ();


        Global.credentialsProvider(DashboardScreen.this);

        Gson gsonSavedFilters = new Gson();

        String jsonSavedFilters = sharedPref.getString("savedFiltersHashMap", "");
        String jsonSavedFiltersToShow = sharedPref.getString("savedFiltersHashMapToShow", "");

        // The TypeToken carries the generic HashMap<String, String> type to Gson so the JSON is
        // rebuilt as a map of strings.
        Type savedFiltersType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        savedFiltersHashMap = gsonSavedFilters.fromJson(jsonSavedFilters, savedFiltersType);

        savedFiltersHashMapToShow = gsonSavedFilters.fromJson(jsonSavedFiltersToShow, savedFiltersType);

        imageProgress = findViewById(R.id.imageProgress);

        // Saved filters are applied only when online; offline, FilterActivity starts with empty
        // maps and fromFilter false, and the view-cards button warns about it.
        if(Global.isNetworkAvailable(this)){
            isNetworkAvailable=true;

            if(savedFiltersHashMap == null || savedFiltersHashMap.isEmpty()){
                FilterActivity.filterMap = new HashMap<>();
                FilterActivity.filterMapToShow = new HashMap<>();
                FilterActivity.fromFilter = false;
            }else{
                FilterActivity.filterMap = savedFiltersHashMap;
                FilterActivity.filterMapToShow = savedFiltersHashMapToShow;
                FilterActivity.fromFilter = true;

                // The "STATE" scope gets a fixed "state" parameter name; any other scope is used
                // as the parameter name itself; see compositeFilter for traced values.
                if(sharedPref.getString("scope", "").equalsIgnoreCase("STATE")){
                    if( !sharedPref.getString("locations", "").equalsIgnoreCase("all")){
                        compositeFilter = "&state="+sharedPref.getString("locations", "");
                    } else {
                        compositeFilter = "&state= ";
                    }
                } else{
                    if( !sharedPref.getString("locations", "").equalsIgnoreCase("all")){
                        compositeFilter = "&"+sharedPref.getString("scope", "")+"="+sharedPref.getString("locations", "");
                    } else {
                        compositeFilter = "&"+sharedPref.getString("scope", "")+"=";
                    }
                }
            }


        }else{
            isNetworkAvailable=false;
            FilterActivity.filterMap = new HashMap<>();
            FilterActivity.filterMapToShow = new HashMap<>();
            FilterActivity.fromFilter = false;
        }



        // Each Load… call attaches a ValueEventListener that stays registered for the activity's
        // life and rewrites its preference keys every time the listened node changes.
        LoadImagesFromFireBase();
        LoadProblemTypeFireBase();
        // LoadDeptTypeFireBase is the path that calls getNotificationsRules, which also reads
        // division, state, event and medium lists stored by the other listeners; it uses whatever
        // those preferences hold when the department callback fires.
        LoadDeptTypeFireBase();

        LoadFilterTypeFireBase();
        LoadPriorityTypeFireBase();
        LoadSortingFireBase();
        LoadStatusFireBase();
        LoadDivisionsFireBase();
        LoadStatesFireBase();
        LoadNotificationsFireBase();

        // A counter of 1 shows a one-time notice; pressing OK or cancelling resets it to 0 with a
        // synchronous commit, so it appears again only if something sets the counter back to 1.
        int counter = sharedPref.getInt("counter", 0);

        if (counter == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    DashboardScreen.this);
            builder.setTitle("Alert");
            builder.setMessage(
                    "Notifications have been set to be received when any yellow card is created or updated. You can change the settings any time from ‘Manage Notifications’ screen by tapping Home.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    editor.putInt("counter", 0);
                    editor.commit();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                    editor.putInt("counter", 0);
                    editor.commit();
                }
            });
            builder.show();

        }

        // The font must be loaded before the views below are styled and before setActionBar, which
        // applies it to the title bar.
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        progressLoading = findViewById(R.id.progressLoading);
        submitNewCardBtn = findViewById(R.id.submitNewCardBtn);
        noCardsAvailable = findViewById(R.id.noCardsAvailable);
        profileImg = findViewById(R.id.profileImg);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        menuHeading = findViewById(R.id.menuHeading);
        homeBtn = findViewById(R.id.homeBtn);
        submitCardBtn = findViewById(R.id.submitCardBtn);
        viewCardBtn = findViewById(R.id.viewCardBtn);
        notificationsBtn = findViewById(R.id.notificationsBtn);
        updateProfileBtn = findViewById(R.id.updateProfileBtn);
        settingsBtn = findViewById(R.id.settingsBtn);
        userName = findViewById(R.id.userName);
        userDesignation = findViewById(R.id.userDesignation);
        updateProfile = findViewById(R.id.updateProfile);
        appVersion = findViewById(R.id.appVersion);
        menuHeading.setText(sharedPref.getString("utilityName", "") + " - Yellow Card");

        // When the Firebase URL lacks "prod", the label reads "Version:
        // <versionName>(<accountKey>)", otherwise just "Version: <versionName>"; any exception,
        // including NameNotFoundException, leaves the label unset.
        try {

                if(!Global.FIREBASE_URL.contains("prod")){
                    appVersion.setText("Version: " + getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName+"("+ sharedPref.getString("accountKey", "")+")");
                } else {
                    appVersion.setText("Version: " + getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName);
                }




            appVersion.setTypeface(typeFace);
        } catch (Exception e) {

        }

        viewYellowCardsBtn = findViewById(R.id.viewYellowCardsBtn);

        setActionBar();

        // Admin takes precedence over supervisor; anyone else is shown as a technician and loses
        // both card-list buttons in the drawer.
        if (sharedPref.getBoolean("isAdmin", false)) {
            userDesignation.setText("Admin");
        } else if (sharedPref.getBoolean("isSupervisor", false)) {
            userDesignation.setText("Supervisor");
        } else {
            userDesignation.setText("Technician");
            viewYellowCardsBtn.setVisibility(View.GONE);
            viewCardBtn.setVisibility(View.GONE);
        }



        mRecyclerView = findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws position 0 at the bottom, so the last card added to results is
        // shown at the top of the list.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);


        menuHeading.setTypeface(typeFace);
        homeBtn.setTypeface(typeFace);
        notificationsBtn.setTypeface(typeFace);
        updateProfileBtn.setTypeface(typeFace);
        settingsBtn.setTypeface(typeFace);
        viewCardBtn.setTypeface(typeFace);
        submitCardBtn.setTypeface(typeFace);
        userName.setTypeface(typeFace);
        userDesignation.setTypeface(typeFace);
        updateProfile.setTypeface(typeFace);
        viewYellowCardsBtn.setTypeface(typeFace);
        noCardsAvailable.setTypeface(typeFace);

        // submitNewCardBtn and submitCardBtn lead into the same new-card flow in onClick.
        submitNewCardBtn.setOnClickListener(this);
        notificationsBtn.setOnClickListener(this);
        updateProfileBtn.setOnClickListener(this);
        viewCardBtn.setOnClickListener(this);
        submitCardBtn.setOnClickListener(this);
        updateProfile.setOnClickListener(this);
        viewYellowCardsBtn.setOnClickListener(this);
        homeBtn.setOnClickListener(this);

        // Assignee request headers: account key, application "YC", the user's phone, form content
        // type and the stored "token" preference.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        client.addHeader("x-application", "YC");
        client.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("x-access-token", sharedPref.getString("token", ""));
        if (Global.isNetworkAvailable(this)) {
            try {
                // The department id is appended to the endpoint; with no stored id it defaults to
                // 0.
                client.get(Global.deptFilterwithId + sharedPref.getInt("departmentId", 0), new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            Log.i("ycdev", "result tech list" + responseString);
                            // A body with "Error": true still counts as a failure and its Message
                            // is toasted; otherwise the Assignees array is kept in the field and
                            // committed to preferences.
                            if (exception == null && responseString != null) {
                                responseObj = new JSONObject(responseString);
                                boolean errStatus = responseObj.getBoolean("Error");
                                if (errStatus) {
                                    Toast.makeText(DashboardScreen.this, responseObj.getString("Message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    assignedToList = responseObj.getJSONArray("Assignees");
                                    editor.putString("assignedToList", assignedToList.toString());
                                    editor.commit();
                                }
                            } else {
                                Toast.makeText(DashboardScreen.this, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // When the failure body parses and has an "Error" key, its Message is
                        // stored in assigneeFailureMessage; every exception here is printed and
                        // swallowed.
                        Log.i("ycdev", "result==On Fail tech list" + responseString);
                        try {
                            if (responseString != null) responseObj = new JSONObject(responseString);
                            if (responseObj.has("Error")) {
                                assigneeFailureMessage = responseObj.getString("Message");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Walks every row of the local table, using column 0 as the ticket number, 1 as the image key,
     * 2 as the file path and 3 as the uploaded flag, and queues an upload for each row whose flag
     * is "NO".
     */
    public void viewAll() {
        Cursor res = myDb.getAllData();
        // An empty table closes the cursor and returns before any upload is queued.
        if (res.getCount() == 0) {
            res.close();
            return;
        }

        StringBuffer buffer = new StringBuffer();
        while (res.moveToNext()) {
            buffer.append("Id :" + res.getString(0) + "\n");
            buffer.append("Name :" + res.getString(1) + "\n");
            buffer.append("Surname :" + res.getString(2) + "\n");
            buffer.append("Marks :" + res.getString(3) + "\n\n");

            // rows not yet uploaded are queued for upload
            if (res.getString(3).equalsIgnoreCase("NO")) {
                // The flag check is case-insensitive, so "no" also queues the row.
                setFileToUpload(res.getString(0), res.getString(1), res.getString(2), res.getString(3));
            }
        }
        res.close();
    }

    /**
     * Builds a cancellable dialog with a title and message but no buttons, so it is dismissed with
     * back.
     */
    public void showMessage(String title, String Message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }

    /**
     * Must run before setFileToUpload, which dereferences transferUtility.
     */
    public void setTransferUtility() {
        transferUtility = new TransferUtility(Global.s3, getApplicationContext());
    }

    public void setFileToUpload(String ticketNumber, String imageKey, String filePath, String uploaded) {
        // The bucket argument is "<s3Bucket>/<accountKey>" and imageKey is the object key; e.g.
        // s3Bucket "cards", accountKey "t1" and key "a.png" upload the file to "cards/t1" under
        // "a.png".
        TransferObserver observer = transferUtility.upload(sharedPref.getString("s3Bucket", "") + "/" + sharedPref.getString("accountKey", ""), imageKey, new File(filePath));
        transferObserverListener(observer, ticketNumber, imageKey, filePath, uploaded);

    }

    public void transferObserverListener(TransferObserver transferObserver, String ticketNumber, String imageKey, String filePath, String uploaded) {
        // Only COMPLETED rewrites the row with flag "YES", keeping ticket, key and path; progress
        // and error callbacks do nothing, so failed transfers keep "NO" and are queued again by
        // the next onCreate.
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int transferId, TransferState state) {
                Log.e("state", "" + state + transferId);
                if (state == TransferState.COMPLETED) {
                    myDb.updateData(ticketNumber, imageKey, filePath, "YES");
                }
            }

            @Override
            public void onProgressChanged(int transferId, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int transferId, Exception ex) {

            }

        });
    }

    //Get notifications rules
    public void getNotificationsRules() {
        // Fetches the user's notification rule and turns its first entry into five lists
        // (division, state, medium, department, action), each made by marking entries of a master
        // list cached in preferences as selected when the rule contains them. This request sends
        // the "authToken" preference, while the assignee request in onCreate sends "token".
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        client.addHeader("x-owner", sharedPref.getString("accountKey", ""));
        client.addHeader("x-access-token", sharedPref.getString("authToken", ""));
        client.addHeader("Content-Type", "application/json");
        client.addHeader("x-application", "YC");
        client.addHeader("x-user", sharedPref.getString("phoneNumber", ""));

        try {


            // The rule is looked up by query parameters userId and application=YC.
            client.get(Global.createNotificationRules +"?userId="+sharedPref.getString("userID", "")+"&application=YC", new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        if (exception == null && responseString != null) {
                            createRulesObject = new JSONObject(responseString);
                            // This body uses a lowercase "error" key, unlike the assignee
                            // response; if it is missing, getBoolean throws JSONException, which
                            // is printed, and nothing is saved.
                            boolean errStatus = createRulesObject.getBoolean("error");
                            if (errStatus) {
                                Toast.makeText(DashboardScreen.this, createRulesObject.getString("Message"), Toast.LENGTH_SHORT).show();
                            } else {

                                ArrayList<SelectFilterValues> divisionList = new ArrayList<>();
                                ArrayList<SelectFilterValues> stateList = new ArrayList<>();
                                ArrayList<SelectFilterValues> mediumList = new ArrayList<>();
                                ArrayList<SelectFilterValues> departmentList = new ArrayList<>();
                                ArrayList<SelectFilterValues> actionList = new ArrayList<>();

                                divisionList.clear();
                                mediumList.clear();
                                departmentList.clear();
                                actionList.clear();
                                stateList.clear();

                                // The Global selections are cleared first because this callback
                                // can run again whenever the department listener fires, and
                                // entries would otherwise pile up across runs.
                                Global.selectedNotificationDivision.clear();
                                Global.selectedNotificationState.clear();
                                Global.selectedNotificationMedium.clear();
                                Global.selectedNotificationDepartment.clear();
                                Global.selectedNotificationActions.clear();

                                // Only rule index 0 is read; if the rule list is empty or a key is
                                // missing, the JSONException aborts before the commit, leaving
                                // earlier saved lists in place.
                                JSONArray divisions = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").getJSONArray("division");

                                for(int iDiv = 0; iDiv<divisions.length(); iDiv++){
                                    Global.selectedNotificationDivision.add(divisions.getString(iDiv));
                                }

                                // Divisions are matched by string equality; e.g. rule ["North"]
                                // against master ["North", "South"] gives North checked and South
                                // unchecked.
                                JSONArray divisionsArray = new JSONArray(sharedPref.getString("divisionsTypeArray", ""));

                                for(int iDivisions = 0; iDivisions < divisionsArray.length(); iDivisions++){

                                    if(Global.selectedNotificationDivision.contains(divisionsArray.getString(iDivisions))){

                                        SelectFilterValues selectDivisions = new SelectFilterValues(divisionsArray.getString(iDivisions), "", true);
                                        divisionList.add(selectDivisions);

                                    }else{
                                        SelectFilterValues selectDivisions = new SelectFilterValues(divisionsArray.getString(iDivisions), "", false);
                                        divisionList.add(selectDivisions);
                                    }
                                }

                                // The state condition is optional; without it every state is
                                // unchecked, and when stateTypeArray holds the text "null", which
                                // Gson writes for a missing node, no state list is built.
                                if(createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").has("state")){

                                    JSONArray states = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").getJSONArray("state");

                                    for(int iState= 0; iState<states.length(); iState++){
                                        Global.selectedNotificationState.add(states.getString(iState));
                                    }

                                    JSONArray stateArray = new JSONArray(sharedPref.getString("stateTypeArray", ""));

                                    for(int iState = 0; iState < stateArray.length(); iState++){
                                        if(Global.selectedNotificationState.contains(stateArray.getString(iState))){

                                            SelectFilterValues selectState = new SelectFilterValues(stateArray.getString(iState), "", true);
                                            stateList.add(selectState);

                                        }else{
                                            SelectFilterValues selectState = new SelectFilterValues(stateArray.getString(iState), "", false);
                                            stateList.add(selectState);
                                        }
                                    }

                                } else {

                                    if(!sharedPref.getString("stateTypeArray", "").equalsIgnoreCase("null")){
                                        JSONArray stateArray = new JSONArray(sharedPref.getString("stateTypeArray", ""));
                                        for(int iState = 0; iState < stateArray.length(); iState++){

                                            SelectFilterValues selectState = new SelectFilterValues(stateArray.getString(iState), "", false);
                                            stateList.add(selectState);

                                        }
                                    }
                                }


                                // Preferences arrive as strings; e.g. sms "1", email "0",
                                // pushNotifications "1" select ["Text", "In-app"].
                                String sms = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("sms");

                                String email = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("email");

                                String pushNotification = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("pushNotifications");

                                if(Integer.valueOf(sms)==1){
                                    Global.selectedNotificationMedium.add("Text");
                                }

                                if(Integer.valueOf(email)==1){
                                    Global.selectedNotificationMedium.add("Email");
                                }

                                if(Integer.valueOf(pushNotification)==1){
                                    Global.selectedNotificationMedium.add("In-app");
                                }

                                // Medium entries are matched by displayName, so the labels added
                                // above must equal the displayName values in mediumTypeArray for
                                // the boxes to be checked.
                                JSONArray mediumArray = new JSONArray(sharedPref.getString("mediumTypeArray", ""));

                                for(int iMedium = 0; iMedium < mediumArray.length(); iMedium++){


                                    String displayName = mediumArray.getJSONObject(iMedium).getString("displayName");
                                    String value = mediumArray.getJSONObject(iMedium).getString("value");


                                    if(Global.selectedNotificationMedium.contains(displayName)){

                                        SelectFilterValues selectMedium = new SelectFilterValues(displayName, value, true);
                                        mediumList.add(selectMedium);

                                    }else{
                                        SelectFilterValues selectMedium = new SelectFilterValues(displayName, value, false);
                                        mediumList.add(selectMedium);
                                    }

                                }

                                // Rule departments are numeric ids mapped to names through
                                // departmentHash and then matched by name; e.g. rule [4] with
                                // {"4": "Water"} checks the master entry named Water, saved with
                                // its id "4" as the value.
                                JSONArray departments = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").getJSONArray("department");

                                for(int iDept = 0; iDept<departments.length(); iDept++){
                                    Global.selectedNotificationDepartment.add(departmentHash.get(String.valueOf(departments.getInt(iDept))));
                                }

                                JSONArray departmentArray = new JSONArray(sharedPref.getString("deptTypeArray", ""));

                                for(int iDept = 0; iDept < departmentArray.length(); iDept++){


                                    String displayName = departmentArray.getJSONObject(iDept).getString("displayName");
                                    int value = departmentArray.getJSONObject(iDept).getInt("id");

                                    if(Global.selectedNotificationDepartment.contains(displayName)){

                                        SelectFilterValues selectDepartment = new SelectFilterValues(displayName, String.valueOf(value), true);
                                        departmentList.add(selectDepartment);

                                    }else{
                                        SelectFilterValues selectDepartment = new SelectFilterValues(displayName, String.valueOf(value), false);
                                        departmentList.add(selectDepartment);
                                    }

                                }

                                // Actions are matched by value rather than display name, and each
                                // master entry also fills Global.eventTypeHashmap from display
                                // name to value.
                                JSONArray actions = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONArray("eventType");

                                for(int iAction = 0; iAction<actions.length(); iAction++){
                                    Global.selectedNotificationActions.add(actions.getString(iAction));
                                }

                                JSONArray actionArray = new JSONArray(sharedPref.getString("eventsTypeArray", ""));

                                for(int iAction = 0; iAction < actionArray.length(); iAction++){


                                    String displayName = actionArray.getJSONObject(iAction).getString("displayName");
                                    String value = actionArray.getJSONObject(iAction).getString("value");

                                    Global.eventTypeHashmap.put(displayName, value);

                                    if(Global.selectedNotificationActions.contains(value)){

                                        SelectFilterValues selectAction = new SelectFilterValues(displayName, value, true);
                                        actionList.add(selectAction);

                                    }else{
                                        SelectFilterValues selectAction = new SelectFilterValues(displayName, value, false);
                                        actionList.add(selectAction);
                                    }

                                }


                                // Keys are the cached headings plus a suffix; e.g. heading
                                // "Division" gives "DivisiondivisionListJSON", and the fixed
                                // "State" heading gives "StatestateListJSON". The medium list goes
                                // under "Actions" and the action list under "When Yellow card
                                // isactionsListJSON".
                                String divisionHeading = sharedPref.getString("divisionsTypeHeading", "") + "divisionListJSON";

                                Gson divisionGson = new Gson();
                                String json = divisionGson.toJson(divisionList);
                                editor.putString(divisionHeading, json);


                                String statesHeading = sharedPref.getString("stateTypeHeading", "") + "stateListJSON";

                                Gson stateGson = new Gson();
                                String stateJson = stateGson.toJson(stateList);
                                editor.putString(statesHeading, stateJson);


                                Gson mediumGson = new Gson();
                                String mediumJson = mediumGson.toJson(mediumList);
                                editor.putString("Actions", mediumJson);

                                String departmentHeading = sharedPref.getString("deptTypeHeading", "") + "departmentListJSON";

                                Gson departmentGson = new Gson();
                                String dept = departmentGson.toJson(departmentList);
                                editor.putString(departmentHeading, dept);



                                Gson actionGson = new Gson();
                                String action = actionGson.toJson(actionList);
                                editor.putString("When Yellow card is"+ "actionsListJSON", action);
                                // The rule's ids, which ManageNotificationActivity sends back with its save.
                                editor.putString("ruleId", createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getString("ruleId"));
                                editor.putString("preferenceId", createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("preferenceId"));
                                // One commit writes all five lists and both ids together, so an
                                // exception earlier in the handler leaves the previously saved set
                                // intact.
                                editor.commit();

                            }
                        } else {
                            Toast.makeText(DashboardScreen.this, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request is ignored, leaving whatever lists were saved before.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces any existing file of that name; PNG is lossless, so compress ignores the quality
     * value 90, and any exception is only printed.
     */
    private void SaveImage(Bitmap finalBitmap, String name) {

        File file = new File(appDirectory, name);

        if (file.exists ()) file.delete ();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads one image URL on a background thread and applies it on the main thread; a null
     * bitmap, from any failure, only hides the spinner.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... URL) {

            String imageURL = URL[0];

            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new java.net.URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Set the bitmap into ImageView
            if (result != null) {
                // A successful download is shown, enables the image view and is cached to disk, so
                // later resumes read the file instead of downloading.
                profileImg.setImageBitmap(result);
                profileImg.setEnabled(true);
                imageProgress.setVisibility(View.GONE);
                SaveImage(result, sharedPref.getString("userID", "") + ".png");
            } else {
                imageProgress.setVisibility(View.GONE);
            }
        }
    }

    private void loadProfilePicFromServer() {

        try {

            // This local variable shadows the field but names the same YellowCards folder.
            File appDirectory = new File( getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YellowCards" );
            if (!appDirectory.mkdirs()) {
                Log.i("SAFFFF","Directory not created");
            }

            File f = new File(appDirectory,sharedPref.getString("userID","")+".png");
            if(f.exists()) {

                Bitmap bitMap = BitmapFactory.decodeStream(new FileInputStream(f));
                profileImg.setImageBitmap(bitMap);
                profileImg.setEnabled(true);


            } else {

                if (Global.isNetworkAvailable(this)) {
                    imageProgress.setVisibility(View.VISIBLE);
                    new DownloadImage().execute(Global.endpoint("https://s3.amazonaws.com/"+ sharedPref.getString("profilePicBucket", "") +"-thumbnails/"+sharedPref.getString("userID", "") + ".png"));
                }

            }
        } catch (
                FileNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Relies on typeFace and mDrawerLayout already being set in onCreate; the menu button toggles
     * the left drawer and the "?" button opens HelpActivity.
     */
    public void setActionBar() {

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = li.inflate(R.layout.custom_titlebarhome, null);

        final ActionBar actionBar = getActionBar();

        TextView titleText = customView.findViewById(R.id.title);
        titleText.setText("Repair Activity Manager");
        titleText.setTextSize(16);
        titleText.setTypeface(typeFace);

        Button helpBtn = customView.findViewById(R.id.nextBtn);
        ImageView menuBtn = customView.findViewById(R.id.menuBtn);
        helpBtn.setText("?");
        helpBtn.setTextSize(16);
        helpBtn.setTypeface(typeFace);

        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        helpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent();
                i.setClass(DashboardScreen.this, HelpActivity.class);
                startActivity(i);

            }
        });


        setupDrawer();

        // The custom view replaces the default title and home affordances in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(customView);


    }

    /**
     * The toggle's own drawer indicator is disabled, so opening is driven by the custom menu
     * button; the open and close callbacks set the action bar title and invalidate the options
     * menu.
     */
    private void setupDrawer() {

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.app_name, /* "open drawer" description for accessibility */
                R.string.app_name /* "close drawer" description for accessibility */
        ) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActionBar().setTitle("Navigation!");
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getActionBar().setTitle("Navigation");
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the floating new-card button as the drawer opens: slideOffset 0 (closed)
                // gives alpha 1, 0.5 gives 0.5, and fully open gives 0.
                submitNewCardBtn.setAlpha(1 - slideOffset);
            }

        };

        // Set the drawer toggle as the DrawerListener
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // setDrawerListener replaces any listener set earlier, so this toggle is the only drawer
        // listener.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }


    // The cards' listener of the last resume, removed when the dashboard pauses.
    ValueEventListener cardsListener;

    @Override
    protected void onPause() {
        super.onPause();
        // Removal must use the same child and ordering as getDataSet; it pairs with the new
        // listener each onResume attaches.
        firebaseTenantDataReference.child("yellowCards").orderByChild("dateCreated").removeEventListener(cardsListener);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The version check runs only when the forceUpgrade preference is 1.
        if (sharedPref.getInt("forceUpgrade", 0)==1) {

            getCurrentVersion();

        }

        // Each resume builds a new adapter and attaches a new cards listener through getDataSet,
        // and the list stays empty until that listener's first callback.
        mAdapter = new MyRecyclerViewAdapter(getDataSet());
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();

        // Resets the static draft-card state that the new-card screens read: selected priority,
        // problem types and department, selection indices set to -20, image counters back to 1,
        // image lists and coordinates cleared, and both edit flags false.
        PriorityActivity.selectedPriority = null;
        SelectProblemActivity.selectedProblemTypes = null;
        SelectDepartmentActivity.selectedDepartment = null;
        Global.mSelectedDepartment = -20;
        Global.mSelectedPriority = -20;
        Global.clickedOnEdit = false;
        Global.fromNewCard = false;
        AndroidCameraApi.imageNumber = 1;
        ShowPictureTakenActivity.count = 1;
        Global.images_array.clear();
        Global.images_comment.clear();
        Global.latitude = 0.0;
        Global.longitude = 0.0;

        // With the cached file deleted in onCreate, the first resume after creation downloads the
        // picture; later resumes read the cached file.
        loadProfilePicFromServer();


        userName.setText(sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));

        ((MyRecyclerViewAdapter) mAdapter).setOnItemClickListener(new MyRecyclerViewAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                Intent myIntent = new Intent();
                myIntent.setClass(DashboardScreen.this, ViewSelectedCardActivity.class);
                    myIntent.putExtra("address", tickets.get(position).address);
                    myIntent.putExtra("ticketNumber", tickets.get(position).ticketNumber);
                    myIntent.putExtra("reportLink", tickets.get(position).reportLink);
                    myIntent.putExtra("status", tickets.get(position).status);
                    myIntent.putExtra("userAddress", tickets.get(position).userAddress);
                    myIntent.putExtra("resolvedAddress", tickets.get(position).resolvedAddress);
                    myIntent.putExtra("city", tickets.get(position).city);
                    myIntent.putExtra("state", tickets.get(position).state);
                    myIntent.putExtra("stateShortName", tickets.get(position).stateShortName);
                    myIntent.putExtra("country", tickets.get(position).country);
                    myIntent.putExtra("county", tickets.get(position).county);
                    myIntent.putExtra("countryShortName", tickets.get(position).countryShortName);
                    myIntent.putExtra("subLocality", tickets.get(position).subLocality);
                    myIntent.putExtra("zipcode", tickets.get(position).zipcode);
                    myIntent.putExtra("workOrder", tickets.get(position).workOrder);
                    myIntent.putExtra("dueDate", tickets.get(position).dueDate);
                    myIntent.putExtra("complianceRelated", tickets.get(position).complianceRelated);
                    myIntent.putExtra("meterNumber", tickets.get(position).meterNumber);
                    myIntent.putExtra("problemTypeArray", tickets.get(position).problemTypeArray.toString());
                    myIntent.putExtra("department", tickets.get(position).department);
                    myIntent.putExtra("departmentId", tickets.get(position).departmentId);
                    myIntent.putExtra("priority", tickets.get(position).priority);
                    // Submitter phone, email and name are sent both here under short keys and
                    // below under submitter* keys.
                    myIntent.putExtra("phone", tickets.get(position).submitterPhone);
                    myIntent.putExtra("email", tickets.get(position).submitterEmail);
                    myIntent.putExtra("name", tickets.get(position).submitterName);
                    myIntent.putExtra("description", tickets.get(position).description);
                    myIntent.putExtra("problemFixed", tickets.get(position).problemFixed);
                    myIntent.putExtra("digsafeRequired", tickets.get(position).digsafeRequired);
                    myIntent.putExtra("preMarkCompleted", tickets.get(position).preMarkCompleted);
                    myIntent.putExtra("latitude", tickets.get(position).latitude);
                    myIntent.putExtra("longitude", tickets.get(position).longitude);
                    myIntent.putExtra("displayTimestamp", tickets.get(position).displayTimestamp);
                // Assignee fields are added only when set: null marks a missing string, and -1
                // marks a missing assignee user id.
                if(tickets.get(position).assigneeEmail!= null) {
                    myIntent.putExtra("assigneeEmail", tickets.get(position).assigneeEmail);
                }
                if(tickets.get(position).assigneeUserId!= -1) {
                    myIntent.putExtra("assigneeUserId", tickets.get(position).assigneeUserId);
                }

                if(tickets.get(position).assigneeName!= null) {
                    myIntent.putExtra("assigneeName", tickets.get(position).assigneeName );
                }

                if(tickets.get(position).assigneePhone!= null) {
                    myIntent.putExtra("assigneePhone", tickets.get(position).assigneePhone);
                }
                if(tickets.get(position).customerPhone != null){
                    myIntent.putExtra("customerPhone", tickets.get(position).customerPhone.toString());
                }
                if(tickets.get(position).customerName != null){
                    myIntent.putExtra("customerName", tickets.get(position).customerName.toString());
                }
                if(tickets.get(position).imagesarray != null) {
                    myIntent.putExtra ("imageOne", tickets.get (position).imagesarray.toString());
                }

                myIntent.putExtra("submitterName", tickets.get(position).submitterName);
                myIntent.putExtra("submitterEmail", tickets.get(position).submitterEmail);
                myIntent.putExtra("submitterPhone", tickets.get(position).submitterPhone);
                myIntent.putExtra("submitterPosition", tickets.get(position).submitterPosition);
                myIntent.putExtra("submitterImageURL", tickets.get(position).submitterImageURL);
                myIntent.putExtra("submitterSource", tickets.get(position).submitterSource);
                // The extra is named deviceTicketId but carries the ticket's deviceReportId.
                myIntent.putExtra("deviceTicketId", tickets.get(position).deviceReportId);
                myIntent.putExtra("timestamp", tickets.get(position).timestamp);
                myIntent.putExtra("version", tickets.get(position).version);
                myIntent.putExtra("scemaVersion", tickets.get(position).scemaVersion);
                myIntent.putExtra("isActive", tickets.get(position).isActive);
                myIntent.putExtra("dateCreated", tickets.get(position).dateCreated);
                myIntent.putExtra("isRecordViewed", tickets.get(position).isRecordViewed);
                startActivity(myIntent);

            }
        });


    }

    /**
     * Returns the list at once, still empty; it is filled asynchronously by the listener, which
     * also replaces tickets on every change so each notification rebuilds the cards from the full
     * snapshot.
     */
    private ArrayList<DashboardDataObject> getDataSet() {

        tickets = new ArrayList<>();

        ArrayList results = new ArrayList();

        // The query orders the yellowCards children by dateCreated, and the listener is kept in
        // cardsListener so onPause can remove it.
        cardsListener = firebaseTenantDataReference.child("yellowCards").orderByChild("dateCreated").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                JSONArray objectJsonArray = new JSONArray();

                progressLoading.setVisibility(View.VISIBLE);

                LinkedHashMap<String, Object> linkedTicketsObject = new LinkedHashMap<>();

                // A LinkedHashMap keeps the children in the order the query delivers them.
                for (DataSnapshot ds : dataSnapshot.getChildren() ) {

                    linkedTicketsObject.put(ds.getKey(), ds.getValue());

                }

                try{

                    isAssigned("5550100100");

                    // The map becomes a JSONObject whose values are collected into an array, the
                    // input Tickets.fromJson expects.
                    JSONObject objectJsonObject = new JSONObject(linkedTicketsObject);

                    Iterator<String> keys = objectJsonObject.keys();

                    while(keys.hasNext()) {

                        String keyValue = keys.next();
                        Object value = objectJsonObject.get(keyValue);

                        objectJsonArray.put(value);

                    }

                    tickets = Tickets.fromJson(objectJsonArray, DashboardScreen.this);

                    Log.i("ycdev","JSONARRAY==="+objectJsonArray);

                    // Clearing results makes each snapshot replace the previous card list instead
                    // of adding to it.
                    results.clear();

                    if(objectJsonArray.length() > 0){

                        // counts only the cards shown; shown tickets are moved to the front of the list
                        int increment = 0;

                        // Admins and supervisors see active cards with a non-zero status in their
                        // area: matched by composite key when a location is set, by department id
                        // when locations is "all". Technicians see only active cards with status 1
                        // assigned to their own phone.
                        for(int i=0; i<tickets.size(); i++){

                            if(sharedPref.getBoolean("isAdmin", false) || sharedPref.getBoolean("isSupervisor", false)){


                                if (tickets.get(i).compositeKey != null) {

                                    if(!sharedPref.getString("locations", "").equalsIgnoreCase("all")){

                                        // The composite key must equal
                                        // "<locations>_<departmentId>", ignoring case; e.g.
                                        // locations "MA" and departmentId 3 match a card keyed
                                        // "ma_3".
                                        if((tickets.get(i).compositeKey).equalsIgnoreCase(sharedPref.getString("locations", "")+"_"+sharedPref.getInt("departmentId",0)) && tickets.get(i).status != 0){

                                            if(tickets.get(i).isActive){

                                                noCardsAvailable.setVisibility(View.GONE);

                                                //Add your data to object
                                                DashboardDataObject obj = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber, tickets.get(i).userAddress, tickets.get(i).status, tickets.get(i).submitterName + " ," + tickets.get(i).submitterPosition + "     updated ", tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).problemType,tickets.get(i).getCompositeKey(),tickets.get(i).assigneePhone);
                                                // Compacts shown tickets to the front so tickets[k]
                                                // lines up with results[k]; increment never exceeds
                                                // i, so no unread entry is overwritten. E.g. matches
                                                // at i=1 and i=3 give tickets[0]=t1 and
                                                // tickets[1]=t3.
                                                tickets.set(increment, tickets.get(i));
                                                results.add(increment, obj);

                                                mAdapter.notifyDataSetChanged();

                                                progressLoading.setVisibility(View.INVISIBLE);

                                                increment++;

                                            }

                                        }else{

                                            // The no-cards label is shown only while nothing has
                                            // matched yet; a later match hides it again.
                                            if(results.size() == 0){
                                                mAdapter.notifyDataSetChanged();

                                                progressLoading.setVisibility(View.INVISIBLE);

                                                noCardsAvailable.setVisibility(View.VISIBLE);

                                            }

                                        }

                                    } else {

                                        // With locations "all", the card's numeric department must
                                        // equal the stored departmentId, defaulting to 0.
                                        if((tickets.get(i).department == sharedPref.getInt("departmentId",0)) && tickets.get(i).status != 0){

                                            if(tickets.get(i).isActive){

                                                noCardsAvailable.setVisibility(View.GONE);

                                                //Add your data to object
                                                DashboardDataObject obj = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber, tickets.get(i).userAddress, tickets.get(i).status, tickets.get(i).submitterName + " ," + tickets.get(i).submitterPosition + "     updated ", tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).problemType,tickets.get(i).getCompositeKey(),tickets.get(i).assigneePhone);
                                                tickets.set(increment, tickets.get(i));
                                                results.add(increment, obj);

                                                mAdapter.notifyDataSetChanged();

                                                progressLoading.setVisibility(View.INVISIBLE);

                                                increment++;

                                            }

                                        }else{

                                            if(results.size() == 0){
                                                mAdapter.notifyDataSetChanged();

                                                progressLoading.setVisibility(View.INVISIBLE);

                                                noCardsAvailable.setVisibility(View.VISIBLE);

                                            }

                                        }

                                    }



                                } else {
                                    // A card with no composite key only hides the spinner and is
                                    // skipped.
                                    progressLoading.setVisibility(View.INVISIBLE);
                                }


                            } else{

                                if(String.valueOf(tickets.get(i).assigneePhone) != null) {

                                    // The phone is compared as String.valueOf(assigneePhone), so a
                                    // null phone becomes the text "null" and never matches; the
                                    // stored phone is trimmed first.
                                    if (String.valueOf(tickets.get(i).assigneePhone).equalsIgnoreCase(sharedPref.getString("phoneNumber", "").trim()) && tickets.get(i).status == 1) {

                                        if(tickets.get(i).isActive){

                                            noCardsAvailable.setVisibility(View.GONE);

                                            //Add your data to object
                                            DashboardDataObject obj = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber, tickets.get(i).userAddress, tickets.get(i).status, tickets.get(i).submitterName + " ," + tickets.get(i).submitterPosition + "     updated ", tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).problemType, tickets.get(i).getCompositeKey(),tickets.get(i).assigneePhone);
                                            tickets.set(increment, tickets.get(i));
                                            results.add(increment, obj);

                                            mAdapter.notifyDataSetChanged();

                                            progressLoading.setVisibility(View.INVISIBLE);

                                            increment++;

                                        }

                                    } else {

                                        if (results.size() == 0) {
                                            mAdapter.notifyDataSetChanged();

                                            progressLoading.setVisibility(View.INVISIBLE);

                                            noCardsAvailable.setVisibility(View.VISIBLE);

                                        }

                                    }

                                } else {

                                    progressLoading.setVisibility(View.INVISIBLE);
                                    noCardsAvailable.setVisibility(View.VISIBLE);

                                }

                            }

                        }

                    }else{

                        // An empty snapshot hides the spinner and shows the no-cards label.
                        progressLoading.setVisibility(View.INVISIBLE);
                        noCardsAvailable.setVisibility(View.VISIBLE);

                    }


                }catch(Exception e){

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return results;
    }


    /**
     * True only for a non-null phone with a non-whitespace character: "5550100100" gives true,
     * while "   " and null give false.
     */
    public static boolean isAssigned (String phoneNo) {

        return !(phoneNo == null || phoneNo.trim().isEmpty());

    }


    @Override
    public void onClick(View v) {
        Intent myIntent;
        switch (v.getId()) {
            case R.id.notificationsBtn:
                myIntent = new Intent();
                myIntent.setClass(this, ManageNotificationActivity.class);
                startActivity(myIntent);
                break;
            case R.id.updateProfileBtn:
                myIntent = new Intent();
                myIntent.setClass(this, MyProfile.class);
                startActivity(myIntent);
                break;
            // Both new-card buttons clear the draft state and asset fields and set fromNewCard
            // true before opening SelectProblemActivity; onResume sets it back to false, so the
            // flag holds only for a flow started here.
            case R.id.submitCardBtn:
                PriorityActivity.selectedPriority = null;
                SelectProblemActivity.selectedProblemTypes = null;
                SelectDepartmentActivity.selectedDepartment = null;
                Global.ClearData();
                Global.assets_images_array.clear();
                Global.addAssetLatitude = 0.0;
                Global.addAssetLongitude = 0.0;
                Global.addressString = "";
                Global.fromNewCard = true;
                myIntent = new Intent();
                myIntent.setClass(this, SelectProblemActivity.class);
                startActivity(myIntent);
                break;
            case R.id.viewCardBtn:
                myIntent = new Intent();
                myIntent.setClass(this, ViewCardActivity.class);
                startActivity(myIntent);
                break;
            case R.id.submitNewCardBtn:
                PriorityActivity.selectedPriority = null;
                SelectProblemActivity.selectedProblemTypes = null;
                SelectDepartmentActivity.selectedDepartment = null;
                Global.ClearData();
                Global.assets_images_array.clear();
                Global.addAssetLatitude = 0.0;
                Global.addAssetLongitude = 0.0;
                Global.addressString = "";
                Global.fromNewCard = true;
                myIntent = new Intent();
                myIntent.setClass(this, SelectProblemActivity.class);
                startActivity(myIntent);
                break;
            case R.id.updateProfile:
                myIntent = new Intent();
                myIntent.setClass(this, MyProfile.class);
                startActivity(myIntent);
                break;
            case R.id.homeBtn:
                // Home just closes the drawer, since the dashboard is the home screen.
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case R.id.viewYellowCardsBtn:

                // Offline, a non-cancelable alert is shown and the card list opens only after OK;
                // online it opens directly.
                if (!isNetworkAvailable) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                DashboardScreen.this);
                        builder.setTitle("Alert");
                        builder.setCancelable(false);
                        builder.setMessage("Internet is not available . Saved filters will not be applied");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent myIntent = new Intent();
                                myIntent.setClass(DashboardScreen.this, ViewCardActivity.class);
                                startActivity(myIntent);
                            }
                        });
                        builder.show();

                    } else {
                        Intent myIntent1 = new Intent();
                        myIntent1.setClass(this, ViewCardActivity.class);
                        startActivity(myIntent1);
                    }


                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back sends the whole task to the background instead of finishing, so the dashboard is
        // not destroyed by the back key.
        moveTaskToBack(true);

    }

    private void LoadImagesFromFireBase() {

        // Listens on imagesMap under the tenant and requests every URL value again each time that
        // node changes.
        firebaseTenantDataReference.child("imagesMap").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<String> list = new ArrayList<>();

                // Every value under imagesMap must be a String, or the cast throws. A tenant without
                // imagesMap has nothing to preload.
                Map<String,Object> newPost = (Map<String, Object>) dataSnapshot.getValue();
                if (newPost == null) return;
                for (Map.Entry<String, Object> entry : newPost.entrySet() ) {

                    String key = entry.getKey();
                    Object value = entry.getValue();

                    list.add((String) value);



                }

                // The array is a copy of the list, indexed in the same order by the loop below.
                String [] imagePath = list.toArray(new String[list.size()]);



                // preload the images into Picasso's cache
                for(int i=0; i < list.size(); i++){

                    // The empty Target callbacks discard the bitmaps; the requests are made only
                    // for caching.
                    Picasso.with(DashboardScreen.this)
                            .load(imagePath[i])
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    private void LoadProblemTypeFireBase() {

        // Listens on the whole tenant node, so this callback runs on any change under it,
        // including card edits, not only on problem-type changes.
        firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String problemTypesHeading = dataSnapshot.child("problemType").child("displayName").getValue().toString();

                editor.putString("problemTypeHeading", problemTypesHeading);

                try {

                    Gson gson = new Gson();
                    // The values node is serialised by Gson and reparsed; every entry needs
                    // displayName, defaultImageURL and id, or the JSONException ends the loop with
                    // earlier entries already stored.
                    String json = gson.toJson(dataSnapshot.child("problemType").child("values").getValue());
                    editor.putString("problemTypeArray", json);
                    editor.commit();

                    JSONArray value = new JSONArray(json);

                    for (int i = 0; i < value.length(); i++) {
                        String displayName = value.getJSONObject(i).getString("displayName");
                        String displayImage = value.getJSONObject(i).getString("defaultImageURL");
                        int id = value.getJSONObject(i).getInt("id");

                        // Both maps are keyed by the id as a string, e.g. id 7 becomes "7"; the
                        // name map is serialised after each entry, so the last write holds all
                        // entries.
                        Global.problemTypeHashMap.put(String.valueOf(id), displayName);

                        Global.problemTypeImageHashMap.put(String.valueOf(id), displayImage);

                        String hashJson = gson.toJson(Global.problemTypeHashMap);
                        editor.putString("problemTypeHashMap", hashJson);
                        editor.apply();

                    }


                } catch (Exception e) {


                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    private void LoadDivisionsFireBase() {

        // Stores the raw JSON of divisions/values; getNotificationsRules reads it back as an array
        // of plain strings.
        firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String divisionsHeading = dataSnapshot.child("divisions").child("displayName").getValue().toString();

                editor.putString("divisionsTypeHeading", divisionsHeading);

                try {

                    Gson gson = new Gson();
                    String json = gson.toJson(dataSnapshot.child("divisions").child("values").getValue());
                    editor.putString("divisionsTypeArray", json);
                    editor.commit();

                } catch (Exception e) {


                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    private void LoadStatesFireBase() {

        // The heading is fixed as "State", and the whole states node is stored; a missing node is
        // serialised as "null", which getNotificationsRules checks for.
        firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String stateHeading = "State";

                editor.putString("stateTypeHeading", stateHeading);

                try {

                    Gson gson = new Gson();
                    String json = gson.toJson(dataSnapshot.child("states").getValue());
                    editor.putString("stateTypeArray", json);
                    editor.commit();

                } catch (Exception e) {


                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void LoadNotificationsFireBase(){

            // Reads UIData/notificationRules and stores conditions, events and medium as JSON;
            // getNotificationsRules parses events and medium as arrays of objects with displayName
            // and value.
            firebaseUserDataReferenceUI.child("notificationRules").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    try{

                        Gson gson = new Gson();
                        String conditionsJson = gson.toJson(dataSnapshot.child("conditions").getValue());
                        String conditionEvents = gson.toJson(dataSnapshot.child("events").getValue());
                        String conditionMedium = gson.toJson(dataSnapshot.child("medium").getValue());
                        editor.putString("conditionsTypeArray", conditionsJson);
                        editor.putString("eventsTypeArray", conditionEvents);
                        editor.putString("mediumTypeArray", conditionMedium);
                        editor.commit();

                    }catch (Exception e){

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

    }


    private void LoadStatusFireBase() {

        // Also fires on any change under the tenant node; the status values are committed and then
        // read back from preferences, which works because commit writes synchronously.
        firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String statusHeading = dataSnapshot.child("status").child("displayName").getValue().toString();

                editor.putString("statusTypeHeading", statusHeading);

                try {

                    Gson gson = new Gson();
                    String json = gson.toJson(dataSnapshot.child("status").child("values").getValue());
                    editor.putString("statusTypeArray", json);

                    editor.commit();

                    JSONArray value = new JSONArray(sharedPref.getString("statusTypeArray", ""));

                    for (int i = 0; i < value.length(); i++) {
                        String displayName = value.getJSONObject(i).getString("displayName");
                        int id = value.getJSONObject(i).getInt("id");

                        // Fills Global.statusHashmap from id string to display name, e.g. "1" to
                        // that status's label, and saves the map after each entry.
                        Global.statusHashmap.put(String.valueOf(id), displayName);

                        String hashJson = gson.toJson(Global.statusHashmap);
                        editor.putString("statusHashmap", hashJson);
                        editor.apply();

                    }


                } catch (Exception e) {


                }



            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void LoadFilterTypeFireBase(){

        // Listens on the whole UIData node; the filter options object is turned into an array of
        // its values, sorted by displayOrder ascending and stored under "filterTypesArray".
        firebaseUserDataReferenceUI.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String filterHeading = dataSnapshot.child("filters").child("displayName").getValue().toString();

                editor.putString("filterHeading", filterHeading);

                try{

                    Gson gson = new Gson();
                    String json = gson.toJson(dataSnapshot.child("filters").child("options").getValue());



                    JSONObject jsonObjectFilters = new JSONObject(json);

                    Iterator<String> keys = jsonObjectFilters.keys();

                    JSONArray convertedJson = new JSONArray();

                    while(keys.hasNext()) {

                        String keyValue = keys.next();
                        Object value = jsonObjectFilters.get(keyValue);

                        convertedJson.put(value);

                    }

                    final JSONArray filterTypesArray = new JSONArray();

                    List<JSONObject> jsons = new ArrayList<JSONObject>();
                    for (int i = 0; i < convertedJson.length(); i++) {
                        jsons.add(convertedJson.getJSONObject(i));
                    }
                    // sort filters by their displayOrder
                    Collections.sort(jsons, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            // A displayOrder that is not an Integer throws ClassCastException,
                            // which the outer catch swallows, so nothing is saved for that
                            // snapshot.
                            Integer lid = 0, rid = 0;
                            try {
                                lid = (Integer) lhs.get("displayOrder");

                            } catch (JSONException e) {
                                // When lhs has no displayOrder both sides are still 0 here, so the
                                // pair counts as equal; when only rhs lacks it, rhs counts as 0.
                                // E.g. orders {status: 2, priority: 1} sort to [priority, status].
                                return lid.compareTo(rid);
                            }
                            try {
                                rid = (Integer) rhs.get("displayOrder");
                            } catch (JSONException e) {

                            }

                            return lid.compareTo(rid);
                        }
                    });


                    for (int i = 0; i < convertedJson.length(); i++ ){
                        filterTypesArray.put(jsons.get(i));

                    }


                    editor.putString("filterTypesArray", filterTypesArray.toString());

                    editor.commit();


                }catch (Exception e){


                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
    private void LoadSortingFireBase(){

        // Same conversion as the filters: sorting/sortingOrder values are sorted by displayOrder
        // ascending and stored under "sortingArray".
        firebaseUserDataReferenceUI.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String sortingHeading = dataSnapshot.child("sorting").child("displayName").getValue().toString();

                editor.putString("sortingHeading", sortingHeading);

                try{

                    Gson gson = new Gson();

                    String json = gson.toJson(dataSnapshot.child("sorting").child("sortingOrder").getValue());

                    JSONObject jsonObjectSorting = new JSONObject(json);

                    Iterator<String> keys = jsonObjectSorting.keys();

                    JSONArray convertedJsonArraySorting = new JSONArray();

                    while(keys.hasNext()) {

                        String keyValue = keys.next();
                        Object value = jsonObjectSorting.get(keyValue);

                        convertedJsonArraySorting.put(value);

                    }

                    final JSONArray sortingArray = new JSONArray();

                    List<JSONObject> jsons = new ArrayList<JSONObject>();
                    for (int i = 0; i < convertedJsonArraySorting.length(); i++) {
                        jsons.add(convertedJsonArraySorting.getJSONObject(i));
                    }
                    // sort sorting options by their displayOrder
                    Collections.sort(jsons, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            Integer lid = 0, rid = 0;
                            try {
                                lid = (Integer) lhs.get("displayOrder");

                            } catch (JSONException e) {
                                return lid.compareTo(rid);
                            }
                            try {
                                rid = (Integer) rhs.get("displayOrder");
                            } catch (JSONException e) {

                            }

                            return lid.compareTo(rid);
                        }
                    });


                    for (int i = 0; i < convertedJsonArraySorting.length(); i++ ){
                        sortingArray.put(jsons.get(i));

                    }

                    editor.putString("sortingArray", sortingArray.toString());

                    editor.commit();


                }catch (Exception e){


                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void LoadDeptTypeFireBase() {

        // The heading comes from departments/displayHelpText, not displayName; for each department
        // both the id-to-name and name-to-id maps are updated, committed and re-read into
        // departmentHash, and getRule records how many entries are done.
        firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String departmentsHeading = dataSnapshot.child("departments").child("displayHelpText").getValue().toString();

                editor.putString("deptTypeHeading", departmentsHeading);

                try {

                    Gson gson = new Gson();
                    String json = gson.toJson(dataSnapshot.child("departments").child("values").getValue());
                    editor.putString("deptTypeArray", json);
                    editor.commit();

                    // Reads the list back from preferences right after the synchronous commit, so
                    // it is the JSON just stored.
                    JSONArray value = new JSONArray(sharedPref.getString("deptTypeArray", ""));

                    for (int i = 0; i < value.length(); i++) {
                        String displayName = value.getJSONObject(i).getString("displayName");
                        int id = value.getJSONObject(i).getInt("id");

                        Global.departmentHashMap.put(String.valueOf(id), displayName);

                        Global.departmentHashMapReverse.put(displayName, String.valueOf(id));

                        String hashJson = gson.toJson(Global.departmentHashMap);
                        editor.putString("departmentHashMap", hashJson);

                        String hashJsonReverse = gson.toJson(Global.departmentHashMapReverse);
                        editor.putString("departmentHashMapReverse", hashJsonReverse);
                        editor.commit();

                        String json1 = sharedPref.getString("departmentHashMap", "");
                        Type type1 = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        departmentHash = gson.fromJson(json1, type1);

                        getRule = i + 1;


                    }
                    // notification rules need the department map, so load them once all departments are in
                    if (getRule == value.length()) {
                        // Runs after departmentHash holds every department, and again on each
                        // later tenant change that reaches this point.
                        getNotificationsRules();
                    }


                } catch (Exception e) {


                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void LoadPriorityTypeFireBase() {

        // Priorities come from UIData filters/options/priority; Global.priorityHashmap maps each
        // id string to its display name and is saved after each entry.
        firebaseUserDataReferenceUI.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String priorityHeading = dataSnapshot.child("filters").child("options").child("priority").child("displayName").getValue().toString();

                editor.putString("priorityTypeHeading", priorityHeading);

                try {

                    Gson gson = new Gson();
                    String json = gson.toJson(dataSnapshot.child("filters").child("options").child("priority").child("values").getValue());
                    editor.putString("priorityTypeArray", json);
                    editor.commit();

                    JSONArray value = new JSONArray(json);

                    for (int i = 0; i < value.length(); i++) {
                        String displayName = value.getJSONObject(i).getString("displayName");
                        int id = value.getJSONObject(i).getInt("id");

                        Global.priorityHashmap.put(String.valueOf(id), displayName);

                        String hashJson = gson.toJson(Global.priorityHashmap);
                        editor.putString("priorityHashmap", hashJson);
                        editor.apply();

                    }


                } catch (Exception e) {


                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads the installed versionName into currentVersion, then starts the background fetch that
     * compares it with the store's version.
     */
    private void getCurrentVersion(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo =  pm.getPackageInfo(this.getPackageName(),0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;

        new GetLatestVersion().execute();

    }

    /**
     * doInBackground stores the scraped version in latestVersion; the returned JSONObject is empty
     * and carries nothing to onPostExecute.
     */
    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {


        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                latestVersion = getPlayStoreAppVersion(Global.endpoint("https://play.google.com/store/apps/details?id=priritro.irestoreapp.com.yellowcard&hl=en"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // The dialog appears when the versions differ ignoring case, so any difference
            // prompts, but only while the activity is not finishing; a failed scrape leaves
            // latestVersion null and shows nothing.
            if(latestVersion!=null) {
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    if (!isFinishing()) {
                        showUpdateDialog(latestVersion);
                    }
                }
            }
            super.onPostExecute(jsonObject);
        }
    }


    /**
     * The dialog cannot be cancelled; its only button opens the app's market page and dismisses
     * it.
     */
    private void showUpdateDialog(String updatedVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardScreen.this);
        builder.setTitle("Update Available");
        builder.setMessage("A new version of iRestore Repair Activity Manager (Yellow Cards) is available." +
                "Please update to version " +updatedVersion+" now");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=priritro.irestoreapp.com.yellowcard")));
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        dialog = builder.show();

    }



    /**
     * Returns capture group 1 of the first match, or null when nothing matches or the pattern is
     * invalid; e.g. pattern "v(\\d+)" on "app v12" returns "12".
     */
    private String getAppVersion(final String patternString, final String source) {
        try {
            final Pattern pattern = Pattern.compile(patternString);
            if (pattern != null) {
                final Matcher matcher = pattern.matcher(source);
                if (matcher != null && matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        catch (final PatternSyntaxException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Two-stage scrape: the page is read into one string with line breaks dropped, the first
     * pattern returns the fragment after the "Current Version" label, and the second pattern pulls
     * the span text from it. Either pattern missing gives null.
     */
    private String getPlayStoreAppVersion(final String appUrlString) throws IOException {

        final StringBuilder buffer = new StringBuilder();
        URL appUrl = null;
        try {
            appUrl = new URL(appUrlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        final URLConnection urlConnection = appUrl.openConnection();
        if (urlConnection == null) {
            return null;
        }
        // Sends a desktop browser User-Agent header with the request.
        urlConnection
                .setRequestProperty(
                        "User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6"
                );

        BufferedReader bufferedReader;
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream())
            );
        }
        catch (final IOException e) {
            e.printStackTrace();
            bufferedReader = null;
        }
        // When the stream cannot be opened, the buffer stays empty, neither pattern matches, and
        // the method returns null.
        if (bufferedReader != null) {
            String inputLine = null;
            while ((inputLine = bufferedReader.readLine()) != null) {
                buffer.append(inputLine);
            }
        }

        final String versionString = buffer.toString();
        final String MATCH_VERSION_PATTERN =
                "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
        final String resultString = getAppVersion(MATCH_VERSION_PATTERN, versionString);
        if (resultString == null) {
            return null;
        }

        final String SPAN_CONTENT_PATTERN = "htlgb\">([^<]*)</s";
        final String version = getAppVersion(SPAN_CONTENT_PATTERN, resultString);
        return version;
    }

}
