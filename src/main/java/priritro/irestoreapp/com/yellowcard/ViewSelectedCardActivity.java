/*
 * Displays one yellow card from the extras of the Intent that opened it: its photos, a map marker
 * and action buttons chosen from the role flags in SharedPreferences. onCreate fills the static
 * Global.assets_images_array from the JSON photo list, starts one DownloadImage task per photo,
 * adds the Info tab and sets button visibility. onClick routes every tap, from tab switching to
 * the Firebase writes that close the card. Edit mode lives in the static Global.clickedOnEdit,
 * which onClick toggles and which setActionBar, onResume and the photo tap read. onResume clears
 * update state and re-requests the map so onMapReady redraws the marker.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.ImageConverter;

import Pojo.Images;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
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
 * One instance takes clicks from the two tab buttons, the four action layouts and imageOne through
 * onClick, and receives the map from MapFragment through onMapReady.
 */
public class ViewSelectedCardActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback

{
    /**
     * Replaced on each onMapReady call; markers are drawn on whichever map arrived last.
     */
    private GoogleMap mGoogleMap;
    MapView mMapView;
    ImageView closeBtn1,closeBtn2,closeBtn3,closeBtn4,imageOne,image1,image2,image3,image4;
    RelativeLayout updateBtn,editBtn,shareBtn,closeBtn;
    Button logsViewBtn, infoViewBtn;
    TextView updateBtnLabel, editBtnLabel,shareBtnLabel,closeBtnLabel, noCardsAvailable,imageCount;
    Typeface typeFace;
    /**
     * status holds the Intent's integer "status" as text, and "0" is treated as a closed card by
     * both onCreate and onClick. ticketNumber is the card's key under yellowCards and
     * yellowCardsUpdates in Firebase; updatedticketNo holds the key of the last audit entry
     * written on close.
     */
    String userAddress,status, updatedticketNo,department,ticketNumber,comment1,comment2,comment3,comment4,problemType,imagesJson,imageOneKey,imageTwoKey,imageThreeKey,imageFourKey;
    Integer meterNumber;
    SharedPreferences sharedPref;
    FragmentManager fm;
    SharedPreferences.Editor editor;
    InfoFragment infoFragment;
    LogsFragment logsFragment;
    URL url, url1, url2, url3, fullUrl1, fullUrl2, fullUrl3,thumbnailUrl;
    /**
     * Holds the parsed body of the last assignee lookup made by assignTo.
     */
    JSONObject responseObj = null;
    /**
     * Read in assignTo's success handler, which parses the response body only while this is null.
     */
    Exception exception;
    /**
     * Static, so it is shared by every instance of this screen; onCreate finds it in the layout,
     * and the edit branch and onResume ask it for the map again.
     */
    static MapFragment mapFragment;
    File appDirectory, fullappDirectory;
    String rootDirectory;
    /**
     * Static counter raised by one for each download that yields a bitmap, summed across all
     * instances.
     */
    public static int firstImageShown=0;
    /**
     * Position drawn by onMapReady; set from the Intent extras, or in onResume from
     * Global.addAssetLatitude and Global.addAssetLongitude while editing.
     */
    Double latitude,longitude;
    HashMap<String,String> statusHash;
    ProgressBar progressBar1, progressBar2, progressBar3, progressBar4,pBar;
    /**
     * False, which is also the default when the extra is missing, lets admins and same-department
     * supervisors write isRecordViewed=true to the card in onCreate.
     */
    Boolean isRecordViewed;
    /**
     * Parsed from the "imageOne" extra; each element must carry "original" and "comments" strings,
     * or getString throws and the loop over the photos stops.
     */
    JSONArray imagesArray = null;


