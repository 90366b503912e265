/*
 * Shows one update's details: text from intent extras, a status line with the days elapsed, the
 * poster's profile picture, a map marker and the update's photos. onCreate reads the extras and
 * turns the photo JSON into presigned S3 links. For each photo it appends an Images record to the
 * shared Global.update_images_array and starts a DownloadImage task, and each finished task puts a
 * rounded copy into Global.bitmapUpdate and the main image view. Tapping the main image opens
 * either a dialog of up to four slots, each filled by its own DownloadImage1 to DownloadImage4
 * task, or ViewAllImagesActivity through onClick, depending on which listener the downloads left
 * in place. onMapReady draws the map once getMapAsync delivers it.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.ImageConverter;

import Pojo.Images;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the click listener for the main image after a successful download, and as the map
 * callback for the fragment found in onCreate.
 */
public class UpdateDetailsView extends PermissionsActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Create the instances and declare the global variables
     */
    TextView name;
    TextView date;
    TextView statusView;
    TextView description;
    TextView imageCount;
    TextView address;
    CircularImageView userImage;
    ImageView updatedImage;
    Typeface typeface;
    CheckBox problemFixedChkBox;
    private GoogleMap mGoogleMap;
    /**
     * Static, so every instance of this activity shares it; onCreate reassigns it on each
     * creation.
     */
    static MapFragment mapFragment;
    ProgressBar pBar;
    /**
     * Both end up holding the same parsed array. The dialog reads imageList's length to decide how
     * many slots to show, so it stays null when no photo extra was passed.
     */
    JSONArray imageList = null;
    JSONArray imagesArray = null;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    String userImageUrl;
    Exception exception;
    ProgressBar progressBar1;
    ProgressBar progressBar2;
    ProgressBar progressBar3;
    ProgressBar progressBar4;
    String imagesJson;
    ImageView image1;
    ImageView image2;
    ImageView image3;
    ImageView image4;
    ImageView closeBtn1;
    ImageView closeBtn2;
    ImageView closeBtn3;
    ImageView closeBtn4;
    /**
     * url and thumbnailUrl are reassigned on each loop pass in onCreate, so after the loop they
     * hold the last photo's full-size and thumbnail links, which dialog slot 1 uses.
     */
    URL url;
    URL url1;
    URL url2;
    URL url3;
    URL thumbnailUrl;
    URL fullUrl1;
    URL fullUrl2;
    URL fullUrl3;
    String comment1;
    String comment2;
    String comment3;
    String comment4;
    String imageOneKey;
    String imageTwoKey;
    String imageThreeKey;
    String imageFourKey;
    File appDirectory;
    File fullappDirectory;
    String rootDirectory;
    /**
     * Status code from the intent, 0 when the extra is missing; 0 is shown as Closed.
     */
    int status;
    /**
     * Maps a status code, held as text, to its label; it is filled from the statusHashmap JSON
     * stored in shared preferences.
     */
    HashMap<String, String> statusHash;
    String dateCreated;
    SimpleDateFormat oldformat;
    SimpleDateFormat newformat;
    String displayTimestamp;
    int userid;

    /**
     * Overriding onCreate method
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_details_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //setting the font style
        typeface = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        setActionBar();
        // The TypeToken keeps the generic String-to-String types for Gson. Keys are codes as text,
        // which is why lookups use status + "".
        statusHash = new Gson().fromJson(sharedPref.getString("statusHashmap", ""), new TypeToken<HashMap<String, String>>() {
        }.getType());
        // Missing extras give 0 for both status and userid.
        status = getIntent().getIntExtra("status", 0);
       userid = getIntent().getIntExtra("userid", 0);
        dateCreated = getIntent().getStringExtra("dateCreated");
        oldformat = new SimpleDateFormat("yyyy-MM-dd");
        newformat = new SimpleDateFormat("MM/dd/yyyy");
        description = findViewById(R.id.comments);
        description.setText(getIntent().getStringExtra("description"));
        description.setMovementMethod(new ScrollingMovementMethod());
        imageCount = findViewById(R.id.imageCount);
        imageCount.setText(Global.update_images_array.size() + " Photos");
        imageCount.setVisibility(View.VISIBLE);
        updatedImage = findViewById(R.id.updateImageBtn);
        updatedImage.setEnabled(false);
        userImage = findViewById(R.id.userImage);
        address = findViewById(R.id.addressValue);
        address.setText(getIntent().getStringExtra("userAddress"));
        statusView = findViewById(R.id.status);
        name = findViewById(R.id.userName);
        name.setText(getIntent().getStringExtra("userName"));
        date = findViewById(R.id.dateTime);
        displayTimestamp = getIntent().getStringExtra("displayTimestamp");
        problemFixedChkBox = findViewById(R.id.problemFixedChkBox);
        // The box is checked only when the extra equals Yes in any letter case; a missing extra or
        // any other value leaves it unchecked.
        if (getIntent().getStringExtra("problemFixed") != null) {

            if (getIntent().getStringExtra("problemFixed").equalsIgnoreCase("Yes")) {
                problemFixedChkBox.setChecked(true);
            } else {
                problemFixedChkBox.setChecked(false);
            }
        } else {
            problemFixedChkBox.setChecked(false);
        }


        // Keeps only the date part: the text before T for ISO-style timestamps, otherwise the text
        // before the first space. A value with neither makes indexOf return -1, and substring then
        // throws.
        String displayDate = "";
        if (displayTimestamp.toString().contains("T")) {
            displayDate = displayTimestamp.substring(0, displayTimestamp.indexOf("T"));
        } else {
            displayDate = displayTimestamp.substring(0, displayTimestamp.indexOf(" "));
        }
        String currentDate = "";


        // Today is formatted with the same yyyy-MM-dd pattern, so both strings parse with one Joda
        // formatter.
        currentDate = oldformat.format(new Date()).toString();
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dateTime1 = formatter.parseDateTime(displayDate);
        DateTime dateTime2 = formatter.parseDateTime(currentDate);
        // Counts whole calendar days between the displayed date and today through LocalDate, so
        // the time of day does not matter. A date ten days back gives 10; a date in the future
        // gives a negative number.
        int days = Days.daysBetween(new LocalDate(dateTime1), new LocalDate(dateTime2)).getDays();
        try {
            // SimpleDateFormat.parse reads from the start of the text and ignores what follows, so
            // any trailing time is dropped and the date is shown as MM/dd/yyyy. On a parse error
            // the date view keeps its layout text.
            String correctDateFormat = newformat.format(oldformat.parse(displayTimestamp));
            date.setText(correctDateFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A status of -99 leaves the status view as laid out, and 0 shows Closed. Any other code
        // shows its label directly followed by the day count, " days since " and dateCreated
        // reformatted to MM/dd/yyyy, for example label, then 10, then the created date.
        if (status != -99) {

            if (status == 0) {
                statusView.setText("Closed");
            } else {

                try {
                    String correctDateFormat = newformat.format(oldformat.parse(dateCreated));
                    statusView.setText(statusHash.get(status + "") + days + " days since " + correctDateFormat);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        }
        // The profile thumbnail is the PNG named after the user id in the bucket stored under
        // profilePicThumbnailsBucket. noFade shows it without Picasso's fade-in.
        Picasso.with(this)
                .load(Global.endpoint("https://s3.amazonaws.com/" + sharedPref.getString("profilePicThumbnailsBucket", "") + "/" + getIntent().getIntExtra("userid", 0) + ".png"))
                .noFade()
                .into(userImage);
        pBar = findViewById(R.id.progress);


        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        imageCount.setTypeface(typeface);
        // Extra imageOne11 carries the photos as a JSON array of objects, each read for its
        // original and comments fields.
        if (getIntent().getStringExtra("imageOne11") != null) {
            imagesJson = getIntent().getStringExtra("imageOne11").trim();
            try {
                imagesArray = new JSONArray(imagesJson);
                // The photo slots that the main image's dialog shows.
                imageList = imagesArray;
                // Each pass handles one photo. The link expiry is recomputed on each pass as 24
                // hours from now.
                for (int j = 0; j < imagesArray.length(); j++) {

                    Calendar expires = Calendar.getInstance();
                    expires.add(Calendar.HOUR, 24);
                    Date time = expires.getTime();
                    if (Global.isNetworkAvailable(UpdateDetailsView.this)) {
                        // The S3 key is the text after the last slash of original, so a value
                        // ending in /photo.jpg gives photo.jpg.
                        String imgURL = imagesArray.getJSONObject(j).getString("original").substring(imagesArray.getJSONObject(j).getString("original").lastIndexOf("/") + 1);
                        // The same key is signed twice: once under the account folder of the main
                        // bucket, and once under the same folder of the bucket whose name adds
                        // -thumbnails.
                        url = Global.s3.generatePresignedUrl(sharedPref.getString("s3Bucket", "") + "/" + sharedPref.getString("accountKey", ""), imgURL, time);
                        thumbnailUrl = Global.s3.generatePresignedUrl(sharedPref.getString("s3Bucket", "") + "-thumbnails/" + sharedPref.getString("accountKey", ""), imgURL, time);
                        pBar.setVisibility(View.VISIBLE);
                        // The record is appended rather than replaced, so the shared list grows by
                        // one per photo and the count label is refreshed to match.
                        Global.update_images_array.add(new Images(imgURL, imagesArray.getJSONObject(j).getString("original"), thumbnailUrl.toString(), "old", false, imagesArray.getJSONObject(j).getString("comments").toString(), url.toString(), "Technician", 0.0, 0.0));
                        imageCount.setText(Global.update_images_array.size() + " Photos");
                        // Downloads the full-size link stored at index j of the shared list into
                        // the main image.
                        new DownloadImage().execute(Global.update_images_array.get(j).getImagePresignedUrl());
                    } else {
                        pBar.setVisibility(View.GONE);
                        updatedImage.setEnabled(false);
                        updatedImage.setClickable(false);
                        updatedImage.setImageResource(R.mipmap.defaultimage);
                        imageCount.setText(Global.update_images_array.size() + " Photos");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without the photo extra, the main image gets the same default picture and stays
            // unclickable; the label shows whatever the shared list already holds.
            pBar.setVisibility(View.GONE);
            updatedImage.setEnabled(false);
            updatedImage.setClickable(false);
            updatedImage.setImageResource(R.mipmap.defaultimage);
            imageCount.setText(Global.update_images_array.size() + " Photos");
        }


        // Loading map
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.updateMap);
        // getMapAsync later calls onMapReady on this activity with the ready map.
        mapFragment.getMapAsync(this);

        userImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Full-size profile picture from the bucket stored under profilePicBucket, sent
                // with the address and the already reformatted date text.
                userImageUrl = Global.endpoint("https://s3.amazonaws.com/" + sharedPref.getString("profilePicBucket", "") + "/" + getIntent().getIntExtra("userid", 0) + ".png");
                intent.setClass(UpdateDetailsView.this, MultipleImagesActivity.class);
                intent.putExtra("url", userImageUrl.toString());
                intent.putExtra("userAddress", address.getText().toString());
                intent.putExtra("displayTimestamp", date.getText().toString());
                startActivity(intent);

            }
        });

        // The view starts disabled. A DownloadImage task that gets no bitmap enables it with this
        // listener still set, while one that succeeds replaces it with the activity's onClick.
        updatedImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(UpdateDetailsView.this);
                LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Each tap inflates a fresh chk layout and reassigns the slot fields, so those
                // fields always point at the newest dialog's views.
                final View textEntryView = LayoutInflater.from(UpdateDetailsView.this).inflate(R.layout.chk, null);
                progressBar1 = textEntryView.findViewById(R.id.progressBar1);
                progressBar2 = textEntryView.findViewById(R.id.progressBar2);
                progressBar3 = textEntryView.findViewById(R.id.progressBar3);
                progressBar4 = textEntryView.findViewById(R.id.progressBar4);
                image1 = textEntryView.findViewById(R.id.image1);
                image1.setImageResource(R.mipmap.defaultimage);
                closeBtn1 = textEntryView.findViewById(R.id.closeBtn1);
                image2 = textEntryView.findViewById(R.id.image2);
                image2.setImageResource(R.mipmap.defaultimage);
                closeBtn2 = textEntryView.findViewById(R.id.closeBtn2);
                image3 = textEntryView.findViewById(R.id.image3);
                image3.setImageResource(R.mipmap.defaultimage);
                closeBtn3 = textEntryView.findViewById(R.id.closeBtn3);
                image4 = textEntryView.findViewById(R.id.image4);
                image4.setImageResource(R.mipmap.defaultimage);
                closeBtn4 = textEntryView.findViewById(R.id.closeBtn4);


                // Slot 1 opens the full-size link of the last photo read in onCreate, with
                // comment1 and the timestamp formatted by Global.formatedDate.
                image1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(UpdateDetailsView.this, MultipleImagesActivity.class);
                        intent.putExtra("url", url.toString());
                        intent.putExtra("userAddress", address.getText().toString());
                        intent.putExtra("comments", comment1);
                        intent.putExtra("displayTimestamp", Global.formatedDate(getIntent().getStringExtra("displayTimestamp")));
                        startActivity(intent);

                    }
                });
                // Slots 2 to 4 follow the same pattern, passing fullUrl1 to fullUrl3 and comment2
                // to comment4.
                image2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(UpdateDetailsView.this, MultipleImagesActivity.class);
                        intent.putExtra("url", fullUrl1.toString());
                        intent.putExtra("userAddress", address.getText().toString());
                        intent.putExtra("comments", comment2);
                        intent.putExtra("displayTimestamp", Global.formatedDate(getIntent().getStringExtra("displayTimestamp")));
                        startActivity(intent);
                    }

                });
                image3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(UpdateDetailsView.this, MultipleImagesActivity.class);
                        intent.putExtra("url", fullUrl2.toString());
                        intent.putExtra("userAddress", address.getText().toString());
                        intent.putExtra("comments", comment3);
                        intent.putExtra("displayTimestamp", Global.formatedDate(getIntent().getStringExtra("displayTimestamp")));
                        startActivity(intent);
                    }
                });

                image4.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(UpdateDetailsView.this, MultipleImagesActivity.class);
                        intent.putExtra("url", fullUrl3.toString());
                        intent.putExtra("userAddress", address.getText().toString());
                        intent.putExtra("comments", comment4);
                        intent.putExtra("displayTimestamp", Global.formatedDate(getIntent().getStringExtra("displayTimestamp")));
                        startActivity(intent);
                    }
                });
                // For 1 to 4 photos, the number of visible slots equals the photo count; each slot
                // shows a spinner and starts a download when its link is set. Any other length,
                // including 0, leaves all four slots visible with the default picture and no
                // download.
                if (imageList.length() == 1) {
                    if (thumbnailUrl != null) {
                        new DownloadImage1().execute(thumbnailUrl.toString());
                    }
                    progressBar1.setVisibility(View.VISIBLE);
                    image2.setVisibility(View.GONE);
                    image3.setVisibility(View.GONE);
                    image4.setVisibility(View.GONE);
                }
                if (imageList.length() == 2) {
                    if (thumbnailUrl != null) {
                        new DownloadImage1().execute(thumbnailUrl.toString());
                    }
                    if (url1 != null) {
                        new DownloadImage2().execute(url1.toString());
                    }
                    progressBar1.setVisibility(View.VISIBLE);
                    progressBar2.setVisibility(View.VISIBLE);
                    image3.setVisibility(View.GONE);
                    image4.setVisibility(View.GONE);
                }

                if (imageList.length() == 3) {
                    if (thumbnailUrl != null) {
                        new DownloadImage1().execute(thumbnailUrl.toString());
                    }
                    if (url1 != null) {
                        new DownloadImage2().execute(url1.toString());
                    }
                    if (url2 != null) {
                        new DownloadImage3().execute(url2.toString());
                    }
                    progressBar1.setVisibility(View.VISIBLE);
                    progressBar2.setVisibility(View.VISIBLE);
                    progressBar3.setVisibility(View.VISIBLE);
                    image4.setVisibility(View.GONE);
                }
                if (imageList.length() == 4) {
                    if (thumbnailUrl != null) {
                        new DownloadImage1().execute(thumbnailUrl.toString());
                    }
                    if (url1 != null) {
                        new DownloadImage2().execute(url1.toString());
                    }
                    if (url2 != null) {
                        new DownloadImage3().execute(url2.toString());
                    }
                    if (url3 != null) {
                        new DownloadImage4().execute(url3.toString());
                    }
                    progressBar1.setVisibility(View.VISIBLE);
                    progressBar2.setVisibility(View.VISIBLE);
                    progressBar3.setVisibility(View.VISIBLE);
                    progressBar4.setVisibility(View.VISIBLE);
                }
                // The dialog has no buttons; it only presents the inflated slot layout.
                builder.setView(textEntryView);
                builder.show();

            }
        });


    }


    /**
     * Method for initialising the view in action bar
     */
    public void setActionBar() {
        // Replaces the action bar title with the custom_titlebar layout, styled with the typeface
        // loaded in onCreate.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        ActionBar mActionBar = getActionBar();
        TextView text = mCustomView.findViewById(R.id.title);
        text.setText("Update Details");
        text.setTextSize(16);
        text.setTypeface(typeface);
        Button saveBtn = mCustomView.findViewById(R.id.nextBtn);
        // The custom bar's button is relabelled but kept invisible, so only the title text is
        // seen.
        saveBtn.setText("Submit");
        saveBtn.setVisibility(View.INVISIBLE);
        // Home and the default title are switched off so the custom view alone fills the bar.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
    }

    @Override
    public void onClick(View v) {
        // Reached only after a DownloadImage task has set this activity as the main image's
        // listener.
        if (v.getId() == R.id.updateImageBtn) {
            SimpleDateFormat df = new SimpleDateFormat("HHmmss");
            // Both branches open ViewAllImagesActivity in view-only mode with the workupdateimage
            // marker and set UpdateCardActivity.updateImage first. The second branch covers a null
            // Global.bitmapUpdate while the shared list is non-empty; when both are empty nothing
            // happens.
            if (Global.bitmapUpdate != null) {
                Intent intent = new Intent(UpdateDetailsView.this, ViewAllImagesActivity.class);
                UpdateCardActivity.updateImage = true;
                intent.putExtra("isEditActive", false);
                intent.putExtra("cardimage", "");
                intent.putExtra("workupdateimage", "workupdateimage");
                startActivity(intent);
            } else {
                if (Global.update_images_array.size() != 0) {
                    UpdateCardActivity.updateImage = true;
                    Intent intent = new Intent(UpdateDetailsView.this, ViewAllImagesActivity.class);
                    intent.putExtra("isEditActive", false);
                    intent.putExtra("cardimage", "");
                    intent.putExtra("workupdateimage", "workupdateimage");
                    startActivity(intent);
                }

            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The marker bitmap is decoded from redpole, sampled for a 10 by 10 request to keep it
        // small.
        Bitmap b = Global.decodeSampledBitmapFromResource(this.getResources(), R.drawable.redpole, 10, 10);

        // Missing coordinates default to latitude 0 and longitude 0.
        LatLng location = new LatLng(getIntent()
                .getDoubleExtra("latitude", 0), getIntent().getDoubleExtra(
                "longitude", 0));
        mGoogleMap.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromBitmap(b)));
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default handling of marker taps.
                return false;
            }
        });
        // Centers the camera on the marker at zoom level 10 without animation.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10f));
    }


    /**
     * Inner class extending AsyncTask for downloading images
     * from server
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the main thread. It opens the link and decodes the stream, and returns null
            // on any exception or undecodable data, which onPostExecute treats as a failure.
            String imageURL = params[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                ImageConverter imgConverter = new ImageConverter();

                // Each successful task overwrites the shared rounded bitmap and the main image, so
                // with several photos the one shown is whichever task finishes last. The bitmap
                // and 50 are passed to getRoundedCornerBitmap.
                Global.bitmapUpdate = imgConverter.getRoundedCornerBitmap(result, 50);
                updatedImage.setImageBitmap(Global.bitmapUpdate);
                pBar.setVisibility(View.GONE);
                updatedImage.setEnabled(true);
                // From here on, a tap on the main image goes to onClick instead of the dialog
                // listener.
                updatedImage.setOnClickListener(UpdateDetailsView.this);
            } else {
                // On failure the view is still enabled, keeping whichever listener it already had,
                // and the spinner is hidden.
                updatedImage.setEnabled(true);
                pBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Fills dialog slot 1 from a link. DownloadImage2 to DownloadImage4 do the same for slots 2 to
     * 4, each touching only its own image and progress bar fields.
     */
    private class DownloadImage1 extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageURL = params[0];
            Bitmap bitmap = null;
            try {
                // Same background download as DownloadImage: any exception or undecodable data
                // yields null.
                InputStream in = new java.net.URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // Writes to the current image1 field, so a task that finishes after a newer dialog
                // was opened fills that newer dialog's slot.
                image1.setImageBitmap(result);
                progressBar1.setVisibility(View.GONE);
                image1.setEnabled(true);
            } else {
                progressBar1.setVisibility(View.GONE);
                // A failed slot keeps its default picture; a short toast reports the missing
                // image.
                Toast.makeText(UpdateDetailsView.this, "Image not found", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Download task for dialog slot 2, using image2 and progressBar2.
     */
    private class DownloadImage2 extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageURL = params[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On success the slot shows the bitmap and hides its spinner; on failure only the
            // spinner is hidden and a toast appears.
            if (result != null) {
                image2.setImageBitmap(result);
                progressBar2.setVisibility(View.GONE);
                image2.setEnabled(true);
            } else {
                progressBar2.setVisibility(View.GONE);
                Toast.makeText(UpdateDetailsView.this, "Image not found", Toast.LENGTH_SHORT).show();
            }
        }


    }


    /**
     * Download task for dialog slot 3, using image3 and progressBar3.
     */
    private class DownloadImage3 extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageURL = params[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Same success and failure handling as the other slots, applied to slot 3's fields.
            if (result != null) {
                image3.setImageBitmap(result);
                progressBar3.setVisibility(View.GONE);
                image3.setEnabled(true);
            } else {
                progressBar3.setVisibility(View.GONE);
                Toast.makeText(UpdateDetailsView.this, "Image not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Download task for dialog slot 4, using image4 and progressBar4.
     */
    private class DownloadImage4 extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageURL = params[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Same success and failure handling as the other slots, applied to slot 4's fields.
            if (result != null) {
                image4.setImageBitmap(result);
                progressBar4.setVisibility(View.GONE);
                image4.setEnabled(true);
            } else {
                progressBar4.setVisibility(View.GONE);
                Toast.makeText(UpdateDetailsView.this, "Image not found", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
