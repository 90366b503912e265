/*
 * Shows the account's yellow cards in a RecyclerView and sends the sort, filter and new-card
 * buttons to their screens. onResume picks the source of the rows from static flags. The rows come
 * from a live Firebase query under the account key (getDataSet), from a filter request
 * (loadFilteredServerData), or from the submitted-by-me request (getSubmittedByMeCards). Each
 * source parses the cards into the tickets field with Tickets.fromJson and keeps those that pass
 * the role, location and active checks. The kept cards are packed into the front of tickets in row
 * order, so a tapped row's position indexes its ticket directly. State is shared through static
 * fields here and in DashboardScreen, FilterActivity, SortActivity and Global, and this fragment
 * reads those flags each time it resumes.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.ViewAllCardsAdapter;

import Pojo.DashboardDataObject;
import Pojo.Tickets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the three toolbar buttons, so onClick tells them
 * apart by view id.
 */
public class ListViewFragment extends Fragment implements View.OnClickListener{
    private static String LOG_TAG = "CardViewActivity";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    TextView noCardsAvailable;
    Button sortBtn,filterBtn,newCardsBtn;
    Typeface typeFace;
    SharedPreferences sharedPref;
    ArrayList<Tickets> tickets;
    ArrayList results;
    Exception exception;
    SharedPreferences.Editor editor;
    static int k;
    /**
     * Holds the last successful submitted-by-me reply; it is public and static and is replaced on
     * each such reply, and the parse in that callback reads it back through the class name.
     */
    public static JSONObject submittedByMeResponseObject;
    /**
     * Static, so it outlives the fragment; onCreateView picks the sort icon from it and onClick
     * flips it.
     */
    public static  boolean sortBtnClicked = false;
    /**
     * Scope clause built in onResume from the stored scope and locations preferences and passed to
     * both HTTP loaders.
     */
    String compositeFilter;
    private EndlessRecyclerViewScrollListener scrollListener;
    FirebaseDatabase database;
    ProgressBar loadingBar;
    DatabaseReference firebaseUserDataReference;
    /**
     * Public and static; the row filters set it to true for rows picked by the supervisor
     * department rules and to false for rows picked by location only, so it holds the value set by
     * the last row added.
     */
    public static boolean assigntoVisible = false;
    /**
     * Read by getDataSet to switch to the assigned-to-me rules; it is not set anywhere in this
     * class.
     */
    public static boolean myCardsclicked = false;
    /**
     * When true, onResume loads the user's own submitted cards over HTTP and hides sort and
     * filter; loadFilteredServerData also puts submittedBy into its URL.
     */
    public static boolean submittedByMe = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_view_card, container, false);
        // Reset before getDataSet runs, so the first Firebase query after the view is built orders
        // by dateCreated, whatever sort was chosen before.
        SortActivity.sortBy = "dateCreated";
        sharedPref =getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Root reference named by the stored account key; getDataSet queries its yellowCards
        // child.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));
        typeFace= Typeface.createFromAsset(getActivity().getAssets(), "AvenirLTStd-Book.otf");
        sharedPref =getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        noCardsAvailable = rootView.findViewById(R.id.noCardsAvailable);
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        loadingBar = rootView.findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        // A reversed layout stacked from the end draws the last list item at the top. Because the
        // Firebase query sorts ascending, the card with the largest sort value shows first.
        // getSubmittedByMeCards turns both settings off on the same manager, and they stay off
        // until the view is built again.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // getDataSet returns the results list; on the Firebase path its listener fills that list
        // later and notifies whatever adapter mAdapter holds by then. The adapter is not attached
        // to the RecyclerView here; onResume or the HTTP callbacks attach one.
        mAdapter = new ViewAllCardsAdapter(getDataSet());
        sortBtn = rootView.findViewById(R.id.sortBtn);
        filterBtn = rootView.findViewById(R.id.filterBtn);
        newCardsBtn = rootView.findViewById(R.id.newCardsBtn);
        sortBtn.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        newCardsBtn.setOnClickListener(this);
        // Because sortBtnClicked is static, the icon matches the last toggle even after the view
        // is rebuilt.
        if(sortBtnClicked) {
            sortBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sort_active, 0, 0, 0);
        }else
            sortBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sort, 0, 0, 0);
        // Only supervisors and admins get the filter button; INVISIBLE, unlike GONE, keeps its
        // space in the layout.
        if(sharedPref.getBoolean("isSupervisor",false)||sharedPref.getBoolean("isAdmin",false)){
            filterBtn.setVisibility(View.VISIBLE);
        }else{
            filterBtn.setVisibility(View.INVISIBLE); }
        sortBtn.setTypeface(typeFace);
        filterBtn.setTypeface(typeFace);
        newCardsBtn.setTypeface(typeFace);
        noCardsAvailable.setTypeface(typeFace);
        return rootView;
    }

    /**
     * Requests one page of filtered cards from Global.filterURL. On success the reply goes into
     * DashboardScreen.filterResponseObj, and getDataSet's filter branch reads it back to build the
     * rows. The URL is the base URL, then page, then composite (the scope clause from onResume),
     * then the filter map text. The progress dialog shown here is dismissed on failure, when there
     * is no network and after a parsed reply.
     */
    public void loadFilteredServerData(int page,String composite) {
        final AsyncHttpClient httpclient = new AsyncHttpClient();
        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        Global.showProgressDialog(getActivity());
        // Each request carries these headers: the account key, the application id, the user's
        // phone number and the token stored under the key token.
        httpclient.addHeader("x-account-key", sharedPref.getString("accountKey",""));
        httpclient.addHeader("x-application","YC");
        httpclient.addHeader("x-user", sharedPref.getString("phoneNumber",""));
        httpclient.addHeader("Content-Type", "application/x-www-form-urlencoded");
        httpclient.addHeader("x-access-token", sharedPref.getString("token",""));
        if (Global.isNetworkAvailable(getActivity())) {
            try {
                String URL;
                // The map's toString form, {k=v, k=v}, becomes query text once the braces are
                // dropped and the comma separators are removed; keys such as
                // &responsibleDepartment carry their own leading &. For example {&status=1,
                // &city=A} turns into &status=1,&city=A and then into &status=1&city=A. When a
                // department filter is present, the department names listed are also replaced by
                // the number codes given here.
                if(FilterActivity.filterMap.containsKey("&responsibleDepartment")){
                    if(!submittedByMe) {
                        URL = Global.filterURL + page + composite + FilterActivity.filterMap.toString().replaceAll("[\\{\\}]", "")
                                .replace(", ", ",").replace(",&", "&").replace("C_AND_M", "2").replace("CORROSION", "1").
                                        replace("FACILITIES", "4").replace("CMS", "3").replace("QA", "5");
                    }else{
                        // For the user's own cards, submittedBy=<email> goes before the filter
                        // text. This pattern also strips every period from the filter map text,
                        // which the one above does not; the email is added outside the pattern and
                        // keeps its periods.
                        URL = Global.filterURL + page + composite  + "submittedBy=" + sharedPref.getString("emailAddress", "") + FilterActivity.filterMap.toString().replaceAll("[\\{.\\}]", "")
                                .replace(", ", ",").replace(",&", "&").replace("C_AND_M", "2").replace("CORROSION", "1").
                                        replace("FACILITIES", "4").replace("CMS", "3").replace("QA", "5");
                    }
                }
                else{
                    if(!submittedByMe) {
                        URL = Global.filterURL + page + composite + FilterActivity.filterMap.toString().replaceAll("[\\{\\}]", "")
                            .replace(", ", ",").replace(",&", "&");
                    }else{
                        URL = Global.filterURL + page + composite  + "submittedBy=" + sharedPref.getString("emailAddress", "") + FilterActivity.filterMap.toString().replaceAll("[\\{.\\}]", "")
                                .replace(", ", ",").replace(",&", "&");
                    }
                }
                // Logs the full request URL and the raw department filter value before the request
                // is sent.
                Log.i("marlow", "URL1111222==" + URL);
                Log.i("marlow", "URL1111==" + FilterActivity.filterMap.get("&responsibleDepartment"));
                httpclient.get(URL, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        try {
                            Log.i("marlow","result for " + res);
                            // A null body or a non-null exception field shows a generic Error
                            // toast instead of parsing.
                            if (exception == null && res != null) {
                                // Stored in the shared static before getDataSet runs, because
                                // getDataSet's filter branch reads the YellowCard array from this
                                // object and not the tickets parsed on the next line.
                                DashboardScreen.filterResponseObj = new JSONObject(res);
                                if(!DashboardScreen.filterResponseObj.getBoolean("Error")) {
                                    tickets = new ArrayList<Tickets>();
                                    tickets = Tickets.fromJson(DashboardScreen.filterResponseObj.getJSONArray("YellowCard"),getActivity());
                                    // getDataSet first removes any live Firebase listener, so
                                    // database changes do not overwrite the filtered rows. While
                                    // FilterActivity.fromFilter is true, it re-parses
                                    // filterResponseObj and applies the role and location rules to
                                    // build the rows.
                                    mAdapter = new ViewAllCardsAdapter(getDataSet());
                                    mRecyclerView.setAdapter(mAdapter);
                                    Log.i("marlow", "result==" + tickets.size());
                                } else {
                                    // A reply with Error true shows its Message text and leaves
                                    // the current rows in place.
                                    Toast.makeText(getActivity(),DashboardScreen.filterResponseObj.getString("Message"),Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                                }
                            Global.dismissProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        // On an HTTP failure only the dialog closes; the rows on screen stay as
                        // they were.
                        Global.dismissProgressDialog();
                        Log.i("marlow", "result==On Fail");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no network no request is made, so the dialog opened above is closed right away.
            Global.dismissProgressDialog();
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getDataSet sets both together, so cardsQuery is never null while cardsListener is set; they
     * are used together to unregister the live listener.
     */
    Query cardsQuery;
    ValueEventListener cardsListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The value listener stays registered until it is removed, so removing it here stops its
        // callbacks from touching the views of a destroyed fragment.
        if (cardsListener != null) cardsQuery.removeEventListener(cardsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.mSelectedAssignTo = -20;
        Global.fromCardsMapViewClicked = false;
        Log.i("marlow", "onresume=="+FilterActivity.fromFilter);
        noCardsAvailable.setVisibility(View.INVISIBLE);
        // Back from the sort screen, the icon shows whether sorting was reset. getDataSet runs
        // again, so the Firebase query is registered again with the current SortActivity.sortBy.
        if(SortActivity.fromSort) {
            if(SortActivity.resetClicked){
                sortBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sort, 0, 0, 0);
            }else {
                sortBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sort_active, 0, 0, 0);
            }
            mAdapter = new ViewAllCardsAdapter(getDataSet());
            mRecyclerView.setAdapter(mAdapter);
        }
        if(FilterActivity.fromFilter) {
            filterBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.filter_active, 0, 0, 0);
            // compositeFilter is &<scope>=<locations>, except that scope STATE always uses the key
            // state and sends an empty value for all. For example, scope STATE with locations NY
            // gives &state=NY, and with all it gives &state=. A scope of zone with all gives
            // &zone=all, because both branches below build the same text.
            if(sharedPref.getString("scope","").equalsIgnoreCase("STATE")) {
                if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                    compositeFilter = "&" + "state" + "=" + sharedPref.getString("locations", "");
                }else {
                    compositeFilter = "&" + "state" + "=";
                }
            }
            else{
                if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                    compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                }
                else {
                    compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                }
            }
            // The Firebase loading bar is hidden, because the rows now come from the HTTP loaders,
            // which show their own progress dialog.
            loadingBar.setVisibility(View.GONE);
            if(!submittedByMe) {
                if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)) {
                    filterBtn.setVisibility(View.VISIBLE);
                } else {
                    filterBtn.setVisibility(View.INVISIBLE);
                }
                sortBtn.setVisibility(View.VISIBLE);
                // Always starts at page 0; this class requests no other page.
                loadFilteredServerData(0, compositeFilter);
            }else{
                // The user's own submitted cards use the scope clause but not the filter map, so
                // sort and filter are hidden and the filter icon goes back to inactive.
                filterBtn.setVisibility(View.INVISIBLE);
                sortBtn.setVisibility(View.INVISIBLE);
                filterBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.filter, 0, 0, 0);
                if(sharedPref.getString("scope","").equalsIgnoreCase("STATE")) {
                    if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                        compositeFilter = "&" + "state" + "=" + sharedPref.getString("locations", "");
                    }else {
                        compositeFilter = "&" + "state" + "=";
                    }
                }
                else{
                    if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                        compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                    }
                    else {
                        compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                    }
                }
                // Without a network no request is made and the previous rows stay on screen.
                if (Global.isNetworkAvailable(getActivity())) {
                    noCardsAvailable.setVisibility(View.GONE);
                    Global.fromCardsMapViewClicked = false;
                    getSubmittedByMeCards(compositeFilter);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            // Not coming from the filter screen, so the rows come from the live Firebase query
            // that getDataSet registers, and the filter icon is reset to inactive.
            if (!submittedByMe) {
                if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)) {
                    filterBtn.setVisibility(View.VISIBLE);
                } else {
                    filterBtn.setVisibility(View.INVISIBLE);
                }
                sortBtn.setVisibility(View.VISIBLE);
                filterBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.filter, 0, 0, 0);
                mAdapter = new ViewAllCardsAdapter(getDataSet());
                mRecyclerView.setAdapter(mAdapter);
            }else {
                // The user's own submitted cards are fetched here as well, with the same scope
                // clause rebuilt from the current preferences.
                filterBtn.setVisibility(View.INVISIBLE);
                sortBtn.setVisibility(View.INVISIBLE);
                filterBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.filter, 0, 0, 0);
                if(sharedPref.getString("scope","").equalsIgnoreCase("STATE")) {
                    if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                        compositeFilter = "&" + "state" + "=" + sharedPref.getString("locations", "");
                    }else{
                        compositeFilter = "&" + "state" + "=";
                    }
                }
                else{
                    if(!sharedPref.getString("locations","").equalsIgnoreCase("all")) {
                        compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                    }
                    else{
                        compositeFilter = "&" + sharedPref.getString("scope", "") + "=" + sharedPref.getString("locations", "");
                    }
                }
                if (Global.isNetworkAvailable(getActivity())) {
                    noCardsAvailable.setVisibility(View.GONE);
                    Global.fromCardsMapViewClicked = false;
                    getSubmittedByMeCards(compositeFilter);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                }
            }

        }

        ((ViewAllCardsAdapter) mAdapter).setOnItemClickListener(new ViewAllCardsAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // position is a row index into results. It also indexes tickets directly, because
                // every loader packs the kept tickets into the first slots of tickets in row
                // order. tickets is read at tap time, so it reflects the last load that finished.
                Intent i = new Intent();
                i.setClass(getActivity(), ViewSelectedCardActivity.class);
                i.putExtra("address", tickets.get(position).address);
                i.putExtra("ticketNumber", tickets.get(position).ticketNumber);
                i.putExtra("reportLink", tickets.get(position).reportLink);
                i.putExtra("status", tickets.get(position).status);
                i.putExtra("userAddress", tickets.get(position).userAddress);
                i.putExtra("resolvedAddress", tickets.get(position).resolvedAddress);
                i.putExtra("city", tickets.get(position).city);
                i.putExtra("state", tickets.get(position).state);
                i.putExtra("stateShortName", tickets.get(position).stateShortName);
                i.putExtra("country", tickets.get(position).country);
                i.putExtra("county", tickets.get(position).county);
                i.putExtra("countryShortName", tickets.get(position).countryShortName);
                i.putExtra("subLocality", tickets.get(position).subLocality);
                i.putExtra("zipcode", tickets.get(position).zipcode);
                i.putExtra("workOrder", tickets.get(position).workOrder);
                i.putExtra("dueDate", tickets.get(position).dueDate);
                i.putExtra("complianceRelated",tickets.get(position).complianceRelated);
                i.putExtra("meterNumber",tickets.get(position).meterNumber);
                // problemTypeArray and imagesarray are sent as text through toString, so the
                // detail screen receives strings.
                i.putExtra("problemTypeArray", tickets.get(position).problemTypeArray.toString());
                i.putExtra("department", tickets.get(position).department);
                i.putExtra("departmentId", tickets.get(position).departmentId);
                i.putExtra("priority", tickets.get(position).priority);
                i.putExtra("phone", tickets.get(position).submitterPhone);
                i.putExtra("email",tickets.get(position).submitterEmail);
                i.putExtra("name",tickets.get(position).submitterName);
                i.putExtra("description", tickets.get(position).description);
                i.putExtra("problemFixed", tickets.get(position).problemFixed);
                i.putExtra("digsafeRequired", tickets.get(position).digsafeRequired);
                i.putExtra("preMarkCompleted", tickets.get(position).preMarkCompleted);
                i.putExtra("latitude",tickets.get(position).latitude);
                i.putExtra("longitude",tickets.get(position).longitude);
                i.putExtra("displayTimestamp",tickets.get(position).displayTimestamp);
                // The assignee, customer and image extras are added only when set, and
                // assigneeUserId uses -1 for unset, so for the receiver a missing extra means no
                // value.
                if(tickets.get(position).assigneeEmail != null){
                    i.putExtra("assigneeEmail", tickets.get(position).assigneeEmail);
                }
                if(tickets.get(position).assigneeUserId != -1){
                    i.putExtra("assigneeUserId", tickets.get(position).assigneeUserId);
                }
                if(tickets.get(position).assigneeName != null){
                    i.putExtra("assigneeName",tickets.get(position).assigneeName);
                }
                if(tickets.get(position).assigneePhone != null){
                    i.putExtra("assigneePhone",tickets.get(position).assigneePhone);
                }
                if(tickets.get(position).customerPhone != null){
                    i.putExtra("customerPhone",tickets.get(position).customerPhone.toString());
                }
                if(tickets.get(position).customerName != null){
                    i.putExtra("customerName",tickets.get(position).customerName.toString());
                }
                if(tickets.get(position).imagesarray != null){
                    i.putExtra("imageOne",tickets.get(position).imagesarray.toString());
                }

                // The submitter details go out again under submitter-prefixed keys, next to the
                // phone, email and name extras above.
                i.putExtra("submitterName",tickets.get(position).submitterName);
                i.putExtra("submitterEmail",tickets.get(position).submitterEmail);
                i.putExtra("submitterPhone",tickets.get(position).submitterPhone);
                i.putExtra("submitterPosition",tickets.get(position).submitterPosition);
                i.putExtra("submitterImageURL",tickets.get(position).submitterImageURL);
                i.putExtra("submitterSource",tickets.get(position).submitterSource);
                // The extra is named deviceTicketId but holds deviceReportId.
                i.putExtra("deviceTicketId",tickets.get(position).deviceReportId);
                i.putExtra("timestamp",tickets.get(position).timestamp);
                i.putExtra("version",tickets.get(position).version);
                i.putExtra("scemaVersion",tickets.get(position).scemaVersion);
                i.putExtra("isActive",tickets.get(position).isActive);
                i.putExtra("dateCreated",tickets.get(position).dateCreated);
                i.putExtra("isRecordViewed",tickets.get(position).isRecordViewed);
                startActivity(i);
            }
        });


    }

    /**
     * Loads and shows the active cards submitted by the current user.
     */
    public void getSubmittedByMeCards(String compositeFilter) {
        AsyncHttpClient httpclient = new AsyncHttpClient();
        Global.showProgressDialog(getActivity());
        httpclient.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        // Unlike loadFilteredServerData, this request takes its access token from the authToken
        // preference and sends a JSON content type.
        httpclient.addHeader("x-access-token", sharedPref.getString("authToken", ""));
        httpclient.addHeader("Content-Type", "application/json");
        httpclient.addHeader("x-application","YC");
        httpclient.addHeader("x-user", sharedPref.getString("phoneNumber",""));
        // The path is the base URL, then submittedBy=<email>, then the scope clause, for example
        // ...submittedBy=<email>&state=NY; no filter map or page number is added.
        String APIPath = Global.getSubmittedByMeCards + "submittedBy=" + sharedPref.getString("emailAddress", "") + compositeFilter;
        Log.i("trackinggggg","URL"+APIPath);
        httpclient.get(APIPath, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String res,
                                  Throwable throwable) {
                Log.i("getSubmittedByMeCards", "fail" + res);
                Log.i("trackinggggg","4444444444444");
                Global.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    Log.i("marlow","getSubmittedByMeCards"+res);
                    if (exception == null && res != null) {
                        // The dialog closes before parsing, so it is already closed if the parse
                        // below throws.
                        Global.dismissProgressDialog();
                        submittedByMeResponseObject = new JSONObject(res);
                        if(!submittedByMeResponseObject.getBoolean("Error")) {

                            tickets = new ArrayList<Tickets>();
                            results = new ArrayList<>();

                            try {
                                // If YellowCard is missing, the exception is caught and tickets
                                // stays the empty list made above, which leads to the no-cards
                                // label.
                                tickets = Tickets.fromJson(ListViewFragment.submittedByMeResponseObject.getJSONArray("YellowCard"),getActivity());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            results.clear();
                            // Inactive cards are dropped and the kept ones are packed to the front
                            // of tickets. With tickets A (inactive), B, C, k ends at 2, tickets
                            // becomes B, C, C and results holds rows for B and C, so row 1 maps to
                            // tickets index 1.
                            if (tickets.size() != 0) {
                                int k=0;
                                for (int i = 0; i < tickets.size(); i++) {
                                    if (tickets.get(i).isActive) {
                                        DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                tickets.get(i).userAddress,tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp,tickets.get(i).department,tickets.get(i).description,tickets.get(i).isRecordViewed);
                                        tickets.set(k,tickets.get(i));
                                        results.add(k,cardsInfo);
                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                        // A new adapter is attached for every kept card, so the
                                        // last one covers all rows. The layout is switched to
                                        // top-down order so the cards show in the order the server
                                        // returned.
                                        mAdapter = new ViewAllCardsAdapter(results);
                                        mLayoutManager.setReverseLayout(false);
                                        mLayoutManager.setStackFromEnd(false);
                                        mRecyclerView.setLayoutManager(mLayoutManager);
                                        mRecyclerView.setAdapter(mAdapter);
                                        mAdapter.notifyDataSetChanged();
                                        k++;
                                    }
                                }
                            } else {
                                // An empty YellowCard array attaches an adapter over the empty
                                // results and shows the no-cards label.
                                noCardsAvailable.setVisibility(View.VISIBLE);
                                mAdapter = new ViewAllCardsAdapter(results);
                                mRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            // A reply with Error true shows its Message and leaves the current
                            // rows.
                            Toast.makeText(getActivity(),submittedByMeResponseObject.getString("Message"),Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Global.dismissProgressDialog();
                        Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the row list for the current mode and returns it, and the caller wraps it in an
     * adapter. On the Firebase path it returns an empty list that the listener fills later. With
     * submittedByMe set it returns an empty list and only hides the loading bar, because onResume
     * fetches those rows over HTTP. With FilterActivity.fromFilter set it builds the rows at once
     * from DashboardScreen.filterResponseObj.
     */
    private ArrayList<DashboardDataObject> getDataSet() {
        // Only the rows of the last call listen to the cards.
        if (cardsListener != null) cardsQuery.removeEventListener(cardsListener);
        if (FilterActivity.fromFilter == false) {
            tickets = new ArrayList<Tickets>();
            results = new ArrayList<>();
            if(!submittedByMe) {
                // The query sorts ascending by SortActivity.sortBy. The listener stays registered
                // after this method returns and rebuilds the rows on every change under
                // yellowCards, until the next call to getDataSet or onDestroy removes it.
                cardsQuery = firebaseUserDataReference.child("yellowCards").orderByChild(SortActivity.sortBy);
                cardsListener = cardsQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Each child of yellowCards is one card. The LinkedHashMap keeps the
                        // children in the order the query delivers them, keyed by child key, and
                        // the loop below flattens them into a JSONArray of card values for
                        // Tickets.fromJson.
                        JSONArray jsonArray = new JSONArray();
                        Map<String, Object> map = new LinkedHashMap<String, Object>();
                        for (DataSnapshot ds : snapshot.getChildren()) {
                        map.put(ds.getKey(), ds.getValue());
                    }
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(map);
                            Iterator<String> it = jsonObject.keys();
                            while (it.hasNext()) {
                                String keyStr = it.next();
                                Object keyvalue = jsonObject.get(keyStr);
                                jsonArray.put(keyvalue);
                            }
                            tickets = Tickets.fromJson(jsonArray, getActivity());
                            // Clearing in place keeps the same list object that getDataSet
                            // returned to its caller, then the loop refills it.
                            results.clear();
                        if (tickets.size() != 0) {
                            loadingBar.setVisibility(View.GONE);
                            int k = 0;
                            for (int i = 0; i < tickets.size(); i++) {
                                // myCardsclicked switches from the general list to the cards the
                                // user is responsible for, and the rules depend on whether the
                                // user is a supervisor or admin.
                                if (myCardsclicked) {
                                    if (!sharedPref.getBoolean("isSupervisor", false) && !sharedPref.getBoolean("isAdmin", false)) {
                                        // A plain user sees only active cards whose assignee phone
                                        // matches the stored phone, ignoring case, and whose
                                        // status is 1 or 4. Cards with a blank or missing assignee
                                        // phone are skipped without touching the label.
                                        if (tickets.get(i).assigneePhone != null && !tickets.get(i).assigneePhone.trim().isEmpty()) {
                                            if (tickets.get(i).assigneePhone.equalsIgnoreCase(sharedPref.getString("phoneNumber", "").trim()) && (tickets.get(i).status == 1 || tickets.get(i).status == 4)) {
                                                if (tickets.get(i).isActive) {
                                                    DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                            tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                            tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description, tickets.get(i).isRecordViewed);
                                                    tickets.set(k, tickets.get(i));
                                                    results.add(k, cardsInfo);
                                                    noCardsAvailable.setVisibility(View.INVISIBLE);
                                                    mAdapter.notifyDataSetChanged();
                                                    k++;
                                                }
                                            } else {
                                                // On a card that does not match, the empty label
                                                // shows only while no row has been added yet; a
                                                // later match hides it again.
                                                if (results.size() == 0) {
                                                    mAdapter.notifyDataSetChanged();
                                                    noCardsAvailable.setVisibility(View.VISIBLE); }
                                            }
                                        }
                                    } else if (!(tickets.get(i).compositeKey == null)) {
                                        if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                                            if (tickets.get(i).compositeKey.equalsIgnoreCase((sharedPref.getString("locations", "") + "_" + sharedPref.getInt("departmentId", 0)))) {
                                                if (tickets.get(i).status != 0) {
                                                    if (tickets.get(i).isActive) {
                                                        DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                                tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                                tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                                        tickets.set(k, tickets.get(i));
                                                        results.add(k, cardsInfo);
                                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                                        mAdapter.notifyDataSetChanged();
                                                        assigntoVisible = true;
                                                        k++;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (tickets.get(i).department == sharedPref.getInt("departmentId", 0)) {
                                                if (tickets.get(i).status != 0) {
                                                    if (tickets.get(i).isActive) {
                                                        DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                                tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                                tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                                        tickets.set(k, tickets.get(i));
                                                        results.add(k, cardsInfo);
                                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                                        mAdapter.notifyDataSetChanged();
                                                        assigntoVisible = true;
                                                        k++;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A supervisor or admin card with no compositeKey shows
                                        // the label only if no row has been added yet.
                                        if (results.size() == 0) {
                                            mAdapter.notifyDataSetChanged();
                                            noCardsAvailable.setVisibility(View.VISIBLE); }
                                    }


                                } else {
                                    // Without myCardsclicked, each active card whose compositeKey
                                    // contains the locations text is shown. The test is a
                                    // substring match, so locations NY matches any key that has NY
                                    // anywhere in it. With locations all, every active card with a
                                    // compositeKey is shown, and cards without one are skipped.
                                    if (tickets.get(i).isActive) {
                                        if (!(tickets.get(i).compositeKey == null)) {
                                            if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                                                if (tickets.get(i).compositeKey.contains(sharedPref.getString("locations", ""))) {
                                                    assigntoVisible = false;
                                                    DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                            tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                            tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                                    tickets.set(k, tickets.get(i));
                                                    results.add(k, cardsInfo);
                                                    noCardsAvailable.setVisibility(View.INVISIBLE);
                                                    mAdapter.notifyDataSetChanged();

                                                    k++;
                                                }
                                            } else {
                                                assigntoVisible = false;
                                                DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                        tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                        tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                                tickets.set(k, tickets.get(i));
                                                results.add(k, cardsInfo);
                                                noCardsAvailable.setVisibility(View.INVISIBLE);
                                                mAdapter.notifyDataSetChanged();
                                                k++;
                                            }
                                        }

                                        // This hides the label for each active card seen, whether
                                        // or not it matched.
                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // A yellowCards node that yields no cards shows the label and hides
                            // the loading bar.
                            noCardsAvailable.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception exc){
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            }else{
                // The user's own submitted cards come from getSubmittedByMeCards, so no Firebase
                // listener is registered here.
                loadingBar.setVisibility(View.GONE);
            }
        }else{
            // Filter mode builds the rows at once from the last filter reply and attaches a new
            // adapter for each row added; the caller's adapter then replaces the last of them.
            results = new ArrayList<DashboardDataObject>();
            if(DashboardScreen.filterResponseObj != null){
                try {
                    // If the reply has no YellowCard, the exception is only printed and tickets
                    // keeps its previous contents.
                    tickets = Tickets.fromJson( DashboardScreen.filterResponseObj.getJSONArray("YellowCard"),getActivity());
                }
                catch (JSONException e) {e.printStackTrace();}
                results.clear();

                if(tickets.size() != 0){
                    int k =0;
                    for(int i = 0;i<tickets.size();i++) {
                        if (myCardsclicked){
                            // Same role split as the Firebase branch, but without the status
                            // check: a plain user sees any active card assigned to their phone.
                            if (!sharedPref.getBoolean("isSupervisor", false) && !sharedPref.getBoolean("isAdmin", false)) {
                                if (tickets.get(i).assigneePhone != null && tickets.get(i).assigneePhone.equalsIgnoreCase(sharedPref.getString("phoneNumber", "").trim())) {
                                    if (tickets.get(i).isActive) {
                                        DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                        tickets.set(k, tickets.get(i));
                                        results.add(k, cardsInfo);
                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                        mAdapter = new ViewAllCardsAdapter(results);
                                        mRecyclerView.setAdapter(mAdapter);
                                        mAdapter.notifyDataSetChanged();
                                        k++;
                                    }
                                } else {
                                    if (results.size() == 0) {
                                        mAdapter.notifyDataSetChanged();
                                        noCardsAvailable.setVisibility(View.VISIBLE); }
                                }
                            } else {
                                // A card with no compositeKey shows the label only while no row
                                // has been added.
                                if (tickets.get(i).compositeKey == null) {
                                    if (results.size() == 0) {
                                        noCardsAvailable.setVisibility(View.VISIBLE); }
                                } else if (sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                                    if (tickets.get(i).department == sharedPref.getInt("departmentId", 0)) {
                                        if (tickets.get(i).isActive) {
                                            DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                    tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                    tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                            tickets.set(k, tickets.get(i));
                                            results.add(k, cardsInfo);
                                            noCardsAvailable.setVisibility(View.INVISIBLE);
                                            mAdapter = new ViewAllCardsAdapter(results);
                                            mRecyclerView.setAdapter(mAdapter);
                                            mAdapter.notifyDataSetChanged();
                                            assigntoVisible = true;
                                            k++;
                                        }
                                    }
                                    if (results.size() == 0) {
                                        noCardsAvailable.setVisibility(View.VISIBLE); }
                                } else if (tickets.get(i).compositeKey.equalsIgnoreCase((sharedPref.getString("locations", "") + "_" + sharedPref.getInt("departmentId", 0)))) {

                                    if (tickets.get(i).isActive) {
                                        DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,tickets.get(i).isRecordViewed);
                                        tickets.set(k, tickets.get(i));
                                        results.add(k, cardsInfo);
                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                        mAdapter = new ViewAllCardsAdapter(results);
                                        mRecyclerView.setAdapter(mAdapter);
                                        mAdapter.notifyDataSetChanged();
                                        assigntoVisible = true;
                                        k++;
                                    }
                                }
                            }

                        }
                        else{
                            // Same location rules as the Firebase branch: active cards whose
                            // compositeKey contains locations, or every active card with a key
                            // when locations is all.
                            if (tickets.get(i).isActive) {
                                if (!(tickets.get(i).compositeKey == null)) {
                                    if (!sharedPref.getString("locations", "").equalsIgnoreCase("all")) {
                                        if (tickets.get(i).compositeKey.contains(sharedPref.getString("locations", ""))) {
                                            assigntoVisible = false;
                                            DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                    tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                    tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,
                                                    tickets.get(i).isRecordViewed);
                                            tickets.set(k, tickets.get(i));
                                            results.add(k, cardsInfo);
                                            noCardsAvailable.setVisibility(View.INVISIBLE);
                                            mAdapter = new ViewAllCardsAdapter(results);
                                            mRecyclerView.setAdapter(mAdapter);
                                            mAdapter.notifyDataSetChanged();
                                            k++;
                                        }
                                    } else {
                                        assigntoVisible = false;
                                        DashboardDataObject cardsInfo = new DashboardDataObject(tickets.get(i).submitterImageURL, tickets.get(i).ticketNumber,
                                                tickets.get(i).city, tickets.get(i).status, tickets.get(i).problemTypeArray,
                                                tickets.get(i).userAddress, tickets.get(i).assigneePhone, tickets.get(i).displayTimestamp, tickets.get(i).department, tickets.get(i).description,
                                                tickets.get(i).isRecordViewed);
                                        tickets.set(k, tickets.get(i));
                                        results.add(k, cardsInfo);
                                        noCardsAvailable.setVisibility(View.INVISIBLE);
                                        mAdapter = new ViewAllCardsAdapter(results);
                                        mRecyclerView.setAdapter(mAdapter);
                                        mAdapter.notifyDataSetChanged();
                                        k++;

                                    }

                                }
                            } else {
                                // An inactive card shows the label and attaches an adapter again
                                // over the rows collected so far.
                                noCardsAvailable.setVisibility(View.VISIBLE);
                                mAdapter = new ViewAllCardsAdapter(results);
                                mRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }else {
                    // An empty YellowCard array shows the label and attaches an adapter over the
                    // empty list.
                    noCardsAvailable.setVisibility(View.VISIBLE);
                    mAdapter = new ViewAllCardsAdapter(results);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    }
            }else {
                // With no filter reply yet, an empty adapter is attached and an empty list is
                // returned.
                mAdapter = new ViewAllCardsAdapter(results);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
        return results;
    }


    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()){
            case R.id.sortBtn:
                // The first press marks sorting active. The next press sets sortBy to
                // displayTimestamp and clears the flag but leaves the icon alone; onResume updates
                // the icon after the sort screen closes. Both presses open SortActivity.
                if(!sortBtnClicked){
                    sortBtnClicked = true;
                    sortBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sort_active, 0, 0, 0);
                }
                else{
                    SortActivity.sortBy="displayTimestamp";
                    sortBtnClicked = false;
                }
                i = new Intent();
                i.setClass(getActivity(),SortActivity.class);
                startActivity(i);
                break;
            case R.id.filterBtn:
                i = new Intent();
                i.setClass(getActivity(),FilterActivity.class);
                startActivity(i);
                break;
            case R.id.newCardsBtn:
                // Clears the selections and location data held in static fields of the
                // card-creation screens and Global, so a new card starts empty. It then marks the
                // flow as a new card before opening the problem picker.
                PriorityActivity.selectedPriority = null;
                SelectProblemActivity.selectedProblemTypes = null;
                SelectDepartmentActivity.selectedDepartment =null;
                Global.ClearData();
                Global.assets_images_array.clear();
                Global.addAssetLatitude =0;
                Global.addAssetLongitude =0;
                Global.addressString ="";
                Global.fromNewCard = true;
                i = new Intent();
                i.setClass(getActivity(),SelectProblemActivity.class);
                startActivity(i);
                break;
        }
    }
}
