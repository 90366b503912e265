/*
 * Shows the captured or picked photo so the user can add a comment, then either goes back to the
 * camera screen or files the photo into one of two shared image lists in Global and moves on to
 * FingerPaint. Static flags left by AndroidCameraApi choose the path. mImageWorkUpdateCheck picks
 * update_images_array or assets_images_array, and fromGallery picks the image's own coordinates
 * over the device fix from GPSTracker. Reverse-geocoding requests run through downloadUrl on
 * background AsyncTasks, and their onPostExecute writes the address fields into Global.
 * AndroidCameraApi.thumbnailURL1 must be set before the keep button is pressed.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import Pojo.Images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShowPictureTakenActivity extends AppCompatActivity {

    ImageView photoView;
    EditText comments;
    public static int count = 1;
    Typeface typeFace;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Replaced by a new tracker on every fetchLocation call and read nowhere else.
     */
    GPSTracker gps;
    static String commentsOne;
    static String commentsTwo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_picture_taken);
        // Portrait is requested before any view work, so the comment box is always laid out in one
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(),"AvenirLTStd-Book.otf");
        // The same preference file supplies the user's profile values when the photo is kept.
        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // setActionBar uses typeFace for the title, so the font must be loaded before this call.
        setActionBar();
        photoView = findViewById(R.id.photoView);
        comments = findViewById(R.id.comments);

        // The same static flag later chooses update_images_array over assets_images_array, so the
        // preview bitmap and the target list always follow one flag.
        if (AndroidCameraApi.mImageWorkUpdateCheck == true){
            photoView.setImageBitmap(Global.bitmapUpdate);
        }  else {
            photoView.setImageBitmap(Global.bitmapOne);
        }

        // The current address is looked up only with a known device position and a network. The
        // result lands in Global.currentAddressString asynchronously, after onCreate has returned.
        if (Global.currentLocation != null && Global.isNetworkAvailable(ShowPictureTakenActivity.this)) {
            String url = Global.endpoint("https://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" +
                    Global.currentLocation.getLatitude() + "," + Global.currentLocation.getLongitude() +
                    "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY");
            DownloadTaskCurrent downloadTask = new DownloadTaskCurrent();
            // execute runs doInBackground off the main thread and onPostExecute back on it, so the
            // network call does not block onCreate.
            downloadTask.execute(url);
        }

    }

    /**
     * Replaces the action bar title with the custom_titlebar layout and hides that layout's
     * button, because this screen moves on through its own keep button instead.
     */
    public void setActionBar(){
        ActionBar actionBar;

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        // getSupportActionBar belongs to the AppCompat base class, so the support ActionBar is
        // used here.
        actionBar = getSupportActionBar();
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText("Add comments and use");
        mTitleTextView.setTypeface(typeFace);

        Button nextBtn = mCustomView.findViewById(R.id.nextBtn);
        nextBtn.setTypeface(typeFace);
        nextBtn.setVisibility(View.INVISIBLE);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(mCustomView);
    }

    /**
     * Handles the discardPhoto and keepPhoto buttons; any other view id falls through the switch
     * with no effect.
     */
    public void buttonOnClick(View v) {

        switch (v.getId()) {

            // Discard starts the camera screen afresh and finishes this one, so the photo never
            // reaches either Global list.
            case R.id.discardPhoto:
                Intent intent = new Intent();
                intent.setClass(ShowPictureTakenActivity.this, AndroidCameraApi.class);
                startActivity(intent);
                finish();

                break;

            case R.id.keepPhoto:

                File file = new File(AndroidCameraApi.thumbnailURL1.getPath());
                // Profile values come from the preference file opened in onCreate, and a missing
                // key reads as an empty string.
                String userName = sharedPref.getString("emailAddress", "");
                String first_Name = sharedPref.getString("firstName", "");
                String last_Name = sharedPref.getString("lastName", "");
                String phone = sharedPref.getString("phoneNumber", "");
                String userType = "Technician";
                Integer  userId = Integer.valueOf(sharedPref.getString("userID", ""));

                try {

                    // The device fix is fetched before branching, even on the gallery path, which
                    // uses only the image's own coordinates.
                    Location location = fetchLocation();
                    if (AndroidCameraApi.mImageWorkUpdateCheck == true) {
                        if (AndroidCameraApi.fromGallery){
                            // A gallery latitude of exactly 0.0 counts as having no coordinates,
                            // and the asset position in Global then keeps its earlier value. The
                            // geocode request and the Images record still use the 0.0 values.
                            if (AndroidCameraApi.imgLat != 0.0){
                                Global.addAssetLatitude = AndroidCameraApi.imgLat;
                                Global.addAssetLongitude = AndroidCameraApi.imgLng;
                            }
                            // The image's coordinates are sent whether or not they were copied
                            // into Global above.
                            String url = Global.endpoint("https://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" +
                                    AndroidCameraApi.imgLat + "," + AndroidCameraApi.imgLng +
                                    "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY");
                            // DownloadTask fills Global.addressString and the street, city, state,
                            // country and zip fields from the reply.
                            DownloadTask downloadTask = new DownloadTask();
                            downloadTask.execute(url);

                            // The comment text is read at click time. The thumbnail URL string is
                            // passed three times, and userType is always Technician.
                            Global.update_images_array.add(new Images(AndroidCameraApi.thumbnailURL1.getName(),
                                    AndroidCameraApi.thumbnailURL1.toString(), AndroidCameraApi.thumbnailURL1.toString(),
                                    "new", false, comments.getText().toString(), AndroidCameraApi.thumbnailURL1.toString(), userType,
                                    AndroidCameraApi.imgLat,AndroidCameraApi.imgLng));
                        } else {
                            // Camera path: with a device fix, that fix is both the asset position
                            // in Global and the coordinates stored with the photo.
                            if (location != null){

                                Global.addAssetLatitude = location.getLatitude();
                                Global.addAssetLongitude = location.getLongitude();

                                String url = Global.endpoint("https://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" +
                                        Global.addAssetLatitude + "," + Global.addAssetLongitude +
                                        "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY");
                                DownloadTask downloadTask = new DownloadTask();
                                downloadTask.execute(url);


                                Global.update_images_array.add(new Images(AndroidCameraApi.thumbnailURL1.getName(),
                                        AndroidCameraApi.thumbnailURL1.toString(), AndroidCameraApi.thumbnailURL1.toString(),
                                        "new", false, comments.getText().toString(), AndroidCameraApi.thumbnailURL1.toString(), userType,
                                        location.getLatitude(),location.getLongitude()));
                            } else{
                                // Without a fix the position becomes 0.0, 0.0 and no geocode
                                // request is sent, so the address fields in Global keep whatever
                                // an earlier lookup left.
                                Global.addAssetLatitude = 0.0;
                                Global.addAssetLongitude = 0.0;

                                Global.update_images_array.add(new Images(AndroidCameraApi.thumbnailURL1.getName(),
                                        AndroidCameraApi.thumbnailURL1.toString(), AndroidCameraApi.thumbnailURL1.toString(),
                                        "new", false, comments.getText().toString(), AndroidCameraApi.thumbnailURL1.toString(), userType,
                                        0.0,0.0));
                            }
                        }

                    } else {

                        // The same four cases as above follow, but the records go to
                        // assets_images_array instead.
                        if (AndroidCameraApi.fromGallery){

                            if (AndroidCameraApi.imgLat != 0.0){

                                Global.addAssetLatitude = AndroidCameraApi.imgLat;
                                Global.addAssetLongitude = AndroidCameraApi.imgLng;


                            }
                            String url = Global.endpoint("https://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" +
                                    AndroidCameraApi.imgLat + "," + AndroidCameraApi.imgLng +
                                    "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY");
                            DownloadTask downloadTask = new DownloadTask();
                            downloadTask.execute(url);

                            // The record is added at once, while the address lookup for it may
                            // still be running.
                            Global.assets_images_array.add(new Images(AndroidCameraApi.thumbnailURL1.getName(),
                                    AndroidCameraApi.thumbnailURL1.toString(), AndroidCameraApi.thumbnailURL1.toString(),
                                    "new", false, comments.getText().toString(), AndroidCameraApi.thumbnailURL1.toString(), userType,
                                    AndroidCameraApi.imgLat,AndroidCameraApi.imgLng));
                        } else {
                            if (location != null){

                                Global.addAssetLatitude = location.getLatitude();
                                Global.addAssetLongitude = location.getLongitude();

                                String url = Global.endpoint("https://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" +
                                        Global.addAssetLatitude + "," + Global.addAssetLongitude +
                                        "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY");
                                DownloadTask downloadTask = new DownloadTask();
                                downloadTask.execute(url);

                                Global.assets_images_array.add(new Images(AndroidCameraApi.thumbnailURL1.getName(),
                                        AndroidCameraApi.thumbnailURL1.toString(), AndroidCameraApi.thumbnailURL1.toString(),
                                        "new", false, comments.getText().toString(), AndroidCameraApi.thumbnailURL1.toString(), userType,
                                        location.getLatitude(),location.getLongitude()));
                            } else {
                                Global.addAssetLatitude = 0.0;
                                Global.addAssetLongitude = 0.0;

                                Global.assets_images_array.add(new Images(AndroidCameraApi.thumbnailURL1.getName(),
                                        AndroidCameraApi.thumbnailURL1.toString(), AndroidCameraApi.thumbnailURL1.toString(),
                                        "new", false, comments.getText().toString(), AndroidCameraApi.thumbnailURL1.toString(), userType,
                                        0.0,0.0));
                            }
                        }
                    }

                    // FingerPaint receives the photo's URI string under the key bitmapshow. This
                    // activity then finishes, so back does not return to the comment screen.
                    Intent intent2 = new Intent();
                    intent2.setClass(this, FingerPaint.class);
                    intent2.putExtra("bitmapshow",AndroidCameraApi.thumbnailURL1.toString());
                    startActivity(intent2);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }



    /**
     * Reverse-geocodes the device position from onCreate and keeps only the first result's
     * formatted_address, in Global.currentAddressString.
     */
    private class DownloadTaskCurrent extends AsyncTask<String, Integer, String> {
        /**
         * Stays null if downloadUrl throws; downloadUrl itself returns an empty string when the
         * request fails.
         */
        String data = null;

        @Override
        protected String doInBackground(String... url) {
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }

            return data;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // A null or empty reply makes the JSONObject constructor throw, and an empty
                // results array makes getJSONObject(0) throw. Both land in the catch and leave
                // currentAddressString unchanged.
                JSONObject jsonObject = new JSONObject(result);
                String address = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                if (address != null) {
                    Global.currentAddressString = address;
                } else {
                    Global.currentAddressString = "";
                }
            } catch (Exception e) {
                Log.i("iRestore", "onPostExecute" + e);
            }

        }

    }

    // Reverse-geocodes the coordinates and stores the address parts in Global.
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Holds the downloaded body, or stays null if downloadUrl throws.
         */
        String data = null;

        @Override
        protected String doInBackground(String... url) {
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only results[0] is read; later results are ignored.
                String address = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                if (address != null) {
                    Global.addressString = address;
                } else {
                    Global.addressString = "";
                }

                // An empty address_components list clears every address field in Global. Otherwise
                // each component is matched on the first entry of its types array only.
                int jsonArrayLength = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").length();

                if (jsonArrayLength != 0) {
                    // Example: a component with types ["locality", "political"] sets Global.city
                    // from its long_name, but one listing ["political", "locality"] matches
                    // nothing. A field with no matching component keeps its earlier value.
                    for (int i = 0; i < jsonArrayLength; i++) {
                        if (jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("street_number")) {
                            // Street number and street take short_name; city and zip take
                            // long_name; state and country store both forms.
                            Global.streetNumber = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("short_name");

                        }

                        if (jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("route")) {
                            Global.street = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("short_name");

                        }


                        if (jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("locality")) {
                            Global.city = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");

                        }

                        if (jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i)
                                .getJSONArray("types").get(0).toString().equalsIgnoreCase("administrative_area_level_1")) {
                            // For example, one component can fill both Global.state from long_name
                            // and Global.stateAbbr from short_name.
                            String state = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            String stateAbbr = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("short_name");

                            Global.state = state;
                            Global.stateAbbr = stateAbbr;
                        }

                        if (jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i)
                                .getJSONArray("types").get(0).toString().equalsIgnoreCase("country")) {
                            String country = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            String countryAbbr = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("short_name");

                            Global.country = country;
                            Global.countryAbbr = countryAbbr;
                        }

                        if (jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString().equalsIgnoreCase("postal_code")) {
                            Global.zipCode = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getString("long_name");

                        }
                    }


                } else {
                    // The empty-string reset runs only when results[0] has no components, not when
                    // the request fails.
                    Global.addressString = "";
                    Global.streetNumber = "";
                    Global.street = "";
                    Global.city = "";
                    Global.state = "";
                    Global.stateAbbr = "";
                    Global.country = "";
                    Global.countryAbbr = "";
                    Global.zipCode = "";

                }
                // Closes the activity once the address is stored. If parsing throws first, this
                // call is skipped.
                finish();
            } catch (Exception e) {
                Log.i("iRestore", "onPostExecute" + e);
            }

        }
    }

    /**
     * Performs a plain GET and joins the response lines without separators, which JSON parsing
     * tolerates. Any failure from URL parsing to reading is logged and gives an empty string, so
     * only the close in finally can throw IOException out. Called from doInBackground, so it runs
     * off the main thread.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {

            Log.i("Exception url", e.toString());
        } finally {
            // The stream and the connection are released on success and on failure alike.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Builds a new GPSTracker on each call and returns its current location. Callers treat that
     * location as possibly null.
     */
    public Location fetchLocation() {
        Location location;
        gps = new GPSTracker(ShowPictureTakenActivity.this);
        location = gps.getLocation();
        gps.canGetLocation();
        return location;
    }

}