    /**
     * Reads the card from the launching Intent and the user from SharedPreferences, then wires the
     * screen. setContentView must run before any findViewById below, since every view is looked up
     * in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_selected_card);
        //To make orientation of the phone portrait only
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Loaded from assets once here and applied to the labels below and to the title bar in
        // setActionBar.
        typeFace=Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");

        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        Gson gson = new Gson();
        String json = sharedPref.getString("statusHashmap", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Map of status codes read from preferences, from each code to its display name.
        statusHash = gson.fromJson(json, type);

        // Installs a thread policy that permits all operations on the calling thread, here the
        // main thread; the version test skips API level 8 and below.
        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        // Left null when the extra is missing.
        if(getIntent().getStringExtra("ticketNumber")!=null)
            ticketNumber = getIntent().getStringExtra("ticketNumber").trim();
        // getIntExtra defaults to 0, so a missing extra reads as "0", the closed code; only -99
        // maps to an empty status. Example: an extra of 3 becomes "3".
        if (getIntent().getIntExtra("status",0)!=-99)
            status=String.valueOf(getIntent().getIntExtra("status",0) );
        else
            status="";


        // The inner if-else chooses between userAddress and resolvedAddress when userAddress is
        // present; the outer else-if runs only when userAddress is absent. Example: userAddress "
        // " with resolvedAddress " X " gives "X"; neither extra gives an empty title.
        if (getIntent().getStringExtra("userAddress")!=null)
        if(getIntent().getStringExtra("userAddress").trim().length()!=0)
            userAddress=getIntent().getStringExtra("userAddress").trim();
        else
            userAddress=getIntent().getStringExtra("resolvedAddress").trim();
        else if (getIntent().getStringExtra("resolvedAddress")!=null)
            userAddress=getIntent().getStringExtra("resolvedAddress").trim();
        else
            userAddress="";

        // Both default to 0 when the extras are missing, which puts the marker at latitude 0,
        // longitude 0.
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);

        isRecordViewed=getIntent().getBooleanExtra("isRecordViewed",false);

        // Every Firebase write in this class goes through firebaseUserDataReference, rooted at the
        // node named by the stored accountKey.
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Reference to the account's data
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey",""));

        Global.credentialsProvider(this);

        imageOne=findViewById(R.id.imageOne);
        // Disabled here; DownloadImage, the edit branch and onResume are the places that enable it
        // and make this activity its click listener.
        imageOne.setEnabled(false);

        pBar = findViewById(R.id.progress);
        imageCount = findViewById(R.id.imageCount);

        // Set images: this card's only, not those of a card opened before.
        Global.assets_images_array.clear();
        if (getIntent().getStringExtra("imageOne")!=null)
        {
            // The extra holds a JSON array of photo objects.
            imagesJson=getIntent().getStringExtra("imageOne").trim();

            try {
                imagesArray = new JSONArray(imagesJson);

                for(int k=0; k<imagesArray.length();k++)
                {
                    // The signed URLs expire 24 hours after this moment; the calendar is rebuilt
                    // on each pass, so later photos get a marginally later expiry.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.HOUR, 24);
                    Date expiration = cal.getTime();
                    // With no network the photo is skipped entirely: nothing is added to
                    // Global.assets_images_array and no download starts, so the list can end up
                    // empty.
                    if (Global.isNetworkAvailable(this))
                    {
                        imageCount.setVisibility(View.VISIBLE);

                        // Takes the text after the last "/" of "original". Example:
                        // "acct/cards/p1.jpg" gives "p1.jpg"; with no "/" lastIndexOf returns -1,
                        // so +1 keeps the whole string.
                        String filename = (imagesArray.getJSONObject(k).getString("original")).substring(((imagesArray.getJSONObject(k).getString("original")).lastIndexOf("/"))+1);

                        // Both URLs are for the same file name, one under
                        // "<s3Bucket>/<accountKey>" and one under
                        // "<s3Bucket>-thumbnails/<accountKey>". Example: bucket "b" and account
                        // key "k" give "b/k" for the full image and "b-thumbnails/k" for the
                        // thumbnail.
                        url = Global.s3.generatePresignedUrl(sharedPref.getString("s3Bucket", "")+"/"+sharedPref.getString("accountKey",""),filename, expiration);
                        thumbnailUrl = Global.s3.generatePresignedUrl(sharedPref.getString("s3Bucket", "")+"-thumbnails/"+sharedPref.getString("accountKey",""),filename, expiration);

                        // The spinner shows from the first online photo until the first
                        // DownloadImage task finishes.
                        pBar.setVisibility(View.VISIBLE);
                        Global.assets_images_array.add(new Images(filename, imagesArray.getJSONObject(k).getString("original"),thumbnailUrl.toString(),"old",false,imagesArray.getJSONObject(k).getString("comments").toString(),url.toString(),"Technician",0.0,0.0));
                        // Rewritten on each pass, so three photos end at "3 Photos".
                        imageCount.setText(String.valueOf(Global.assets_images_array.size())+ " Photos");
                        // get(k) is the entry added just above. Each finished download overwrites
                        // Global.bitmapOne, so whichever image finishes last is the one shown.
                        new DownloadImage().execute(Global.assets_images_array.get(k).getImagePresignedUrl());
                    }
                }



            }
            catch (JSONException e)
            {
                // A malformed element stops the loop; photos added before it keep their list
                // entries and their downloads.
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // With no photo extra the screen shows the camera placeholder, and imageOne ignores
            // taps until edit mode or onResume turns it on.
            pBar.setVisibility(View.GONE);
            imageOne.setImageResource(R.mipmap.camera);
            imageOne.setEnabled(false);
            imageOne.setOnClickListener(null);
        }

        // Both tab buttons share onClick, which swaps the fragment shown in realtabcontent.
        logsViewBtn= findViewById(R.id.logsViewBtn);
        infoViewBtn= findViewById(R.id.infoViewBtn);
        logsViewBtn.setOnClickListener(this);
        infoViewBtn.setOnClickListener(this);

        updateBtn = findViewById(R.id.updateLayout);
        editBtn = findViewById(R.id.editLayout);
        shareBtn = findViewById(R.id.shareLayout);
        closeBtn = findViewById(R.id.closeLayout);

        updateBtnLabel= findViewById(R.id.updateBtnLabel);
        editBtnLabel= findViewById(R.id.editBtnLabel);
        shareBtnLabel= findViewById(R.id.shareBtnLabel);
        closeBtnLabel= findViewById(R.id.closeBtnLabel);

        //SET TAB
        fm = getSupportFragmentManager();
        // The tags "Info" and "Activity Log" are the keys onClick uses to find these same
        // fragments again.
        infoFragment =(InfoFragment)fm.findFragmentByTag("Info");
        logsFragment =(LogsFragment)fm.findFragmentByTag("Activity Log");

        ft = fm.beginTransaction();

        // First creation adds the Info tab and requests the map; a screen made anew takes its own
        // map. The map is requested again in onResume either way.
        if (infoFragment == null) {
            // MapFragment is a platform fragment, so it is looked up through getFragmentManager,
            // not through the support manager that holds the tab fragments.
            ft.add(R.id.realtabcontent, new InfoFragment(),"Info");
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapOne);
            mapFragment.getMapAsync(this);
        } else {
            ft.attach(infoFragment);
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapOne);
        }

        // The transaction carries only the Info tab; the map lookups above do not depend on it.
        ft.commit();

        //Set the text to typeface
        updateBtnLabel.setTypeface(typeFace);
        imageCount.setTypeface(typeFace);
        editBtnLabel.setTypeface(typeFace);
        shareBtnLabel.setTypeface(typeFace);
        closeBtnLabel.setTypeface(typeFace);


        // isAdmin is tested before isSupervisor, so a user with both flags gets the admin layout.
        // Admins see all four actions; on a closed card only edit stays enabled.
        if (sharedPref.getBoolean("isAdmin",false))
        {
            editBtn.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            updateBtn.setVisibility(View.VISIBLE);

            if (status.equalsIgnoreCase("0"))
            {
                shareBtn.setEnabled(false);
                closeBtn.setEnabled(false);
                updateBtn.setEnabled(false);
            }

            // Marks the card viewed only for the user's own department and only while it is not
            // yet viewed. Both values default to 0, so a card with no department extra matches a
            // user with no stored departmentId.
            if (getIntent().getIntExtra("department",0)==sharedPref.getInt("departmentId",0) && !isRecordViewed)
            {
                JSONObject jsonObject = new JSONObject();
                JSONObject json1 = new JSONObject() ;

                try
                {
                    // Builds {"isRecordViewed":true,"YCMetadata":{"triggerGCFEvents":true}} and
                    // turns it into a Map through Gson, since updateChildren takes a Map. Only
                    // these two children of the card change, and YCMetadata as a whole is replaced
                    // by the new object.
                    json1.put("triggerGCFEvents", true);

                    jsonObject.put("isRecordViewed",true);
                    jsonObject.put("YCMetadata",json1);

                    Map<String, Object> statusUpdate = gson.fromJson(jsonObject.toString(),new TypeToken<HashMap<String, Object>>(){}.getType());

                    firebaseUserDataReference.child("yellowCards").child(ticketNumber).updateChildren(statusUpdate);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

        }
        }
        else if (sharedPref.getBoolean("isSupervisor",false)) {

            // Supervisors get the admin layout and the viewed mark only for cards of their own
            // department.
            if (getIntent().getIntExtra("department",0)==sharedPref.getInt("departmentId",0)) {
                editBtn.setVisibility(View.VISIBLE);
                shareBtn.setVisibility(View.VISIBLE);
                closeBtn.setVisibility(View.VISIBLE);
                updateBtn.setVisibility(View.VISIBLE);

                if (status.equalsIgnoreCase("0"))
                {
                    shareBtn.setEnabled(false);
                    closeBtn.setEnabled(false);
                    updateBtn.setEnabled(false);
                }
                // Same payload and same write as the admin branch.
                if (!isRecordViewed)
                {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject json1 = new JSONObject() ;

                    try
                    {
                        json1.put("triggerGCFEvents", true);

                        jsonObject.put("isRecordViewed",true);
                        jsonObject.put("YCMetadata",json1);

                        Map<String, Object> statusUpdate = gson.fromJson(jsonObject.toString(),new TypeToken<HashMap<String, Object>>(){}.getType());

                        firebaseUserDataReference.child("yellowCards").child(ticketNumber).updateChildren(statusUpdate);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
            }
        }else{

                // Cards of other departments: one assigned to someone (non-blank assigneePhone)
                // hides all four actions but keeps their space with INVISIBLE; otherwise only edit
                // shows and the rest collapse with GONE.
                if (getIntent().getStringExtra("assigneePhone")!=null)
                {
                    if (!getIntent().getStringExtra("assigneePhone").toString().trim().isEmpty()) {

                        updateBtn.setVisibility(View.INVISIBLE);
                        editBtn.setVisibility(View.INVISIBLE);
                        shareBtn.setVisibility(View.INVISIBLE);
                        closeBtn.setVisibility(View.INVISIBLE);

                    }else {
                        updateBtn.setVisibility(View.GONE);
                        editBtn.setVisibility(View.VISIBLE);
                        shareBtn.setVisibility(View.GONE);
                        closeBtn.setVisibility(View.GONE);
                    }

                }else {
                    updateBtn.setVisibility(View.GONE);
                    editBtn.setVisibility(View.VISIBLE);
                    shareBtn.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.GONE);
                }

        }
        }else {

            // Technicians. The card is theirs when assigneePhone equals their stored phoneNumber,
            // ignoring case; they may update and edit but not share or close.
            if (getIntent().getStringExtra("assigneePhone")!=null && getIntent().getStringExtra("assigneePhone").equalsIgnoreCase(sharedPref.getString("phoneNumber",""))) {
                updateBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                shareBtn.setVisibility(View.INVISIBLE);
                closeBtn.setVisibility(View.INVISIBLE);


                // A closed card keeps update visible but disabled; status "3" hides both update
                // and edit.
                if (status.equalsIgnoreCase("0")) {
                    updateBtn.setEnabled(false);
                }
                if (status.equalsIgnoreCase("3")) {
                    updateBtn.setVisibility(View.INVISIBLE);
                    editBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                // Not assigned to this user: if someone else holds the card every action is
                // hidden; with a blank assigneePhone only edit may show, and only while the card
                // is not closed.
                if (getIntent().getStringExtra("assigneePhone")!=null)
                {
                    if (!getIntent().getStringExtra("assigneePhone").toString().trim().isEmpty()) {

                        updateBtn.setVisibility(View.INVISIBLE);
                        editBtn.setVisibility(View.INVISIBLE);
                        shareBtn.setVisibility(View.INVISIBLE);
                        closeBtn.setVisibility(View.INVISIBLE);
                    }else {
                        if (!status.equalsIgnoreCase("0")) {
                            editBtn.setVisibility(View.VISIBLE);
                        }else{
                            editBtn.setVisibility(View.INVISIBLE);
                        }
                        updateBtn.setVisibility(View.GONE);
                        shareBtn.setVisibility(View.INVISIBLE);
                        closeBtn.setVisibility(View.INVISIBLE);
                    }

                }else {
                    // With no assigneePhone extra at all every action shows, but share is
                    // disabled.
                    updateBtn.setVisibility(View.VISIBLE);
                    editBtn.setVisibility(View.VISIBLE);
                    shareBtn.setVisibility(View.VISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                    shareBtn.setEnabled(false);
                }
            }
        }

        //ADD LISTENER

        updateBtn.setOnClickListener(this);
        // Listeners are attached whatever the visibility; invisible, gone or disabled views
        // deliver no clicks, so the role choices above still decide what can be tapped.
        editBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        //custom titlebar
        setActionBar();
    }



    /**
     * Each call builds one transaction that first detaches both tab fragments. Only the tab and
     * edit cases commit it, so for the photo, share, close and update taps those detaches never
     * take effect.
     */
    @Override
    public void onClick(View view) {

        FragmentManager fragmentManager=getSupportFragmentManager();
        InfoFragment fragmentInfo =(InfoFragment)fragmentManager.findFragmentByTag("Info");
        LogsFragment fragmentLogs =(LogsFragment)fragmentManager.findFragmentByTag("Activity Log");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentInfo != null) {
            fragmentTransaction.detach(fragmentInfo);
        }

