/*
 * Lets a user post a work update on an existing card. The screen shows the card's address, its
 * open or closed state and a map pin, and collects photos, a comment and a problem-fixed flag.
 * onCreate reads the intent extras and shared preferences, wires the views and builds the action
 * bar, whose Submit button does the main work; onResume refreshes the photo preview from
 * Global.update_images_array, the list shared with the camera and image screens it starts. Submit
 * checks the input, builds a JSON record, converts it to a map and writes it to Firebase, opens
 * ViewCardActivity, then queues one S3 upload per photo. Each upload is logged in the local
 * database as "NO" and set to "YES" when its transfer completes, and updatedticketNo ties the
 * Firebase entry, S3 keys and database rows together.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import Database.DatabaseHelper;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity for Update card
 */

public class UpdateCardActivity extends Activity implements OnMapReadyCallback {

    /**
     * Static, so the reference outlives this instance; onResume calls getMapAsync on it again to
     * re-run onMapReady.
     */
    static MapFragment mapFragment;
    ImageView updateImageBtn;
    TextView imageCount, addressLabel, addressValue, openStatus;
    TransferUtility transferUtility;
    String userImage, userImageURL;
    Bitmap bitmap;
    FirebaseDatabase database;
    DatabaseReference firebaseUserDataReference;
    EditText comments;
    CheckBox problemFixedChkBox;
    /**
     * Set true on Submit when any queued photo has a non-null, non-zero latitude. It is reset to
     * false in onCreate and in every onResume, so the check is always recomputed against the
     * current list.
     */
    public static boolean hasExifDataCount;
    /**
     * True when the camera was opened from this screen with no photos yet. Submit then takes the
     * coordinates from Global.addAssetLongitude/addAssetLatitude instead of the intent extras.
     * Being static, it survives the camera screen and is cleared after Submit.
     */
    static boolean updateImage;
    DatabaseHelper myDb;
    String status, displayTimestamp;
    String updatedticketNo;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * oldformat parses "yyyy-MM-dd" and newformat renders "MM/dd/yyyy" for the open-status label.
     * oldformat also formats today's date for the day count.
     */
    SimpleDateFormat oldformat, oldformattwo, newformat;
    Typeface typeFace;
    private GoogleMap mGoogleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_card);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The font is loaded once here and applied to every label, the comment box, the checkbox
        // and the action-bar title.
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        myDb = new DatabaseHelper(this);
        // Runs before setTransferUtility, which builds its TransferUtility from Global.s3.
        Global.credentialsProvider(UpdateCardActivity.this);
        setTransferUtility();
        hasExifDataCount = false;

        // The status extra is parsed with Integer.valueOf below, so it has to be an integer
        // string; null or non-numeric text throws there.
        status = getIntent().getStringExtra("status");
        displayTimestamp = getIntent().getStringExtra("displayTimestamp");

        updateImageBtn = findViewById(R.id.updateImageBtn);

        imageCount = findViewById(R.id.imageCount);
        addressLabel = findViewById(R.id.addressLabel);
        openStatus = findViewById(R.id.status);
        addressValue = findViewById(R.id.addressValue);
        comments = findViewById(R.id.comments);
        // With IME_ACTION_DONE and a raw single-line text type, the keyboard shows Done while the
        // box can still wrap long text.
        comments.setImeOptions(EditorInfo.IME_ACTION_DONE);
        comments.setRawInputType(InputType.TYPE_CLASS_TEXT);

        problemFixedChkBox = findViewById(R.id.problemFixedChkBox);

        imageCount.setVisibility(View.VISIBLE);
        // The count starts from whatever photos are already in the shared list, which may be
        // non-empty when this screen is recreated.
        imageCount.setText(Global.update_images_array.size() + " Photos");
        addressLabel.setTypeface(typeFace);
        imageCount.setTypeface(typeFace);
        openStatus.setTypeface(typeFace);
        addressValue.setTypeface(typeFace);
        comments.setTypeface(typeFace);
        problemFixedChkBox.setTypeface(typeFace);

        sharedPref = UpdateCardActivity.this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        editor = sharedPref.edit();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateandTime = formatter.format(new Date());
        // Identifies this update: the stored phone number, an underscore, then the current date and
        // time, e.g. a phone value followed by "_20240301143005" at 14:30:05 on 1 March 2024, so
        // updates on different days never share it. It names the update's
        // database entry and every image file it produces ("<updatedticketNo>-0.png", "-1.png",
        // ...), so it has to stay the same from here through the uploads.
        updatedticketNo = sharedPref.getString("phoneNumber", "") + "_" + currentDateandTime;

        // A missing address extra gives an empty label, and setActionBar later copies this label
        // into the title bar.
        if (getIntent().getStringExtra("userAddress") != null) {
            addressValue.setText(getIntent().getStringExtra("userAddress"));
        } else {
            addressValue.setText("");
        }

        oldformat = new SimpleDateFormat("yyyy-MM-dd");
        oldformattwo = new SimpleDateFormat("MM-dd-yyyy");
        newformat = new SimpleDateFormat("MM/dd/yyyy");

        // -99 skips the status label entirely and leaves the layout's default text. 0 shows
        // "Closed". Any other value is treated as open, and the label shows the day count.
        if (Integer.valueOf(status) != -99) {
            if (Integer.valueOf(status) == 0) {
                openStatus.setText("Closed");
            } else {

                String date = "";
                // Keeps only the date part of the timestamp, whether it is ISO style
                // ("2024-03-01T10:00:00Z") or space separated ("2024-03-01 10:00:00"). Either way
                // it yields "2024-03-01". A timestamp with neither character makes indexOf return
                // -1 and substring throw.
                if (displayTimestamp.toString().contains("T")) {
                    date = displayTimestamp.substring(0, displayTimestamp.indexOf("T"));
                } else {
                    date = displayTimestamp.substring(0, displayTimestamp.indexOf(" "));
                }

                String currentDate = oldformat.format(new Date()).toString();

                final DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd");
                final DateTime dateFrom = formatter1.parseDateTime(date);
                final DateTime dateTo = formatter1.parseDateTime(currentDate);
                // Counts whole calendar days between the open date and today in the device's zone.
                // For example, 2024-03-01 to 2024-03-05 gives 4.
                final int days = Days.daysBetween(new LocalDate(dateFrom), new LocalDate(dateTo)).getDays();
                try {
                    // SimpleDateFormat.parse(String) stops after the "yyyy-MM-dd" prefix and
                    // ignores the rest. "2024-03-01T10:00:00Z" therefore becomes "03/01/2024", and
                    // the label reads "Open 4 days since 03/01/2024".
                    String openDate = newformat.format(oldformat.parse(displayTimestamp));
                    openStatus.setText("Open " + days + " days since " + openDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // All reads and writes go under a root node named by the stored accountKey, so updates
        // stay inside the user's account tree.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));
        // Must come after addressValue is filled, because the title bar copies its text.
        setActionBar();
        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.updateMap));
        mapFragment.getMapAsync(this);

        updateImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no photos yet, the camera opens directly and updateImage is flagged.
                // Otherwise the gallery screen opens in edit mode so photos can be reviewed, added
                // or removed. Both screens get the same "workupdateimage" marker.
                if (Global.update_images_array.size() == 0) {
                    updateImage = true;
                    Intent intent = new Intent();
                    intent.setClass(UpdateCardActivity.this, AndroidCameraApi.class);
                    intent.putExtra("cardimage", "");
                    intent.putExtra("workupdateimage", "workupdateimage");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(UpdateCardActivity.this, ViewAllImagesActivity.class);
                    intent.putExtra("isEditActive", true);
                    intent.putExtra("cardimage", "");
                    intent.putExtra("workupdateimage", "workupdateimage");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview shows the most recently added photo, decoded at full size into
        // Global.bitmapUpdate. The map is requested again so onMapReady re-centres on the card's
        // point.
        if (Global.update_images_array.size() != 0) {
            File imgFile = new File(Global.update_images_array.get(Global.update_images_array.size() - 1).getImageUrl());
            Global.bitmapUpdate = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            hasExifDataCount = false;
            updateImageBtn.setImageBitmap(Global.bitmapUpdate);
            imageCount.setText(Global.update_images_array.size() + " Photos");
            mapFragment.getMapAsync(this);
        } else {
            // With an empty list, the camera icon comes back and the count reads "0 Photos".
            updateImageBtn.setImageResource(R.mipmap.camera);
            imageCount.setVisibility(View.VISIBLE);
            imageCount.setText(Global.update_images_array.size() + " Photos");
        }
    }

    /**
     * Sets the action bar.
     */
    public void setActionBar() {
        // The title bar is a custom layout inflated without a parent; setCustomView installs it at
        // the end of this method.
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.custom_titlebar, null);

        ActionBar actionBar = getActionBar();
        TextView title = v.findViewById(R.id.title);
        title.setText(addressValue.getText().toString());

        title.setTextSize(16);
        title.setTypeface(typeFace);

        Button nextBtn = v.findViewById(R.id.nextBtn);
        nextBtn.setText("Submit");
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Any single photo with a usable latitude is enough. Both null and 0 count as "no
                // EXIF location".
                for (int i = 0; i < Global.update_images_array.size(); i++) {
                    if (Global.update_images_array.get(i).getLattitude() != null && Global.update_images_array.get(i).getLattitude() != 0) {
                        hasExifDataCount = true;
                    }
                }
                // The checks run in order (at least one photo, at least one located photo, then a
                // non-empty comment), and only the first failing one is reported.
                if (Global.update_images_array.size() == 0) {
                    Toast.makeText(UpdateCardActivity.this, "Photo upload is mandatory", Toast.LENGTH_LONG).show();

                } else if (hasExifDataCount == false) {
                    Toast.makeText(UpdateCardActivity.this, "At least one image should have exif data", Toast.LENGTH_LONG).show();

                } else if (!Global.isCommentEntered(comments.getText().toString().trim())) {
                    Toast.makeText(UpdateCardActivity.this, "Please enter comments", Toast.LENGTH_LONG).show();
                } else {

                    JSONObject cardJson = new JSONObject();
                    try {

                        JSONObject updatedBy = new JSONObject();
                        // The same updatedBy object is reused as lastUpdatedBy on the card when
                        // the problem is marked fixed.
                        updatedBy.put("phone", sharedPref.getString("phoneNumber", ""));
                        updatedBy.put("email", sharedPref.getString("emailAddress", ""));
                        updatedBy.put("name", sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", ""));

                        // The role follows a priority: Admin wins over Supervisor, and anyone with
                        // neither flag is a Technician.
                        if (sharedPref.getBoolean("isAdmin", false)) {
                            updatedBy.put("role", "Admin");
                        } else if (sharedPref.getBoolean("isSupervisor", false)) {
                            updatedBy.put("role", "Supervisor");
                        } else {
                            updatedBy.put("role", "Technician");
                        }

                        updatedBy.put("source", "ANDROID");
                        // userID must hold an integer string. NumberFormatException is not a
                        // JSONException, so the catch below does not handle it.
                        updatedBy.put("userId", Integer.parseInt(sharedPref.getString("userID", "")));

                        cardJson.put("updatedBy", updatedBy);

                        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

                        cardJson.put("isActive", true);
                        // All four timestamps are ISO-8601 strings in UTC from Joda's
                        // DateTime.toString. Each is taken by a separate now() call, so they can
                        // differ by a few milliseconds.
                        cardJson.put("dateCreated", DateTime.now(DateTimeZone.UTC).toString());
                        cardJson.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                        cardJson.put("displayTimestamp", DateTime.now(DateTimeZone.UTC).toString());
                        cardJson.put("timestamp", DateTime.now(DateTimeZone.UTC).toString());

                        cardJson.put("comments", comments.getText().toString());
                        cardJson.put("problemFixed", (problemFixedChkBox.isChecked()) ? "yes" : "no");
                        cardJson.put("appVersion", "1.1.7");
                        // The card's ticketNumber extra is also the Firebase key under which this
                        // update and the card itself are stored below.
                        cardJson.put("ticketNumber", getIntent().getStringExtra("ticketNumber"));

                        JSONObject address = new JSONObject();
                        // These defaults come from the geocoded values in Global, each replaced by
                        // "" when null. When updateImage is false, the branch below overwrites
                        // every address field with the intent extras.
                        if (Global.addressString != null) {
                            address.put("userAddress", Global.addressString);
                        } else {
                            address.put("userAddress", "");
                        }

                        if (Global.addressString != null) {
                            address.put("resolvedAddress", Global.addressString);
                        } else {
                            address.put("resolvedAddress", "");
                        }

                        if (Global.zipCode != null) {
                            address.put("zipcode", Global.zipCode);
                        } else {
                            address.put("zipcode", "");
                        }

                        if (Global.street != null) {
                            address.put("subLocality", Global.street);
                        } else {
                            address.put("subLocality", "");
                        }

                        if (Global.city != null) {
                            address.put("city", Global.city);
                        } else {
                            address.put("city", "");
                        }

                        if (Global.state != null) {
                            address.put("state", Global.state);
                        } else {
                            address.put("state", "");
                        }

                        if (Global.country != null) {
                            address.put("country", Global.country);
                        } else {
                            address.put("country", "");
                        }

                        // County is taken from the intent extra, but only when Global.street is
                        // set; otherwise it is "".
                        if (Global.street != null) {
                            address.put("county", getIntent().getStringExtra("county"));
                        } else {
                            address.put("county", "");
                        }

                        if (Global.countryAbbr != null) {
                            address.put("countryShortName", Global.countryAbbr);
                        } else {
                            address.put("countryShortName", "");
                        }

                        if (Global.stateAbbr != null) {
                            address.put("stateShortName", Global.stateAbbr);
                        } else {
                            address.put("stateShortName", "");
                        }

                        JSONObject loc = new JSONObject();
                        loc.put("type", "Point");
                        JSONArray coordinates = new JSONArray();
                        // Coordinates follow the GeoJSON Point order: longitude first, then
                        // latitude. A missing intent extra falls back to 0.
                        if (updateImage) {
                            coordinates.put(0, Global.addAssetLongitude);
                            coordinates.put(1, Global.addAssetLatitude);
                        } else {
                            coordinates.put(0, getIntent().getDoubleExtra("longitude", 0));
                            coordinates.put(1, getIntent().getDoubleExtra("latitude", 0));
                            address.put("userAddress", getIntent().getStringExtra("userAddress"));
                            address.put("resolvedAddress", getIntent().getStringExtra("resolvedAddress"));
                            address.put("zipcode", getIntent().getStringExtra("zipcode"));
                            address.put("subLocality", getIntent().getStringExtra("subLocality"));
                            address.put("city", getIntent().getStringExtra("city"));
                            address.put("state", getIntent().getStringExtra("state"));
                            address.put("country", getIntent().getStringExtra("country"));
                            address.put("county", getIntent().getStringExtra("county"));
                            address.put("countryShortName", getIntent().getStringExtra("countryShortName"));
                            address.put("stateShortName", getIntent().getStringExtra("stateShortName"));
                        }
                        loc.put("coordinates", coordinates);

                        cardJson.put("loc", loc);

                        cardJson.put("address", address);
                        cardJson.put("eventType", "WORK_UPDATE");

                        JSONArray imagesArray = new JSONArray();
                        for (int i = 0; i < Global.update_images_array.size(); i++) {

                            JSONObject imageJson = new JSONObject();
                            String original = "https://" + sharedPref.getString("s3Bucket", "")
                                    + Global.S3_URL + sharedPref.getString("accountKey", "") + "/"
                                    + Global.update_images_array.get(i).toString().replace(Global.update_images_array.get(i).toString(),
                                    updatedticketNo + "-" + i + ".png").substring(Global.update_images_array.get(i).toString().replace(Global.update_images_array.get(i).toString(), updatedticketNo + "-" + i + ".png").lastIndexOf("/") + 1);

                            imageJson.put("original", original);

                            imageJson.put("comments", Global.update_images_array.get(i).getComments().toString());

                            // Same file name as the original, but in the bucket whose name ends in
                            // "-thumbnails".
                            String imageTumbneil = "https://" + sharedPref.getString("s3Bucket", "")
                                    + "-thumbnails" + Global.S3_URL + sharedPref.getString("accountKey", "") + "/"
                                    + Global.update_images_array.get(i).toString().replace(Global.update_images_array.get(i).toString(),
                                    updatedticketNo + "-" + i + ".png").substring(Global.update_images_array.get(i).toString().replace(Global.update_images_array.get(i).toString(), updatedticketNo + "-" + i + ".png").lastIndexOf("/") + 1);

                            imageJson.put("thumbnail", imageTumbneil);
                            imagesArray.put(i, imageJson);
                        }

                        cardJson.put("images", imagesArray);

                        // Firebase setValue takes maps rather than org.json objects, so the JSON
                        // is round-tripped through Gson into a HashMap. Gson turns numbers into
                        // doubles, so userId arrives as a floating-point value.
                        Gson gson = new Gson();

                        Type type = new TypeToken<HashMap<String, Object>>() {
                        }.getType();
                        Map<String, Object> map = gson.fromJson(cardJson.toString(), type);

                        // Each update gets its own child,
                        // yellowCardsUpdates/<ticketNumber>/<updatedticketNo>, so repeated
                        // submissions add entries instead of overwriting one.
                        firebaseUserDataReference.child("yellowCardsUpdates").child(getIntent().getStringExtra("ticketNumber"))
                                .child(updatedticketNo).setValue(map);

                        // updateChildren merges only these four fields into the card and leaves
                        // its other fields untouched; status 3 is written together with
                        // problemFixed "yes".
                        if (problemFixedChkBox.isChecked()) {
                            JSONObject yellowCardJson = new JSONObject();
                            yellowCardJson.put("lastUpdatedBy", updatedBy);
                            yellowCardJson.put("problemFixed", "yes");
                            yellowCardJson.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                            yellowCardJson.put("status", 3);

                            Map<String, Object> yellowCardMap = gson.fromJson(yellowCardJson.toString(), type);

                            firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber")).updateChildren(yellowCardMap);
                        }
                        // Set on every submit, whether or not the problem is marked fixed.
                        firebaseUserDataReference.child("yellowCards").child(getIntent().getStringExtra("ticketNumber"))
                                .child("YCMetadata").child("triggerGCFEvents").setValue(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The flag is cleared before leaving, so the next update starts with intent
                    // coordinates unless the camera is opened again.
                    updateImage = false;
                    Intent intent = new Intent();
                    // NEW_TASK with CLEAR_TASK clears the current task's back stack, so Back from
                    // ViewCardActivity cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(UpdateCardActivity.this, ViewCardActivity.class);
                    startActivity(intent);
                    // The uploads are queued after the Firebase write, so the image URLs in the
                    // record point to keys that fill in as each transfer finishes.
                    updateImageToUpload();
                }
            }
        });

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(v);
    }


    /**
     * Sets the transfer utility.
     */
    public void setTransferUtility() {
        // Built with the application context, so the transfers are not tied to this activity's
        // lifetime.
        transferUtility = new TransferUtility(Global.s3, getApplicationContext());
    }

    /**
     * Update image to upload.
     */
    public void updateImageToUpload() {

        for (int i = 0; i < Global.update_images_array.size(); i++) {
            // The bucket argument is "<s3Bucket>/<accountKey>", so each object ends up under the
            // account folder that the URLs in the Firebase record use. The key is
            // "<updatedticketNo>-<i>.png".
            TransferObserver updateImageUploadObserver = transferUtility.upload(sharedPref.getString("s3Bucket", "") + "/"
                            + sharedPref.getString("accountKey", ""),
                    Global.update_images_array.get(i).getImageName().replace(Global.update_images_array.get(i).getImageName(), updatedticketNo + "-" + i + ".png"),
                    new File(Global.update_images_array.get(i).getImageUrl()));
            String updateImageName = Global.update_images_array.get(i).getImageName().replace(Global.update_images_array.get(i).getImageName(), updatedticketNo + "-" + i + ".png");
            // Each row starts as "NO", keyed by updatedticketNo and the image name, and points to
            // the local file path so a pending upload can be found later.
            myDb.insertData(updatedticketNo, updateImageName, new File(Global.update_images_array.get(i).getImageUrl()).toString(), "NO");


            transferObserverListener(updateImageUploadObserver);
        }
    }

    /**
     * Transfer observer listener.
     *
     * @param transferObserver the transfer observer
     */
    public void transferObserverListener(final TransferObserver transferObserver) {

        // The observer is final so the listener can read its key and file path when the state
        // changes.
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED updates the database. Other states, including failures, leave the
                // row at "NO".
                if (state == TransferState.COMPLETED) {
                    myDb.updateData(updatedticketNo, transferObserver.getKey(), transferObserver.getAbsoluteFilePath(), "YES");
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                // The division runs in double before the cast, so 512 of 2048 bytes gives 25. A
                // bytesTotal of 0 gives NaN or infinity rather than an exception.
                int percentage = (int) ((double) bytesCurrent / bytesTotal * 100);
                Log.e("percentage", "" + percentage);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("error", "error");
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The pin icon is decoded from a drawable, with a requested size of 10 by 10 passed to
        // Global.decodeSampledBitmapFromResource.
        Bitmap bitmap = Global.decodeSampledBitmapFromResource(getResources(), R.drawable.redpole, 10, 10);
        // The pin always uses the card's intent coordinates, with 0 for a missing extra, even when
        // the update itself takes its location from the camera.
        LatLng latLng = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        mGoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        // Returning false keeps the map's default marker-click behaviour.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        // Zoom level 10 centres the camera on the pin at roughly city scale.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
    }
}
