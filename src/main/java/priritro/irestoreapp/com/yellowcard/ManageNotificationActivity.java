/*
 * Lets the user choose which yellow-card events trigger a notification and how it is delivered,
 * then sends that rule to the server. In onCreate, five option lists (card actions, divisions,
 * departments, states and delivery media) are each restored from a Gson list saved with per-entry
 * selection flags, or else built unselected from a catalog array in SharedPreferences. The chosen
 * names also live in the shared Global.selectedNotification* lists. Each filter row opens a
 * multi-choice dialog that flips an entry's flag and its name in the matching Global list, and on
 * cancel shows the names and writes the list back. The Save button in the custom action bar calls
 * updateNotification, which turns the Global lists into a PUT payload and, on success, rebuilds
 * and stores the lists from the reply.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.SelectedFilterValesAdapter;

import Pojo.SelectFilterValues;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onCreate registers one handler for the drawer buttons
 * and the five filter rows, and onClick dispatches on the view id.
 */
public class ManageNotificationActivity extends Activity implements View.OnClickListener {

    Button submitCardBtn, viewCardBtn, myDeptCards, submittedByMeCards;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    Exception exception;
    /**
     * Division catalog as parsed by loadDivision's fallback branch from "divisionsTypeArray", a
     * JSON array of plain strings.
     */
    JSONArray jsonArrayDivision = null;
    TextView notificationType, stateType, divisionType, selectedStateType, selectedDivisionType,
        departmentType, selectedDepartmentType, selectedNotificationType, selectedYellowCardAction;
    /**
     * Department catalog from "deptTypeArray": an array of objects, each with a displayName and a
     * numeric id.
     */
    JSONArray jsonArrayDepartment = null;
    /**
     * State catalog from "stateTypeArray", a JSON array of plain strings like the division
     * catalog.
     */
    JSONArray jsonArrayState = null;
    /**
     * Delivery-medium catalog from "mediumTypeArray": objects with displayName and value.
     */
    JSONArray jsonArrayNotification = null;
    /**
     * jsonArrayActions is the "eventsTypeArray" catalog of objects with displayName and value;
     * actionsLayoutArrayList keeps the raw array last parsed by loadCardActions, from either the
     * saved list or that catalog.
     */
    JSONArray jsonArrayActions, actionsLayoutArrayList;
    TextView menuHeading, appVersion, notificationsHeading, yellowCardAction, conditionsText, notificationTypeText;
    RelativeLayout divisionLayout, departmentLayout, stateLayout, notificationLayout, yellowCardLayout;
    /**
     * Static, so the most recent parsed rules response is shared by every instance of this
     * activity and outlives any one of them.
     */
    static JSONObject createRulesObject;
    String TAG = "devlog";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Raw JSON arrays last parsed by each load method, either the saved selection list or the
     * catalog, whichever branch ran.
     */
    JSONArray divisionLayoutArrayList, departmentLayoutArrayList, stateLayoutArrayList,
        notificationLayoutArrayList;
    Button homeBtn, notificationsBtn, settingsBtn, updateProfileBtn, showResultsBtn;
    /**
     * Backing lists for the filter dialogs. Each entry holds a display name, a value and a
     * selected flag. A dialog is given one of these lists, and its cancel listener serializes that
     * list with Gson, so the flags are what the next onCreate restores.
     */
    ArrayList<SelectFilterValues> divisionValues, departmentValues, stateValues, notificationValues, actionsValues;
    Switch emailSwitch, smsSwitch, inAppSwitch, cardSubmittedSwitch, cardUpdatedSwitch, cmsSwitch, cmSwitch, centralSwitch, corrosionSwitch, northSwitch, southSwitch, keeneSwitch;
    /**
     * departmentHash maps a department id, as a string, to its display name; departmentHashReverse
     * maps a display name back to its id string. Both come from SharedPreferences in onCreate and
     * are null when those keys are absent, so the rule handlers need them stored beforehand.
     */
    HashMap<String, String> departmentHash, departmentHashReverse;
    /**
     * One typeface applied to every label and button on the screen and in the dialogs.
     */
    Typeface typeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_notification_screen);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Created before setActionBar runs, because setActionBar applies it to the title and the
        // Save button.
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        // The editor is created once and reused by every save in this class; each save ends with
        // commit, which writes before returning.
        sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Bound before setActionBar, because both the menu button's listener and setupDrawer use
        // mDrawerLayout.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        setActionBar();
        // An absent key yields "", which Gson parses to null, leaving the map null rather than
        // empty.
        String jsonString = sharedPref.getString("departmentHashMapReverse", "");
        departmentHashReverse = new Gson().fromJson(jsonString, new TypeToken<HashMap<String, String>>(){}.getType());

        String jsonString2 = sharedPref.getString("departmentHashMap", "");
        departmentHash = new Gson().fromJson(jsonString2, new TypeToken<HashMap<String, String>>(){}.getType());

        notificationsHeading = findViewById(R.id.notificationsHeading);
        yellowCardAction = findViewById(R.id.yellowCardAction);
        selectedYellowCardAction = findViewById(R.id.selectedYellowCardAction);
        conditionsText = findViewById(R.id.conditionsText);
        divisionType = findViewById(R.id.divisionType);
        selectedDivisionType = findViewById(R.id.selectedDivisionType);
        departmentType = findViewById(R.id.departmentType);
        selectedDepartmentType = findViewById(R.id.selectedDepartmentType);
        stateType = findViewById(R.id.stateType);
        selectedStateType = findViewById(R.id.selectedStateType);
        notificationTypeText = findViewById(R.id.notificationTypeText);
        notificationType = findViewById(R.id.notificationType);
        selectedNotificationType = findViewById(R.id.selectedNotificationType);

        // The version label is filled inside a try, so a failed package lookup leaves it with
        // whatever text the layout set.
        appVersion = findViewById(R.id.appVersion);

        try {
            // Outside production, meaning Global.FIREBASE_URL does not contain "prod", the label
            // appends the account key in parentheses: version name V and account key K give
            // "Version: V(K)".
            if (!Global.FIREBASE_URL.contains("prod")){
                appVersion.setText("Version: "+this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "(" + sharedPref.getString("accountKey", "") + ")");
            }else {
                appVersion.setText("Version: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            }
            appVersion.setTypeface(typeFace);
        } catch (Exception e) {

        }

        divisionLayout = findViewById(R.id.divisionLayout);
        departmentLayout = findViewById(R.id.departmentLayout);
        stateLayout = findViewById(R.id.stateLayout);
        notificationLayout = findViewById(R.id.notificationLayout);
        yellowCardLayout = findViewById(R.id.yellowCardLayout);

        menuHeading = findViewById(R.id.menuHeading);
        homeBtn = findViewById(R.id.homeBtn);
        submitCardBtn = findViewById(R.id.submitCardBtn);
        viewCardBtn = findViewById(R.id.allCards);
        myDeptCards = findViewById(R.id.deptCards);
        submittedByMeCards = findViewById(R.id.byMeCards);
        notificationsBtn = findViewById(R.id.notificationsBtn);

        settingsBtn = findViewById(R.id.settingsBtn);
        updateProfileBtn = findViewById(R.id.updateProfileBtn);


        // The heading joins the stored utility name with " - Yellow Card"; with no stored name it
        // reads " - Yellow Card".
        menuHeading.setText(sharedPref.getString("utilityName", "")+" - Yellow Card");
        notificationsHeading.setTypeface(typeFace);
        yellowCardAction.setTypeface(typeFace);
        selectedYellowCardAction.setTypeface(typeFace);
        conditionsText.setTypeface(typeFace);
        divisionType.setTypeface(typeFace);
        selectedDivisionType.setTypeface(typeFace);
        stateType.setTypeface(typeFace);
        selectedStateType.setTypeface(typeFace);
        departmentType.setTypeface(typeFace);
        selectedDepartmentType.setTypeface(typeFace);
        notificationTypeText.setTypeface(typeFace);
        notificationType.setTypeface(typeFace);
        selectedNotificationType.setTypeface(typeFace);

        // Supervisors and admins see the all-cards button. Everyone else has it hidden, and the
        // department-cards button is relabelled, though its handler still opens the same view with
        // the same flags.
        if (sharedPref.getBoolean("isSupervisor", false) || sharedPref.getBoolean("isAdmin", false)){
            viewCardBtn.setVisibility(View.VISIBLE);
        }else {
            viewCardBtn.setVisibility(View.GONE);
            myDeptCards.setText("Cards assigned to me");
        }
        menuHeading.setTypeface(typeFace);
        homeBtn.setTypeface(typeFace);
        notificationsBtn.setTypeface(typeFace);
        settingsBtn.setTypeface(typeFace);
        viewCardBtn.setTypeface(typeFace);
        myDeptCards.setTypeface(typeFace);
        submittedByMeCards.setTypeface(typeFace);
        submitCardBtn.setTypeface(typeFace);
        updateProfileBtn.setTypeface(typeFace);

        // The five filter rows share this listener with the drawer buttons; onClick tells them
        // apart by view id.
        updateProfileBtn.setOnClickListener(this);
        notificationsBtn.setOnClickListener(this);
        viewCardBtn.setOnClickListener(this);
        myDeptCards.setOnClickListener(this);
        submittedByMeCards.setOnClickListener(this);
        submitCardBtn.setOnClickListener(this);
        homeBtn.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        yellowCardLayout.setOnClickListener(this);
        divisionLayout.setOnClickListener(this);
        departmentLayout.setOnClickListener(this);
        stateLayout.setOnClickListener(this);

        // The loaders run after every view is bound, because the saved-list branch of each one
        // writes into a selected* summary view. Their order does not matter, since each touches
        // only its own list, Global selection and summary.
        loadCardActions();
        loadDivision();
        loadDepartment();
        loadState();
        loadNotificationMedium();
    }

    /**
     * Restores the card-action choices. The saved list is under "When Yellow card is" +
     * "actionsListJSON", which joins to "When Yellow card isactionsListJSON" with no space. If
     * that list exists, the names of its flagged entries refill Global.selectedNotificationActions
     * and the summary. Otherwise the list is built from the "eventsTypeArray" catalog with every
     * entry unselected.
     */
    private void loadCardActions() {

        // An absent key gives "", which Gson parses to null, and that null is what sends control
        // to the catalog branch.
        String listJSON = sharedPref.getString("When Yellow card is"+"actionsListJSON", "");
        Gson gson = new Gson();
        ArrayList<SelectFilterValues> eventsTypeValues= gson.fromJson(listJSON,
                new TypeToken<List<SelectFilterValues>>(){}.getType());

        if(eventsTypeValues !=null) {
            // Cleared first, so names left over from an earlier screen or response are not kept
            // beside the restored ones.
            Global.selectedNotificationActions.clear();
            actionsValues = eventsTypeValues;

            // The stored string is parsed a second time only to keep its raw form. A JSONException
            // here skips the summary update, although actionsValues has already been replaced.
            try
            {
                //json string to JsonArray
                actionsLayoutArrayList = new JSONArray(sharedPref.getString("When Yellow card is"+ "actionsListJSON", "").trim());
                // Only flagged entries contribute, and they contribute display names. That is the
                // form updateNotification later maps to values through Global.eventTypeHashmap.
                for (int i = 0; i < actionsValues.size(); i++) {
                    if (actionsValues.get(i).getSelected())
                        Global.selectedNotificationActions.add(actionsValues.get(i).getName());
                }
                // List.toString gives "[A, B]", and stripping the brackets leaves "A, B". An empty
                // selection shows as an empty string, and any bracket inside a name is removed as
                // well.
                selectedYellowCardAction.setText(Global.selectedNotificationActions.toString().replace("[", "").replace("]", ""));
            }catch(JSONException e)
            {
                e.printStackTrace();
            }
        }else {
            // No saved list, so the rows come from the catalog. This branch leaves
            // Global.selectedNotificationActions and the summary text as they were.
            actionsValues = new ArrayList<SelectFilterValues>();

            // If the catalog is missing or malformed, the JSONArray constructor or a getString
            // throws. The exception is absorbed and the entries built so far are kept, possibly
            // none, so the dialog can open empty.
            try {
                //json string to JsonArray
                actionsLayoutArrayList = jsonArrayActions = new JSONArray(sharedPref.getString("eventsTypeArray", ""));
                actionsValues.clear();
                for (int i = 0; i < jsonArrayActions.length(); i++) {
                    String displayName = jsonArrayActions.getJSONObject(i).getString("displayName");
                    String value = jsonArrayActions.getJSONObject(i).getString("value");
                    // Every catalog entry starts unselected. Its value is the form that the rule's
                    // eventType array uses, while its name is what the dialog shows.
                    SelectFilterValues data = new SelectFilterValues(displayName, value, false);
                    actionsValues.add(data);
                }
            } catch (Exception e) {

            }

        }

    }

    /**
     * Restores the division choices in the same way as loadCardActions, but the saved-list key is
     * built from the stored heading. With "divisionsTypeHeading" set to "Region", the key is
     * "RegiondivisionListJSON". If the heading changes, the old list is no longer found and the
     * catalog branch runs. The catalog "divisionsTypeArray" holds plain strings, so every entry's
     * value is empty.
     */
    private void loadDivision() {
        String listJSON = sharedPref.getString(sharedPref.getString("divisionsTypeHeading","")+"divisionListJSON", "");
        Gson gson = new Gson();
        ArrayList<SelectFilterValues> divisionTypeValues= gson.fromJson(listJSON,
                new TypeToken<List<SelectFilterValues>>(){}.getType());

        if(divisionTypeValues !=null) {
            // Rebuilt from the saved flags, so the Global list matches the rows the dialog will
            // show.
            Global.selectedNotificationDivision.clear();
            divisionValues = divisionTypeValues;

            try
            {
                //json string to JsonArray
                divisionLayoutArrayList = new JSONArray(sharedPref.getString(sharedPref.getString("divisionsTypeHeading","")+"divisionListJSON", "").trim());
                for (int i = 0; i < divisionValues.size(); i++) {
                    if (divisionValues.get(i).getSelected())
                        Global.selectedNotificationDivision.add(divisionValues.get(i).getName());
                }
                // The summary follows the same bracket-stripping as the other summaries: ["North",
                // "South"] shows as "North, South".
                selectedDivisionType.setText(Global.selectedNotificationDivision.toString().replace("[", "").replace("]", ""));
            }catch(JSONException e)
            {
                e.printStackTrace();
            }
        }else {
            // Fallback rows come from bare catalog strings and start unselected. The shared Global
            // list is left as it was.
            divisionValues = new ArrayList<SelectFilterValues>();

            try {
                //json string to JsonArray
                divisionLayoutArrayList = jsonArrayDivision = new JSONArray(sharedPref.getString("divisionsTypeArray", ""));
                divisionValues.clear();
                for (int i = 0; i < jsonArrayDivision.length(); i++) {
                    // Division entries carry only a name. Saves send division names as they are,
                    // so there is no value to keep.
                    SelectFilterValues data = new SelectFilterValues(jsonArrayDivision.getString(i), "", false);
                    divisionValues.add(data);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Restores the department choices like loadDivision, keyed by "deptTypeHeading" +
     * "departmentListJSON". The catalog "deptTypeArray" holds objects whose numeric id becomes the
     * entry's value as a string; id 7 gives value "7". Selections are tracked by display name, and
     * updateNotification turns them back into ids through departmentHashReverse.
     */
    private void loadDepartment() {

        String listJSON = sharedPref.getString(sharedPref.getString("deptTypeHeading","")+"departmentListJSON", "");
        Gson gson = new Gson();
        ArrayList<SelectFilterValues> departmentTypeValues= gson.fromJson(listJSON,
                new TypeToken<List<SelectFilterValues>>(){}.getType());

        if(departmentTypeValues !=null) {
            // Refilled with display names from the flagged entries, the form the department dialog
            // and departmentHashReverse both use.
            Global.selectedNotificationDepartment.clear();
            departmentValues = departmentTypeValues;

            try
            {
                //json string to JsonArray
                departmentLayoutArrayList = new JSONArray(sharedPref.getString(sharedPref.getString("deptTypeHeading","")+"departmentListJSON", "").trim());
                for (int i = 0; i < departmentValues.size(); i++) {
                    if (departmentValues.get(i).getSelected())
                        Global.selectedNotificationDepartment.add(departmentValues.get(i).getName());
                }
                selectedDepartmentType.setText(Global.selectedNotificationDepartment.toString().replace("[", "").replace("]", ""));
            }catch(JSONException e)
            {
                e.printStackTrace();
            }
        }else {
            departmentValues = new ArrayList<SelectFilterValues>();

            try {
                //json string to JsonArray
                departmentLayoutArrayList = jsonArrayDepartment = new JSONArray(sharedPref.getString("deptTypeArray", ""));
                departmentValues.clear();
                for (int i = 0; i < jsonArrayDepartment.length(); i++) {
                    String displayName = jsonArrayDepartment.getJSONObject(i).getString("displayName");
                    // getInt accepts a numeric id, and String.valueOf turns it into the entry's
                    // value, matching the id strings that key departmentHash.
                    int value = jsonArrayDepartment.getJSONObject(i).getInt("id");
                    SelectFilterValues data = new SelectFilterValues(displayName, String.valueOf(value), false);
                    departmentValues.add(data);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Restores the state choices using the same pattern as divisions: the key is
     * "stateTypeHeading" + "stateListJSON", and the catalog "stateTypeArray" holds plain strings,
     * so each entry's value is empty.
     */
    private void loadState() {

        String listJSON = sharedPref.getString(sharedPref.getString("stateTypeHeading","")+"stateListJSON", "");
        Gson gson = new Gson();
        ArrayList<SelectFilterValues> stateTypeValues= gson.fromJson(listJSON,
                new TypeToken<List<SelectFilterValues>>(){}.getType());

        if(stateTypeValues !=null) {
            // Cleared and refilled from the saved flags before the summary is drawn.
            Global.selectedNotificationState.clear();
            stateValues = stateTypeValues;

            try
            {
                //json string to JsonArray
                stateLayoutArrayList = new JSONArray(sharedPref.getString(sharedPref.getString("stateTypeHeading","")+"stateListJSON", "").trim());
                for (int i = 0; i < stateValues.size(); i++) {
                    if (stateValues.get(i).getSelected())
                        Global.selectedNotificationState.add(stateValues.get(i).getName());
                }
                selectedStateType.setText(Global.selectedNotificationState.toString().replace("[", "").replace("]", ""));
            }catch(JSONException e)
            {
                e.printStackTrace();
            }
        }else {
            // Without a saved list, every state starts unselected, and the shared selection and
            // summary are left as they were.
            stateValues = new ArrayList<SelectFilterValues>();

            try {
                //json string to JsonArray
                stateLayoutArrayList = jsonArrayState = new JSONArray(sharedPref.getString("stateTypeArray", ""));
                stateValues.clear();
                for (int i = 0; i < jsonArrayState.length(); i++) {
                    SelectFilterValues data = new SelectFilterValues(jsonArrayState.getString(i), "", false);
                    stateValues.add(data);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Restores the delivery-medium choices. The saved list sits under the bare key "Actions",
     * which is separate from the card-action list under "When Yellow card isactionsListJSON". The
     * catalog is "mediumTypeArray", made of objects with displayName and value. Selected names
     * must match those display names, because the rule handlers add "Text", "Email" and "In-app"
     * and updateNotification matches the selection against each entry's name.
     */
    private void loadNotificationMedium() {

        String listJSON = sharedPref.getString("Actions", "");
        Gson gson = new Gson();
        ArrayList<SelectFilterValues> mediumTypeValues= gson.fromJson(listJSON,
                new TypeToken<List<SelectFilterValues>>(){}.getType());

        if(mediumTypeValues !=null) {
            // The medium selection is rebuilt from the saved flags, so the Save payload's 1/0
            // flags match the rows shown here.
            Global.selectedNotificationMedium.clear();
            notificationValues = mediumTypeValues;

            try
            {
                //json string to JsonArray
                notificationLayoutArrayList = new JSONArray(sharedPref.getString("Actions", "").trim());
                for (int i = 0; i < notificationValues.size(); i++) {
                    if (notificationValues.get(i).getSelected())
                        Global.selectedNotificationMedium.add(notificationValues.get(i).getName());
                }
                selectedNotificationType.setText(Global.selectedNotificationMedium.toString().replace("[", "").replace("]", ""));
            }catch(JSONException e)
            {
                e.printStackTrace();
            }
        }else {
            notificationValues = new ArrayList<SelectFilterValues>();

            try {
                //json string to JsonArray
                notificationLayoutArrayList = jsonArrayNotification = new JSONArray(sharedPref.getString("mediumTypeArray", ""));
                notificationValues.clear();
                for (int i = 0; i < jsonArrayNotification.length(); i++) {
                    String displayName = jsonArrayNotification.getJSONObject(i).getString("displayName");
                    // The value becomes the key under which updateNotification sends this medium's
                    // 1 or 0 flag.
                    String value = jsonArrayNotification.getJSONObject(i).getString("value");
                    SelectFilterValues data = new SelectFilterValues(displayName, value, false);
                    notificationValues.add(data);
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Adds nothing beyond the framework's own teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the platform action bar's content with the custom_titlebarhome layout: a fixed
     * title, a menu icon that toggles the left drawer, and a Save button bound to
     * updateNotification. It needs typeFace and mDrawerLayout to be set first, and getActionBar
     * must return an action bar, so the activity theme has to provide one.
     */
    public void setActionBar() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, because setCustomView attaches the view to the action bar
        // afterwards.
        View mCustomView = mInflater.inflate(R.layout.custom_titlebarhome, null);

        ActionBar mActionBar = getActionBar();

        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        // The title text and size are fixed for this screen; the typeface set next is the one
        // loaded in onCreate.
        mTitleTextView.setText("Manage Notifications");
        mTitleTextView.setTextSize(16);

        mTitleTextView.setTypeface(typeFace);

        Button nextBtn = mCustomView.findViewById(R.id.nextBtn);
        nextBtn.setText("Save");
        nextBtn.setTypeface(typeFace);

        final ImageView menuBtn = mCustomView.findViewById(R.id.menuBtn);
        // The shared title layout's next button is shown and relabelled Save for this screen.
        nextBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A single icon both opens and closes the left drawer, depending on its current
                // state.
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save sends the Global selection lists as they stand. Those lists change on every
                // tap in a dialog, not only when a dialog is cancelled.
                updateNotification();
            }
        });

        // setupDrawer attaches the drawer listener. The four display flags then hide the home icon
        // and the platform title, so only the custom view shows.
        setupDrawer();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);

    }

    /**
     * Fetches the user's stored rule with a GET to Global.createNotificationRules, passing userId
     * and application=YC in the query. On a reply without error, it clears every Global selection
     * list and refills them from the first entry of userNotificationRules. For each category it
     * marks the catalog entries found in the reply, then saves the division, medium, department
     * and action lists under the keys the load methods read. It does not refresh the lists or
     * summaries already on screen.
     */
    public void getNotificationsRules() {
        AsyncHttpClient getClient = new AsyncHttpClient();

        // Both requests in this class send the same six headers. The account key fills both
        // x-account-key and x-owner, the stored auth token is the access token, and the phone
        // number identifies the user.
        getClient.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        getClient.addHeader("x-owner", sharedPref.getString("accountKey", ""));
        getClient.addHeader("x-access-token", sharedPref.getString("authToken", ""));
        getClient.addHeader("Content-Type", "application/json");
        getClient.addHeader("x-application", "YC");
        getClient.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        String url = "";
        // The try guards only building the URL and starting the request. Exceptions inside the
        // callbacks are handled inside those callbacks.
        try {
            url = Global.createNotificationRules +"?userId="+sharedPref.getString("userID","")+"&application=YC" ;
            Log.i(TAG, "URL createNotificationRules==" + sharedPref.getString("ruleId", ""));
            getClient.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {

                    try {
                        Log.i(TAG, "result getNotificationsRules()"+result);
                        // A null body takes the "Error" toast. Otherwise the parsed object is kept
                        // in the static createRulesObject.
                        if (exception == null && result != null) {
                            createRulesObject = new JSONObject(result);
                            // A reply without "error" throws JSONException into the catch below,
                            // so nothing is shown. The message key read here is "Message",
                            // capitalized, unlike "message" in the update reply.
                            if (createRulesObject.getBoolean("error") == true) {
                                Toast.makeText(ManageNotificationActivity.this, createRulesObject.getString("Message"), Toast.LENGTH_SHORT).show();
                            } else {

                                ArrayList<SelectFilterValues> divisionList = new ArrayList<SelectFilterValues>();
                                ArrayList<SelectFilterValues> stateList = new ArrayList<SelectFilterValues>();
                                ArrayList<SelectFilterValues> mediumList = new ArrayList<SelectFilterValues>();
                                ArrayList<SelectFilterValues> departmentList = new ArrayList<SelectFilterValues>();
                                ArrayList<SelectFilterValues> actionsList = new ArrayList<SelectFilterValues>();
                                divisionList.clear();
                                mediumList.clear();
                                departmentList.clear();
                                actionsList.clear();
                                stateList.clear();
                                // All five Global lists are cleared before being refilled, so the
                                // reply replaces earlier choices instead of adding to them.
                                Global.selectedNotificationDivision.clear();
                                Global.selectedNotificationState.clear();
                                Global.selectedNotificationMedium.clear();
                                Global.selectedNotificationDepartment.clear();
                                Global.selectedNotificationActions.clear();

                                // Only the first rule in the reply is read. An empty rule array,
                                // or a missing conditions, values or division field, throws
                                // JSONException, and the Global lists stay cleared.
                                JSONArray divisionArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions")
                                    .getJSONObject("values").getJSONArray("division");

                                for (int i = 0; i < divisionArray.length(); i++) {
                                    Global.selectedNotificationDivision.add(divisionArray.getString(i));
                                }

                                // A catalog entry is marked when its string appears in the reply;
                                // with catalog [North, South] and reply [South], North is stored
                                // unselected and South selected. A reply value not in the catalog
                                // stays in the Global list but gets no row.
                                JSONArray divJsonArray = new JSONArray(sharedPref.getString("divisionsTypeArray", ""));
                                for (int i = 0; i < divJsonArray.length(); i++) {
                                    if (Global.selectedNotificationDivision.contains(divJsonArray.getString(i))) {
                                        SelectFilterValues obj1 = new SelectFilterValues(divJsonArray.getString(i), "", true);
                                        divisionList.add(obj1);
                                    } else {
                                        SelectFilterValues obj1 = new SelectFilterValues(divJsonArray.getString(i), "", false);
                                        divisionList.add(obj1);
                                    }
                                }

                                JSONArray stateArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions")
                                    .getJSONObject("values").getJSONArray("state");

                                for (int i = 0; i < stateArray.length(); i++) {
                                    Global.selectedNotificationState.add(stateArray.getString(i));
                                }

                                JSONArray stateJSONArray = new JSONArray(sharedPref.getString("stateTypeArray", ""));
                                for (int i = 0; i < stateJSONArray.length(); i++) {
                                    if (Global.selectedNotificationState.contains(stateJSONArray.getString(i))) {
                                        SelectFilterValues obj1 = new SelectFilterValues(stateJSONArray.getString(i), "", true);
                                        stateList.add(obj1);
                                    } else {
                                        SelectFilterValues obj1 = new SelectFilterValues(stateJSONArray.getString(i), "", false);
                                        stateList.add(obj1);
                                    }
                                }

                                // The three preferences are read as strings, and a value of "1"
                                // selects the medium. They map to the display names "Text",
                                // "Email" and "In-app", and these must equal displayName entries
                                // in mediumTypeArray for the rows to be marked.
                                String sms = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences")
                                    .getString("sms");
                                String email = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences")
                                    .getString("email");
                                String inApp = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences")
                                    .getString("pushNotifications");

                                Log.i(TAG, "result sms"+sms);
                                if (Integer.valueOf(sms) == 1)
                                    Global.selectedNotificationMedium.add("Text");
                                if (Integer.valueOf(email) == 1)
                                    Global.selectedNotificationMedium.add("Email");
                                if (Integer.valueOf(inApp) == 1)
                                    Global.selectedNotificationMedium.add("In-app");

                                JSONArray mediumArray = new JSONArray(sharedPref.getString("mediumTypeArray", ""));
                                for (int i = 0; i < mediumArray.length(); i++) {
                                    String displayName = mediumArray.getJSONObject(i).getString("displayName");
                                    String value = mediumArray.getJSONObject(i).getString("value");
                                    if (Global.selectedNotificationMedium.contains(displayName)) {
                                        SelectFilterValues obj1 = new SelectFilterValues(displayName, value, true);
                                        mediumList.add(obj1);
                                    } else {
                                        SelectFilterValues obj1 = new SelectFilterValues(displayName, value, false);
                                        mediumList.add(obj1);
                                    }
                                }

                                // Department ids come back as integers and are turned into names
                                // through departmentHash: 7 becomes departmentHash.get("7"). An id
                                // with no entry adds null to the selection.
                                JSONArray departmentArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions")
                                    .getJSONObject("values").getJSONArray("department");

                                for (int i = 0; i < departmentArray.length(); i++) {
                                    Global.selectedNotificationDepartment.add(departmentHash.get(String.valueOf(departmentArray.getInt(i))));
                                }

                                JSONArray departmentJSONArray = new JSONArray(sharedPref.getString("deptTypeArray", ""));
                                for (int i = 0; i < departmentJSONArray.length(); i++) {
                                    String displayName = departmentJSONArray.getJSONObject(i).getString("displayName");
                                    int value = departmentJSONArray.getJSONObject(i).getInt("id");
                                    // The catalog rows are matched by display name, so only ids
                                    // that departmentHash resolves get marked.
                                    if (Global.selectedNotificationDepartment.contains(displayName)) {
                                        SelectFilterValues obj1 = new SelectFilterValues(displayName, String.valueOf(value), true);
                                        departmentList.add(obj1);
                                    } else {
                                        SelectFilterValues obj1 = new SelectFilterValues(displayName, String.valueOf(value), false);
                                        departmentList.add(obj1);
                                    }
                                }

                                // eventType is read from the rule object itself, not from
                                // conditions, and it holds values rather than display names, so
                                // the action rows are matched on value.
                                JSONArray eventTypeArray = createRulesObject.getJSONArray("userNotificationRules").getJSONObject(0)
                                    .getJSONArray("eventType");

                                for (int i = 0; i < eventTypeArray.length(); i++) {
                                    // After this loop, the action selection holds values, not the
                                    // display names that the dialog and updateNotification work
                                    // with.
                                    Global.selectedNotificationActions.add(eventTypeArray.getString(i));
                                }

                                JSONArray eventsTypeJSONArray = new JSONArray(sharedPref.getString("eventsTypeArray", ""));
                                for (int i = 0; i < eventsTypeJSONArray.length(); i++) {
                                    String displayName = eventsTypeJSONArray.getJSONObject(i).getString("displayName");
                                    String value = eventsTypeJSONArray.getJSONObject(i).getString("value");
                                    // Records display name to value for every catalog action. This
                                    // is the map updateNotification uses to turn selected names
                                    // into values.
                                    Global.eventTypeHashmap.put(displayName, value);
                                    if (Global.selectedNotificationActions.contains(value)) {
                                        SelectFilterValues obj1 = new SelectFilterValues(displayName, value, true);
                                        actionsList.add(obj1);
                                    } else {
                                        SelectFilterValues obj1 = new SelectFilterValues(displayName, value, false);
                                        actionsList.add(obj1);
                                    }
                                }

                                // Each list is saved under the same key that its load method
                                // reads, so the next onCreate restores these flags; the division
                                // key depends on the stored heading.
                                String divtext = sharedPref.getString("divisionsTypeHeading", "")+"divisionListJSON";
                                String json1 = new Gson().toJson(divisionList);
                                editor.putString(divtext, json1);

                                String json2 = new Gson().toJson(mediumList);
                                // The medium list goes under "Actions", which is the key
                                // loadNotificationMedium reads.
                                editor.putString("Actions", json2);


                                String deptType = sharedPref.getString("deptTypeHeading", "")+"departmentListJSON";
                                String json3 = new Gson().toJson(departmentList);
                                editor.putString(deptType, json3);

                                String actionsText = "When Yellow card is"+"actionsListJSON";
                                String json5 = new Gson().toJson(actionsList);
                                editor.putString(actionsText, json5);

                                // All the puts are written together by one commit.
                                editor.commit();
                            }
                        } else {
                            // Reached when the body is null; the static exception field is also
                            // checked here.
                            Toast.makeText(ManageNotificationActivity.this, "Error", Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                // A failed request does nothing: there is no toast, and the Global lists and
                // stored lists keep their previous contents.
                @Override
                public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }


    }

    /**
     * Builds the rule from the Global selection lists and sends it with a PUT to
     * Global.createNotificationRules as a JSON body, showing a progress bar until a reply or
     * failure arrives. Divisions and states are sent as names, departments as integer ids through
     * departmentHashReverse, actions as values through Global.eventTypeHashmap, and each medium as
     * a 1/0 flag under its value. On a reply without error, it rebuilds and stores the option
     * lists from the reply's rule in the same way getNotificationsRules does.
     */
    public void updateNotification() {
        AsyncHttpClient getClient = new AsyncHttpClient();
        // Both response callbacks below call Global.stopProgressBar to end it.
        Global.createAndStartProgressBar(ManageNotificationActivity.this);
        getClient.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        getClient.addHeader("x-owner", sharedPref.getString("accountKey", ""));
        getClient.addHeader("x-access-token", sharedPref.getString("authToken", ""));
        getClient.addHeader("Content-Type", "application/json");
        getClient.addHeader("x-application", "YC");
        getClient.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        RequestParams params = new RequestParams();

        JSONArray userNotificationRuleJSONArray = new JSONArray();
        JSONArray divisionsJSONArray = new JSONArray();
        // Divisions are copied in selection order as plain strings.
        for (int i = 0; i < Global.selectedNotificationDivision.size(); i++) {
            divisionsJSONArray.put(Global.selectedNotificationDivision.get(i));
        }
        JSONArray stateJSONArray = new JSONArray();
        for (int i = 0; i < Global.selectedNotificationState.size(); i++) {
            stateJSONArray.put(Global.selectedNotificationState.get(i));
        }
        JSONArray deptJSONArray = new JSONArray();
        for (int i = 0; i < Global.selectedNotificationDepartment.size(); i++) {
            // Precondition: every selected department name must be a key of departmentHashReverse
            // that maps to a numeric string. For example, "Water" maps to "7", which is sent as 7.
            // A missing name gives null, and Integer.valueOf then throws before the request is
            // built.
            deptJSONArray.put(Integer.valueOf(departmentHashReverse.get(Global.selectedNotificationDepartment.get(i))));
        }
        JSONArray actionsJSONArray = new JSONArray();
        for (int i = 0; i < Global.selectedNotificationActions.size(); i++) {

            // Global.eventTypeHashmap maps display name to value, and the response handlers in
            // this class fill it. The selection must therefore hold display names here, and a name
            // with no mapping is sent as a null element.
            actionsJSONArray.put(Global.eventTypeHashmap.get(Global.selectedNotificationActions.get(i)));

        }

        JSONArray userIdJSONArray = new JSONArray();
        // userID must be a decimal integer string, because Integer.valueOf throws on an empty or
        // non-numeric value. The same id is sent as createdBy, as userId, as the only target and
        // as the preferences' userId.
        userIdJSONArray.put(Integer.valueOf(sharedPref.getString("userID", "")));

        JSONObject userNotificationRuleObject = new JSONObject();
        JSONObject eventsObject = new JSONObject();
        JSONObject conditionsObject = new JSONObject();
        JSONObject valuesObject = new JSONObject();
        JSONObject targetsObject = new JSONObject();
        JSONObject notificationPreferencesObject = new JSONObject();
        StringEntity entity = null;

        // The body takes the form
        // {"userNotificationRules":[{"eventType":[...],"ruleId":"…","createdFrom":"YC","createdBy":id,"userId":id,"conditions":{"operator":"AND","values":{"division":[...],"department":[...],"state":[...]}},"targets":{"userIds":[id]},"notificationPreferences":{"userId":id,"application":"YC",<medium
        // values>:1|0,"preferenceId":"…"}}]}.
        try {
            eventsObject.put("eventType", actionsJSONArray);
            // ruleId and, further down, preferenceId are sent as the strings stored in
            // preferences, which are empty if never stored.
            eventsObject.put("ruleId", sharedPref.getString("ruleId", ""));
            eventsObject.put("createdFrom", "YC");
            eventsObject.put("createdBy", Integer.valueOf(sharedPref.getString("userID", "")));
            eventsObject.put("userId", Integer.valueOf(sharedPref.getString("userID", "")));

            // The operator "AND" joins the division, department and state condition lists.
            conditionsObject.put("operator", "AND");
            valuesObject.put("division", divisionsJSONArray);
            valuesObject.put("department", deptJSONArray);
            valuesObject.put("state", stateJSONArray);
            conditionsObject.put("values", valuesObject);
            eventsObject.put("conditions", conditionsObject);

            targetsObject.put("userIds", userIdJSONArray);
            eventsObject.put("targets", targetsObject);

            notificationPreferencesObject.put("userId", Integer.valueOf(sharedPref.getString("userID", "")));
            notificationPreferencesObject.put("application", "YC");
            // each medium is sent under its value key as 1 (selected) or 0
            for (int i = 0; i < notificationValues.size(); i++) {
                if (Global.selectedNotificationMedium.contains(notificationValues.get(i).getName())) {
                    notificationPreferencesObject.put(notificationValues.get(i).getValue(), 1);
                } else {
                    notificationPreferencesObject.put(notificationValues.get(i).getValue(), 0);

                }
            }
            // The preferences object holds one 1/0 key per entry in notificationValues plus these
            // fixed fields. A medium absent from the catalog cannot be sent.
            notificationPreferencesObject.put("preferenceId", sharedPref.getString("preferenceId", ""));
            eventsObject.put("notificationPreferences", notificationPreferencesObject);

            userNotificationRuleJSONArray.put(eventsObject);
            userNotificationRuleObject.put("userNotificationRules", userNotificationRuleJSONArray);
            // The whole object is serialized once into the request entity, with the content type
            // given in the put call.
            entity = new StringEntity(userNotificationRuleObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The activity is passed as the request's context, and the body is declared as
        // application/json.
        getClient.put(ManageNotificationActivity.this, Global.createNotificationRules, entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                Log.i(TAG, "getNotificationsRules update==" + statusCode + " " + result);
                try {
                    // The bar is stopped before parsing, so a malformed reply cannot leave it
                    // showing.
                    Global.stopProgressBar();
                    JSONObject userRuleObject = new JSONObject(result);
                    // Both branches show the reply's "message", but only the branch without an
                    // error rebuilds state. A missing "error" or "message" throws JSONException
                    // and skips the rest of the handler.
                    if (userRuleObject.getBoolean("error") == true) {
                        Toast.makeText(ManageNotificationActivity.this, userRuleObject.getString("message").toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ManageNotificationActivity.this, userRuleObject.getString("message").toString(), Toast.LENGTH_LONG).show();

                        ArrayList<SelectFilterValues> divisionList = new ArrayList<SelectFilterValues>();
                        ArrayList<SelectFilterValues> stateList = new ArrayList<SelectFilterValues>();
                        ArrayList<SelectFilterValues> mediumList = new ArrayList<SelectFilterValues>();
                        ArrayList<SelectFilterValues> departmentList = new ArrayList<SelectFilterValues>();
                        ArrayList<SelectFilterValues> actionsList = new ArrayList<SelectFilterValues>();
                        divisionList.clear();
                        mediumList.clear();
                        departmentList.clear();
                        actionsList.clear();
                        stateList.clear();

                        // The Global lists are cleared and refilled from the reply, so they hold
                        // what the server returned for the rule.
                        Global.selectedNotificationDivision.clear();
                        Global.selectedNotificationMedium.clear();
                        Global.selectedNotificationDepartment.clear();
                        Global.selectedNotificationActions.clear();
                        Global.selectedNotificationState.clear();

                        // The reply is read at the same paths as the fetch reply, first rule only.
                        // A missing field throws, and the Global lists stay cleared.
                        JSONArray divisionArray = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions")
                            .getJSONObject("values").getJSONArray("division");

                        for (int i = 0; i < divisionArray.length(); i++) {
                            Global.selectedNotificationDivision.add(divisionArray.getString(i));
                        }

                        // Divisions are marked against the catalog strings exactly as in
                        // getNotificationsRules.
                        JSONArray divisionJSONArray = new JSONArray(sharedPref.getString("divisionsTypeArray", ""));
                        for (int i = 0; i < divisionJSONArray.length(); i++) {

                            if (Global.selectedNotificationDivision.contains(divisionJSONArray.getString(i))) {
                                SelectFilterValues obj1 = new SelectFilterValues(divisionJSONArray.getString(i), "", true);
                                divisionList.add(obj1);
                            } else {
                                SelectFilterValues obj1 = new SelectFilterValues(divisionJSONArray.getString(i), "", false);
                                divisionList.add(obj1);
                            }
                        }

                        JSONArray stateArray = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions")
                            .getJSONObject("values").getJSONArray("state");

                        for (int i = 0; i < stateArray.length(); i++) {
                            Global.selectedNotificationState.add(stateArray.getString(i));
                        }

                        JSONArray stateJSONArray = new JSONArray(sharedPref.getString("stateTypeArray", ""));
                        for (int i = 0; i < stateJSONArray.length(); i++) {

                            if (Global.selectedNotificationState.contains(stateJSONArray.getString(i))) {
                                SelectFilterValues obj1 = new SelectFilterValues(stateJSONArray.getString(i), "", true);
                                stateList.add(obj1);
                            } else {
                                SelectFilterValues obj1 = new SelectFilterValues(stateJSONArray.getString(i), "", false);
                                stateList.add(obj1);
                            }

                        }


                        // The medium flags arrive as strings, and "1" maps to the display names
                        // "Text", "Email" and "In-app", which are then matched against
                        // mediumTypeArray.
                        String sms = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences")
                            .getString("sms");
                        String email = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences")
                            .getString("email");
                        String inApp = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("notificationPreferences")
                            .getString("pushNotifications");

                        if (Integer.valueOf(sms) == 1)
                            Global.selectedNotificationMedium.add("Text");
                        if (Integer.valueOf(email) == 1)
                            Global.selectedNotificationMedium.add("Email");
                        if (Integer.valueOf(inApp) == 1)
                            Global.selectedNotificationMedium.add("In-app");

                        JSONArray mediumJSONArray = new JSONArray(sharedPref.getString("mediumTypeArray", ""));
                        for (int i = 0; i < mediumJSONArray.length(); i++) {
                            String displayName = mediumJSONArray.getJSONObject(i).getString("displayName");
                            String value = mediumJSONArray.getJSONObject(i).getString("value");

                            if (Global.selectedNotificationMedium.contains(displayName)) {
                                SelectFilterValues obj1 = new SelectFilterValues(displayName, value, true);
                                mediumList.add(obj1);
                            } else {
                                SelectFilterValues obj1 = new SelectFilterValues(displayName, value, false);
                                mediumList.add(obj1);
                            }

                        }

                        JSONArray departmentArray = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0).getJSONObject("conditions")
                            .getJSONObject("values").getJSONArray("department");

                        for (int i = 0; i < departmentArray.length(); i++) {
                            // Ids are turned back into names through departmentHash, so the
                            // selection holds names again for the next Save.
                            Global.selectedNotificationDepartment.add(departmentHash.get(String.valueOf(departmentArray.getInt(i))));
                        }

                        JSONArray departmentJSONArray = new JSONArray(sharedPref.getString("deptTypeArray", ""));
                        for (int i = 0; i < departmentJSONArray.length(); i++) {
                            String displayName = departmentJSONArray.getJSONObject(i).getString("displayName");
                            int value = departmentJSONArray.getJSONObject(i).getInt("id");

                            if (Global.selectedNotificationDepartment.contains(displayName)) {
                                SelectFilterValues obj1 = new SelectFilterValues(displayName, String.valueOf(value), true);
                                departmentList.add(obj1);
                            } else {
                                SelectFilterValues obj1 = new SelectFilterValues(displayName, String.valueOf(value), false);
                                departmentList.add(obj1);
                            }
                        }

                        JSONArray eventTypeArray = userRuleObject.getJSONArray("userNotificationRules").getJSONObject(0)
                            .getJSONArray("eventType");

                        for (int i = 0; i < eventTypeArray.length(); i++) {
                            // These are values; the loop after the next one turns them back into
                            // display names, as the existing note explains.
                            Global.selectedNotificationActions.add(eventTypeArray.getString(i));
                        }

                        JSONArray eventsTypeJSONArray = new JSONArray(sharedPref.getString("eventsTypeArray", ""));
                        for (int i = 0; i < eventsTypeJSONArray.length(); i++) {
                            String displayName = eventsTypeJSONArray.getJSONObject(i).getString("displayName");
                            String value = eventsTypeJSONArray.getJSONObject(i).getString("value");
                            // Refreshes the display-name-to-value map from the catalog before the
                            // names are used in the next Save.
                            Global.eventTypeHashmap.put(displayName, value);
                            if (Global.selectedNotificationActions.contains(value)) {
                                SelectFilterValues obj1 = new SelectFilterValues(displayName, value, true);
                                actionsList.add(obj1);
                            } else {
                                SelectFilterValues obj1 = new SelectFilterValues(displayName, value, false);
                                actionsList.add(obj1);
                            }
                        }
                        // The next save maps display names, so the selection holds them, as loadCardActions fills it.
                        Global.selectedNotificationActions.clear();
                        for (int i = 0; i < actionsList.size(); i++) {
                            if (actionsList.get(i).getSelected())
                                Global.selectedNotificationActions.add(actionsList.get(i).getName());
                        }

                        // The lists are stored under the keys the load methods read, so reopening
                        // this screen restores the server's version of the rule.
                        String divtext = sharedPref.getString("divisionsTypeHeading", "")+"divisionListJSON";
                        String json1 = new Gson().toJson(divisionList);
                        editor.putString(divtext, json1);

                        String json2 = new Gson().toJson(mediumList);
                        editor.putString("Actions", json2);

                        String deptType = sharedPref.getString("deptTypeHeading", "")+"departmentListJSON";
                        String json3 = new Gson().toJson(departmentList);
                        editor.putString(deptType, json3);

                        String actionsText = "When Yellow card is"+"actionsListJSON";
                        String json5 = new Gson().toJson(actionsList);
                        editor.putString(actionsText, json5);

                        // A single commit writes all four lists together.
                        editor.commit();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "statusCode fail==" + statusCode + " " + result);
                Global.stopProgressBar();
            }

        });

    }

    /**
     * Creates an ActionBarDrawerToggle that serves only as the drawer's listener. Its indicator is
     * disabled, so the drawer opens from the custom menu button or by a swipe. The open and close
     * callbacks set an action-bar title and rebuild the options menu.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(
            this,                  /* host Activity */
            mDrawerLayout,         /* DrawerLayout object */
            R.string.app_name,  /* "open drawer" description */
            R.string.app_name  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // setActionBar has turned off title display, so this title does not show while the
                // custom view is in place.
                getActionBar().setTitle("Navigation");
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActionBar().setTitle("Navigation!");
                invalidateOptionsMenu();
            }

            // Only passes the slide offset on to the toggle.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // The toggle must be registered as the listener for its open and close callbacks to run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Handles taps from the five filter rows and the drawer buttons. Each filter row opens the
     * same full-screen list dialog over its own values list. A tap flips an entry's flag and at
     * once adds or removes its name in the matching Global list. Cancelling the dialog refreshes
     * the summary and writes the whole list to preferences.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.divisionLayout:
                // A new dialog and adapter are built on every tap of the row, using the
                // Theme_Dialog style.
                final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_view = inflater.inflate(R.layout.filter_lsit_dialog, null);

                // Width and height on the dialog window's attribute object are set to MATCH_PARENT
                // before the content view is set.
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.setContentView(dialog_view);

                TextView headingText = dialog.findViewById(R.id.dialogTitle);
                headingText.setText(sharedPref.getString("divisionsTypeHeading", ""));
                headingText.setTypeface(typeFace);

                TextView resetBtn = dialog.findViewById(R.id.resetBtn);
                // INVISIBLE hides the reset button but keeps its space in the layout, and no
                // handler is attached to it.
                resetBtn.setVisibility(View.INVISIBLE);

                ListView listView = dialog.findViewById(R.id.problemtypeList);
                // Multiple choice mode is set, but selection is tracked by each entry's flag, not
                // by the ListView's checked state.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // The adapter is given divisionValues, the same list the cancel listener later
                // serializes.
                final SelectedFilterValesAdapter adapter = new SelectedFilterValesAdapter(divisionValues, this);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        final SelectFilterValues item = (SelectFilterValues) parent.getItemAtPosition(position);

                        ImageView chkImage = view.findViewById(R.id.chkMarkImage);

                        // The entry's flag decides the direction of the toggle, so repeated taps
                        // alternate between add and remove. remove with a String argument drops
                        // the first equal name.
                        if (!adapter.getItem(position).getSelected()) {
                            chkImage.setVisibility(View.VISIBLE);
                            Global.selectedNotificationDivision.add(item.getName());
                            adapter.getItem(position).setSelected(true);
                            // The check mark is set directly on the tapped row, and
                            // notifyDataSetChanged then redraws every row.
                            adapter.notifyDataSetChanged();

                        } else {
                            chkImage.setVisibility(View.GONE);
                            adapter.getItem(position).setSelected(false);
                            Global.selectedNotificationDivision.remove(item.getName());
                            adapter.notifyDataSetChanged();
                        }


                    }

                });


                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                dialog.show();
                // Saving happens only on cancel. The listener refreshes the summary and stores
                // divisionValues with its flags under the heading-based key that loadDivision
                // reads.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();

                        String divType = sharedPref.getString("divisionsTypeHeading", "")+"divisionListJSON";
                        // The summary is built from the Global list, so names appear in the order
                        // they were restored or tapped.
                        selectedDivisionType.setText(Global.selectedNotificationDivision.toString().replace("[", "").replace("]", ""));
                        String json1 = new Gson().toJson(divisionValues);
                        editor.putString(divType, json1);
                        editor.commit();
                    }
                });

                break;

            // The department dialog works like the division one, but over departmentValues. Names
            // chosen here must be keys of departmentHashReverse for Save to send their ids.
            case R.id.departmentLayout:
                final Dialog dialog2 = new Dialog(this, R.style.Theme_Dialog);
                LayoutInflater inflater2 = LayoutInflater.from(this);
                View dialog_view2 = inflater2.inflate(R.layout.filter_lsit_dialog, null);

                WindowManager.LayoutParams layoutParams2 = dialog2.getWindow().getAttributes();
                layoutParams2.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams2.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog2.setContentView(dialog_view2);

                TextView headingText2 = dialog2.findViewById(R.id.dialogTitle);
                headingText2.setText(sharedPref.getString("deptTypeHeading", ""));
                headingText2.setTypeface(typeFace);

                TextView resetBtn2 = dialog2.findViewById(R.id.resetBtn);
                resetBtn2.setVisibility(View.INVISIBLE);

                ListView listView2 = dialog2.findViewById(R.id.problemtypeList);
                listView2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                final SelectedFilterValesAdapter adapter2 = new SelectedFilterValesAdapter(departmentValues, this);
                listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        final SelectFilterValues item = (SelectFilterValues) parent.getItemAtPosition(position);

                        ImageView chkImage = view.findViewById(R.id.chkMarkImage);

                        // Adds or removes the display name, the same form getNotificationsRules
                        // and updateNotification put into this selection.
                        if (!adapter2.getItem(position).getSelected()) {
                            chkImage.setVisibility(View.VISIBLE);
                            Global.selectedNotificationDepartment.add(item.getName());
                            adapter2.getItem(position).setSelected(true);
                            adapter2.notifyDataSetChanged();

                        } else {
                            chkImage.setVisibility(View.GONE);
                            adapter2.getItem(position).setSelected(false);
                            Global.selectedNotificationDepartment.remove(item.getName());
                            adapter2.notifyDataSetChanged();
                        }


                    }

                });


                listView2.setAdapter(adapter2);
                adapter2.notifyDataSetChanged();
                dialog2.show();
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog2.dismiss();

                        // The saved list goes under "deptTypeHeading" + "departmentListJSON", the
                        // key loadDepartment reads.
                        String deptType = sharedPref.getString("deptTypeHeading", "")+"departmentListJSON";
                        selectedDepartmentType.setText(Global.selectedNotificationDepartment.toString().replace("[", "").replace("]", ""));
                        String json1 = new Gson().toJson(departmentValues);
                        editor.putString(deptType, json1);
                        editor.commit();
                    }
                });

                break;

            // The card-action dialog has the fixed title "When Yellow card is" and is saved under
            // that string plus "actionsListJSON". Taps add display names, which is the form
            // updateNotification maps to values.
            case R.id.yellowCardLayout:
                final Dialog actionsDialog = new Dialog(this, R.style.Theme_Dialog);
                LayoutInflater actionsinflater = LayoutInflater.from(this);
                View actionsdialogView = actionsinflater.inflate(R.layout.filter_lsit_dialog, null);

                WindowManager.LayoutParams actionslayoutParams = actionsDialog.getWindow().getAttributes();
                actionslayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                actionslayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                actionsDialog.setContentView(actionsdialogView);

                TextView actionsHeadingText = actionsDialog.findViewById(R.id.dialogTitle);
                actionsHeadingText.setText("When Yellow card is");
                actionsHeadingText.setTypeface(typeFace);

                TextView actionsResetBtn = actionsDialog.findViewById(R.id.resetBtn);
                actionsResetBtn.setVisibility(View.INVISIBLE);

                ListView actionsListView = actionsDialog.findViewById(R.id.problemtypeList);
                actionsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                final SelectedFilterValesAdapter actionsAdapter = new SelectedFilterValesAdapter(actionsValues, this);
                actionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        final SelectFilterValues item = (SelectFilterValues) parent.getItemAtPosition(position);

                        ImageView chkImage = view.findViewById(R.id.chkMarkImage);

                        // The add and remove order differs from the other dialogs but has the same
                        // effect: the flag and the Global list change together.
                        if (!actionsAdapter.getItem(position).getSelected()) {
                            chkImage.setVisibility(View.VISIBLE);
                            Global.selectedNotificationActions.add(item.getName());
                            actionsAdapter.getItem(position).setSelected(true);
                            actionsAdapter.notifyDataSetChanged();

                        } else {
                            chkImage.setVisibility(View.GONE);
                            Global.selectedNotificationActions.remove(item.getName());
                            actionsAdapter.getItem(position).setSelected(false);
                            actionsAdapter.notifyDataSetChanged();
                        }


                    }

                });


                actionsListView.setAdapter(actionsAdapter);
                actionsAdapter.notifyDataSetChanged();
                actionsDialog.show();
                actionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        selectedYellowCardAction.setText(Global.selectedNotificationActions.toString().replace("[", "").replace("]", ""));
                        // The literals join to "When Yellow card isactionsListJSON", the key
                        // loadCardActions reads.
                        String actionsText = "When Yellow card is"+"actionsListJSON";
                        String json1 = new Gson().toJson(actionsValues);
                        editor.putString(actionsText, json1);
                        editor.commit();
                    }
                });

                break;

            // The state dialog works like the division one, over stateValues, with its title taken
            // from "stateTypeHeading".
            case R.id.stateLayout:
                final Dialog dialog3 = new Dialog(this, R.style.Theme_Dialog);
                LayoutInflater inflater3 = LayoutInflater.from(this);
                View dialog_view3 = inflater3.inflate(R.layout.filter_lsit_dialog, null);

                WindowManager.LayoutParams layoutParams3 = dialog3.getWindow().getAttributes();
                layoutParams3.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams3.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog3.setContentView(dialog_view3);

                TextView headingText3 = dialog3.findViewById(R.id.dialogTitle);
                headingText3.setText(sharedPref.getString("stateTypeHeading", ""));
                headingText3.setTypeface(typeFace);

                TextView resetBtn3 = dialog3.findViewById(R.id.resetBtn);
                resetBtn3.setVisibility(View.INVISIBLE);

                ListView listView3 = dialog3.findViewById(R.id.problemtypeList);
                listView3.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                final SelectedFilterValesAdapter adapter3 = new SelectedFilterValesAdapter(stateValues, this);
                listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        final SelectFilterValues item = (SelectFilterValues) parent.getItemAtPosition(position);

                        ImageView chkImage = view.findViewById(R.id.chkMarkImage);

                        if (!adapter3.getItem(position).getSelected()) {
                            chkImage.setVisibility(View.VISIBLE);
                            Global.selectedNotificationState.add(item.getName());
                            adapter3.getItem(position).setSelected(true);
                            adapter3.notifyDataSetChanged();

                        } else {
                            chkImage.setVisibility(View.GONE);
                            adapter3.getItem(position).setSelected(false);
                            Global.selectedNotificationState.remove(item.getName());
                            adapter3.notifyDataSetChanged();
                        }


                    }

                });


                listView3.setAdapter(adapter3);
                adapter3.notifyDataSetChanged();
                dialog3.show();
                dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog3.dismiss();
                        // The key is "stateTypeHeading" + "stateListJSON", matching loadState.
                        String stateText = sharedPref.getString("stateTypeHeading", "")+"stateListJSON";
                        selectedStateType.setText(Global.selectedNotificationState.toString().replace("[", "").replace("]", ""));
                        String json1 = new Gson().toJson(stateValues);
                        editor.putString(stateText, json1);
                        editor.commit();
                    }
                });

                break;

            // The delivery-medium dialog has the fixed title "Notification type". Its list is
            // stored under "Actions", the key loadNotificationMedium reads.
            case R.id.notificationLayout:
                final Dialog notificationDialog = new Dialog(this, R.style.Theme_Dialog);
                LayoutInflater inflater4 = LayoutInflater.from(this);
                View dialog_view4 = inflater4.inflate(R.layout.filter_lsit_dialog, null);

                WindowManager.LayoutParams layoutParams4 = notificationDialog.getWindow().getAttributes();
                layoutParams4.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams4.height = WindowManager.LayoutParams.MATCH_PARENT;

                notificationDialog.setContentView(dialog_view4);

                TextView headingText4 = notificationDialog.findViewById(R.id.dialogTitle);
                headingText4.setText("Notification type");
                headingText4.setTypeface(typeFace);

                TextView resetBtn4 = notificationDialog.findViewById(R.id.resetBtn);
                resetBtn4.setVisibility(View.INVISIBLE);

                ListView listView4 = notificationDialog.findViewById(R.id.problemtypeList);
                listView4.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                final SelectedFilterValesAdapter adapter4 = new SelectedFilterValesAdapter(notificationValues, this);
                listView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        final SelectFilterValues item = (SelectFilterValues) parent.getItemAtPosition(position);

                        ImageView chkImage = view.findViewById(R.id.chkMarkImage);

                        if (!adapter4.getItem(position).getSelected()) {
                            chkImage.setVisibility(View.VISIBLE);
                            // Names added here must equal the "Text", "Email" and "In-app" labels
                            // the rule handlers use, and they do when the catalog's display names
                            // carry those labels.
                            Global.selectedNotificationMedium.add(item.getName());
                            adapter4.getItem(position).setSelected(true);
                            adapter4.notifyDataSetChanged();

                        } else {
                            chkImage.setVisibility(View.GONE);
                            adapter4.getItem(position).setSelected(false);
                            Global.selectedNotificationMedium.remove(item.getName());
                            adapter4.notifyDataSetChanged();
                        }


                    }

                });


                listView4.setAdapter(adapter4);
                adapter4.notifyDataSetChanged();
                notificationDialog.show();
                notificationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notificationDialog.dismiss();
                        selectedNotificationType.setText(Global.selectedNotificationMedium.toString().replace("[", "").replace("]", ""));
                        String mediumText = "Actions";
                        String json1 = new Gson().toJson(notificationValues);
                        editor.putString(mediumText, json1);
                        editor.commit();
                    }
                });

                break;


            // Closes the drawer and finishes this screen, returning to whatever is below it in the
            // stack.
            case R.id.homeBtn:

                mDrawerLayout.closeDrawer(Gravity.LEFT);
                finish();
                break;

            // This is already the notifications screen, so the button only closes the drawer.
            case R.id.notificationsBtn:
                mDrawerLayout.closeDrawer(Gravity.LEFT);


                break;

            // Clears the static draft state of the card-submission flow (priority, problem types,
            // department, Global data, images, location and address) and marks the flow as a new
            // card before opening SelectProblemActivity. This activity stays in the stack.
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

                intent = new Intent();
                intent.setClass(this, SelectProblemActivity.class);
                startActivity(intent);
                break;

            // finishAffinity closes this activity and those below it that share its task affinity,
            // so the card list opens without them.
            case R.id.allCards:
                intent = new Intent();
                intent.setClass(this, ViewCardActivity.class);
                startActivity(intent);
                finishAffinity();
                break;

            case R.id.deptCards:

                // Static flags tell ListViewFragment which list to show: myCardsclicked true with
                // submittedByMe false here, and the reverse for the byMeCards button.
                ListViewFragment.myCardsclicked = true;
                ListViewFragment.submittedByMe = false;
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                intent = new Intent();
                intent.setClass(this, ViewCardActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.byMeCards:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                ListViewFragment.myCardsclicked = false;
                ListViewFragment.submittedByMe = true;

                intent = new Intent();
                intent.setClass(this, ViewCardActivity.class);
                startActivity(intent);
                finish();
                break;

            // Opens MyProfile on top of this screen without finishing it.
            case R.id.updateProfileBtn:

                intent = new Intent();
                intent.setClass(this, MyProfile.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
    /**
     * Only calls super. The option lists are loaded once in onCreate, so returning to this screen
     * does not reload saved selections or summaries.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }
}