        if (fragmentLogs != null) {
            fragmentTransaction.detach(fragmentLogs);
        }

        switch (view.getId()) {
            // Info tab: highlights it yellow, makes the Logs button transparent, then adds a new
            // InfoFragment the first time or re-attaches the one just detached.
            case R.id.infoViewBtn:

                if (fragmentInfo == null)
                {
                    infoViewBtn.setBackgroundColor(Color.YELLOW);
                    logsViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                    fragmentTransaction.add(R.id.realtabcontent, new InfoFragment(), "Info");
                }
                else
                {
                    infoViewBtn.setBackgroundColor(Color.YELLOW);
                    logsViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                    fragmentTransaction.attach(fragmentInfo);
                }
                fragmentTransaction.commit();
                break;
            // Logs tab: the same pattern with the "Activity Log" tag and the colors swapped.
            case R.id.logsViewBtn:


                if (fragmentLogs == null)
                {
                    infoViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                    logsViewBtn.setBackgroundColor(Color.YELLOW);
                    fragmentTransaction.add(R.id.realtabcontent, new LogsFragment(), "Activity Log");
                }
                else
                {
                    infoViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                    logsViewBtn.setBackgroundColor(Color.YELLOW);
                    fragmentTransaction.attach(fragmentLogs);
                }
                fragmentTransaction.commit();
                break;

            case R.id.imageOne:
                Log.i("vvvvvvvvvvvvvv","lllllllllllllll");
                // Sets the static AndroidCameraApi.ticketNo to phone plus time of day before
                // either screen opens. Example: phone "P" at 14:03:09 gives "P_140309". A
                // downloaded bitmap or a non-empty photo list opens the viewer, in edit mode only
                // while Global.clickedOnEdit is true; with no photo at all the camera opens.
                SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HHmmss");
                //ticket number = phone number_time of day
                AndroidCameraApi.ticketNo = sharedPref.getString("phoneNumber","")+"_"+timeOfDayFormat.format(new Date());

                //To view the imageOne large


                if (Global.bitmapOne != null) {
                    if (Global.clickedOnEdit==false)
                    {
                        Intent intent = new Intent(this, ViewAllImagesActivity.class);
                        intent.putExtra("isEditActive", false);
                        intent.putExtra("cardimage", "cardimage");
                        intent.putExtra("workupdateimage","");
                        startActivity(intent);
                    }else
                    {
                        Intent intent = new Intent(this, ViewAllImagesActivity.class);
                        intent.putExtra("isEditActive", true);
                        intent.putExtra("cardimage", "cardimage");
                        intent.putExtra("workupdateimage","");
                        startActivity(intent);
                    }
                }

                else if (Global.assets_images_array.size()!=0)
                {
                    if (Global.clickedOnEdit==false)

                    {
                        Intent intent = new Intent(this, ViewAllImagesActivity.class);
                        intent.putExtra("isEditActive", false);
                        intent.putExtra("cardimage", "cardimage");
                        intent.putExtra("workupdateimage","");
                        startActivity(intent);
                    }else
                    {
                        Intent intent = new Intent(this, ViewAllImagesActivity.class);
                        intent.putExtra("isEditActive", true);
                        intent.putExtra("cardimage", "cardimage");
                        intent.putExtra("workupdateimage","");
                        startActivity(intent);
                    }
                }
                else {
                    Intent intent = new Intent(this, AndroidCameraApi.class);
                    intent.putExtra("cardimage", "cardimage");
                    intent.putExtra("workupdateimage","");
                    startActivity(intent);
                }
                break;

            // Both branches do the same: online, fetch assignees for the raw ticketNumber extra,
            // which is not trimmed the way the field is; offline, show the network error.
            case R.id.shareLayout:

                if (sharedPref.getBoolean("isAdmin",false))
                {
                    if (Global.isNetworkAvailable(this))
                        assignTo(getIntent().getStringExtra("ticketNumber"));
                    else
                        Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (Global.isNetworkAvailable(this))
                        assignTo(getIntent().getStringExtra("ticketNumber"));
                    else
                        Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.closeLayout:
                // status holds the code, so a closed card ("0") is refused.
                if (!(status.equalsIgnoreCase("0"))) {
                    // The dialog defers the writes; the Yes handler builds two records, a status
                    // change on the card and an audit entry under yellowCardsUpdates, and finishes
                    // the screen only when building and sending raised no exception.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Are you sure you want to close the yellow card?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                JSONObject json = new JSONObject(); //parent object
                                // Joda's DateTime.toString gives ISO 8601 text, and with the UTC
                                // zone it ends in "Z"; both dates come from separate now() calls.
                                json.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                                json.put("dateClosed", DateTime.now(DateTimeZone.UTC).toString());
                                json.put("status",0);


                                // lastUpdatedBy records who closed the card, with userId stored as
                                // a number.
                                JSONObject jsonChild = new JSONObject(); //child object
                                jsonChild.put("phone",  sharedPref.getString("phoneNumber",""));
                                // Integer.parseInt throws on a blank or non-numeric userID. That
                                // happens before any write, so nothing is sent, and the catch
                                // below says so and keeps the screen open.
                                jsonChild.put("userId",  Integer.parseInt(sharedPref.getString("userID","")));
                                jsonChild.put("email", sharedPref.getString("emailAddress",""));
                                // First and last name joined by a space, so two blank names give a
                                // single space.
                                jsonChild.put("name", sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));

                                // Same role order as onCreate: admin beats supervisor, and anyone
                                // else is recorded as a technician.
                                if (sharedPref.getBoolean("isAdmin",false))
                                {
                                    jsonChild.put("role", "Admin");
                                }else if (sharedPref.getBoolean("isSupervisor",false)) {
                                    jsonChild.put("role", "Supervisor");
                                }else {
                                    jsonChild.put("role", "Technician");
                                }

                                jsonChild.put("source", "ANDROID");
                                json.put("lastUpdatedBy",jsonChild);

                                JSONObject json2 = new JSONObject() ;
                                json2.put("triggerGCFEvents", true);

                                json.put("YCMetadata",json2);

                                Gson gson = new Gson();
                                // Gson turns the JSON text into nested Maps that Firebase accepts;
                                // numbers such as status come back as Double.
                                Map<String, Object> statusUpdate = gson.fromJson(json.toString(),new TypeToken<HashMap<String, Object>>(){}.getType());
                                Map<String, Object> isnotfication = gson.fromJson(json2.toString(),new TypeToken<HashMap<String, Object>>(){}.getType());


                                // updateChildren replaces only dateModified, dateClosed, status,
                                // lastUpdatedBy and YCMetadata on the card, leaving its other
                                // children as they are.
                                firebaseUserDataReference.child("yellowCards").child(ticketNumber).updateChildren(statusUpdate);



                                // The audit entry repeats the user block under "updatedBy" and
                                // adds its own timestamps, location and address.
                                JSONObject updateTableJson = new JSONObject(); //parent object
                                JSONObject updateJsonChild = new JSONObject(); //child object
                                updateJsonChild.put("phone",  sharedPref.getString("phoneNumber",""));
                                updateJsonChild.put("email", sharedPref.getString("emailAddress",""));
                                updateJsonChild.put("name", sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));
                                if (sharedPref.getBoolean("isAdmin",false))
                                {
                                    updateJsonChild.put("role", "Admin");
                                }else if (sharedPref.getBoolean("isSupervisor",false)) {
                                    updateJsonChild.put("role", "Supervisor");
                                }else {
                                    updateJsonChild.put("role", "Technician");
                                }
                                updateJsonChild.put("source", "ANDROID");
                                updateJsonChild.put("userId",Integer.parseInt(sharedPref.getString("userID","")));
                                updateTableJson.put("updatedBy",updateJsonChild); //child object to parent object
                                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

                                updateTableJson.put("isActive", true);
                                updateTableJson.put("dateCreated", DateTime.now(DateTimeZone.UTC).toString());
                                updateTableJson.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                                // displayTimestamp is put as a DateTime object in the device zone;
                                // JSONObject writes it as its toString text, so it carries the
                                // local offset rather than "Z".
                                updateTableJson.put("displayTimestamp", DateTime.now(DateTimeZone.getDefault()));
                                updateTableJson.put("timestamp",DateTime.now(DateTimeZone.UTC).toString());
                                // These fixed values mark the audit entry as a close.
                                updateTableJson.put("comments", "Closed");
                                updateTableJson.put("problemFixed", "Yes");


                                //address child object

                                JSONObject addressJsonChild = new JSONObject(); //address child object
                                // Each address field falls back to "" when its Global value is
                                // null, and otherwise takes whatever the Global holds at close
                                // time, such as values copied in by the edit branch. county is the
                                // exception: it takes the Intent's "county" extra, and its test is
                                // on Global.street.
                                if(Global.addressString!=null)
                                    addressJsonChild.put("userAddress",  Global.addressString);
                                else
                                    addressJsonChild.put("userAddress", "");
                                if(Global.addressString!=null)
                                    addressJsonChild.put("resolvedAddress",  Global.addressString);
                                else
                                    addressJsonChild.put("resolvedAddress","");
                                if(Global.zipCode!=null)
                                    addressJsonChild.put("zipcode",  Global.zipCode);
                                else
                                    addressJsonChild.put("zipcode", "");
                                if(Global.street!=null)
                                    addressJsonChild.put("subLocality",  Global.street);
                                else
                                    addressJsonChild.put("subLocality", "");
                                if(Global.city!=null)
                                    addressJsonChild.put("city",  Global.city);
                                else
                                    addressJsonChild.put("city", "");
                                if(Global.state!=null)
                                    addressJsonChild.put("state",  Global.state);
                                else
                                    addressJsonChild.put("state", "");
                                if(Global.country!=null)
                                    addressJsonChild.put("country",  Global.country);
                                else
                                    addressJsonChild.put("country", "");
                                if(Global.street!=null)
                                    addressJsonChild.put("county",  getIntent().getStringExtra("county"));
                                else
                                    addressJsonChild.put("county", "");
                                if(Global.countryAbbr!=null)
                                    addressJsonChild.put("countryShortName",  Global.countryAbbr);
                                else
                                    addressJsonChild.put("countryShortName", "");
                                if(Global.stateAbbr!=null)
                                    addressJsonChild.put("stateShortName",  Global.stateAbbr);
                                else
                                    addressJsonChild.put("stateShortName", "");


                                // GeoJSON Point, longitude first. Example: latitude 40.5 and
                                // longitude -74.2 give coordinates [-74.2, 40.5]. The point is
                                // Global.currentLocation, not the card's own latitude and
                                // longitude.
                                JSONObject latlng = new JSONObject();
                                latlng.put("type", "Point");
                                JSONArray coordinates = new JSONArray();
                                coordinates.put(0, Global.currentLocation.getLongitude());
                                coordinates.put(1, Global.currentLocation.getLatitude());
                                latlng.put("coordinates", coordinates);
                                updateTableJson.put("loc", latlng);


                                //append address json to updateJson update
                                updateTableJson.put("address",addressJsonChild);
                                updateTableJson.put("eventType","AUDIT");


                                //update key = phone number_time of day
                                SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HHmmss");
                                // The key has one-second resolution, so two closes by the same
                                // phone in the same second share a key, and the second setValue
                                // replaces the first entry.
                                updatedticketNo = sharedPref.getString("phoneNumber", "") + "_" + timeOfDayFormat.format(new Date());

                                Map<String, Object> postValues = gson.fromJson(updateTableJson.toString(),new TypeToken<HashMap<String, Object>>(){}.getType());

                                // setValue writes the whole entry at
                                // yellowCardsUpdates/ticketNumber/key.
                                firebaseUserDataReference.child("yellowCardsUpdates").child(ticketNumber).child(updatedticketNo).setValue(postValues);



                            } catch (Exception ex) {
                                // Any exception thrown while building or sending lands here; the
                                // screen stays open, and a card update already sent before the
                                // exception stays sent.
                                Toast.makeText(ViewSelectedCardActivity.this, "The card could not be closed", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Runs once the writes above are sent. The database calls are
                            // asynchronous and are not awaited.
                            finish();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No leaves the card untouched.
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
                else
                    Toast.makeText(ViewSelectedCardActivity.this, "Ticket is already Closed", Toast.LENGTH_SHORT).show();
                break;

            case R.id.updateLayout:

                AndroidCameraApi.imageNumber = 1;// Reset when next select the new card
                ShowPictureTakenActivity.count=1;

                // The three static image lists are emptied so the update flow starts with no
                // photos from an earlier update; the card's own photos in
                // Global.assets_images_array are kept.
                Global.images_array.clear();
                Global.images_comment.clear();
                Global.update_images_array.clear();

                // Seeds Global.addAssetLatitude and Global.addAssetLongitude with the card
                // position, the same fields onResume reads while editing.
                Global.addAssetLatitude = getIntent().getDoubleExtra("latitude",0);
                Global.addAssetLongitude = getIntent().getDoubleExtra("longitude",0);

                // All three roles pass the same extras. Only a closed card (status "0") is
                // refused.
                if (sharedPref.getBoolean("isAdmin",false))
                {
                    if (!(status.equalsIgnoreCase("0"))) {
                        // status is passed as text, for example "3"; the address extras are
                        // forwarded from this screen's Intent as they are, so a missing one
                        // arrives as null.
                        Intent intent1 = new Intent();
                        intent1.setClass(this, UpdateCardActivity.class);

                        intent1.putExtra("status",status);
                        intent1.putExtra("displayTimestamp",getIntent().getStringExtra("displayTimestamp"));
                        intent1.putExtra("ticketNumber", ticketNumber);
                        intent1.putExtra("latitude", getIntent().getDoubleExtra("latitude",0));
                        intent1.putExtra("longitude", getIntent().getDoubleExtra("longitude",0));
                        intent1.putExtra("userAddress",getIntent().getStringExtra("userAddress"));
                        intent1.putExtra("resolvedAddress",getIntent().getStringExtra("resolvedAddress"));
                        intent1.putExtra("city",getIntent().getStringExtra("city"));
                        intent1.putExtra("state",getIntent().getStringExtra("state"));
                        intent1.putExtra("stateShortName",getIntent().getStringExtra("stateShortName"));
                        intent1.putExtra("country",getIntent().getStringExtra("country"));
                        intent1.putExtra("county",getIntent().getStringExtra("county"));
                        intent1.putExtra("countryShortName",getIntent().getStringExtra("countryShortName"));
                        intent1.putExtra("subLocality",getIntent().getStringExtra("subLocality"));
                        intent1.putExtra("zipcode",getIntent().getStringExtra("zipcode"));

                        startActivity(intent1);
                    }else
                        Toast.makeText(this, "Closed ticket can not be updated", Toast.LENGTH_SHORT).show();
                }
                else if (sharedPref.getBoolean("isSupervisor",false)) {
                    if (!(status.equalsIgnoreCase("0"))) {

                        Intent intent1 = new Intent();
                        intent1.setClass(this, UpdateCardActivity.class);
                        intent1.putExtra("ticketNumber", ticketNumber);
                        intent1.putExtra("status",status);
                        intent1.putExtra("displayTimestamp",getIntent().getStringExtra("displayTimestamp"));
                        intent1.putExtra("latitude", getIntent().getDoubleExtra("latitude",0));
                        intent1.putExtra("longitude", getIntent().getDoubleExtra("longitude",0));
                        intent1.putExtra("userAddress",getIntent().getStringExtra("userAddress"));
                        intent1.putExtra("resolvedAddress",getIntent().getStringExtra("resolvedAddress"));
                        intent1.putExtra("city",getIntent().getStringExtra("city"));
                        intent1.putExtra("state",getIntent().getStringExtra("state"));
                        intent1.putExtra("stateShortName",getIntent().getStringExtra("stateShortName"));
                        intent1.putExtra("country",getIntent().getStringExtra("country"));
                        intent1.putExtra("county",getIntent().getStringExtra("county"));
                        intent1.putExtra("countryShortName",getIntent().getStringExtra("countryShortName"));
                        intent1.putExtra("subLocality",getIntent().getStringExtra("subLocality"));
                        intent1.putExtra("zipcode",getIntent().getStringExtra("zipcode"));

                        startActivity(intent1);
                    }else
                        Toast.makeText(this, "Closed ticket can not be updated", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (!(status.equalsIgnoreCase("0"))) {
                        Intent intent1 = new Intent();
                        intent1.setClass(this, UpdateCardActivity.class);
                        intent1.putExtra("ticketNumber", ticketNumber);
                        intent1.putExtra("status",status);
                        intent1.putExtra("displayTimestamp",getIntent().getStringExtra("displayTimestamp"));
                        intent1.putExtra("latitude", getIntent().getDoubleExtra("latitude",0));
                        intent1.putExtra("longitude", getIntent().getDoubleExtra("longitude",0));
                        intent1.putExtra("userAddress",getIntent().getStringExtra("userAddress"));
                        intent1.putExtra("resolvedAddress",getIntent().getStringExtra("resolvedAddress"));
                        intent1.putExtra("city",getIntent().getStringExtra("city"));
                        intent1.putExtra("state",getIntent().getStringExtra("state"));
                        intent1.putExtra("stateShortName",getIntent().getStringExtra("stateShortName"));
                        intent1.putExtra("country",getIntent().getStringExtra("country"));
                        intent1.putExtra("county",getIntent().getStringExtra("county"));
                        intent1.putExtra("countryShortName",getIntent().getStringExtra("countryShortName"));
                        intent1.putExtra("subLocality",getIntent().getStringExtra("subLocality"));
                        intent1.putExtra("zipcode",getIntent().getStringExtra("zipcode"));

                        startActivity(intent1);
                    }else
                        Toast.makeText(this, "Closed ticket can not be updated", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.editLayout:

                    // Both role branches run identical steps. Entering edit mode copies the card
                    // position and address into Global, re-requests the map, relabels the button
                    // Cancel and enables the photo tap; leaving only relabels and clears the flag.
                    if (sharedPref.getBoolean("isAdmin",false)) {

                    if (Global.clickedOnEdit==false)
                    {
                        //Set the lat and long by default
                        Global.addAssetLatitude = getIntent().getDoubleExtra("latitude", 0);
                        Global.addAssetLongitude = getIntent().getDoubleExtra("longitude", 0);

                        try
                        {
                            // The "address" extra is a JSON object; each key present overwrites
                            // its Global field, and an absent key leaves the old Global value in
                            // place.
                            JSONObject address = new JSONObject(getIntent().getStringExtra("address"));
                            if (address.has("userAddress"))
                            {
                                Global.addressString = address.getString("userAddress");
                            }

                            if (address.has("city"))
                            {
                                Global.city = address.getString("city");
                            }

                            if (address.has("country"))
                            {
                                Global.country = address.getString("country");
                            }

                            if (address.has("countryShortName"))
                            {
                                Global.countryAbbr = address.getString("countryShortName");
                            }

                            if (address.has("state"))
                            {
                                Global.state = address.getString("state");
                            }

                            if (address.has("stateShortName"))
                            {
                                Global.stateAbbr = address.getString("stateShortName");
                            }

                            if (address.has("zipcode"))
                            {
                                Global.zipCode = address.getString("zipcode");
                            }

                            if (address.has("subLocality"))
                            {
                                Global.street = address.getString("subLocality");
                            }

                        } catch (JSONException e) {
                            // A malformed address keeps whatever Global fields were set before the
                            // error and carries on.
                            e.printStackTrace();
                        }
                        // Set by default
                        Global.addressString = userAddress;

                        // Asks for the map again so onMapReady draws at latitude and longitude,
                        // which still hold the values set in onCreate or onResume.
                        mapFragment.getMapAsync(this);

                        // While the flag is true, onResume reads the position from Global,
                        // setActionBar shows Submit and the photo tap opens the viewer in edit
                        // mode.
                        editBtnLabel.setText("Cancel");
                        Global.clickedOnEdit = true;
                        imageOne.setEnabled(true);
                        imageOne.setOnClickListener(this);

                    }
                    else
                    {
                        // Leaving edit mode keeps the Global address and position copied in on
                        // entry.
                        editBtnLabel.setText("Edit");

                        Global.clickedOnEdit = false;
                    }
                    //CUSTOM TITLE BAR
                    setActionBar();


                    //Attach fragment
                    if (fragmentInfo == null) {

                        // The Info tab comes back on every toggle, undoing the detach made at the
                        // top of onClick.
                        infoViewBtn.setBackgroundColor(Color.YELLOW);
                        logsViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                        fragmentTransaction.add(R.id.realtabcontent, new InfoFragment(), "Info");

                    } else {

                        infoViewBtn.setBackgroundColor(Color.YELLOW);
                        logsViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                        fragmentTransaction.attach(fragmentInfo);

                    }

                    // Unlike the photo, share, close and update cases, this branch commits, so the
                    // detaches and the attach take effect here.
                    fragmentTransaction.commit();




                }
                else
                {
                    // Same steps as the admin branch above.
                    if (Global.clickedOnEdit==false)
                    {
                        //Set the lat and long by default
                        Global.addAssetLatitude = getIntent().getDoubleExtra("latitude", 0);
                        Global.addAssetLongitude = getIntent().getDoubleExtra("longitude", 0);

                        try
                        {
                            JSONObject address = new JSONObject(getIntent().getStringExtra("address"));
                            if (address.has("userAddress"))
                            {
                                Global.addressString = address.getString("userAddress");
                            }

                            if (address.has("city"))
                            {
                                Global.city = address.getString("city");
                            }

                            if (address.has("country"))
                            {
                                Global.country = address.getString("country");
                            }

                            if (address.has("countryShortName"))
                            {
                                Global.countryAbbr = address.getString("countryShortName");
                            }

                            if (address.has("state"))
                            {
                                Global.state = address.getString("state");
                            }

                            if (address.has("stateShortName"))
                            {
                                Global.stateAbbr = address.getString("stateShortName");
                            }

                            if (address.has("zipcode"))
                            {
                                Global.zipCode = address.getString("zipcode");
                            }

                            if (address.has("subLocality"))
                            {
                                Global.street = address.getString("subLocality");
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Set by default
                        Global.addressString = userAddress;
                        mapFragment.getMapAsync(this);
                        editBtnLabel.setText("Cancel");
                        Global.clickedOnEdit = true;
                        imageOne.setEnabled(true);
                        imageOne.setOnClickListener(this);
                    }
                    else
                    {
                        editBtnLabel.setText("Edit");

                        Global.clickedOnEdit = false;
                    }
                    //CUSTOM TITLE BAR
                    setActionBar();


                    //Attach fragment
                    if (fragmentInfo == null) {

                        infoViewBtn.setBackgroundColor(Color.YELLOW);
                        logsViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                        fragmentTransaction.add(R.id.realtabcontent, new InfoFragment(), "Info");

                    } else {

                        infoViewBtn.setBackgroundColor(Color.YELLOW);
                        logsViewBtn.setBackgroundColor(Color.parseColor("#00000000"));
                        fragmentTransaction.attach(fragmentInfo);

                    }

                    fragmentTransaction.commit();

                }

                break;


        }
    }

    /**
     * Static, so the last list fetched stays reachable from other classes after AssignToActivity
     * starts.
     */
    public static JSONArray assigneeList;
    /**
     * Starts an asynchronous GET and returns at once; the handlers run later and stop the progress
     * indicator started here.
     */
    public void assignTo(String ticketId) {
        AsyncHttpClient client = new AsyncHttpClient();
        Global.createAndStartProgressBar(this);

        // The headers carry the account key, app name, user phone and session token from
        // SharedPreferences.
        client.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        client.addHeader("x-application", "YC");
        client.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("x-access-token", sharedPref.getString("token",""));
        try {



                // The ticket id is appended to Global.deptFilter as it is, with no separator
                // added.
                String assigneesUrl = Global.deptFilter + ticketId;
                Log.i("devuser","URL=="+assigneesUrl);

            client.get(assigneesUrl, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    try
                    {
                        Log.i("devuser", "result" + result);
                        if (exception ==null &&
                                result!=null) {
                            responseObj = new JSONObject(result);

                            if (responseObj.getBoolean("Error"))
                            {
                                Toast.makeText(ViewSelectedCardActivity.this, responseObj.getString("Message"), Toast.LENGTH_SHORT).show();
                            }else
                            {
                                assigneeList = responseObj.getJSONArray("Assignees");

                                // An empty list gets a toast and no new screen.
                                if (assigneeList.length()!=0)
                                {
                                    Intent intent1 = new Intent();
                                    intent1.setClass(ViewSelectedCardActivity.this, AssignToActivity.class);

                                    intent1.putExtra("ticketNumber",ticketNumber);
                                    intent1.putExtra("fromSelectedCard","true");


                                    startActivity(intent1);

                                    Log.i("devuser", "result==" + responseObj.getJSONArray("Assignees").length());
                                }else
                                { Toast.makeText(ViewSelectedCardActivity.this, "No assignee list Found", Toast.LENGTH_LONG).show();}



                            }
                        }else{
                            Toast.makeText(ViewSelectedCardActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        }

                        // Reached on every path through the try that does not throw.
                        Global.stopProgressBar();
                    }catch (JSONException e)  {  e.printStackTrace();  Global.stopProgressBar();  }



                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (Global.progress.isShowing()) {
                        // stop animating loading image
                        Global.stopProgressBar();
                    }
                }
            });




        } catch (Exception e) {
            // Exceptions thrown while the request is being set up land here.
            e.printStackTrace();
        }

    }





    /**
     * Inflates a new title bar on each call and replaces the old one; onCreate and every edit
     * toggle call it, so Submit visibility follows Global.clickedOnEdit. The title shows
     * userAddress.
     */
    public void setActionBar()
    {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mCustomView = mInflater.inflate(R.layout.custom_titlebarnew, null);
        final ActionBar mActionBar = getActionBar();
        final TextView titleTextView = mCustomView.findViewById(R.id.title);
        titleTextView.setText(userAddress);
        titleTextView.setTextSize(16); // Set Title font size
        titleTextView.setTypeface(typeFace);
        final Button nextBtn = mCustomView.findViewById(R.id.nextBtn);
        nextBtn.setText("Submit");
        nextBtn.setTypeface(typeFace);


        if (Global.clickedOnEdit == true) {
            nextBtn.setVisibility(View.VISIBLE);
        } else {
            nextBtn.setVisibility(View.INVISIBLE);
        }

        // Submit clears edit mode and closes the screen; this handler itself writes nothing.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.clickedOnEdit=false;
                nextBtn.setVisibility(View.INVISIBLE);
                finish();
            }
        });

        // Hiding the home icon and the default title leaves the custom view as the whole bar.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);

    }




    /**
     * Called back after getMapAsync from onCreate, onResume and the edit branch; each call stores
     * the map and adds a marker at the current latitude and longitude.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        //Drawing marker on the google map
        final Bitmap bmp1 = Global.decodeSampledBitmapFromResource(getResources(), R.drawable.redpole, 10, 10);

        // Unboxes the Double fields, so it relies on onCreate or onResume having set them first.
        LatLng latLong = new LatLng(latitude, longitude);


        mGoogleMap.addMarker(new MarkerOptions()
                .position(latLong)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(bmp1)));

        // Zoom level 10 around the card. moveCamera jumps there at once, so the animateCamera that
        // follows starts and ends on the same view.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLong,
                10);

        Log.i("devuser", "latLong" + latLong);
        mGoogleMap.moveCamera(cameraUpdate);
        mGoogleMap.animateCamera(cameraUpdate);


        // Returning false lets the map run its default marker-tap behavior.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });


    }

    @Override
    public void onResume() {
        // Runs after onCreate and on every return to this screen.
        super.onResume();
        // Clears update state so the next update starts fresh.
        UpdateCardActivity.updateImage = false;
        Global.update_images_array.clear();
        // Outside edit mode the position comes back from the Intent, ignoring the Global values;
        // in edit mode it comes from Global.addAssetLatitude and Global.addAssetLongitude.
        if (Global.clickedOnEdit == false) {
            latitude = getIntent().getDoubleExtra("latitude", 0);
            longitude = getIntent().getDoubleExtra("longitude", 0);
            mapFragment.getMapAsync(this);
        } else {

                        // While editing, an empty photo list shows the camera placeholder and lets
                        // a tap open the camera; otherwise the bitmap last stored by a download is
                        // shown.
                        if (Global.assets_images_array.size()==0) {
                            imageOne.setImageResource(R.mipmap.camera);
                            imageOne.setEnabled(true);
                            imageOne.setClickable(true);
                            imageOne.setOnClickListener(this);
                        }else {
                            imageOne.setImageBitmap(Global.bitmapOne);
                            imageCount.setVisibility(View.VISIBLE);
                        }

            latitude = Global.addAssetLatitude;
            longitude = Global.addAssetLongitude;
            // The count follows the list size, for example "0 Photos" for an empty list.
            imageCount.setText(String.valueOf(Global.assets_images_array.size()) + " Photos");

            mapFragment.getMapAsync(this);

        }
    }

    /**
     * Set in onCreate from Global.FIREBASE_URL.
     */
    FirebaseDatabase database;

    /**
     * Points at the account node named by accountKey; every write in this class starts from it.
     */
    DatabaseReference firebaseUserDataReference;

    /**
     * The onCreate transaction that adds or attaches the Info tab.
     */
    FragmentTransaction ft;

    /**
     * One task per photo: the background step downloads and decodes the bytes, and the UI-thread
     * step shows the result.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String imageURL = urls[0];
            Bitmap bitmap = null;
            // Any network or decode failure is caught and leaves bitmap null;
            // BitmapFactory.decodeStream also returns null for data it cannot decode.
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On success the bitmap goes through ImageConverter.getRoundedCornerBitmap with 50 and
            // is kept in the static Global.bitmapOne, which the photo tap and onResume also read.
            if (result!=null)
            {
                    ImageConverter imageConverter = new ImageConverter();
                    firstImageShown++;
                    Global.bitmapOne = imageConverter.getRoundedCornerBitmap(result, 50);
                    imageOne.setImageBitmap(Global.bitmapOne);
                    // pBar is shared by all tasks, so the first one to finish hides it even while
                    // others are still running.
                    pBar.setVisibility(View.GONE);

                    imageOne.setEnabled(true);
                    imageOne.setOnClickListener(ViewSelectedCardActivity.this);
            }
            else
            {

                // A failed download still enables the photo tap and keeps the image already shown,
                // whether an earlier photo or the placeholder.
                imageOne.setEnabled(true);
                pBar.setVisibility(View.GONE);
                imageOne.setOnClickListener(ViewSelectedCardActivity.this);
            }
        }
    }
}
