/*
 * Shows a grid of thumbnails for the photos in one of two shared lists in Global. The update list
 * is used when UpdateCardActivity.updateImage is set, and the asset list otherwise. Tapping a
 * photo opens MultipleImagesActivity with that photo's full URL, date and comments. In edit mode,
 * an add button opens the camera screen, and a long-press deletes a photo from both the grid list
 * and the shared list. After a delete, the shared location and address state are rebuilt from the
 * last remaining photo: DownloadTask fetches the reverse-geocode through downloadUrl off the main
 * thread and parses the JSON into Global's address fields. The grid list and the shared list must
 * stay index-aligned, because click and delete handlers apply the grid position to the shared
 * list.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.ExpandableHeightGridView;
import CustomUI.GridViewAdapterCamera;

import Pojo.GridItemCamera;
import Pojo.Images;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class ViewAllImagesActivity extends Activity implements
        View.OnClickListener {
    /**
     * Grid holding one thumbnail per entry of mGridData_jobs.
     */
    private ExpandableHeightGridView mGridView_jobs;
    private GridViewAdapterCamera mGridAdapter;
    Typeface typeFace;
    /**
     * Adapter data: entry i mirrors entry i of the active shared Images list, and both item
     * handlers depend on that alignment.
     */
    private ArrayList<GridItemCamera> mGridData_jobs;
    TextView typeTitle;
    TextView defeciencyTitle;
    TextView inspectionsTitle;
    ImageView addBtn;
    /**
     * Comes from the "isEditActive" extra. When false, the grid is read-only, with no add button
     * and no long-press delete.
     */
    boolean inEditMode = false;
    int defSize = 0;
    int insSize = 0;
    /**
     * Written only by the long-press handler: it holds the shared list's count before a removal,
     * or 0 once the list is emptied.
     */
    int size = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before the first onResume runs, so a flag left set by an earlier camera round
        // cannot append a stale thumbnail to this new grid.
        FingerPaint.added = false;
        setContentView(R.layout.activity_view_all_images);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        inEditMode = getIntent().getBooleanExtra("isEditActive", false);
        addBtn = findViewById(R.id.add);
        mGridView_jobs = findViewById(R.id.grid);
        mGridData_jobs = new ArrayList<>();
        mGridView_jobs.setExpanded(true);
        // Picks which shared list to mirror. Each loop maps one Images entry to one grid item in
        // the same order, which creates the index alignment.
        if (!UpdateCardActivity.updateImage) {
            for (int i = 0; i < Global.assets_images_array.size(); i++) {
                GridItemCamera items = new GridItemCamera();
                // The type match ignores case, so "new" or "NEW" both show getImageUrl(). Every
                // other type shows getImagePresignedUrl().
                if (Global.assets_images_array.get(i).getType().equalsIgnoreCase("new")) {
                    items.setImage(Global.assets_images_array.get(i).getImageUrl());
                } else {
                    items.setImage(Global.assets_images_array.get(i).getImagePresignedUrl());
                }
                mGridData_jobs.add(items);
            }
        } else {
            for (int i = 0; i < Global.update_images_array.size(); i++) {
                GridItemCamera items = new GridItemCamera();
                if (Global.update_images_array.get(i).getType().equalsIgnoreCase("new")) {
                    items.setImage(Global.update_images_array.get(i).getImageUrl());
                } else {
                    items.setImage(Global.update_images_array.get(i).getImagePresignedUrl());
                }
                mGridData_jobs.add(items);
            }
        }
        // The handlers below change mGridData_jobs and then call notifyDataSetChanged so the grid
        // redraws.
        mGridAdapter = new GridViewAdapterCamera(ViewAllImagesActivity.this,
                R.layout.grid_single_camera, mGridData_jobs);
        mGridView_jobs.setAdapter(mGridAdapter);
        // Outside edit mode no long-press listener is registered, so photos cannot be deleted from
        // this screen.
        if (!inEditMode) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
            addBtn.setOnClickListener(this);
            mGridView_jobs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, final int position, long id) {
                    // The same position is removed from the grid list and then from the shared
                    // list, so both shrink by one and stay aligned. Example: with three photos,
                    // deleting position 1 moves the former position 2 to index 1 in both lists.
                    mGridData_jobs.remove(position);
                    // The photos this grid shows: a work update's or a new card's.
                    ArrayList<Images> images = UpdateCardActivity.updateImage ? Global.update_images_array : Global.assets_images_array;
                    size = images.size();
                    images.remove(position);
                    // Removing the last image also drops the first bitmap and all
                    // location data, so nothing from the deleted images stays behind.
                    if (images.size() == 0) {
                        Global.bitmapOne = null;
                        size = 0;
                        Global.addressString = "";
                        Global.streetNumber = "";
                        Global.street = "";
                        Global.city = "";
                        Global.state = "";
                        Global.stateAbbr = "";
                        Global.country = "";
                        Global.countryAbbr = "";
                        Global.zipCode = "";
                        AndroidCameraApi.imgLat = 0.0;
                        AndroidCameraApi.imgLng = 0.0;
                        Global.addAssetLatitude = 0.0;
                        Global.addAssetLongitude = 0.0;
                    }
                    // Both branches clear the address first. A non-empty list then takes the
                    // coordinates of the last remaining image and starts its reverse-geocode.
                    // DownloadTask fills the address fields later, on completion.
                    if (images.size() != 0) {
                        Global.addressString = "";
                        Global.streetNumber = "";
                        Global.street = "";
                        Global.city = "";
                        Global.state = "";
                        Global.stateAbbr = "";
                        Global.country = "";
                        Global.countryAbbr = "";
                        Global.zipCode = "";
                        AndroidCameraApi.imgLat = 0.0;
                        AndroidCameraApi.imgLng = 0.0;
                        // Example: deleting position 2 from [A, B, C] leaves [A, B], so the asset
                        // coordinates become B's latitude and longitude.
                        Images last = images.get(images.size() - 1);
                        Global.addAssetLatitude = last.getLattitude();
                        Global.addAssetLongitude = last.getLongitude();
                        // Re-geocode the address from the location of the last remaining image
                        String urlString = Global.endpoint("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + last.getLattitude() + "," +
                                last.getLongitude() + "&sensor=false&key=YOUR_GOOGLE_API_KEY");
                        // The request runs off the UI thread, so the address fields stay empty
                        // until onPostExecute fills them. The handler then returns true to consume
                        // the long-press, which stops the item click from firing as well.
                        new DownloadTask().execute(urlString);
                    } else {
                        Global.addressString = "";
                        Global.streetNumber = "";
                        Global.street = "";
                        Global.city = "";
                        Global.state = "";
                        Global.stateAbbr = "";
                        Global.country = "";
                        Global.countryAbbr = "";
                        Global.zipCode = "";
                        AndroidCameraApi.imgLat = 0.0;
                        AndroidCameraApi.imgLng = 0.0;
                        Global.addAssetLatitude = 0.0;
                        Global.addAssetLongitude = 0.0;
                    }
                    mGridAdapter.notifyDataSetChanged();
                    return true;
                }
            });
        }
        // Runs in every mode. The tapped grid position indexes the shared list directly, which is
        // only correct while the two lists are aligned.
        mGridView_jobs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                if (!UpdateCardActivity.updateImage) {
                    // Cleared before opening the viewer, so coming back here appends nothing
                    // unless something else sets the flag in between.
                    FingerPaint.added = false;
                    Intent intent = new Intent(ViewAllImagesActivity.this, MultipleImagesActivity.class);
                    intent.putExtra("url", Global.assets_images_array.get(position).getFullImageUrl());
                    intent.putExtra("displayTimestamp", Global.assets_images_array.get(position).getDate());
                    intent.putExtra("comments", Global.assets_images_array.get(position).getComments());
                    startActivity(intent);
                } else {
                    FingerPaint.added = false;
                    Intent intent = new Intent(ViewAllImagesActivity.this, MultipleImagesActivity.class);
                    intent.putExtra("url", Global.update_images_array.get(position).getFullImageUrl());
                    intent.putExtra("displayTimestamp", Global.update_images_array.get(position).getDate());
                    intent.putExtra("comments", Global.update_images_array.get(position).getComments());
                    startActivity(intent);
                }
            }
        });
        setActionBar();
    }

    @Override
    public void onClick(View v) {
        // This listener is registered only on the add button, and only in edit mode.
        if (v.getId() == R.id.add) {
            Intent intent = new Intent(ViewAllImagesActivity.this, AndroidCameraApi.class);
            // The camera screen files the new photo in the list this grid shows.
            intent.putExtra("cardimage", UpdateCardActivity.updateImage ? "" : "cardimage");
            intent.putExtra("workupdateimage", UpdateCardActivity.updateImage ? "workupdateimage" : "");
            startActivity(intent);
            // This screen closes right after the camera screen starts, instead of waiting for a
            // result.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A set flag means one new thumbnail, read from AndroidCameraApi.thumbnailURL1, is
        // appended at the end of the grid. Resetting the flag afterward limits this to one append
        // per time it is set.
        if (FingerPaint.added) {
            GridItemCamera items = new GridItemCamera();
            items.setImage(AndroidCameraApi.thumbnailURL1.toString());
            mGridData_jobs.add(mGridData_jobs.size(), items);
            mGridAdapter.notifyDataSetChanged();
        }
        FingerPaint.added = false;
    }

    /**
     * A background task for the reverse-geocode: the download runs in doInBackground on a worker
     * thread, and parsing and writes to Global happen in onPostExecute on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        String data = null;

        @Override
        protected String doInBackground(String... url) {
            try {
                // If this throws, the error is logged and data stays null, and that null is passed
                // on to onPostExecute.
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any parse failure is caught below and only logged, including a null result, no
                // "results" key or an empty results array. In that case the address fields keep
                // the empty values the long-press handler set before starting the task.
                JSONObject jsonObject = new JSONObject(result);
                // Only the first geocode result is used, for both the formatted address and the
                // components.
                String addressFormat = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                if (addressFormat != null) {
                    Global.addressString = addressFormat;
                } else {
                    Global.addressString = "";
                }

                // Counts the components of the first result. The branch below treats a count of
                // zero as "no address" and clears everything.
                int totalItems = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components").length();

                if (totalItems != 0) {
                    for (int i = 0; i < totalItems; i++) {
                        // Only the first entry of each component's "types" array classifies it.
                        // Example: a component typed ["locality", "political"] sets Global.city
                        // from its long_name.
                        String componentType = jsonObject.getJSONArray("results").getJSONObject(0).
                                getJSONArray("address_components").getJSONObject(i).getJSONArray("types").get(0).toString();
                        // Street number and route take short_name, locality and postal code take
                        // long_name, and state and country take both. If two components share a
                        // type, the later one overwrites the earlier.
                        if (componentType.equalsIgnoreCase("street_number")) {
                            String streetNumberItem = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("short_name");
                            Global.streetNumber = streetNumberItem;
                        }
                        if (componentType.equalsIgnoreCase("route")) {
                            String street = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("short_name");
                            Global.street = street;
                        }
                        if (componentType.equalsIgnoreCase("locality")) {
                            String cityItem = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            Global.city = cityItem;
                        }
                        if (componentType.equalsIgnoreCase("administrative_area_level_1")) {
                            String state = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            String stateAbbr = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("short_name");
                            Global.state = state;
                            Global.stateAbbr = stateAbbr;
                        }
                        if (componentType.equalsIgnoreCase("country")) {
                            String country = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            String countryAbbr = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("short_name");
                            Global.country = country;
                            Global.countryAbbr = countryAbbr;
                        }
                        if (componentType.equalsIgnoreCase("postal_code")) {
                            String postalCode = jsonObject.getJSONArray("results").getJSONObject(0).
                                    getJSONArray("address_components").getJSONObject(i).getString("long_name");
                            Global.zipCode = postalCode;
                        }
                    }
                } else {
                    // A first result with no components also clears the formatted address already
                    // set above.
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
            } catch (Exception e) {
                Log.i("iRestore", "onPostExecute" + e);
            }
        }
    }

    /**
     * Reads the whole response body into one string. Exceptions inside the try are logged and ""
     * is returned, so only the close and disconnect calls in finally can throw the declared
     * IOException.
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
            // readLine drops the line terminators, so the lines are joined with no separator. JSON
            // parsing does not depend on those line breaks.
            StringBuffer sb = new StringBuffer();
            String line = "";
            // Reads until end of stream. An empty body gives "", which JSONObject then rejects in
            // onPostExecute.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            Log.i("Exception url", e.toString());
        } finally {
            // Both resources are released even when reading fails partway. A null check covers a
            // failure before either one was opened.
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
     * Replaces the default action bar title with a custom view titled "Images", using the Avenir
     * typeface loaded in onCreate. The right-hand menu button is hidden.
     */
    public void setActionBar() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_titlebarhome, null);
        ActionBar mActionBar = getActionBar();
        TextView text = mCustomView.findViewById(R.id.title);
        text.setText("Images");
        text.setTextSize(16);
        text.setTypeface(typeFace);
        Button applybtn = mCustomView.findViewById(R.id.nextBtn);
        ImageView rightbtn = mCustomView.findViewById(R.id.menuBtn);
        applybtn.setTextSize(16);
        applybtn.setTypeface(typeFace);
        applybtn.setText("Done");
        // Done is shown only for the new-card flow. INVISIBLE, unlike GONE, keeps its space in the
        // title bar layout.
        if (!Global.fromNewCard) {
            applybtn.setVisibility(View.INVISIBLE);
        }
        applybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the new-card flow Done starts NewCardActivity without finishing this screen.
                // Otherwise it finishes and returns to the previous screen.
                if (Global.fromNewCard) {
                    Intent i = new Intent();
                    i.setClass(ViewAllImagesActivity.this, NewCardActivity.class);
                    startActivity(i);
                } else {
                    finish();
                }
            }
        });
        rightbtn.setVisibility(View.INVISIBLE);
        // Turns off the home icon, the up arrow and the default title, and shows only the custom
        // view.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
    }
}
