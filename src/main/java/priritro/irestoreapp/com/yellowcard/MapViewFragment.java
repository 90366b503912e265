/*
 * Shows yellow cards as markers on a Google Map inside a fragment. The cards come from one of
 * three sources: a Firebase Realtime Database node named by the stored account key, a filtered
 * HTTP endpoint, or a submitted-by-me HTTP endpoint. onCreateView builds the view, and onResume
 * picks the source from FilterActivity.fromFilter and ListViewFragment.submittedByMe. Every source
 * replaces tickets and then calls getMapAsync, so onMapReady redraws the markers from that list.
 * Role flags in SharedPreferences and static flags in ListViewFragment decide which cards are
 * drawn. mHashMap ties each marker to its ticket's index, so tapping an info window opens
 * ViewSelectedCardActivity with that ticket's fields.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import Pojo.Tickets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it implements OnMapReadyCallback, each getMapAsync(this) call in this class ends in
 * onMapReady, where the map is cleared and redrawn. It also serves as the click listener for both
 * buttons.
 */
public class MapViewFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Assigned on every onMapReady call and stays null until the first one.
     */
    private GoogleMap mGoogleMap;
    /**
     * Set only when it is null, so a given instance inflates and calls onCreate on the MapView
     * once. The lifecycle overrides below forward their events to it.
     */
    MapView mMapView;
    Button filterBtn, myCardsBtn;
    SharedPreferences sharedPref;
    ProgressBar loadingBar;
    FirebaseDatabase database;
    /**
     * The cards currently drawn. Each load assigns a new list, and the indices stored in mHashMap
     * refer to the list as it stood when the markers were drawn.
     */
    ArrayList<Tickets> tickets;
    ArrayList results;
    /**
     * Filled in onMapReady with marker to index-in-tickets pairs, then read when an info window is
     * tapped to find the ticket behind the marker.
     */
    HashMap<Marker, Integer> mHashMap = new HashMap<Marker, Integer>();
    TextView noCardsAvailable;
    SharedPreferences.Editor editor;
    Typeface typeFace;
    DatabaseReference firebaseUserDataReference;
    Bitmap assignedIcon, unAssignedIcon;
    Exception exception;
    /**
     * Static, so it outlives any one fragment instance. onCreateView detaches it from its old
     * parent before returning it, because a view can belong to only one parent.
     */
    private static View view;
    /**
     * A query fragment built in onResume from the stored scope and locations, for example
     * "&state=" when scope is STATE and locations is "all". It is appended to both HTTP request
     * URLs.
     */
    String compositeFilter;

    /**
     * The framework re-creates fragments through this no-argument constructor, so any setup
     * belongs in the lifecycle methods.
     */
    public MapViewFragment() {
        // Required empty public constructor
    }

    /**
     * Opens the database reference, loads the font and both marker icons, and inflates the layout
     * only on this instance's first call. It then sets the button icons and listeners, and shows
     * the filter button by role.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Points at the top-level child named by the stored accountKey; with nothing stored, the
        // empty string is used as the child path.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "AvenirLTStd-Book.otf");
        tickets = new ArrayList<>();
        // assignedIcon marks tickets whose assigneePhone is non-blank and unAssignedIcon marks all
        // others. Both are decoded again on every onCreateView.
        assignedIcon = Global.decodeSampledBitmapFromResource(getResources(), R.drawable.yellowpole, 20, 20);
        unAssignedIcon = Global.decodeSampledBitmapFromResource(getResources(), R.drawable.redpole, 20, 20);
        // Removes the reused static view from its previous container so the inflater's container
        // can take it without a second-parent error.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // MapView needs onCreate before getMapAsync or any forwarded lifecycle call, so it
            // runs here right after inflation.
            if (mMapView == null) {
                view = inflater.inflate(R.layout.activity_view_card_maps, container, false);
                mMapView = view.findViewById(R.id.map);
                loadingBar = view.findViewById(R.id.pBar);
                mMapView.onCreate(savedInstanceState);
                filterBtn = view.findViewById(R.id.filterBtn);
                myCardsBtn = view.findViewById(R.id.myCardsBtn);
            }
            // myCardsclicked is a static shared with ListViewFragment, so the "my cards" mode and
            // its icon stay the same when the user switches between list and map.
            if (ListViewFragment.myCardsclicked) {
                myCardsBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.mycard_active, 0, 0, 0);
            } else {
                myCardsBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.mycard, 0, 0, 0);
            }
            filterBtn.setTypeface(typeFace);
            myCardsBtn.setTypeface(typeFace);
            filterBtn.setOnClickListener(this);
            myCardsBtn.setOnClickListener(this);
        } catch (InflateException e) {
        }
        // Only supervisors or admins see the filter button. INVISIBLE still reserves its space in
        // the layout, whereas GONE would not.
        if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)) {
            filterBtn.setVisibility(View.VISIBLE);
        } else {
            filterBtn.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Sends a GET to Global.filterURL followed by index, compositeFilter and the flattened
     * FilterActivity.filterMap. On success it replaces tickets with the response's YellowCard
     * array and requests a redraw. onResume calls it with index 0.
     */
    public void loadFilteredServerData(int index, String compositeFilter) {
        AsyncHttpClient ahc = new AsyncHttpClient();
        sharedPref = getActivity()
                .getSharedPreferences(
                        getActivity().getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE);
        // The request carries the account key, the application id "YC", the user's phone number
        // and the stored "token" as headers.
        ahc.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        ahc.addHeader("x-application", "YC");
        ahc.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        ahc.addHeader("Content-Type", "application/x-www-form-urlencoded");
        ahc.addHeader("x-access-token",sharedPref.getString("token", ""));
        // When offline, no request is sent; a toast is shown and the progress bar is hidden.
        if (Global.isNetworkAvailable(getActivity())) {
            try {
                loadingBar.setVisibility(View.VISIBLE);
                String toBeSent;
                // Flattens filterMap's toString form. The regex class removes every '{', '}' and
                // '.', including dots inside values. Then ", " becomes "," and ",&" becomes "&".
                // For example, "{&status=1, &priority=2}" ends up as "&status=1&priority=2". When
                // a responsibleDepartment key is present, the department names are also swapped
                // for the digit strings in the code, across the whole query, so
                // "&responsibleDepartment=CORROSION" becomes "&responsibleDepartment=1".
                if (FilterActivity.filterMap.containsKey("&responsibleDepartment")) {
                    toBeSent = Global.filterURL + index + compositeFilter + FilterActivity.filterMap.toString().replaceAll("[\\{.\\}]", "").replace(", ", ",").replace(",&", "&").replace("C_AND_M", "2").replace("CORROSION", "1").replace("FACILITIES", "4").replace("CMS", "3").replace("QA", "5");
                } else {
                    toBeSent = Global.filterURL + index + compositeFilter + FilterActivity.filterMap.toString().replaceAll("[\\{.\\}]", "").replace(", ", ",").replace(",&", "&");
                }
                Log.i("yc_debug", "URL1111222==" + toBeSent);
                Log.i("yc_debug", "URL1111==" + FilterActivity.filterMap.get("&responsibleDepartment"));
                // The call returns at once; the handler below runs when the response arrives,
                // after this method has finished.
                ahc.get(toBeSent, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        try {
                            Log.i("yc_debug", "result" + s);
                            // The parsed body is kept in the static
                            // DashboardScreen.filterResponseObj. A true "Error" flag shows the
                            // server's "Message" as a toast and leaves tickets and the markers
                            // unchanged.
                            if ((exception == null) && (s != null)) {
                                DashboardScreen.filterResponseObj = new JSONObject(s);
                                if (DashboardScreen.filterResponseObj.getBoolean("Error")) {
                                    Toast.makeText(getActivity(), DashboardScreen.filterResponseObj.getString("Message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The new list is parsed from the "YellowCard" array.
                                    // mMapView.onResume and getMapAsync then make onMapReady
                                    // redraw the markers from it.
                                    tickets = new ArrayList<>();
                                    tickets = Tickets.fromJson(DashboardScreen.filterResponseObj.getJSONArray("YellowCard"), getActivity());
                                    mMapView.onResume();
                                    mMapView.getMapAsync(MapViewFragment.this);
                                }
                            } else {
                                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                            }
                            // A JSONException thrown above skips this line, so the bar stays
                            // visible in that case.
                            loadingBar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    // On an HTTP failure the bar is hidden without any message, and the previous
                    // markers remain.
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        loadingBar.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The "my cards" button flips the shared myCardsclicked flag and redraws from the current
     * tickets without fetching anything. The filter button opens FilterActivity; onResume then
     * reads FilterActivity.fromFilter when this fragment comes back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myCardsBtn:
                if (!ListViewFragment.myCardsclicked) {
                    ListViewFragment.myCardsclicked = true;
                    myCardsBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.mycard_active, 0, 0, 0);

                } else {
                    ListViewFragment.myCardsclicked = false;
                    myCardsBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.mycard, 0, 0, 0);
                }
                // getMapAsync calls onMapReady again, which clears the map and draws the markers
                // under the new mode.
                mMapView.getMapAsync(this);
                mMapView.invalidate();
                break;

            case R.id.filterBtn:
                Intent intent = new Intent();
                intent.setClass(getActivity(), FilterActivity.class);
                startActivity(intent);
                break;


        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds compositeFilter and then loads data. When fromFilter is set, the data comes over HTTP
     * (filtered, or submitted-by-me). Otherwise a Firebase listener supplies it. Both paths set
     * the filter icon to match.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With scope STATE, locations "all" gives "&state=" and any other value gives "&state="
        // plus that value. For any other scope, both inner branches produce "&" + scope + "=" +
        // locations, so scope "county" with "all" gives "&county=all".
        if (FilterActivity.fromFilter) {
            sharedPref = getActivity().getSharedPreferences(getActivity()
                    .getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            filterBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.filter_active, 0, 0, 0);
            if (sharedPref.getString("scope", "").equalsIgnoreCase("STATE")) {
                if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                    compositeFilter = "&state=" + sharedPref.getString("locations", "");
                } else {
                    compositeFilter = "&state=";
                }

            } else {
                if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                    compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                } else {
                    compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                }

            }
            // Submitted-by-me mode always hides the filter button. It sets
            // Global.fromCardsMapViewClicked before fetching that user's cards; otherwise the
            // filtered endpoint is queried from index 0.
            if (!ListViewFragment.submittedByMe) {
                if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)) {
                    filterBtn.setVisibility(View.VISIBLE);
                } else {
                    filterBtn.setVisibility(View.INVISIBLE);
                }
                loadFilteredServerData(0, compositeFilter);
            } else {
                filterBtn.setVisibility(View.INVISIBLE);
                Global.fromCardsMapViewClicked = true;
                getSubmittedByMeCards(compositeFilter);
            }

        } else {
            // Builds the same compositeFilter as the branch above; here it is used only when
            // getSubmittedByMeCards runs from the listener.
            sharedPref = getActivity()
                    .getSharedPreferences(
                            getActivity().getString(R.string.preference_file_key),
                            Context.MODE_PRIVATE);
            if (sharedPref.getString("scope", "").equalsIgnoreCase("STATE")) {
                if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                    compositeFilter = "&state=" + sharedPref.getString("locations", "");
                } else {
                    compositeFilter = "&state=";
                }

            } else {
                if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                    compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                } else {
                    compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                }

            }
            // A plain filter icon marks that no filter result is being shown.
            filterBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.filter, 0, 0, 0);
            // This listener is added on every resume that does not come from the filter and removed
            // on pause. It fires with the current data and again on each change.
            cardsListener = firebaseUserDataReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        Gson gson = new Gson();
                        // Gson turns the "yellowCards" child into JSON text, and the values under
                        // its keys are collected into an array in key iteration order. If the
                        // child is absent, getValue returns null and Gson writes "null". The
                        // JSONObject constructor then throws, the empty catch swallows it, and
                        // tickets and the map stay as they were.
                        String jsonInString = gson.toJson(dataSnapshot.child("yellowCards").getValue());
                        JSONObject jsonObj = new JSONObject(jsonInString);
                        Iterator<String> iterator = jsonObj.keys();
                        JSONArray jsonArray = new JSONArray();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            jsonArray.put(jsonObj.get(key));
                        }


                        // Outside submitted-by-me mode the Firebase cards become tickets. In that
                        // mode the snapshot is ignored and the cards are fetched over HTTP
                        // instead; the getMapAsync below first redraws the old tickets, and the
                        // response triggers another redraw later.
                        if (!ListViewFragment.submittedByMe) {
                            if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)) {
                                filterBtn.setVisibility(View.VISIBLE);
                            } else {
                                filterBtn.setVisibility(View.INVISIBLE);
                            }
                            tickets = Tickets.fromJson(jsonArray, getActivity());
                        } else {
                            filterBtn.setVisibility(View.INVISIBLE);
                            Global.fromCardsMapViewClicked = true;
                            getSubmittedByMeCards(compositeFilter);
                        }
                        mMapView.getMapAsync(MapViewFragment.this);
                    } catch (Exception e) {

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            // Only this branch resumes the MapView directly. On the filter path, the HTTP success
            // handlers call onResume on it.
            mMapView.onResume();
        }
    }

    /**
     * Clears the map, turns on the my-location layer and centers on the last known location at
     * zoom 15. It then draws the markers chosen by the current mode. If any marker is drawn, the
     * camera moves to the last one at zoom 10 instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Holds the position of the most recently added marker, so it stays null when no ticket
        // passes the filters.
        LatLng latLng = null;
        this.mGoogleMap = googleMap;
        sharedPref = getActivity().getSharedPreferences(getActivity()
                .getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Clearing first means repeated redraws, such as a "my cards" toggle, replace the markers
        // instead of adding duplicates.
        mGoogleMap.clear();
        // setMyLocationEnabled requires a granted location permission; without one the map library
        // throws a SecurityException.
        mGoogleMap.setMyLocationEnabled(true);
        LocationManager locationManager = (LocationManager)
                getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // getBestProvider with true considers only enabled providers. With no last known fix, the
        // camera stays where it is until a marker is drawn.
        // With every provider off there is no best provider and no known location.
        String provider = locationManager.getBestProvider(criteria, true);
        Location myLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
        if (myLocation != null) {
            LatLng myLatLng = new LatLng(myLocation.getLatitude(),
                    myLocation.getLongitude());
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15));

        }

        // Three modes decide which markers are drawn. In "my cards" mode, supervisors and admins
        // see active cards of their department in their location. In "my cards" mode, other users
        // see cards matched to their own phone number. Outside "my cards" mode, every active card
        // whose compositeKey is non-null and matches the location is shown. In each mode, a
        // non-blank assigneePhone selects the assigned icon.
        for (int i = 0; i < tickets.size(); i++) {
            if (ListViewFragment.myCardsclicked) {
                if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)) {
                    if (tickets.get(i).compositeKey != null) {
                        if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                            // Needs an exact, case-insensitive match with locations + "_" +
                            // departmentId. For example, locations "MA" with departmentId 3
                            // matches only the compositeKey "MA_3", and only while the ticket is
                            // active.
                            if (tickets.get(i).compositeKey.equalsIgnoreCase(sharedPref.getString("locations", "") + "_" + sharedPref.getInt("departmentId", 0)) && tickets.get(i).isActive) {
                                if (tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.trim().length() != 0) {
                                    latLng = new LatLng(
                                            tickets.get(i).latitude,
                                            tickets.get(i).longitude);
                                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(tickets.get(i).ticketNumber)
                                            .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                    .fromBitmap(assignedIcon)));


                                    mHashMap.put(marker, i);
                                } else {
                                    latLng = new LatLng(
                                            tickets.get(i).latitude,
                                            tickets.get(i).longitude);
                                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(tickets.get(i).ticketNumber)
                                            .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                    .fromBitmap(unAssignedIcon)));


                                    mHashMap.put(marker, i);
                                }


                            }

                        } else {
                            // With locations "all", the match is on the ticket's department number
                            // alone, compared with the stored departmentId (0 when none is
                            // stored).
                            if (tickets.get(i).department == sharedPref.getInt("departmentId", 0) && tickets.get(i).isActive) {
                                if (tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.trim().length() != 0) {
                                    latLng = new LatLng(
                                            tickets.get(i).latitude,
                                            tickets.get(i).longitude);
                                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(tickets.get(i).ticketNumber)
                                            .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                    .fromBitmap(assignedIcon)));


                                    mHashMap.put(marker, i);
                                } else {
                                    latLng = new LatLng(
                                            tickets.get(i).latitude,
                                            tickets.get(i).longitude);
                                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(tickets.get(i).ticketNumber)
                                            .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                    .fromBitmap(unAssignedIcon)));


                                    mHashMap.put(marker, i);
                                }

                            }
                        }
                    }
                } else {
                    // Open cards assigned to this user, or the cards this user submitted
                    boolean showTicket;
                    // An assigned card is drawn only if its assigneePhone matches the stored
                    // phoneNumber, ignoring case, and its status is 1 or 4. A null or blank
                    // assigneePhone excludes the card.
                    if (!ListViewFragment.submittedByMe) {
                        showTicket = tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.trim().length() != 0
                                && tickets.get(i).assigneePhone.equalsIgnoreCase(sharedPref.getString("phoneNumber", ""))
                                && (tickets.get(i).status == 1 || tickets.get(i).status == 4);
                    } else {
                        // In submitted-by-me mode only the submitter's phone is compared; status
                        // and isActive are not checked.
                        showTicket = tickets.get(i).submitterPhone.equalsIgnoreCase(sharedPref.getString("phoneNumber", ""));
                    }
                    if (showTicket) {
                        // Submitted cards may be unassigned, so this check can still choose either
                        // icon.
                        if (tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.trim().length() != 0) {
                            latLng = new LatLng(
                                    tickets.get(i).latitude,
                                    tickets.get(i).longitude);
                            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(tickets.get(i).ticketNumber)
                                    .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                            .fromBitmap(assignedIcon)));


                            mHashMap.put(marker, i);
                        } else {
                            latLng = new LatLng(
                                    tickets.get(i).latitude,
                                    tickets.get(i).longitude);
                            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(tickets.get(i).ticketNumber)
                                    .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                            .fromBitmap(unAssignedIcon)));


                            mHashMap.put(marker, i);
                        }
                    }
                }
            } else {
                // Outside "my cards" mode, inactive tickets and tickets with a null compositeKey
                // are never drawn, even when locations is "all".
                if (tickets.get(i).isActive) {
                    if (tickets.get(i).compositeKey != null) {
                        if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                            // This is a substring test, not an equality test, so locations "MA"
                            // matches a compositeKey such as "MA_3".
                            if (tickets.get(i).compositeKey.contains(sharedPref.getString("locations", ""))) {
                                if (tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.trim().length() != 0) {
                                    latLng = new LatLng(
                                            tickets.get(i).latitude,
                                            tickets.get(i).longitude);
                                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(tickets.get(i).ticketNumber)
                                            .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                    .fromBitmap(assignedIcon)));


                                    mHashMap.put(marker, i);
                                } else {
                                    latLng = new LatLng(
                                            tickets.get(i).latitude,
                                            tickets.get(i).longitude);
                                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(tickets.get(i).ticketNumber)
                                            .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                    .fromBitmap(unAssignedIcon)));


                                    mHashMap.put(marker, i);
                                }

                            }
                        } else {
                            if (tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.trim().length() != 0) {
                                latLng = new LatLng(
                                        tickets.get(i).latitude,
                                        tickets.get(i).longitude);
                                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(tickets.get(i).ticketNumber)
                                        .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                .fromBitmap(assignedIcon)));


                                mHashMap.put(marker, i);
                            } else {
                                latLng = new LatLng(
                                        tickets.get(i).latitude,
                                        tickets.get(i).longitude);
                                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(tickets.get(i).ticketNumber)
                                        .snippet(tickets.get(i).userAddress).icon(BitmapDescriptorFactory
                                                .fromBitmap(unAssignedIcon)));


                                mHashMap.put(marker, i);
                            }
                        }
                    }
                }
            }

            // Both listeners are set inside the loop, so they are set again on every pass, each
            // time replacing the last. When tickets is empty, neither is set during this call.
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning false keeps the map's default behavior: the info window opens and
                    // the camera centers on the marker.
                    return false;
                }
            });


            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Finds the tapped marker's ticket index in mHashMap; the intent is then
                    // filled from that entry of tickets.
                    int ticketIndex = mHashMap.get(marker);

                    // Copies the ticket's fields into extras. Array-like and customer fields are
                    // sent as strings through toString. The assignee and customer extras are added
                    // only when they are non-null, and assigneeUserId only when it is not -1. The
                    // submitter's phone, email and name are each sent under two keys, and
                    // deviceReportId travels as "deviceTicketId".
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                            ViewSelectedCardActivity.class);
                    intent.putExtra("address", tickets.get(ticketIndex).address);
                    intent.putExtra("ticketNumber", tickets.get(ticketIndex).ticketNumber);
                    intent.putExtra("reportLink", tickets.get(ticketIndex).reportLink);
                    intent.putExtra("status", tickets.get(ticketIndex).status);
                    intent.putExtra("userAddress", tickets.get(ticketIndex).userAddress);
                    intent.putExtra("resolvedAddress", tickets.get(ticketIndex).resolvedAddress);
                    intent.putExtra("city", tickets.get(ticketIndex).city);
                    intent.putExtra("state", tickets.get(ticketIndex).state);
                    intent.putExtra("stateShortName", tickets.get(ticketIndex).stateShortName);
                    intent.putExtra("country", tickets.get(ticketIndex).country);
                    intent.putExtra("county", tickets.get(ticketIndex).county);
                    intent.putExtra("countryShortName", tickets.get(ticketIndex).countryShortName);
                    intent.putExtra("subLocality", tickets.get(ticketIndex).subLocality);
                    intent.putExtra("zipcode", tickets.get(ticketIndex).zipcode);
                    intent.putExtra("workOrder", tickets.get(ticketIndex).workOrder);
                    intent.putExtra("dueDate", tickets.get(ticketIndex).dueDate);
                    intent.putExtra("complianceRelated", tickets.get(ticketIndex).complianceRelated);
                    intent.putExtra("meterNumber", tickets.get(ticketIndex).meterNumber);
                    intent.putExtra("problemTypeArray", tickets.get(ticketIndex).problemTypeArray.toString());
                    intent.putExtra("department", tickets.get(ticketIndex).department);
                    intent.putExtra("departmentId", tickets.get(ticketIndex).departmentId);
                    intent.putExtra("priority", tickets.get(ticketIndex).priority);
                    intent.putExtra("phone", tickets.get(ticketIndex).submitterPhone);
                    intent.putExtra("email", tickets.get(ticketIndex).submitterEmail);
                    intent.putExtra("name", tickets.get(ticketIndex).submitterName);
                    intent.putExtra("description", tickets.get(ticketIndex).description);
                    intent.putExtra("problemFixed", tickets.get(ticketIndex).problemFixed);
                    intent.putExtra("digsafeRequired", tickets.get(ticketIndex).digsafeRequired);
                    intent.putExtra("preMarkCompleted", tickets.get(ticketIndex).preMarkCompleted);

                    intent.putExtra("latitude", tickets.get(ticketIndex).latitude);
                    intent.putExtra("longitude", tickets.get(ticketIndex).longitude);
                    intent.putExtra("displayTimestamp", tickets.get(ticketIndex).displayTimestamp);
                    if (tickets.get(ticketIndex).assigneeEmail != null)
                        intent.putExtra("assigneeEmail", tickets.get(ticketIndex).assigneeEmail);
                    if (tickets.get(ticketIndex).assigneeUserId != -1)
                        intent.putExtra("assigneeUserId", tickets.get(ticketIndex).assigneeUserId);
                    if (tickets.get(ticketIndex).assigneeName != null)
                        intent.putExtra("assigneeName", tickets.get(ticketIndex).assigneeName);
                    if (tickets.get(ticketIndex).assigneePhone != null)
                        intent.putExtra("assigneePhone", tickets.get(ticketIndex).assigneePhone);
                    if (tickets.get(ticketIndex).customerPhone != null)
                        intent.putExtra("customerPhone", tickets.get(ticketIndex).customerPhone.toString());
                    if (tickets.get(ticketIndex).customerName != null)
                        intent.putExtra("customerName", tickets.get(ticketIndex).customerName.toString());
                    if (tickets.get(ticketIndex).imagesarray != null)
                        intent.putExtra("imageOne", tickets.get(ticketIndex).imagesarray.toString());
                    intent.putExtra("submitterName", tickets.get(ticketIndex).submitterName);
                    intent.putExtra("submitterEmail", tickets.get(ticketIndex).submitterEmail);
                    intent.putExtra("submitterPhone", tickets.get(ticketIndex).submitterPhone);
                    intent.putExtra("submitterPosition", tickets.get(ticketIndex).submitterPosition);
                    intent.putExtra("submitterImageURL", tickets.get(ticketIndex).submitterImageURL);
                    intent.putExtra("submitterSource", tickets.get(ticketIndex).submitterSource);
                    intent.putExtra("deviceTicketId", tickets.get(ticketIndex).deviceReportId);
                    intent.putExtra("timestamp", tickets.get(ticketIndex).timestamp);
                    intent.putExtra("version", tickets.get(ticketIndex).version);
                    intent.putExtra("scemaVersion", tickets.get(ticketIndex).scemaVersion);
                    intent.putExtra("isActive", tickets.get(ticketIndex).isActive);
                    intent.putExtra("dateCreated", tickets.get(ticketIndex).dateCreated);
                    intent.putExtra("isRecordViewed", tickets.get(ticketIndex).isRecordViewed);

                    startActivity(intent);

                }
            });
        }
        // Moves the camera from the user's location at zoom 15 to the last marker drawn, at zoom
        // 10.
        if (latLng != null)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
    }

    /**
     * Kept so onPause can detach the Firebase listener that onResume attached.
     */
    ValueEventListener cardsListener;

    /**
     * Pauses the MapView and stops Firebase updates, so no redraw arrives while the fragment is
     * paused; the next onResume attaches a new listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        if (cardsListener != null) firebaseUserDataReference.removeEventListener(cardsListener);
    }

    /**
     * MapView requires its host to forward each lifecycle event. This override and the next two
     * pass on destroy, state saving and low memory.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Fetches the cards whose submittedBy equals the stored emailAddress, with compositeFilter
     * appended, then redraws the map from them. It reads the sharedPref field, so onCreateView or
     * onResume must already have set it.
     */
    public void getSubmittedByMeCards(String compositeFilter) {
        AsyncHttpClient ahc = new AsyncHttpClient();
        // A global progress dialog covers the request. It is dismissed on failure or on a non-null
        // response, and stays up if parsing throws.
        Global.showProgressDialog(getActivity());
        ahc.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        // This request sends the stored "authToken" value as its access token header, with a JSON
        // content type.
        ahc.addHeader("x-access-token", sharedPref.getString("authToken", ""));
        ahc.addHeader("Content-Type", "application/json");
        ahc.addHeader("x-application", "YC");
        ahc.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        String toBeSent;
        toBeSent = Global.getSubmittedByMeCards + "submittedBy=" + sharedPref.getString("emailAddress", "")+compositeFilter;
        Log.i("trackinggggg=== map", "URL" + toBeSent);
        ahc.get(toBeSent, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("getSubmittedByMeCards", "fail" + s);
                Log.i("trackinggggg", "4444444444444");
                Global.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    Log.i("yc_debug", "getSubmittedByMeCards" + s);
                    // Unlike the filtered load, no "Error" flag is checked; a response without a
                    // "YellowCard" array throws JSONException and leaves tickets unchanged. The
                    // parsed body is also kept in the static
                    // ListViewFragment.submittedByMeResponseObject.
                    if ((exception == null) && (s != null)) {
                        Global.dismissProgressDialog();
                        ListViewFragment.submittedByMeResponseObject = new JSONObject(s);
                        tickets = Tickets.fromJson(ListViewFragment.submittedByMeResponseObject.getJSONArray("YellowCard"), getActivity());
                        // getMapAsync makes onMapReady redraw from the new tickets, and onResume
                        // resumes the MapView, because this path can run from onResume's filter
                        // branch, which does not resume it.
                        mMapView.getMapAsync(MapViewFragment.this);
                        mMapView.onResume();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
