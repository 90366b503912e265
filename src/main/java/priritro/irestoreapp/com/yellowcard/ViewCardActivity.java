/*
 * Runs the main yellow-card screen. It shows a list or map fragment, a drawer whose scope items
 * set static flags on ListViewFragment and restart the activity, and a custom action bar titled
 * from those flags and the user's role. On creation it restores saved filters into FilterActivity,
 * re-queues pending image uploads from a local table to S3, requests the department's assignees,
 * and registers Firebase value listeners. Those listeners copy tenant and UIData configuration
 * into shared preferences and Global maps. After the department listener finishes a full pass, it
 * requests the user's notification rule and stores checkbox lists built from that configuration.
 * onResume resets global new-card state and loads the avatar, and onDestroy removes every
 * registered listener.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import Database.DatabaseHelper;

import Pojo.SelectFilterValues;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one of two fragments in R.id.realtabcontent, tagged "List View" or "Map View". onCreate
 * and onClick both look the fragments up by those tags, so the tag strings must stay identical in
 * both places. Drawer items that change the card scope restart this activity rather than updating
 * the fragment, so the role handling and title choice in onCreate run again with the new static
 * flags.
 */
public class ViewCardActivity extends SyncActivity implements View.OnClickListener {

    /**
     * Opened and closed through the menu button that setActionBar installs, since setupDrawer
     * turns off the toggle's own indicator.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    Typeface typeFace;
    Button viewYellowCardsBtn,submitCardBtn,myDeptCards,submittedByMeCards,
    viewallCardBtn,homeBtn,notificationsBtn,updateProfileBtn,settingsBtn;
    ImageView listviewBtn,mapViewBtn;
    FragmentManager fm ;
    ListViewFragment listFragment;
    MapViewFragment mapFragment;
    FragmentTransaction ft;
    TextView menuHeading,appVersion;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Built only in onCreate, when the device is online and saved filters exist. It joins the
     * scope and locations preferences as a query fragment: for example, scope "division" and
     * locations "North" give "&division=North".
     */
    String compositeFilter;
    /**
     * Assigned by loadProfilePicFromServer and read by SaveImage. SaveImage runs only from a
     * DownloadImage that loadProfilePicFromServer started after assigning this, so the directory
     * is set by the time a download is saved.
     */
    File appDirectory,fullappDirectory;
    String rootDirectory;
    /**
     * Local table of image uploads. viewAll reads it, and each completed transfer marks its row
     * "YES".
     */
    DatabaseHelper myDb;
    /**
     * Created by setTransferUtility from Global.s3. onCreate calls that before viewAll, which
     * queues uploads through this object.
     */
    TransferUtility transferUtility;
    /**
     * Filter maps restored from JSON in preferences. onCreate copies both into FilterActivity only
     * when the first is non-null and non-empty and the device is online.
     */
    HashMap<String,String> savedFiltersHashMap,savedFiltersHashMapToShow;
    FirebaseDatabase database;
    /**
     * Tenant node whose path is the accountKey preference. Five loaders listen on it directly and
     * one listens on its imagesMap child.
     */
    DatabaseReference firebaseTenantDataReference;
    /**
     * Shared "UIData" node. Three loaders listen on it directly and one listens on its
     * notificationRules child.
     */
    DatabaseReference firebaseUserDataReferenceUI;
    LinearLayout userDataLayout;
    CircularImageView profileImg;
    ProgressBar imageProgress;
    TextView userName,userDesignation;
    Button updateProfile;
    /**
     * Assignees returned by the department endpoint. loadAssignTO sets this only when the response
     * reports no error, and it also stores the same array as text under "assignedToList".
     */
    public JSONArray assignedToList;
    static JSONObject responseObj;
    /**
     * Department id to display name. It is rebuilt from preferences on each pass of the department
     * loader, and getNotificationsRules uses it to turn the rule's department ids into names.
     */
    HashMap<String,String> departmentHash;
    /**
     * Number of departments handled by the last department loop; it is compared with the array
     * length to decide when to fetch notification rules. It is always at least 1, because it
     * starts at 1 and the loop sets it to i+1. An empty department array of length 0 therefore
     * never triggers the request.
     */
    int getRule = 1;
    /**
     * Set once in onCreate from Global.isNetworkAvailable; nothing else in this class changes it.
     */
    public boolean isNetworkAvailable = false;
    /**
     * Both HTTP success handlers parse the response only while this is null.
     */
    Exception exception;
    /**
     * Latest notification-rules response. It is static, so it is held by the class rather than by
     * one activity instance.
     */
    static JSONObject createRulesObject;
    /**
     * The order of steps matters. The database helper and the transfer utility must exist before
     * viewAll queues uploads, and the Firebase references before the loaders register their
     * listeners. mDrawerLayout must also be found before setActionBar, at the end, wires the menu
     * button to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);// 0 - for private mode
        editor = sharedPref.edit();
        userDataLayout = findViewById(R.id.userDataLayout);
        profileImg = findViewById(R.id.profileImg);
        imageProgress = findViewById(R.id.imageProgress);
        userName = findViewById(R.id.userName);
        userDesignation = findViewById(R.id.userDesignation);
        updateProfile = findViewById(R.id.updateProfile);
        listviewBtn = findViewById(R.id.listViewBtn);
        mapViewBtn = findViewById(R.id.mapViewBtn);
        listviewBtn.setOnClickListener(this);
        mapViewBtn.setOnClickListener(this);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // The tenant path is the account key itself, so every tenant loader reads that account's
        // own configuration.
        firebaseTenantDataReference = database.getReference(sharedPref.getString("accountKey",""));
        firebaseUserDataReferenceUI = database.getReference("UIData");
        // Starts the assignee request early. Its result arrives in a later callback and does not
        // hold up the rest of onCreate.
        loadAssignTO();
        // The avatar saved by SaveImage is deleted on every creation. The first onResume then
        // finds no file, and loadProfilePicFromServer downloads a fresh copy when online; later
        // resumes of the same instance reuse the saved file.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "YellowCards");

        // mkdirs also returns false when the directory already exists, so this log alone does not
        // mean the directory is missing.
        if (!file.mkdirs()) {
            Log.i("SAFFFF", "Directory not created");
        }
        File avatarFile = new File(file, sharedPref.getString("userID","") + ".png");
        if (avatarFile.exists ()) avatarFile.delete ();
        myDb = new DatabaseHelper(this);
        // Called before setTransferUtility, which builds its TransferUtility from Global.s3.
        Global.credentialsProvider(this);
        setTransferUtility();
        // Queues again any upload whose row is still "NO", for example one that failed, since the
        // transfer listener writes "YES" only on completion.
        viewAll();

        Gson gson = new Gson();
        String json = sharedPref.getString("savedFiltersHashMap", "");
        // The TypeToken keeps the generic HashMap<String,String> type at runtime, so Gson builds a
        // map of strings rather than a raw map.
        Type type = new TypeToken<HashMap<String,String>>(){}.getType();
        savedFiltersHashMap = gson.fromJson(json, type);

        String json1 = sharedPref.getString("savedFiltersHashMapToShow", "");
        savedFiltersHashMapToShow = gson.fromJson(json1, type);
        // Each loader registers a persistent value listener and records it in listeners. Callbacks
        // arrive later, and again on every change at their location, writing preferences and
        // Global maps. The department loader's callback calls getNotificationsRules, which reads
        // keys written by the divisions, states and notifications loaders, so it uses whatever
        // those keys hold when its response arrives.
        LoadImagesFromFireBase();
        LoadProblemTypeFireBase();
        LoadDeptTypeFireBase();
        LoadFilterTypeFireBase();
        LoadPriorityTypeFireBase();
        LoadSortingFireBase();
        LoadStatusFireBase();
        LoadDivisionsFireBase();
        LoadStatesFireBase();
        LoadNotificationsFireBase();
        // Saved filters are restored only when online. Offline, and also when nothing is saved,
        // FilterActivity gets empty maps and fromFilter is false.
        if (Global.isNetworkAvailable(ViewCardActivity.this)) {
            isNetworkAvailable = true;
            if(savedFiltersHashMap!=null && !savedFiltersHashMap.isEmpty()) {
                FilterActivity.filterMap = savedFiltersHashMap;
                FilterActivity.filterMapToShow = savedFiltersHashMapToShow;
                FilterActivity.fromFilter = true;

                // The scope comparison ignores case. Examples: scope "STATE" with locations "TX"
                // gives "&state=TX"; scope "STATE" with "all" gives "&state= " ending in one
                // space; scope "division" with "all" gives "&division=".
                if(sharedPref.getString("scope","").equalsIgnoreCase("STATE")){
                    if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                        compositeFilter = "&" + "state" + "=" + sharedPref.getString("locations", "");
                    }else {
                        compositeFilter = "&" + "state" + "= " ;
                    }
                }else {
                    if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                        compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                    }else {
                        compositeFilter = "&" + sharedPref.getString("scope", "") + "=" ;
                    }
                }
            }else {
                FilterActivity.filterMap = new HashMap<String, String>();
                FilterActivity.filterMapToShow = new HashMap<String, String>();
                FilterActivity.fromFilter = false;
            }
        } else {
            isNetworkAvailable = false;
            FilterActivity.filterMap = new HashMap<String, String>();
            FilterActivity.filterMapToShow = new HashMap<String, String>();
            FilterActivity.fromFilter = false;
        }

        // A counter of 1 shows the notifications notice. Both the OK button and cancelling write
        // 0, so the notice does not return until the counter is set to 1 again. The OK handler's
        // dialog.cancel() also fires the cancel listener, so 0 is written twice on that path.
        if (sharedPref.getInt("counter",0)==1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ViewCardActivity.this);
            builder.setTitle("Alert");
            builder.setMessage("Notifications have been set to be received when any yellow card is created or updated. You can change the settings any time from \u2018Manage Notifications\u2019 screen by tapping Home.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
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
        // A fragment found by tag may already be held by the fragment manager; an existing one is
        // attached rather than added a second time under the same tag.
        fm = getSupportFragmentManager();
        listFragment = (ListViewFragment)fm.findFragmentByTag("List View");
        mapFragment = (MapViewFragment)fm.findFragmentByTag("Map View");
        ft = fm.beginTransaction();
        // Global.fromCardsMapViewClicked picks the starting view. The list or map choice made in
        // onClick therefore survives the restarts caused by the drawer's scope items.
        if (!Global.fromCardsMapViewClicked) {
            Global.fromCardsMapViewClicked = false;
            userDataLayout.setVisibility(View.VISIBLE);
            if (listFragment == null) {
                ft.add(R.id.realtabcontent, new ListViewFragment(),"List View");
            } else {
                ft.attach(listFragment);
            }
            listviewBtn.setImageResource(R.mipmap.listview_active);
            mapViewBtn.setImageResource(R.mipmap.mapview_inactive);
        } else {
            Global.fromCardsMapViewClicked = true;
            // INVISIBLE hides the profile strip in map mode but, unlike GONE, keeps its layout
            // space.
            userDataLayout.setVisibility(View.INVISIBLE);
            if (mapFragment == null) {
                ft.add(R.id.realtabcontent, new MapViewFragment(),"Map View");
            } else {
                ft.attach(mapFragment);
            }
            listviewBtn.setImageResource(R.mipmap.listview_inactive);
            mapViewBtn.setImageResource(R.mipmap.mapview_active);
        }
        ft.commit();

        menuHeading = findViewById(R.id.menuHeading);
        homeBtn = findViewById(R.id.homeBtn);
        submitCardBtn = findViewById(R.id.submitCardBtn);
        viewallCardBtn = findViewById(R.id.allCards);
        myDeptCards = findViewById(R.id.deptCards);
        submittedByMeCards = findViewById(R.id.byMeCards);
        notificationsBtn = findViewById(R.id.notificationsBtn);
        updateProfileBtn = findViewById(R.id.updateProfileBtn);
        appVersion = findViewById(R.id.appVersion);
        // When FIREBASE_URL lacks "prod", the text becomes "Version: <versionName>(<accountKey>)";
        // otherwise the account key is left out. Any exception here, such as a missing package
        // entry, leaves the version text unset.
        try {
            if(!Global.FIREBASE_URL.contains("prod")){
                appVersion.setText("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "(" + sharedPref.getString("accountKey","") + ")");
            }else {
                appVersion.setText("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            }
            appVersion.setTypeface(typeFace);
        } catch (Exception e){}
        menuHeading.setText(sharedPref.getString("utilityName","") + " - Yellow Card" );
        settingsBtn = findViewById(R.id.settingsBtn);
        menuHeading.setTypeface(typeFace);
        homeBtn.setTypeface(typeFace);
        notificationsBtn.setTypeface(typeFace);
        updateProfileBtn.setTypeface(typeFace);
        settingsBtn.setTypeface(typeFace);
        viewallCardBtn.setTypeface(typeFace);
        myDeptCards.setTypeface(typeFace);
        submittedByMeCards.setTypeface(typeFace);
        submitCardBtn.setTypeface(typeFace);
        userName.setTypeface(typeFace);
        userDesignation.setTypeface(typeFace);
        updateProfile.setTypeface(typeFace);
        viewallCardBtn.setOnClickListener(this);
        myDeptCards.setOnClickListener(this);
        submittedByMeCards.setOnClickListener(this);
        submitCardBtn.setOnClickListener(this);
        homeBtn.setOnClickListener(this);
        notificationsBtn.setOnClickListener(this);
        updateProfileBtn.setOnClickListener(this);
        updateProfile.setOnClickListener(this);

        // The role shapes the drawer. Admins and supervisors keep every option, while a technician
        // is forced into the assigned-cards scope, sees that item relabelled and loses the
        // all-cards button. Admin wins when both flags are set.
        if (sharedPref.getBoolean("isAdmin",false)) {
            userDesignation.setText("Admin");
        } else if (sharedPref.getBoolean("isSupervisor",false)) {
            userDesignation.setText("Supervisor");
        } else {
            userDesignation.setText("Technician");
            ListViewFragment.myCardsclicked = true;
            myDeptCards.setText("Cards assigned to me");
            viewallCardBtn.setVisibility(View.GONE);
        }

        // Title from the static scope flags. Both flags set, or only submittedByMe, gives "Cards
        // submitted by me". Only myCardsclicked gives "Cards assigned to me" for technicians and
        // "My Dept Cards" otherwise. Neither flag gives "All Cards".
        if (ListViewFragment.myCardsclicked && ListViewFragment.submittedByMe) {
            setActionBar("Cards submitted by me");
        } else if (ListViewFragment.myCardsclicked) {
            if (userDesignation.getText().toString().equalsIgnoreCase("Technician")){
                setActionBar("Cards assigned to me");
            } else {
                setActionBar("My Dept Cards");
            }
        } else if (ListViewFragment.submittedByMe) {
            setActionBar("Cards submitted by me");
        } else {
            setActionBar("All Cards");
        }
    }
    /**
     * Global.s3 must already be set. The utility gets the application context rather than this
     * activity.
     */
    public void setTransferUtility() {
        transferUtility = new TransferUtility(Global.s3, getApplicationContext());
    }
    /**
     * Queues an upload of the local file at filePath under the key imageKey. The bucket path joins
     * s3Bucket and accountKey; "cards" and "t1" give "cards/t1".
     */
    public void setFileToUpload(String ticketNumber,String imageKey, String filePath,String uploaded){
        TransferObserver transferObserver = transferUtility.upload(
                sharedPref.getString("s3Bucket","") + "/" + sharedPref.getString("accountKey",""),
                imageKey,
                new File(filePath));
        // The listener marks the row uploaded once the transfer completes. Until then the row
        // stays "NO", and viewAll queues it again the next time the activity is created.
        transferObserverListener(transferObserver,ticketNumber,imageKey,filePath,uploaded);
    }

    /**
     * Only the COMPLETED state changes anything: it writes "YES" for the ticket and image key
     * through myDb.updateData. Progress and errors are ignored, so a failed transfer leaves its
     * row at "NO" for a later viewAll to retry.
     */
    public void transferObserverListener(TransferObserver transferObserver,final String ticketNumber,final String imageKey,
                                         final String filePath,final String uploaded){
        transferObserver.setTransferListener(new TransferListener(){
            @Override
            public void onStateChanged(int transferId, TransferState state) {
                Log.e("state",state+""+transferId);
                if(state == TransferState.COMPLETED)
                {
                    myDb.updateData(ticketNumber,imageKey,filePath,"YES");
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
    /**
     * Re-queues every local row whose fourth column is "NO". Columns are read by index: 0 ticketNumber, 1
     * imageKey, 2 filePath, 3 uploaded.
     */
    public void viewAll() {
        // Each "NO" row starts its own transfer inside this loop, so a backlog of several pending
        // rows queues several uploads at once.
        Cursor res = myDb.getAllData();
        // An empty table returns early, closing the cursor first.
        if(res.getCount() == 0) {
            res.close();
            return;
        }
        StringBuffer buffer = new StringBuffer();
        while (res.moveToNext()) {
            buffer.append("Id :"+ res.getString(0)+"\n");
            buffer.append("Name :"+ res.getString(1)+"\n");
            buffer.append("Surname :"+ res.getString(2)+"\n");
            buffer.append("Marks :"+ res.getString(3)+"\n\n");
            // The comparison ignores case, so "no" also re-queues. A null fourth column makes this
            // call throw.
            if(res.getString(3).equalsIgnoreCase("NO")) {
                setFileToUpload(res.getString(0),res.getString(1),res.getString(2),res.getString(3));
            }
        }
        res.close();
    }
    /**
     * Uses the saved avatar when the file exists; otherwise it downloads the thumbnail when
     * online. Offline with no file, nothing loads and the progress bar stays as it is. The method
     * also assigns appDirectory, which SaveImage needs for the downloaded copy.
     */
    private void loadProfilePicFromServer() {
        try{
            File file = appDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "YellowCards");
            if (!file.mkdirs()) {
                Log.i("SAFFFF", "Directory not created");
            }
            File avatarFile = new File(file, sharedPref.getString("userID","") + ".png");
            if(!avatarFile.exists()) {
                if (Global.isNetworkAvailable(ViewCardActivity.this)) {
                    // For profilePicBucket "pics" and userID "42", the object path is
                    // "pics-thumbnails/42.png" on the S3 host. Global.endpoint receives that URL
                    // before the download starts.
                    new DownloadImage().execute(Global.endpoint("https://s3.amazonaws.com/" + sharedPref.getString("profilePicBucket","") + "-thumbnails/" + sharedPref.getString("userID","") + ".png"));
                }
            } else {
                // Decoding the saved file shows the avatar without any network access.
                FileInputStream streamIn = new FileInputStream(avatarFile);
                Bitmap bitmapImage = BitmapFactory.decodeStream(streamIn);
                profileImg.setImageBitmap(bitmapImage);
                profileImg.setEnabled(true);
            }
        }catch (FileNotFoundException e) {
            // Only a missing file reaches this catch, for instance one removed between the exists
            // check and opening it.
            e.printStackTrace();
        }
    }
    /**
     * Writes the bitmap as PNG into appDirectory, replacing any file with the same name. PNG is
     * lossless, so the quality value 90 has no effect. Errors are only printed; if the save fails,
     * the next onResume finds no file and downloads again.
     */
    private void SaveImage(Bitmap finalBitmap,String imageName) {

        File myDir = new File(appDirectory,
                imageName);


        if (myDir.exists ()) myDir.delete ();

        try {
            FileOutputStream out = new FileOutputStream(myDir);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Requests the assignees of the user's department, with the account key, phone number and the
     * "token" preference as headers; getNotificationsRules reads "authToken" instead. Nothing is
     * sent when offline. Failures are ignored, leaving assignedToList and its stored text as they
     * were.
     */
    public void loadAssignTO() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("x-account-key",sharedPref.getString("accountKey",""));
        client.addHeader("x-application","YC");
        client.addHeader("x-user",sharedPref.getString("phoneNumber",""));
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("x-access-token",sharedPref.getString("token",""));

        if (Global.isNetworkAvailable(ViewCardActivity.this)) {
            try {
                // departmentId defaults to 0 when unset, so the URL then ends in "0"; with id 7 it
                // ends in "7".
                String url = Global.deptFilterwithId+ sharedPref.getInt("departmentId",0);
                Log.i("YCDebug","URL=="+url);
                client.get(url,new TextHttpResponseHandler() {
                    @Override

                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        try {
                            Log.i("YCDebug","result view card"+response);
                            // A null body, or a set exception, shows a generic "Error" toast. A
                            // body whose "Error" field is true is skipped silently, and a missing
                            // field throws a JSONException that is only printed.
                            if(exception==null && response!=null) {
                                responseObj = new JSONObject(response);

                                if (!responseObj.getBoolean("Error")) {
                                    assignedToList = responseObj.getJSONArray("Assignees");
                                    editor.putString("assignedToList",assignedToList.toString());
                                    editor.commit();
                                }
                            } else {
                                Toast.makeText(ViewCardActivity.this, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Each call inflates a fresh title view and replaces the action bar's custom view; the
     * framework getActionBar is used, not the support one. The next button is hidden on this
     * screen, and the menu button toggles the left drawer.
     */
    public void setActionBar(String titleValue) {
        LayoutInflater mInflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_titlebarhome, null);
        ActionBar actionBar = getActionBar();
        TextView title = mCustomView.findViewById(R.id.title);

        title.setText(titleValue);

        title.setTextSize(16);
        title.setTypeface(typeFace);
        Button nextBtn = mCustomView.findViewById(R.id.nextBtn);
        nextBtn.setVisibility(View.INVISIBLE);
        ImageView menuBtn = mCustomView.findViewById(R.id.menuBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        // setupDrawer runs on every call, so each title change installs a new drawer listener in
        // place of the previous one.
        setupDrawer();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView);
    }

    /**
     * With the toggle's indicator turned off, the menu button in the custom title is the only
     * on-screen control that opens the drawer. The titles set in these callbacks go to the action
     * bar, but setActionBar turns title display off, so they do not show while the custom view is
     * in place.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_name,
                R.string.app_name) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActionBar().setTitle("Navigation!");
                invalidateOptionsMenu();
            }
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getActionBar().setTitle("Navigation");
                invalidateOptionsMenu();
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

            }

        };
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
    /**
     * Every click first detaches both fragments in a new transaction, but only the list and map
     * cases commit it. The other cases abandon the transaction, so their detaches never take
     * effect.
     */
    public void onClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        ListViewFragment listFragment = (ListViewFragment)fm.findFragmentByTag("List View");
        MapViewFragment mapFragment = (MapViewFragment)fm.findFragmentByTag("Map View");
        FragmentTransaction ft = fm.beginTransaction();
        if (listFragment != null) {
            ft.detach(listFragment);
        }
        if (mapFragment != null) {
            ft.detach(mapFragment);
        }

        switch(v.getId()) {
            // The three scope items set ListViewFragment's static flags, start a fresh copy of
            // this activity and finish this one, so onCreate rebuilds the title and fragment from
            // those flags. For a technician, onCreate sets myCardsclicked back to true.
            case R.id.allCards:
                ListViewFragment.myCardsclicked = false;
                ListViewFragment.submittedByMe = false;
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                Intent allCardsIntent = new Intent();
                allCardsIntent.setClass(ViewCardActivity.this, ViewCardActivity.class);
                startActivity(allCardsIntent);
                finish();
                break;
            case R.id.byMeCards:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                ListViewFragment.myCardsclicked = false;
                ListViewFragment.submittedByMe = true;
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                Intent byMeCardsIntent = new Intent();
                byMeCardsIntent.setClass(ViewCardActivity.this, ViewCardActivity.class);
                startActivity(byMeCardsIntent);
                finish();
                break;
            case R.id.deptCards:
                ListViewFragment.myCardsclicked = true;
                ListViewFragment.submittedByMe = false;
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                Intent deptCardsIntent = new Intent();
                deptCardsIntent.setClass(ViewCardActivity.this, ViewCardActivity.class);
                startActivity(deptCardsIntent);
                finish();
                break;
            // The global flag is updated along with the fragment, so a later restart from the
            // drawer opens the same view. The other fragment stays detached by this same
            // transaction.
            case R.id.listViewBtn:
                if (listFragment == null) {
                    Global.fromCardsMapViewClicked = false;
                    userDataLayout.setVisibility(View.VISIBLE);
                    listviewBtn.setImageResource(R.mipmap.listview_active);
                    mapViewBtn.setImageResource(R.mipmap.mapview_inactive);

                    ft.add(R.id.realtabcontent, new ListViewFragment(), "List View");
                } else {
                    Global.fromCardsMapViewClicked = false;
                    userDataLayout.setVisibility(View.VISIBLE);
                    listviewBtn.setImageResource(R.mipmap.listview_active);
                    mapViewBtn.setImageResource(R.mipmap.mapview_inactive);
                    ft.attach(listFragment);
                }
                ft.commit();
                break;
            case R.id.mapViewBtn:
                if (mapFragment == null) {
                    Global.fromCardsMapViewClicked = true;
                    userDataLayout.setVisibility(View.INVISIBLE);
                    listviewBtn.setImageResource(R.mipmap.listview_inactive);
                    mapViewBtn.setImageResource(R.mipmap.mapview_active);
                    ft.add(R.id.realtabcontent, new MapViewFragment(), "Map View");
                } else {
                    Global.fromCardsMapViewClicked = true;
                    userDataLayout.setVisibility(View.INVISIBLE);
                    listviewBtn.setImageResource(R.mipmap.listview_inactive);
                    mapViewBtn.setImageResource(R.mipmap.mapview_active);
                    ft.attach(mapFragment);
                }
                ft.commit();
                break;
            // Clears selections and global card data left from any earlier card before the
            // new-card flow starts. fromNewCard is set true here and reset to false by onResume
            // when the user comes back, since this activity is not finished.
            case R.id.submitCardBtn:
                PriorityActivity.selectedPriority = null;
                SelectProblemActivity.selectedProblemTypes = null;
                SelectDepartmentActivity.selectedDepartment = null;
                Global.ClearData();
                Global.assets_images_array.clear();
                Global.addAssetLatitude = 0;
                Global.addAssetLongitude = 0;
                Global.addressString = "";
                Global.fromNewCard = true;
                Intent submitCardIntent = new Intent();
                submitCardIntent.setClass(ViewCardActivity.this, SelectProblemActivity.class);
                startActivity(submitCardIntent);
                break;
            // The profile link under the user's name and the drawer's profile button open the same
            // screen.
            case R.id.updateProfile:
                Intent updateProfileIntent = new Intent();
                updateProfileIntent.setClass(ViewCardActivity.this, MyProfile.class);
                startActivity(updateProfileIntent);
                break;
            case R.id.updateProfileBtn:
                Intent updateProfileBtnIntent = new Intent();
                updateProfileBtnIntent.setClass(ViewCardActivity.this, MyProfile.class);
                startActivity(updateProfileBtnIntent);
                break;
            case R.id.notificationsBtn:
                Intent notificationsIntent = new Intent();
                notificationsIntent.setClass(ViewCardActivity.this, ManageNotificationActivity.class);
                startActivity(notificationsIntent);
                break;
            default: break;
        }

    }

    /**
     * Runs after onCreate and on every return to this screen. It resets camera counters,
     * coordinates, image lists and selections, so a card flow started later begins empty, then
     * refreshes the avatar and the full name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Global.clickedOnEdit = false;
        AndroidCameraApi.imageNumber = 1;
        ShowPictureTakenActivity.count = 1;
        Global.addAssetLatitude = 0.0;
        Global.addAssetLongitude = 0.0;
        Global.assets_images_array.clear();
        Global.images_array.clear();
        Global.images_comment.clear();
        Global.fromNewCard = false;
        PriorityActivity.selectedPriority = null;
        SelectProblemActivity.selectedProblemTypes = null;
        SelectDepartmentActivity.selectedDepartment = null;
        Global.latitude = 0.0;
        Global.longitude = 0.0;
        loadProfilePicFromServer();
        // Read on every resume, so changes stored under "firstName" or "lastName" while the user
        // was away show up on return.
        userName.setText(sharedPref.getString("firstName","") + " " + sharedPref.getString("lastName",""));
    }
    // The loaders' listeners, each with its location, removed when the screen goes.
    final HashMap<ValueEventListener, Query> listeners = new HashMap<>();

    /**
     * Removes all ten loaders' listeners from the same locations they were added to. Without this
     * they would keep writing preferences after the screen is gone, and the anonymous listeners
     * would keep a reference to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Map.Entry<ValueEventListener, Query> listener : listeners.entrySet()) {
            listener.getValue().removeEventListener(listener.getKey());
        }
    }

    /**
     * Whitespace counts as unassigned: null, "" and "  " return false, while "5" returns true.
     */
    public static boolean isAssigned(String assignedTo) {
        if (assignedTo == null || assignedTo.trim().isEmpty()) {
            return false;
        }
        return true;
    }
    /**
     * Treats each value under imagesMap as an image URL and loads it into a Target that does
     * nothing, so the only effect is Picasso fetching and caching the bitmaps. Any later change
     * under imagesMap fetches them all again.
     */
    private void LoadImagesFromFireBase(){
        listeners.put(firebaseTenantDataReference.child("imagesMap").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i("YCDebug","imagesMappp"+dataSnapshot);
                List<String> imagesList=new ArrayList<>();
                // The cast expects string values; the map keys are not used.
                Map<String, String> value = (Map<String, String>) dataSnapshot.getValue();
                // A tenant without imagesMap has nothing to preload.
                if (value == null) return;
                for (Map.Entry<String, String> entry : value.entrySet()) {
                    String key = entry.getKey();
                    String value1 = entry.getValue();
                    imagesList.add(entry.getValue());
                }
                String[] imagesArray = imagesList.toArray(new String[imagesList.size()]);
                // Preload the images into Picasso's cache
                for (int i=0;i<imagesList.size();i++){
                    Picasso.with(ViewCardActivity.this)
                            .load(imagesArray[i])
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                                }

                                @Override
                                public void onBitmapFailed(final Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(final Drawable placeHolderDrawable) {
                                }
                            });


                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseTenantDataReference.child("imagesMap"));
    }
    /**
     * Listens on the whole tenant node, so a change anywhere under it re-runs this parse. Each
     * problem type adds id to displayName and id to defaultImageURL in the Global maps;
     * {"id":3,"displayName":"Leak"} gives the entry "3" to "Leak". The maps are only added to
     * here, never cleared, so ids removed from the tenant remain.
     */
    private void LoadProblemTypeFireBase(){
        listeners.put(firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This read sits outside the try, so a tenant without problemType/displayName
                // throws from the callback instead of being skipped. The status, divisions,
                // department, filter, sorting and priority loaders read their headings the same
                // way.
                String heading = dataSnapshot.child("problemType").child("displayName").getValue().toString();
                editor.putString("problemTypeHeading",heading);
                try {
                    // Gson turns the Firebase value, a list or a map, into JSON text. The text is
                    // committed as is and only then parsed as an array, so a map-shaped value is
                    // still stored but makes the parse throw, skipping the hash maps.
                    String JsonString = new Gson().toJson(dataSnapshot.child("problemType").child("values").getValue());
                    editor.putString("problemTypeArray", JsonString);
                    editor.commit();
                    JSONArray jsonArr = new JSONArray(JsonString);

                    for(int i=0; i < jsonArr.length(); i++)
                    {
                        String displayName = jsonArr.getJSONObject(i).getString("displayName");
                        String imageURL = jsonArr.getJSONObject(i).getString("defaultImageURL");
                        int id = jsonArr.getJSONObject(i).getInt("id");
                        Global.problemTypeHashMap.put(String.valueOf(id),displayName);
                        Global.problemTypeImageHashMap.put(String.valueOf(id),imageURL);
                        // The whole map is re-serialized after every item, so once the loop ends
                        // the stored problemTypeHashMap holds all entries, including those from
                        // earlier passes.
                        String json = new Gson().toJson(Global.problemTypeHashMap);
                        editor.putString("problemTypeHashMap", json);
                        editor.apply();
                    }
                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseTenantDataReference);
    }
    /**
     * Stores the divisions heading and raw values for getNotificationsRules. That method reads the
     * values as an array of strings and builds its storage key from this heading: for example,
     * "Division" gives "DivisiondivisionListJSON".
     */
    private void LoadDivisionsFireBase(){
        listeners.put(firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String heading = dataSnapshot.child("divisions").child("displayName").getValue().toString();
                editor.putString("divisionsTypeHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("divisions").child("values").getValue());
                    editor.putString("divisionsTypeArray", JsonString);
                    editor.commit();



                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseTenantDataReference);
    }
    private void LoadStatesFireBase(){
        listeners.put(firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The heading is fixed, so the state list key built in getNotificationsRules is
                // always "StatestateListJSON". A tenant without states makes Gson write the text
                // "null", which getNotificationsRules checks for.
                String heading = "State";
                editor.putString("stateTypeHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("states").getValue());
                    editor.putString("stateTypeArray", JsonString);
                    editor.commit();



                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseTenantDataReference);
    }
    /**
     * Copies the conditions, events and medium options from UIData/notificationRules.
     * getNotificationsRules later reads events and medium as arrays of objects with displayName
     * and value.
     */
    private void LoadNotificationsFireBase(){
        listeners.put(firebaseUserDataReferenceUI.child("notificationRules").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    Gson gson = new Gson();
                    String conditions = gson.toJson(dataSnapshot.child("conditions").getValue());
                    String events = gson.toJson(dataSnapshot.child("events").getValue());
                    String medium = gson.toJson(dataSnapshot.child("medium").getValue());
                    editor.putString("conditionsTypeArray", conditions);
                    editor.putString("eventsTypeArray", events);
                    editor.putString("mediumTypeArray", medium);
                    editor.commit();

                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseUserDataReferenceUI.child("notificationRules"));
    }
    /**
     * Parses the preference just committed rather than JsonString; commit has already updated the
     * stored value, so the read sees the new text. Builds Global.statusHashmap from id to
     * displayName and saves it after each item.
     */
    private void LoadStatusFireBase(){
        listeners.put(firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String heading = dataSnapshot.child("status").child("displayName").getValue().toString();
                editor.putString("statusTypeHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("status").child("values").getValue());
                    editor.putString("statusTypeArray", JsonString);
                    editor.commit();

                    JSONArray jsonArr = new JSONArray(sharedPref.getString("statusTypeArray",""));
                    for(int i=0; i < jsonArr.length(); i++)
                    {
                        String displayName = jsonArr.getJSONObject(i).getString("displayName");
                        int id = jsonArr.getJSONObject(i).getInt("id");
                        Global.statusHashmap.put(String.valueOf(id),displayName);
                        String json = new Gson().toJson(Global.statusHashmap);
                        editor.putString("statusHashmap", json);
                        editor.apply();
                    }

                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseTenantDataReference);
    }
    /**
     * filters/options is a map of option objects. The values are gathered into an array, sorted by
     * displayOrder and stored as filterTypesArray. For
     * {"status":{"displayOrder":2},"priority":{"displayOrder":1}}, the stored order is priority,
     * then status.
     */
    private void LoadFilterTypeFireBase(){
        listeners.put(firebaseUserDataReferenceUI.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String heading = dataSnapshot.child("filters").child("displayName").getValue().toString();
                editor.putString("filterHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("filters").child("options").getValue());
                    JSONObject jObject = new JSONObject(JsonString);
                    // JSONObject key order is not defined, so only the sort below decides the
                    // stored order.
                    Iterator<?> keys = jObject.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        jsonArray.put(jObject.get(key));
                    }
                    JSONArray jsonArr = new JSONArray();
                    List<JSONObject> jsonValues = new ArrayList<JSONObject>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws if an option is not an object, which abandons the
                        // whole update and keeps the previous filterTypesArray.
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }

                    Collections.sort( jsonValues, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject a, JSONObject b) {

                            // If a lacks displayOrder, the pair counts as equal; if only b lacks
                            // it, b sorts as order 0. A non-integer displayOrder such as 1.5 fails
                            // the Integer cast, and the outer catch ends the update.
                            Integer valA = 0;
                            Integer valB = 0;
                            try {
                                valA = (Integer) a.get("displayOrder");
                            }
                            catch (JSONException e) {
                                return 0;
                            }
                            try {
                                valB = (Integer) b.get("displayOrder");
                            }
                            catch (JSONException e) {

                            }


                            return valA.compareTo(valB);
                        }

                    });
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArr.put(jsonValues.get(i));
                    }
                    editor.putString("filterTypesArray", jsonArr.toString());
                    editor.commit();

                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseUserDataReferenceUI);
    }
    /**
     * Applies the filter loader's flatten-and-sort to sorting/sortingOrder and stores the result
     * as sortingArray. A missing displayOrder is handled the same way.
     */
    private void LoadSortingFireBase(){
        listeners.put(firebaseUserDataReferenceUI.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String heading = dataSnapshot.child("sorting").child("displayName").getValue().toString();
                editor.putString("sortingHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("sorting").child("sortingOrder").getValue());
                    JSONObject jObject = new JSONObject(JsonString);
                    Iterator<?> keys = jObject.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        jsonArray.put(jObject.get(key));
                    }
                    JSONArray jsonArr = new JSONArray();
                    List<JSONObject> jsonValues = new ArrayList<JSONObject>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }

                    Collections.sort( jsonValues, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject a, JSONObject b) {

                            Integer valA = 0;
                            Integer valB = 0;
                            try {
                                valA = (Integer) a.get("displayOrder");
                            }
                            catch (JSONException e) {
                                return 0;
                            }
                            try {
                                valB = (Integer) b.get("displayOrder");
                            }
                            catch (JSONException e) {

                            }


                            return valA.compareTo(valB);
                        }

                    });
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArr.put(jsonValues.get(i));
                    }
                    editor.putString("sortingArray", jsonArr.toString());
                    editor.commit();


                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseUserDataReferenceUI);
    }
    /**
     * Builds id-to-name and name-to-id department maps, saves both after each item, and reloads
     * departmentHash from the saved JSON on each pass. getRule ends equal to the array length only
     * when every item parses; an exception part-way jumps to the catch, so rules are fetched only
     * after a complete pass. With four departments, getRule ends at 4 and the rules request
     * starts.
     */
    private void LoadDeptTypeFireBase(){
        listeners.put(firebaseTenantDataReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The heading comes from displayHelpText, not displayName. getNotificationsRules
                // puts it in front of "departmentListJSON" to form its storage key.
                String heading = dataSnapshot.child("departments").child("displayHelpText").getValue().toString();
                editor.putString("deptTypeHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("departments").child("values").getValue());
                    editor.putString("deptTypeArray", JsonString);
                    editor.commit();

                    JSONArray jsonArr = new JSONArray(sharedPref.getString("deptTypeArray",""));
                    for(int i=0; i < jsonArr.length(); i++)
                    {
                        String displayName = jsonArr.getJSONObject(i).getString("displayName");
                        int id = jsonArr.getJSONObject(i).getInt("id");
                        Global.departmentHashMap.put(String.valueOf(id),displayName);
                        // If two departments share a displayName, the reverse map keeps only the
                        // later id.
                        Global.departmentHashMapReverse.put(displayName,String.valueOf(id));
                        String json = new Gson().toJson(Global.departmentHashMap);
                        editor.putString("departmentHashMap", json);
                        json = new Gson().toJson(Global.departmentHashMapReverse);
                        editor.putString("departmentHashMapReverse", json);
                        editor.commit();
                        Gson gson = new Gson();
                        String savedJson = sharedPref.getString("departmentHashMap", "");
                        Type type = new TypeToken<HashMap<String,String>>(){}.getType();
                        departmentHash =  gson.fromJson(savedJson, type);
                        getRule = i+1;
                    }
                    // Load the notification rules once every department has been processed
                    if(getRule== jsonArr.length()){
                        // Runs after every complete pass. This listener fires on any change under
                        // the tenant node, so the rules request repeats with each such change.
                        getNotificationsRules();
                    }

                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseTenantDataReference);
    }
    /**
     * Priority options come from UIData/filters/options/priority. Each id maps to its displayName
     * in Global.priorityHashmap, which is saved after every item.
     */
    private void LoadPriorityTypeFireBase(){
        listeners.put(firebaseUserDataReferenceUI.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String heading = dataSnapshot.child("filters").child("options").child("priority").child("displayName").getValue().toString();
                editor.putString("priorityTypeHeading",heading);
                try {
                    String JsonString = new Gson().toJson(dataSnapshot.child("filters").child("options").child("priority").child("values").getValue());
                    editor.putString("priorityTypeArray", JsonString);
                    editor.commit();
                    JSONArray jsonArr = new JSONArray(JsonString);

                    for(int i=0; i < jsonArr.length(); i++)
                    {
                        String displayName = jsonArr.getJSONObject(i).getString("displayName");
                        int id = jsonArr.getJSONObject(i).getInt("id");
                        Global.priorityHashmap.put(String.valueOf(id),displayName);
                        String json = new Gson().toJson(Global.priorityHashmap);
                        editor.putString("priorityHashmap", json);
                        editor.apply();
                    }
                } catch( Exception e){
                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        }), firebaseUserDataReferenceUI);
    }
    /**
     * Fetches the user's notification rule and turns it into checkbox lists for notification
     * settings. Each configured option from preferences becomes a SelectFilterValues with its
     * name, a value, and whether the rule selects it. Only the first entry of
     * userNotificationRules is read, and the Global selection sets are cleared before being
     * refilled from the response.
     */
    public void getNotificationsRules() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        client.addHeader("x-owner", sharedPref.getString("accountKey", ""));
        client.addHeader("x-access-token", sharedPref.getString("authToken", ""));
        client.addHeader("Content-Type", "application/json");
        client.addHeader("x-application", "YC");
        client.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        try {
            // For userID "42", the query string added after Global.createNotificationRules is
            // "?userId=42&application=YC".
            client.get(Global.createNotificationRules + "?" + "userId" + "=" + sharedPref.getString("userID", "") + "&" + "application" + "=" +
                            "YC",
                    new TextHttpResponseHandler() {

                        @Override

                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            try {

                                if (exception == null && response != null) {
                                    createRulesObject = new JSONObject(response);
                                    // This endpoint's flag is lowercase "error" and its text is in
                                    // "Message", whereas loadAssignTO reads "Error".
                                    if (createRulesObject.getBoolean("error")) {
                                        Toast.makeText(ViewCardActivity.this, createRulesObject.getString("Message"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        ArrayList<SelectFilterValues> divsionList = new ArrayList<>();
                                        ArrayList<SelectFilterValues> stateList = new ArrayList<>();
                                        ArrayList<SelectFilterValues> mediumList = new ArrayList<>();
                                        ArrayList<SelectFilterValues> departmentList = new ArrayList<>();
                                        ArrayList<SelectFilterValues> actionList = new ArrayList<>();
                                        divsionList.clear();
                                        mediumList.clear();
                                        departmentList.clear();
                                        actionList.clear();
                                        stateList.clear();
                                        Global.selectedNotificationDivision.clear();
                                        Global.selectedNotificationState.clear();
                                        Global.selectedNotificationMedium.clear();
                                        Global.selectedNotificationDepartment.clear();
                                        Global.selectedNotificationActionsFromAPI.clear();
                                        // A missing key along this path throws a JSONException
                                        // that is only printed, so no lists are saved for that
                                        // response.
                                        JSONArray divisionArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").getJSONArray("division");

                                        for (int i = 0; i < divisionArray.length(); i++) {

                                            Global.selectedNotificationDivision.add(divisionArray.getString(i));
                                        }
                                        // Divisions match by exact string: a configured division
                                        // "North" is checked when the rule's division array
                                        // contains "North".
                                        JSONArray divisionsTypeArray = new JSONArray(sharedPref.getString("divisionsTypeArray", ""));
                                        for (int k = 0; k < divisionsTypeArray.length(); k++) {
                                            if (Global.selectedNotificationDivision.contains(divisionsTypeArray.getString(k))) {
                                                SelectFilterValues data = new SelectFilterValues(divisionsTypeArray.getString(k), "", true);
                                                divsionList.add(data);
                                            } else {
                                                SelectFilterValues data = new SelectFilterValues(divisionsTypeArray.getString(k), "", false);
                                                divsionList.add(data);
                                            }
                                        }
                                        // The state condition is optional. Without it, every
                                        // configured state is listed unchecked, unless the states
                                        // loader stored "null", in which case the list stays
                                        // empty.
                                        if (createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").has("state")) {
                                            JSONArray stateArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").getJSONArray("state");

                                            for (int j = 0; j < stateArray.length(); j++) {

                                                Global.selectedNotificationState.add(stateArray.getString(j));
                                            }
                                            JSONArray stateTypeArray = new JSONArray(sharedPref.getString("stateTypeArray", ""));
                                            for (int m = 0; m < stateTypeArray.length(); m++) {
                                                if (Global.selectedNotificationState.contains(stateTypeArray.getString(m))) {
                                                    SelectFilterValues data = new SelectFilterValues(stateTypeArray.getString(m), "", true);
                                                    stateList.add(data);
                                                } else {
                                                    SelectFilterValues data = new SelectFilterValues(stateTypeArray.getString(m), "", false);
                                                    stateList.add(data);
                                                }
                                            }
                                        } else {
                                            if (!sharedPref.getString("stateTypeArray", "").equalsIgnoreCase("null")) {
                                                JSONArray stateTypeArray = new JSONArray(sharedPref.getString("stateTypeArray", ""));
                                                for (int l = 0; l < stateTypeArray.length(); l++) {
                                                    SelectFilterValues data = new SelectFilterValues(stateTypeArray.getString(l), "", false);
                                                    stateList.add(data);
                                                }
                                            }
                                        }

                                        String sms = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("sms");
                                        String email = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("email");
                                        String push = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences").getString("pushNotifications");

                                        // Each preference is a numeric string, and "1" selects the
                                        // label Text, Email or In-app. A medium is checked only
                                        // when its displayName in mediumTypeArray equals one of
                                        // these labels. With sms "1" and email "0", only Text is
                                        // checked.
                                        if (Integer.valueOf(sms) == 1) {
                                            Global.selectedNotificationMedium.add("Text");
                                        }
                                        if (Integer.valueOf(email) == 1) {
                                            Global.selectedNotificationMedium.add("Email");
                                        }
                                        if (Integer.valueOf(push) == 1) {
                                            Global.selectedNotificationMedium.add("In-app");
                                        }

                                        JSONArray mediumTypeArray = new JSONArray(sharedPref.getString("mediumTypeArray", ""));

                                        for (int n = 0; n < mediumTypeArray.length(); n++) {
                                            String displayName = mediumTypeArray.getJSONObject(n).getString("displayName");
                                            String value = mediumTypeArray.getJSONObject(n).getString("value");
                                            if (Global.selectedNotificationMedium.contains(displayName)) {
                                                SelectFilterValues data = new SelectFilterValues(displayName, value, true);
                                                mediumList.add(data);
                                            } else {
                                                SelectFilterValues data = new SelectFilterValues(displayName, value, false);
                                                mediumList.add(data);
                                            }

                                        }
                                        JSONArray departmentArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions").getJSONObject("values").getJSONArray("department");

                                        for (int i = 0; i < departmentArray.length(); i++) {

                                            // The rule gives department ids, and departmentHash
                                            // turns each into a name, for example 3 to "Water".
                                            // Configured departments are then checked by name. An
                                            // id missing from departmentHash adds null, which
                                            // matches no name.
                                            Global.selectedNotificationDepartment.add(departmentHash.get(String.valueOf(departmentArray.getInt(i))));
                                        }
                                        JSONArray departmentTypeArray = new JSONArray(sharedPref.getString("deptTypeArray", ""));
                                        for (int j = 0; j < departmentTypeArray.length(); j++) {
                                            String displayName = departmentTypeArray.getJSONObject(j).getString("displayName");
                                            int id = departmentTypeArray.getJSONObject(j).getInt("id");
                                            if (Global.selectedNotificationDepartment.contains(displayName)) {
                                                SelectFilterValues data = new SelectFilterValues(displayName, String.valueOf(id), true);
                                                departmentList.add(data);
                                            } else {
                                                SelectFilterValues data = new SelectFilterValues(displayName, String.valueOf(id), false);
                                                departmentList.add(data);
                                            }
                                        }
                                        JSONArray eventTypesArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONArray("eventType");

                                        for (int i = 0; i < eventTypesArray.length(); i++) {

                                            Global.selectedNotificationActionsFromAPI.add(eventTypesArray.getString(i));
                                        }

                                        JSONArray eventsTypeArray = new JSONArray(sharedPref.getString("eventsTypeArray", ""));
                                        for (int l = 0; l < eventsTypeArray.length(); l++) {
                                            String displayName = eventsTypeArray.getJSONObject(l).getString("displayName");
                                            String value = eventsTypeArray.getJSONObject(l).getString("value");
                                            // Fills Global.eventTypeHashmap from displayName to
                                            // value while building the list. Events are checked by
                                            // value rather than by name, because the rule's
                                            // eventType array holds values.
                                            Global.eventTypeHashmap.put(displayName, value);
                                            if (Global.selectedNotificationActionsFromAPI.contains(value)) {
                                                SelectFilterValues data = new SelectFilterValues(displayName, value, true);
                                                actionList.add(data);
                                            } else {
                                                SelectFilterValues data = new SelectFilterValues(displayName, value, false);
                                                actionList.add(data);
                                            }
                                        }
                                        // Storage keys are built from the loader headings, so
                                        // anything reading a list must build the same key, for
                                        // example "Division" plus "divisionListJSON". The medium
                                        // list goes under "Actions" and the event list under the
                                        // fixed key "When Yellow card isactionsListJSON".
                                        String divisionKey = sharedPref.getString("divisionsTypeHeading", "") + "divisionListJSON";

                                        String divisionJson = new Gson().toJson(divsionList);

                                        editor.putString(divisionKey, divisionJson);
                                        String stateKey = sharedPref.getString("stateTypeHeading", "") + "stateListJSON";

                                        String stateJson = new Gson().toJson(stateList);

                                        editor.putString(stateKey, stateJson);


                                        String mediumJson = new Gson().toJson(mediumList);

                                        editor.putString("Actions", mediumJson);
                                        String departmentKey = sharedPref.getString("deptTypeHeading", "") + "departmentListJSON";

                                        String departmentJson = new Gson().toJson(departmentList);

                                        editor.putString(departmentKey, departmentJson);
                                        String actionJson = new Gson().toJson(actionList);

                                        editor.putString("When Yellow card is" + "actionsListJSON", actionJson);
                                        // All five lists are written in one commit.
                                        editor.commit();

                                    }
                                } else {
                                    Toast.makeText(ViewCardActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Downloads one bitmap off the main thread. doInBackground returns null on any failure,
     * including a body that does not decode, and onPostExecute then only hides the progress bar.
     */
    private class DownloadImage extends AsyncTask<String,Void,Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            Bitmap profileImage = null;
            try {
                String imageURL = urls[0];
                // Only the first URL passed to execute is used.
                profileImage = BitmapFactory.decodeStream(new URL(imageURL).openStream());
            } catch (Exception e) {  e.printStackTrace();    }

            return profileImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                profileImg.setImageBitmap(result);
                profileImg.setEnabled(true);
                imageProgress.setVisibility(View.GONE);
                // Saving as userID.png lets later loadProfilePicFromServer calls in this instance
                // read the file instead of downloading it again.
                SaveImage(result,sharedPref.getString("userID","") + ".png");
            } else {
                imageProgress.setVisibility(View.GONE);
            }
        }
    }
}
