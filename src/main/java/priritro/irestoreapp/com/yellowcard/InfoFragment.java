/*
 * Shows one card's details, read from the launching activity's intent, and, when
 * Global.clickedOnEdit is set, lets the user edit them and save. onCreateView reads the intent
 * extras and four id-to-label maps stored as JSON in SharedPreferences, fills the views, and seeds
 * the static selection lists in SelectProblemActivity, SelectDepartmentActivity and
 * PriorityActivity. The picker activities that onClick opens change those lists, and onResume
 * redraws the problem type, department and priority rows from them. Saving validates the form,
 * builds a JSON record and an audit entry, and writes both to the Realtime Database. It then
 * starts S3 uploads of newly taken images through setFileToUpload and shows a dialog whose OK
 * clears the shared state and finishes the activity. onResume attaches live listeners on the
 * card's assignee and status, and onPause removes them again.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.MySpinnerAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
 * The fragment is its own click listener, so the three picker rows and the "more" label share the
 * onClick method below, which dispatches on the clicked view's id.
 */
public class InfoFragment extends Fragment implements View.OnClickListener {
    public static String addressValueInfo;
    public static final String[] MONTHS = new String[]{
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    TextView addressLabel, meterNoLabel, workOrderLabel, dueDateValue, dueDateLabel, problemTypeLabel, respPartyLabel, respPartyType, priorityLabel, priorityValue,
            nameLabel, phoneLabel;
    TextView assignToLabel;
    EditText addressValue, meterNoValue, workOrderValue, nameValue, phoneValue, assignToValue;
    CheckBox preCompletedChkBox, digSafeChkBox, problemFixedChkBox, complianceRequiredChkBox;
    TextView selectedProblemType;
    TextView descriptionLabel, customerInfoLabel;
    EditText descriptionText;
    LinearLayout problemLayout;
    RelativeLayout layoutProblemType, layoutResponsibleParty, layoutPriority;
    TextView statusLabel, statusValueText;
    Spinner statusValue;
    /**
     * Holds either the card's numeric status code written as text or a status label picked by the
     * user; the save logic tells the two apart by comparing against String.valueOf(status).
     */
    String selectedStatusSpinner;
    TextView openStatus;
    TextView moreItems;
    SharedPreferences sharedPref;
    /**
     * The status choices offered. A closed card (status 0) offers only "Re-open" and any other
     * status offers the three entries of otherValues; values stays empty when status is -99, so
     * the spinner and the dialog then list nothing.
     */
    String[] reopenValues = new String[]{"Re-open"};
    String[] otherValues = new String[]{"Open - Due Soon", "Open - Repair Complete", "Closed"};
    String[] values = {};
    SharedPreferences.Editor editor;
    /**
     * Maps from a numeric code written as a string to its display label, so every lookup passes
     * the code through String.valueOf first; for example priority 2 is looked up as "2".
     */
    HashMap<String, String> problemTypeHash, departmentHash, priorityHash, statusHash;
    /**
     * Numeric status from the intent; a missing extra reads as 0, which the setup below treats as
     * a closed card, while -99 skips the status text setup entirely.
     */
    int status;
    TransferUtility transferUtility;
    /**
     * dueDate ends up in the MM/dd/yyyy display form, while duedateSelected keeps the MM-dd-yyyy
     * form that is written back on save and changes only when the date picker sets a new day.
     */
    String userAddress, meterNumber, workOrder, description, customerPhone, customerName, dueDate, digsafeRequired, problemFixed, reportLink, complianceRelated, duedateSelected,
            ticketNumber, dueDateOld, assigneeName, assigneeEmail, assigneePhone, name, phone, email;
    String displayTimestamp;
    String changedAddress = "";
    /**
     * Root node for the signed-in account, named by the stored accountKey; the card lives under
     * yellowCards/<ticketNumber> and audit entries under yellowCardsUpdates/<ticketNumber>.
     */
    DatabaseReference firebaseUserDataReference;
    FirebaseDatabase database;

    int problemType, department, priority, assigneeUserId, departmentId;
    /**
     * Problem type ids of the card, parsed from a JSON string extra; each loop below reads its
     * length, so the extra has to parse into an array.
     */
    JSONArray problemTypeArray;
    boolean isRecordViewed;
    /**
     * oldformat reads yyyy-MM-dd timestamps, oldformattwo reads the MM-dd-yyyy due date, and
     * newformat produces the MM/dd/yyyy text shown to the user.
     */
    SimpleDateFormat oldformat, newformat, oldformattwo;
    Typeface typeFace;

    /**
     * Builds the whole screen in one pass: intent values and preference maps first, then view
     * lookup, then field filling, then the edit-mode wiring, which includes the save handler. The
     * order matters because the status block needs statusHash and the problem rows need
     * problemTypeHash.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.info_layout, container,
                false);
        // Loads a font from the app's assets; most labels and values below are set to it.
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "AvenirLTStd-Book.otf");

        // The update button and its label belong to the host activity's layout, not to rootView,
        // so they are found through getActivity and shown each time this view is built.
        View button = getActivity().findViewById(R.id.updateBtn);
        View updateBtnLabel = getActivity().findViewById(R.id.updateBtnLabel);
        button.setVisibility(View.VISIBLE);
        updateBtnLabel.setVisibility(View.VISIBLE);
//        getting values
        if (getActivity().getIntent().getStringExtra("userAddress") != null) {
            // Falls back to resolvedAddress when userAddress is missing or only whitespace; for
            // example "   " trims to length 0 and the resolved address is used instead.
            if (getActivity().getIntent().getStringExtra("userAddress").trim().length() != 0) {
                userAddress = getActivity().getIntent().getStringExtra("userAddress");
            } else {
                userAddress = getActivity().getIntent().getStringExtra("resolvedAddress");
            }
        } else {
            userAddress = getActivity().getIntent().getStringExtra("resolvedAddress");
        }

        ticketNumber = getActivity().getIntent().getStringExtra("ticketNumber");
        reportLink = getActivity().getIntent().getStringExtra("reportLink");
        isRecordViewed = getActivity().getIntent().getBooleanExtra("isRecordViewed", false);
        // Missing number extras default to 0 here, the same as for department, priority and
        // assigneeUserId below, so a card without a status extra is shown as closed.
        status = getActivity().getIntent().getIntExtra("status", 0);
        meterNumber = getActivity().getIntent().getStringExtra("meterNumber");
        workOrder = getActivity().getIntent().getStringExtra("workOrder");

        try {
            // If the extra is not valid JSON the exception is only printed and problemTypeArray
            // keeps its previous value.
            problemTypeArray = new JSONArray(getActivity().getIntent().getStringExtra("problemTypeArray"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        department = getActivity().getIntent().getIntExtra("department", 0);
        departmentId = getActivity().getIntent().getIntExtra("departmentId",0);
        priority = getActivity().getIntent().getIntExtra("priority", 0);
        phone = getActivity().getIntent().getStringExtra("phone");
        email = getActivity().getIntent().getStringExtra("email");
        name = getActivity().getIntent().getStringExtra("name");
        customerPhone = getActivity().getIntent().getStringExtra("customerPhone");
        customerName = getActivity().getIntent().getStringExtra("customerName");
        description = getActivity().getIntent().getStringExtra("description");
        digsafeRequired = getActivity().getIntent().getStringExtra("digsafeRequired");
        problemFixed = getActivity().getIntent().getStringExtra("problemFixed");
        complianceRelated = getActivity().getIntent().getStringExtra("complianceRelated");
        displayTimestamp = getActivity().getIntent().getStringExtra("displayTimestamp");
        dueDate = getActivity().getIntent().getStringExtra("dueDate");
        assigneeName = getActivity().getIntent().getStringExtra("assigneeName");
        assigneeEmail = getActivity().getIntent().getStringExtra("assigneeEmail");
        assigneePhone = getActivity().getIntent().getStringExtra("assigneePhone");
        assigneeUserId = getActivity().getIntent().getIntExtra("assigneeUserId",0);

        dueDate = getActivity().getIntent().getStringExtra("dueDate");
        // dueDateOld keeps the intent's raw due date, because dueDate is overwritten below with
        // the display form and the save must write the raw form back.
        dueDateOld = getActivity().getIntent().getStringExtra("dueDate");
        digsafeRequired = getActivity().getIntent().getStringExtra("digsafeRequired");
        // problemFixed, digsafeRequired, preMarkCompleted and complianceRelated have to be present
        // in the intent, since the checkbox setup calls equalsIgnoreCase on each of them.
        preMarkCompleted = getActivity().getIntent().getStringExtra("preMarkCompleted");
        problemFixed = getActivity().getIntent().getStringExtra("problemFixed");

//        getting values from shared preferences
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        Gson gson = new Gson();
        // Each map is stored as a JSON string; the preference keys are case sensitive and spelled
        // differently ("HashMap" against "Hashmap"), so they must match exactly what was written
        // when the maps were saved.
        departmentHash = gson.fromJson(sharedPref.getString("departmentHashMap", ""), type);
        problemTypeHash = gson.fromJson(sharedPref.getString("problemTypeHashMap", ""), type);
        priorityHash = gson.fromJson(sharedPref.getString("priorityHashmap", ""), type);
        statusHash = gson.fromJson(sharedPref.getString("statusHashmap", ""), type);

        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Every read and write in this fragment goes below this account node, so accountKey must
        // already be in the preferences before the fragment opens.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));

        // Runs before setTransferUtility, which builds the TransferUtility from Global.s3.
        Global.credentialsProvider(getActivity());
        setTransferUtility();

        problemLayout = rootView.findViewById(R.id.problemLayout);
        moreItems = rootView.findViewById(R.id.moreItems);

        openStatus = rootView.findViewById(R.id.openStatus);
        assignToLabel = rootView.findViewById(R.id.assignToLabel);
        statusLabel = rootView.findViewById(R.id.statusLabel);
        statusValue = rootView.findViewById(R.id.statusValue);
        statusValueText = rootView.findViewById(R.id.statusValueText);


        // Shows the numeric code for a moment; the block below replaces it with the label from
        // statusHash unless status is -99.
        statusValueText.setText(String.valueOf(status));

        oldformat = new SimpleDateFormat("yyyy-MM-dd");
        oldformattwo = new SimpleDateFormat("MM-dd-yyyy");
        newformat = new SimpleDateFormat("MM/dd/yyyy");
        // Status -99 leaves openStatus and the status text as they are and keeps values empty.
        if (status != -99) {
            if (status == 0) {
                openStatus.setText("Closed");
                statusValueText.setText(statusHash.get(String.valueOf(status)));
                values = reopenValues;
            } else {
                statusValueText.setText(statusHash.get(String.valueOf(status)));
                values = otherValues;
                // The "Open N days since" text is built only for open cards that carry a
                // displayTimestamp.
                if (displayTimestamp!=null) {
                    String dateFormated = displayTimestamp;
                    // Keeps only the date part of either a timestamp with a 'T' separator or one
                    // with a space; the value must contain one of the two, because otherwise
                    // indexOf gives -1 and substring throws.
                    if (displayTimestamp.toString().contains("T")) {
                        dateFormated = displayTimestamp.substring(0, displayTimestamp.indexOf("T"));
                    } else {
                        dateFormated = displayTimestamp.substring(0, displayTimestamp.indexOf(" "));
                    }
                    // Today is formatted with the same yyyy-MM-dd pattern so that both strings
                    // parse with the single formatter below.
                    String currentDate = oldformat.format(new Date()).toString();


                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

                    DateTime dateFrom = formatter.parseDateTime(dateFormated);
                    DateTime dateTo = formatter.parseDateTime(currentDate);
                    // LocalDate drops the time of day, so the count is in whole calendar days; a
                    // timestamp whose date is three days before today gives 3.
                    int numberOfDays = Days.daysBetween(new LocalDate(dateFrom), new LocalDate(dateTo)).getDays();
                    try {
                        // SimpleDateFormat.parse(String) stops after the pattern and ignores
                        // trailing text, so the full timestamp parses to its date; if it fails,
                        // openStatus keeps the text it already had.
                        String displayTimestampVale = newformat.format(oldformat.parse(displayTimestamp));
                        openStatus.setText("Open " + numberOfDays + " days since " + displayTimestampVale);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        openStatus.setTypeface(typeFace);
        moreItems.setTypeface(typeFace);

        addressLabel = rootView.findViewById(R.id.addressLabel);
        addressValue = rootView.findViewById(R.id.addressValue);
        meterNoLabel = rootView.findViewById(R.id.meterNoLabel);
        meterNoValue = rootView.findViewById(R.id.meterNoValue);
        workOrderLabel = rootView.findViewById(R.id.workOrderLabel);
        workOrderValue = rootView.findViewById(R.id.workOrderValue);
        dueDateLabel = rootView.findViewById(R.id.dueDateLabel);
        dueDateValue = rootView.findViewById(R.id.dueDateValue);

        // An empty or missing due date leaves dueDateValue unchanged here.
        if (dueDate != null && dueDate.length() != 0) {
            try {
                // The original MM-dd-yyyy value is kept for saving even when the reformatting
                // below fails.
                duedateSelected = dueDateOld;
                // the due date arrives as MM-dd-yyyy and is shown as MM/dd/yyyy
                dueDate = newformat.format(oldformattwo.parse(dueDate));
                dueDateValue.setText(dueDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        assignToValue = rootView.findViewById(R.id.assignedToValue);
        // A null or empty assignee name shows "Unassigned"; once the listener added in onResume
        // fires, the name from the database replaces this text.
        if(assigneeName!=null){
            if(assigneeName.length() !=0){
                assignToValue.setText(assigneeName);
            }else{
                assignToValue.setText("Unassigned");
            }
        }else{
            assignToValue.setText("Unassigned");
        }
        selectedProblemType = rootView.findViewById(R.id.selectedProblemType);
        problemTypeLabel = rootView.findViewById(R.id.problemTypeLabel);
        respPartyLabel = rootView.findViewById(R.id.respPartyLabel);
        respPartyType = rootView.findViewById(R.id.respPartyType);
        priorityLabel = rootView.findViewById(R.id.priorityLabel);
        priorityValue = rootView.findViewById(R.id.priorityText);
        preCompletedChkBox = rootView.findViewById(R.id.preCompletedChkBox);
        digSafeChkBox = rootView.findViewById(R.id.digSafeChkBox);
        problemFixedChkBox = rootView.findViewById(R.id.problemFixedChkBox);
        complianceRequiredChkBox = rootView.findViewById(R.id.complianceRequiredChkBox);
        Drawable img = getActivity().getResources().getDrawable(R.drawable.checkbox_active);
        int h = img.getIntrinsicHeight();
        int w = img.getIntrinsicWidth();
        img.setBounds(0, 0, w, h);
        Drawable img1 = getActivity().getResources().getDrawable(R.drawable.checkbox);
        int h1 = img1.getIntrinsicHeight();
        int w1 = img1.getIntrinsicWidth();
        img1.setBounds(0, 0, w1, h1);

        descriptionLabel = rootView.findViewById(R.id.descriptionLabel);
        customerInfoLabel = rootView.findViewById(R.id.customerInfoLabel);
        nameLabel = rootView.findViewById(R.id.nameLabel);
        phoneLabel = rootView.findViewById(R.id.phoneLabel);
        descriptionText = rootView.findViewById(R.id.descriptionText);
        phoneValue = rootView.findViewById(R.id.phoneValue);
        nameValue = rootView.findViewById(R.id.nameValue);
        // nameValue and phoneValue are set several times in this method; the last assignments,
        // from customerName and customerPhone, decide what they show.
        phoneValue.setText(customerPhone);
        nameValue.setText(customerName);

        addressLabel.setTypeface(typeFace);
        addressValue.setTypeface(typeFace);

        workOrderLabel.setTypeface(typeFace);
        workOrderValue.setTypeface(typeFace);

        meterNoLabel.setTypeface(typeFace);
        meterNoValue.setTypeface(typeFace);


        problemTypeLabel.setTypeface(typeFace);
        selectedProblemType.setTypeface(typeFace);

        respPartyLabel.setTypeface(typeFace);
        respPartyType.setTypeface(typeFace);

        dueDateLabel.setTypeface(typeFace);
        dueDateValue.setTypeface(typeFace);

        priorityValue.setTypeface(typeFace);
        priorityLabel.setTypeface(typeFace);

        preCompletedChkBox.setTypeface(typeFace);
        digSafeChkBox.setTypeface(typeFace);
        problemFixedChkBox.setTypeface(typeFace);

        nameValue.setTypeface(typeFace);
        nameLabel.setTypeface(typeFace);
        phoneValue.setTypeface(typeFace);
        phoneLabel.setTypeface(typeFace);

        statusLabel.setTypeface(typeFace);
        assignToLabel.setTypeface(typeFace);
        assignToValue.setTypeface(typeFace);

        descriptionLabel.setTypeface(typeFace);
        descriptionText.setTypeface(typeFace);

        customerInfoLabel.setTypeface(typeFace);

        layoutProblemType = rootView.findViewById(R.id.layoutProblemType);
        layoutResponsibleParty = rootView.findViewById(R.id.layoutResponsiblePary);
        layoutPriority = rootView.findViewById(R.id.layoutPriority);

        // The same values array feeds both this spinner and the status dialog in edit mode, so
        // both offer identical choices.
        MySpinnerAdapter spinnerArrayAdapter = new MySpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(values));

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        statusValue.setAdapter(spinnerArrayAdapter);
        statusValue.setSelected(false);
        statusValue.setSelection(0, true);
        // The status starts as the raw numeric code as text. It becomes a label only once the user
        // picks one from the spinner or the dialog, and until then the save keeps the card's
        // status unless the fixed box is changed.
        selectedStatusSpinner = String.valueOf(status);
        // A choice from the spinner replaces the numeric code with the label text; when nothing is
        // selected it returns to the numeric code, which the save treats as "status unchanged".
        statusValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedStatusSpinner = statusValue.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                selectedStatusSpinner = "" + status;
            }
        });
        phoneValue.setText(customerPhone);
        nameValue.setText(customerPhone);
        // duedateSelected is reset to the raw intent value here, so only a date picked later
        // changes what is saved.
        dueDateValue.setText(dueDate);
        duedateSelected = dueDateOld;
        meterNoValue.setText(meterNumber);
        workOrderValue.setText(workOrder);
        workOrderValue.setText(workOrder);
        // A fresh static list that the problem type picker reads and edits; it is filled with
        // every id from the intent below and checked on save.
        SelectProblemActivity.selectedProblemTypes = new ArrayList<String>();
        moreItems.setOnClickListener(InfoFragment.this);
        JSONArray array = new JSONArray();

        problemLayout.removeAllViews();

        // Draws at most three problem labels; each later index only updates the "more" text, so
        // for 5 types there are 3 rows and "+2 more...". Every id, shown or not, goes into
        // selectedProblemTypes as a string.
        for (int i = 0; i < problemTypeArray.length(); i++) {
            try {

                if (i < 3) {
                    TextView c_view = new TextView(getActivity());
                    c_view.setText(problemTypeHash.get(problemTypeArray.get(i).toString()));
                    c_view.setTextColor(Color.parseColor("#999999"));
                    c_view.setTextSize(14);
                    c_view.setTypeface(typeFace);
                    problemLayout.addView(c_view);
                } else {
                    moreItems.setText("+" + (problemTypeArray.length() - 3) + " more...");
                }
                SelectProblemActivity.selectedProblemTypes.add(String.valueOf(problemTypeArray.get(i).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The department and priority labels come from the maps, and each picker list is seeded
        // with exactly one code, which the save expects later.
        respPartyType.setText(departmentHash.get(String.valueOf(department)));
        priorityValue.setText(priorityHash.get(String.valueOf(priority)));

        SelectDepartmentActivity.selectedDepartment = new ArrayList<String>();
        // The save turns this list back into a number by stripping the brackets from its toString:
        // ["4"] gives "[4]", then "4", then 4. With two entries the text "4, 5" fails
        // Integer.valueOf and the save is abandoned in its outer catch.
        SelectDepartmentActivity.selectedDepartment.add(String.valueOf(department));
        PriorityActivity.selectedPriority = new ArrayList<String>();
        PriorityActivity.selectedPriority.add(String.valueOf(priority));


        // Only "Yes" in any letter case ticks a box; any other value leaves it unticked.
        if(problemFixed.equalsIgnoreCase("Yes")){
            problemFixedChkBox.setChecked(true);
        }else{
            problemFixedChkBox.setChecked(false);
        }
        if(digsafeRequired.equalsIgnoreCase("Yes")){
            digSafeChkBox.setChecked(true);
        }else{
            digSafeChkBox.setChecked(false);
        }
        if(preMarkCompleted.equalsIgnoreCase("Yes")){
            preCompletedChkBox.setChecked(true);
        }else{
            preCompletedChkBox.setChecked(false);
        }
        if(complianceRelated.equalsIgnoreCase("Yes")){
            complianceRequiredChkBox.setChecked(true);
        }else{
            complianceRequiredChkBox.setChecked(false);
        }

        descriptionText.setText(description);
        addressValue.setText(userAddress);
        phoneValue.setText(customerPhone);
        nameValue.setText(customerName);
        // The customer name and phone start read only; the edit branch below enables them.
        nameValue.setEnabled(false);
        phoneValue.setEnabled(false);
        // Global.clickedOnEdit selects between the editable form with a save handler and the
        // read-only form in the else branch.
        if (Global.clickedOnEdit) {
            statusValueText.setVisibility(View.VISIBLE);
            // In edit mode the status text opens a dialog listing the same values; a choice
            // updates both the visible text and selectedStatusSpinner, so it counts for the save
            // just as a spinner choice does.
            statusValueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(values, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            statusValueText.setText(values[which]);
                            selectedStatusSpinner = values[which];
                        }
                    });
                    AlertDialog dialog = builder.create();
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    dialog.show();
                }
            });
            nameValue.setEnabled(true);
            phoneValue.setEnabled(true);
            addressValue.setEnabled(true);
            addressValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            addressValue.setRawInputType(InputType.TYPE_CLASS_TEXT);
            addressValue.requestFocus();
            meterNoValue.setEnabled(true);
            descriptionText.setEnabled(true);
            dueDateValue.setEnabled(true);
            workOrderValue.setEnabled(true);
            preCompletedChkBox.setClickable(true);
            complianceRequiredChkBox.setClickable(true);
            problemFixedChkBox.setClickable(true);
            digSafeChkBox.setClickable(true);
            // These listeners set the box to the state it already has; CompoundButton notifies
            // only when the state changes, so this does not call the listener again.
            preCompletedChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        preCompletedChkBox.setChecked(true);
                    } else {
                        preCompletedChkBox.setChecked(false);
                    }
                }
            });
            complianceRequiredChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        complianceRequiredChkBox.setChecked(true);
                    } else {
                        complianceRequiredChkBox.setChecked(false);
                    }
                }
            });
            problemFixedChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        problemFixedChkBox.setChecked(true);
                    } else {
                        problemFixedChkBox.setChecked(false);
                    }
                }
            });
            digSafeChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        digSafeChkBox.setChecked(true);
                    } else {
                        digSafeChkBox.setChecked(false);
                    }
                }
            });
            descriptionText.setEnabled(true);

            descriptionText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            descriptionText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            phoneValue.setText(phoneValue.getText().toString());
            nameValue.setText(nameValue.getText().toString());
            // The arrows show that the rows are editable, and each row's click goes to onClick,
            // which starts the matching picker activity.
            ImageView btnProblemArrow = layoutProblemType.findViewById(R.id.arrowImg);
            btnProblemArrow.setVisibility(View.VISIBLE);
            ImageView btnResponsiblePartyArrow = layoutResponsibleParty.findViewById(R.id.arrowImg1);
            btnResponsiblePartyArrow.setVisibility(View.VISIBLE);
            ImageView btnPriorityArrow = layoutPriority.findViewById(R.id.arrowImg2);
            btnPriorityArrow.setVisibility(View.VISIBLE);
            layoutPriority.setOnClickListener(this);
            layoutResponsibleParty.setOnClickListener(this);
            layoutProblemType.setOnClickListener(this);

            // The save button and progress bar sit in the custom view of the activity's framework
            // action bar, so the host activity must have set that custom view before this runs.
            final Button nextBtn = getActivity().getActionBar().getCustomView().findViewById(R.id.nextBtn);
            final ProgressBar pbar = getActivity().getActionBar().getCustomView().findViewById(R.id.pBar);
            // Checks run in a fixed order and the first one that fails shows a toast and stops:
            // the meter number if one was entered, then at least one problem type, at least one
            // image, a non-blank address and a non-blank description. Only then is anything
            // written.
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String enteredMeterNumber = meterNoValue.getText().toString().trim();
                    if (!enteredMeterNumber.isEmpty()) {
                        // A non-empty meter number must pass Global.isValidPoleNumber and have at
                        // most 12 characters; a 13-character value that passes the first check is
                        // still rejected by the second.
                        boolean isValid = Global.isValidPoleNumber(enteredMeterNumber);
                        if (!isValid) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_meternumber), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (enteredMeterNumber.length() > 12) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_meternumber_value), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The list may have been changed by SelectProblemActivity since the screen was
                    // built, so the check runs against its current content.
                    if (SelectProblemActivity.selectedProblemTypes.size() == 0) {
                        Toast.makeText(getActivity(), "Please select  a Problem Type", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Global.assets_images_array.size() != 0) {
                        if (addressValue.getText().toString().trim().length() != 0) {
                            if (descriptionText.getText().toString().trim().length() != 0) {
                                try {

                                    // The bar stays visible until the user confirms the success
                                    // dialog, or until an exception in this block hides it.
                                    pbar.setVisibility(View.VISIBLE);
                                    JSONObject jsonObject = new JSONObject();
                                    // isActive and dateCreated are copied from the intent
                                    // unchanged, while dateModified is the current UTC time in ISO
                                    // 8601 form from Joda's DateTime.toString.
                                    boolean isActive = getActivity().getIntent().getBooleanExtra("isActive", false);
                                    jsonObject.put("isActive", isActive);
                                    String dateCreated = getActivity().getIntent().getStringExtra("dateCreated");
                                    jsonObject.put("dateCreated", dateCreated);
                                    jsonObject.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                                    // Status codes written on save are as follows. When neither a
                                    // status was chosen nor the fixed box changed, the card keeps
                                    // its status. With the fixed box ticked, the status is 3, or 0
                                    // when "Closed" was chosen. Otherwise the label decides: "Open -
                                    // Due Soon" is 2, "Open - Repair Complete" is 3, "Closed" is 0
                                    // and "Re-open" is 4. Any other text gives 1.
                                    if (selectedStatusSpinner.equals(String.valueOf(status)) && problemFixedChkBox.isChecked() == problemFixed.equalsIgnoreCase("Yes")) {
                                        jsonObject.put("status", status);
                                    } else if (problemFixedChkBox.isChecked()) {
                                        jsonObject.put("status", 3);
                                        if (selectedStatusSpinner.toString().equalsIgnoreCase("Closed")) {
                                            jsonObject.put("status", 0);
                                        }
                                    } else {
                                        if (selectedStatusSpinner.toString().trim().equalsIgnoreCase("Open - Due Soon")) {
                                            jsonObject.put("status", 2);
                                        } else if (selectedStatusSpinner.toString().equalsIgnoreCase("Open - Repair Complete")) {
                                            jsonObject.put("status", 3);
                                        } else if (selectedStatusSpinner.toString().equalsIgnoreCase("Closed")) {
                                            jsonObject.put("status", 0);
                                        } else if (selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")) {
                                            jsonObject.put("status", 4);
                                        } else {
                                            jsonObject.put("status", 1);
                                        }
                                    }
                                    jsonObject.put("ticketNumber", ticketNumber);
                                    // A supervisor saving in edit mode marks the record as viewed;
                                    // everyone else writes back the flag the intent carried.
                                    if (Global.clickedOnEdit && sharedPref.getBoolean("isSupervisor", false)) {
                                        jsonObject.put("isRecordViewed", true);
                                    } else {
                                        jsonObject.put("isRecordViewed", isRecordViewed);
                                    }
                                    Gson gson = new Gson();
                                    Type listType = new TypeToken<ArrayList<Integer>>() {
                                    }.getType();
                                    ArrayList<Integer> selected = new ArrayList<Integer>();
                                    // The list's toString gives text such as "[1, 4, 7]", which is
                                    // also a JSON array of numbers, so Gson turns it into
                                    // ArrayList<Integer> [1, 4, 7]; an id that is not a number
                                    // throws a Gson parse exception, which the outer catch
                                    // handles.
                                    String problemType = SelectProblemActivity.selectedProblemTypes.toString();
                                    if (problemType != null) {
                                        selected = gson.fromJson(problemType, listType);
                                    }
                                    if (selected != null && selected.size() != 0) {
                                        JSONArray jsonArray = new JSONArray();
                                        for (int j = 0; j < selected.size(); j++) {
                                            jsonArray.put(selected.get(j));
                                        }
                                        jsonObject.put("problemType", jsonArray);
                                    }
                                    jsonObject.put("responsibleParty", Integer.valueOf(SelectDepartmentActivity.selectedDepartment.toString().replace("[", "").replace("]", "")));
                                    jsonObject.put("schemaVersion", 1.0);
                                    // Priority is read from the first list entry, so the list must
                                    // not be empty; a code that is not a number aborts the save
                                    // through the outer catch.
                                    jsonObject.put("priority", Integer.valueOf(PriorityActivity.selectedPriority.get(0).toString()));
                                    jsonObject.put("meterNumber", enteredMeterNumber);


                                    // "Re-open" overrides the result of the status logic above:
                                    // the status is forced to 4 and problemFixed to "no", whatever
                                    // the fixed box shows.
                                    if (selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")) {
                                        jsonObject.put("problemFixed", "no");
                                        jsonObject.put("status", 4);
                                    } else {
                                        jsonObject.put("problemFixed", problemFixedChkBox.isChecked() ? "yes" : "no");
                                    }
                                    jsonObject.put("digsafeRequired", digSafeChkBox.isChecked() ? "yes" : "no");
                                    jsonObject.put("preMarkCompleted", preCompletedChkBox.isChecked() ? "yes" : "no");
                                    jsonObject.put("complianceRelated", complianceRequiredChkBox.isChecked() ? "yes" : "no");
                                    jsonObject.put("description", descriptionText.getText().toString());
                                    jsonObject.put("reportLink", reportLink);
                                    jsonObject.put("version", getActivity().getIntent().getIntExtra("version", 0));

                                    // The submitter block is copied from the intent extras without
                                    // change, so saving keeps whoever first filed the card.
                                    JSONObject submittedByJsonObject = new JSONObject();
                                    submittedByJsonObject.put("source", getActivity().getIntent().getStringExtra("submitterSource"));
                                    submittedByJsonObject.put("phone", getActivity().getIntent().getStringExtra("submitterPhone"));
                                    submittedByJsonObject.put("userId", getActivity().getIntent().getIntExtra("submitterImageURL", 0));
                                    submittedByJsonObject.put("email", getActivity().getIntent().getStringExtra("submitterEmail"));
                                    submittedByJsonObject.put("name", getActivity().getIntent().getStringExtra("submitterName"));
                                    submittedByJsonObject.put("role", getActivity().getIntent().getStringExtra("submitterPosition"));
                                    jsonObject.put("submittedBy", submittedByJsonObject);

                                    JSONObject customerInfoJsonObject = new JSONObject();
                                    // Customer name and phone come from the edit boxes, so edits
                                    // made in edit mode are saved.
                                    customerInfoJsonObject.put("phone", phoneValue.getText().toString());
                                    customerInfoJsonObject.put("name", nameValue.getText().toString());


                                    JSONObject YCMetadata = new JSONObject();
                                    YCMetadata.put("triggerGCFEvents", true);

                                    jsonObject.put("YCMetadata", YCMetadata);

                                    jsonObject.put("customerInfo", customerInfoJsonObject);

                                    JSONObject assignedToObject = new JSONObject();

                                    // Non-technicians keep the intent's assignee, and "Re-open"
                                    // clears it to empty strings with userId 0. The assignee
                                    // strings must not be null because length() is called on each.
                                    if(!sharedPref.getBoolean("isTechnician",false)) {
                                        if (!selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")) {
                                            if (assigneePhone.length() != 0) {
                                                assignedToObject.put("phone", assigneePhone);
                                            } else {
                                                assignedToObject.put("phone", "");
                                            }
                                            if (assigneeEmail.length() != 0) {
                                                assignedToObject.put("email", assigneeEmail);
                                            } else {
                                                assignedToObject.put("email", "");
                                            }
                                            if (assigneeName.length() != 0) {
                                                assignedToObject.put("name", assigneeName);
                                            } else {
                                                assignedToObject.put("name", "");
                                            }
                                            assignedToObject.put("userId", assigneeUserId);
                                        } else {
                                            assignedToObject.put("phone", "");
                                            assignedToObject.put("email", "");
                                            assignedToObject.put("name", "");
                                            assignedToObject.put("userId", 0);
                                        }
                                    }else{
                                        if (!selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")) {
                                            // a technician keeps the assignee only within their own department
                                            if (Integer.valueOf(SelectDepartmentActivity.selectedDepartment.toString().replace("[", "").replace("]", "")) != sharedPref.getInt("departmentId",0)) {
                                                assignedToObject.put("phone", "");
                                                assignedToObject.put("email", "");
                                                assignedToObject.put("name", "");
                                                assignedToObject.put("userId", 0);
                                            } else {
                                                if (assigneePhone.length() != 0) {
                                                    assignedToObject.put("phone", assigneePhone);
                                                } else {
                                                    assignedToObject.put("phone", "");
                                                }
                                                if (assigneeEmail.length() != 0) {
                                                    assignedToObject.put("email", assigneeEmail);
                                                } else {
                                                    assignedToObject.put("email", "");
                                                }
                                                if (assigneeName.length() != 0) {
                                                    assignedToObject.put("name", assigneeName);
                                                } else {
                                                    assignedToObject.put("name", "");
                                                }
                                                assignedToObject.put("userId", assigneeUserId);
                                            }
                                        } else {
                                            assignedToObject.put("phone", "");
                                            assignedToObject.put("email", "");
                                            assignedToObject.put("name", "");
                                            assignedToObject.put("userId", 0);
                                        }
                                    }
                                    jsonObject.put("assignedTo",assignedToObject);
                                    SimpleDateFormat newformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                    SimpleDateFormat ticketIDFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                    // displayTimestamp, deviceTicketId and timestamp are passed
                                    // through from the intent, so saving does not change when the
                                    // card counts as opened.
                                    String displayTimestamp = getActivity().getIntent().getStringExtra("displayTimestamp");
                                    jsonObject.put("displayTimestamp", displayTimestamp);
                                    String deviceTicketId = getActivity().getIntent().getStringExtra("deviceTicketId");
                                    jsonObject.put("deviceTicketId", deviceTicketId);
                                    jsonObject.put("workOrder", workOrderValue.getText().toString());
                                    jsonObject.put("timestamp", getActivity().getIntent().getStringExtra("timestamp"));


                                    JSONObject updatedBy = new JSONObject();
                                    updatedBy.put("phone", sharedPref.getString("phoneNumber",""));
                                    // The stored userID must be a numeric string; an empty or
                                    // non-numeric value throws NumberFormatException, which the
                                    // outer catch handles before anything is written.
                                    updatedBy.put("userId", Integer.parseInt(sharedPref.getString("userID","")));
                                    updatedBy.put("email",sharedPref.getString("emailAddress",""));
                                    updatedBy.put("name",sharedPref.getString("firstName","") + " " + sharedPref.getString("lastName",""));
                                    if(sharedPref.getBoolean("isSupervisor",false)){
                                        updatedBy.put("role", "Supervisor");
                                    }else{
                                        updatedBy.put("role", "Technician");
                                    }
                                    updatedBy.put("source", "ANDROID");
                                    jsonObject.put("lastUpdatedBy",updatedBy);
                                    // Written in MM-dd-yyyy form, either the intent's value or the
                                    // one the date picker produced.
                                    jsonObject.put("dueDate", duedateSelected);

                                    // A GeoJSON Point stores longitude first and latitude second,
                                    // which is why index 0 holds the longitude.
                                    JSONObject loc = new JSONObject();
                                    loc.put("type", "Point");
                                    JSONArray coordinates = new JSONArray();
                                    coordinates.put(0, Global.addAssetLongitude);
                                    coordinates.put(1, Global.addAssetLatitude);
                                    loc.put("coordinates", coordinates);

                                    // Each Global address part is written as "" when null. county
                                    // is the exception: its value comes from the intent extra but
                                    // is gated on Global.street. The userAddress field is what the
                                    // user typed.
                                    JSONObject address = new JSONObject();

                                    if (Global.street != null)
                                        address.put("subLocality", Global.street);
                                    else
                                        address.put("subLocality", "");
                                    if (Global.city != null)
                                        address.put("city", Global.city);
                                    else
                                        address.put("city", "");
                                    if (Global.countryAbbr != null)
                                        address.put("countryShortName", Global.countryAbbr);
                                    else
                                        address.put("countryShortName", "");
                                    if (Global.street != null)
                                        address.put("county", getActivity().getIntent().getStringExtra("county"));
                                    else
                                        address.put("county", "");
                                    address.put("userAddress", addressValue.getText().toString());
                                    if (Global.zipCode != null)
                                        address.put("zipcode", Global.zipCode);
                                    else
                                        address.put("zipcode", "");
                                    if (Global.country != null)
                                        address.put("country", Global.country);
                                    else
                                        address.put("country", "");
                                    if (Global.state != null)
                                        address.put("state", Global.state);
                                    else
                                        address.put("state", "");
                                    if (Global.addressString != null)
                                        address.put("resolvedAddress", Global.addressString);
                                    else
                                        address.put("resolvedAddress", "");
                                    if (Global.stateAbbr != null)
                                        address.put("stateShortName", Global.stateAbbr);
                                    else
                                        address.put("stateShortName", "");

                                    jsonObject.put("address", address);


                                    jsonObject.put("loc", loc);


                                    JSONArray imagesJSONArray = new JSONArray();
                                    // Each image gets an original URL and a thumbnail URL; the
                                    // thumbnail uses the same path in a bucket whose name ends in
                                    // "-thumbnails".
                                    for (int i = 0; i < Global.assets_images_array.size(); i++) {
                                        JSONObject imageObject = new JSONObject();
                                        // Images of type "old" keep their stored name; any other
                                        // type gets the generated name described below.
                                        if (Global.assets_images_array.get(i).getType().equalsIgnoreCase("old")) {
                                            imageObject.put("original", "https://" + sharedPref.getString("s3Bucket","") + Global.S3_URL + sharedPref.getString("accountKey","") + "/" + Global.assets_images_array.get(i).getImageName());
                                            imageObject.put("comments", Global.assets_images_array.get(i).getComments().toString());
                                            imageObject.put("thumbnail", "https://" + sharedPref.getString("s3Bucket","") + "-thumbnails" + Global.S3_URL + sharedPref.getString("accountKey","") + "/" + Global.assets_images_array.get(i).getImageName());
                                        } else {
                                            // Replacing the whole string with ticketNo-i.png gives
                                            // exactly that name, and the substring keeps what
                                            // follows its last '/'; if ticketNo holds no '/',
                                            // index 2 gives ticketNo-2.png. setFileToUpload builds
                                            // the same key from the same index, so the image list
                                            // must not be reordered between this loop and the
                                            // upload.
                                            imageObject.put("original", "https://" + sharedPref.getString("s3Bucket","") + Global.S3_URL + sharedPref.getString("accountKey","") + "/" + Global.assets_images_array.get(i).toString().replace(Global.assets_images_array.get(i).toString(), AndroidCameraApi.ticketNo + "-" + i + ".png").substring(Global.assets_images_array.get(i).toString().replace(Global.assets_images_array.get(i).toString(), AndroidCameraApi.ticketNo + "-" + i + ".png").lastIndexOf("/") + 1));
                                            imageObject.put("comments", Global.assets_images_array.get(i).getComments().toString());
                                            imageObject.put("thumbnail", "https://" + sharedPref.getString("s3Bucket","") + "-thumbnails" + Global.S3_URL + sharedPref.getString("accountKey","") + "/" + Global.assets_images_array.get(i).toString().replace(Global.assets_images_array.get(i).toString(), AndroidCameraApi.ticketNo + "-" + i + ".png").substring(Global.assets_images_array.get(i).toString().replace(Global.assets_images_array.get(i).toString(), AndroidCameraApi.ticketNo + "-" + i + ".png").lastIndexOf("/") + 1));
                                        }
                                        imagesJSONArray.put(i, imageObject);
                                    }

                                    // At this point the list is known to be non-empty and the loop
                                    // added one entry per image, so images is written here.
                                    if (Global.assets_images_array.size() > 0) {
                                        if (imagesJSONArray.length() != 0) {
                                            jsonObject.put("images", imagesJSONArray);

                                        }
                                    } else {
                                        jsonObject.put("images", imagesJSONArray);
                                    }


                                    String key = firebaseUserDataReference.push().getKey();

                                    // Gson converts the JSON into plain maps, lists and numbers
                                    // that setValue accepts.
                                    Map<String, Object> objectMap = gson.fromJson(
                                            jsonObject.toString(), new TypeToken<HashMap<String, Object>>() {
                                            }.getType()
                                    );

                                    // setValue replaces the whole node yellowCards/<ticketNumber>,
                                    // so a child that is not in the map is removed. The write is
                                    // not awaited, and the success dialog appears right after it
                                    // is queued.
                                    firebaseUserDataReference.child("yellowCards").child(ticketNumber).setValue(objectMap);

                                    JSONObject updateObject = new JSONObject();
                                    try {
                                        JSONObject updatedBys = new JSONObject();

                                        updatedBys.put("phone",sharedPref.getString("phoneNumber",""));
                                        updatedBys.put("email",sharedPref.getString("emailAddress",""));
                                        updatedBys.put("name",sharedPref.getString("firstName","") + " " + sharedPref.getString("lastName",""));
                                        // The audit role checks admin before supervisor, while
                                        // lastUpdatedBy above has no admin case, so the two roles
                                        // can differ for the same user.
                                        if(sharedPref.getBoolean("isAdmin",false)){
                                            updatedBys.put("role", "Admin");
                                        }else if(sharedPref.getBoolean("isSupervisor",false)){
                                            updatedBys.put("role", "Supervisor");
                                        }else{
                                            updatedBys.put("role", "Technician");
                                        }
                                        updatedBys.put("source", "ANDROID");
                                        updatedBys.put("userId", Integer.parseInt(sharedPref.getString("userID","")));
                                        updateObject.put("updatedBy",updatedBys);
                                        SimpleDateFormat newformatdateCreation = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                        updateObject.put("appVersion", "1.1.7");
                                        updateObject.put("isActive", true);
                                        updateObject.put("dateCreated", DateTime.now(DateTimeZone.UTC).toString());
                                        updateObject.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                                        updateObject.put("displayTimestamp", DateTime.now(DateTimeZone.UTC).toString());
                                        updateObject.put("timestamp", DateTime.now(DateTimeZone.UTC).toString());
                                        updateObject.put("comments","Card updated by " + sharedPref.getString("firstName","") + " " + sharedPref.getString("lastName",""));
                                        if(selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")){
                                            updateObject.put("problemFixed", "no");
                                        }else{
                                            updateObject.put("problemFixed", problemFixedChkBox.isChecked() ? "yes" : "no");
                                        }
                                        updateObject.put("eventType", "AUDIT");
                                        updateObject.put("ticketNumber", ticketNumber);
                                        updateObject.put("loc", loc);
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss");
                                        // The entry key is the stored phone number, an underscore
                                        // and the local time as HHmmss, such as P_140509 for phone
                                        // P at 14:05:09; two saves from the same phone with the
                                        // same time of day write to the same child.
                                        String deviceUpdateId = sharedPref.getString("phoneNumber","") + "_" + simpleDateFormat.format(new Date());
                                        updateObject.put("address", address);

                                        Map<String, Object> updateObjectMap = gson.fromJson(
                                                updateObject.toString(), new TypeToken<HashMap<String, Object>>() {
                                                }.getType()
                                        );

                                        // A JSON error while building the audit entry is only
                                        // printed; the card write above stays queued and the
                                        // upload and dialog still follow.
                                        firebaseUserDataReference.child("yellowCardsUpdates").child(ticketNumber).child(deviceUpdateId).setValue(updateObjectMap);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Uploads start after both database writes are queued.
                                    // setFileToUpload reads the image list now, before OK clears
                                    // the global data.
                                    setFileToUpload();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("Updated successfully");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // Clears the static selections and the Global data that
                                        // the pickers and image screens share, then finishes the
                                        // host activity; the dialog cannot be cancelled, so OK is
                                        // the only way out.
                                        public void onClick(DialogInterface dialog, int id) {
                                            pbar.setVisibility(View.GONE);
                                            SelectProblemActivity.selectedProblemTypes.clear();
                                            SelectDepartmentActivity.selectedDepartment.clear();
                                            PriorityActivity.selectedPriority.clear();
                                            Global.ClearData();
                                            InfoFragment.super.getActivity().finish();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    pbar.setVisibility(View.GONE);
                                }
                            } else {
                                // The bar was not shown yet on these validation paths; hiding it
                                // keeps the state consistent either way.
                                pbar.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "Please add a description", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            pbar.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "Please enter address", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        pbar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "Please add at least one image", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // Read-only mode refills every field from the intent and attaches no checkbox
            // listeners, status dialog or save handler.
            dueDateValue.setText(dueDate);
            duedateSelected = dueDateOld;
            meterNoValue.setText(meterNumber);
            workOrderValue.setText(workOrder);
            workOrderValue.setText(workOrder);
            SelectProblemActivity.selectedProblemTypes = new ArrayList<String>();
            problemLayout.removeAllViews();
            for (int i = 0; i < problemTypeArray.length(); i++) {
                try {

                    if (i < 3) {
                        TextView c_view = new TextView(getActivity());
                        c_view.setText(problemTypeHash.get(problemTypeArray.get(i).toString()));
                        c_view.setTextColor(Color.parseColor("#999999"));
                        c_view.setTextSize(14);
                        c_view.setTypeface(typeFace);
                        problemLayout.addView(c_view);
                    } else {
                        moreItems.setText("+" + (problemTypeArray.length() - 3) + " more...");
                    }
                    SelectProblemActivity.selectedProblemTypes.add(String.valueOf(problemTypeArray.get(i).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            respPartyType.setText(departmentHash.get(String.valueOf(department)));
            priorityValue.setText(priorityHash.get(String.valueOf(priority)));

            SelectDepartmentActivity.selectedDepartment = new ArrayList<String>();
            SelectDepartmentActivity.selectedDepartment.add(String.valueOf(department));
            PriorityActivity.selectedPriority = new ArrayList<String>();
            PriorityActivity.selectedPriority.add(String.valueOf(priority));


            if(problemFixed.equalsIgnoreCase("Yes")){
                problemFixedChkBox.setChecked(true);
            }else{
                problemFixedChkBox.setChecked(false);
            }
            if(digsafeRequired.equalsIgnoreCase("Yes")){
                digSafeChkBox.setChecked(true);
            }else{
                digSafeChkBox.setChecked(false);
            }
            if(preMarkCompleted.equalsIgnoreCase("Yes")){
                preCompletedChkBox.setChecked(true);
            }else{
                preCompletedChkBox.setChecked(false);
            }
            if(complianceRelated.equalsIgnoreCase("Yes")){
                complianceRequiredChkBox.setChecked(true);
            }else{
                complianceRequiredChkBox.setChecked(false);
            }

            descriptionText.setText(description);
            addressValue.setText(userAddress);
            phoneValue.setText(customerPhone);
            nameValue.setText(customerName);
            nameValue.setEnabled(false);
            phoneValue.setEnabled(false);
        }

        // Attached in both modes; the picker opens at today and rejects earlier days.
        dueDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String dayString = "";
                        if (dayOfMonth < 10) {
                            dayString = "0" + dayOfMonth;
                        } else {
                            dayString = String.valueOf(dayOfMonth);
                        }
                        String monthString = "";
                        if ((monthOfYear + 1) < 10) {
                            monthString = "0" + (monthOfYear + 1);
                        } else {
                            monthString = String.valueOf(monthOfYear + 1);
                        }
                        dueDateValue.setText(monthString + "/" + dayString + "/" + String.valueOf(year));
                        duedateSelected = monthString + "-" + dayString + "-" + String.valueOf(year);
                    }
                }, year, month, day);
                // The minimum is the current instant, so no day before today can be chosen.
                datePickerDialog.getDatePicker().setMinDate(c.getTime().getTime());
                datePickerDialog.show();
            }
        });

        return rootView;
    }

    /**
     * Builds the uploader from Global.s3 and the application context; it must run before
     * setFileToUpload, which uses transferUtility.
     */
    public void setTransferUtility() {

        transferUtility = new TransferUtility(
                Global.s3, getActivity().getApplicationContext());
    }

    /**
     * Uploads only images of type "new", each under ticketNo-i.png, where i is its index in
     * Global.assets_images_array, the same key the save put into the image URLs. The bucket
     * argument adds "/accountKey", so the object lands under the account folder of that URL. A
     * null list uploads nothing.
     */
    public void setFileToUpload() {
        TransferObserver transferObserver;
        if (Global.assets_images_array != null) {
            for (int i = 0; i < Global.assets_images_array.size(); i++) {
                if (Global.assets_images_array.get(i).getType().equalsIgnoreCase("new")) {
                    transferObserver = transferUtility.upload(
                            sharedPref.getString("s3Bucket","") + "/" + sharedPref.getString("accountKey",""),     /* The bucket to upload to */
                            Global.assets_images_array.get(i).getImageName().replace(Global.assets_images_array.get(i).getImageName(), AndroidCameraApi.ticketNo + "-" + i + ".png"),    /* The key for the uploaded object */
                            new File(Global.assets_images_array.get(i).getImageUrl())        /* The file where the data to upload exists */
                    );
                    transferObserverListener(transferObserver);
                }
            }
        }
    }

    /**
     * The listener only logs. On completion, error or progress the screen is not updated, and the
     * finishing activity does not wait for transfers.
     */
    public void transferObserverListener(TransferObserver transferObserver) {

        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    Log.e("completed", "completed");
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Integer percentage in long arithmetic before the cast; 512 of 2048 bytes gives
                // 51200 / 2048 = 25.
                int percentage = (int) (bytesCurrent * 100 / bytesTotal);
                Log.e("percentage", "" + percentage);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("error", "error_vvvvvvv+" + ex);
            }

        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutProblemType:
                Intent intent_problem = new Intent();
                intent_problem.setClass(getActivity(),
                        SelectProblemActivity.class);
                intent_problem.putExtra("fromNewCard", true);
                intent_problem.putExtra("onlyView", false);
                startActivity(intent_problem);
                break;
            case R.id.layoutResponsiblePary:
                Intent intent_resp_party = new Intent();
                intent_resp_party.setClass(getActivity(),
                        SelectDepartmentActivity.class);
                intent_resp_party.putExtra("fromNewCardDepartment", true);
                startActivity(intent_resp_party);
                break;
            case R.id.layoutPriority:
                Intent intent_priority = new Intent();
                intent_priority.setClass(getActivity(),
                        PriorityActivity.class);
                startActivity(intent_priority);
                break;
            case R.id.moreItems:

                Intent intent_problem2 = new Intent();
                intent_problem2.setClass(getActivity(),
                        SelectProblemActivity.class);
                intent_problem2.putExtra("fromNewCard", true);
                // Outside edit mode the problem list opens for viewing only.
                if (!Global.clickedOnEdit) {
                    intent_problem2.putExtra("onlyView", true);
                } else {
                    intent_problem2.putExtra("onlyView", false);
                }
                startActivity(intent_problem2);
                break;
        }
    }

    String preMarkCompleted;
    // The listeners of the last resume, removed when the fragment pauses.
    ValueEventListener assigneeListener, statusListener;

    @Override
    public void onPause() {
        super.onPause();
        firebaseUserDataReference.child("yellowCards").child(ticketNumber).child("assignedTo").removeEventListener(assigneeListener);
        firebaseUserDataReference.child("yellowCards").child(ticketNumber).child("status").removeEventListener(statusListener);
    }

    @Override
    public void onResume() {

        assigneeListener = firebaseUserDataReference.child("yellowCards").child(ticketNumber).child("assignedTo").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A null assigneeName shows "Unassigned". So does an empty one when the database
                // has no name. Otherwise the database name is shown, and a missing name
                // concatenated with "" gives the text "null".
                if(assigneeName!=null){
                    if (assigneeName.length() == 0 && dataSnapshot.child("name").getValue() == null ) {
                        assignToValue.setText("Unassigned");
                    } else {
                        assignToValue.setText(dataSnapshot.child("name").getValue() + "");
                    }
                }else{
                    assignToValue.setText("Unassigned");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        statusListener = firebaseUserDataReference.child("yellowCards").child(ticketNumber).child("status").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The database value is turned into a string before the lookup; a stored code of 3
                // looks up "3".
                statusValueText.setText(statusHash.get(String.valueOf(dataSnapshot.getValue())));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        problemLayout.removeAllViews();

        // An empty list hides the "more" label. Drawing the first three rows hides it, and
        // reaching index 3 shows it again with the remaining count, so 5 types give "+2 more...".
        if (SelectProblemActivity.selectedProblemTypes.size() == 0) {
            moreItems.setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < SelectProblemActivity.selectedProblemTypes.size(); i++) {
            try {

                if (i < 3) {
                    moreItems.setVisibility(View.GONE);
                    TextView c_view = new TextView(getActivity());
                    c_view.setText(problemTypeHash.get(SelectProblemActivity.selectedProblemTypes.get(i).toString()));
                    c_view.setTextColor(Color.parseColor("#999999"));
                    c_view.setTextSize(14);
                    c_view.setTypeface(typeFace);
                    problemLayout.addView(c_view);
                } else {
                    moreItems.setVisibility(View.VISIBLE);
                    moreItems.setText("+" + (SelectProblemActivity.selectedProblemTypes.size() - 3) + " more...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (SelectDepartmentActivity.selectedDepartment != null) {
            // Stripping the list's brackets turns a single-entry list such as ["4"] into the key
            // "4" for the department map.
            respPartyType.setText(departmentHash.get(SelectDepartmentActivity.selectedDepartment.toString().replace("[", "").replace("]", "")
            ));
        }
        if (PriorityActivity.selectedPriority != null) {
            priorityValue.setText(priorityHash.get(PriorityActivity.selectedPriority.get(0).toString()));
        }
        // In read-only mode the static lists are rebuilt from the intent on every resume, so a
        // visit to the view-only picker cannot change what this screen shows.
        if (!Global.clickedOnEdit) {
            dueDateValue.setText(dueDate);
            duedateSelected = dueDateOld;
            meterNoValue.setText(meterNumber);
            workOrderValue.setText(workOrder);
            workOrderValue.setText(workOrder);
            SelectProblemActivity.selectedProblemTypes = new ArrayList<String>();
            JSONArray array = new JSONArray();
            for (int i = 0; i < problemTypeArray.length(); i++) {
                try {
                    array.put(problemTypeHash.get(problemTypeArray.get(i).toString()));
                    SelectProblemActivity.selectedProblemTypes.add(String.valueOf(problemTypeArray.get(i).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The class [\[.\]] removes '[', '.' and ']' and the second call removes quotes, so
            // ["Leak","Broken"] becomes Leak,Broken; any dot inside a label is removed too.
            selectedProblemType.setText(array.toString().replaceAll("[\\[.\\]]", "").replaceAll("\"", ""));

            respPartyType.setText(departmentHash.get(String.valueOf(department)));
            priorityValue.setText(priorityHash.get(String.valueOf(priority)));

            SelectDepartmentActivity.selectedDepartment = new ArrayList<String>();
            SelectDepartmentActivity.selectedDepartment.add(String.valueOf(department));
            PriorityActivity.selectedPriority = new ArrayList<String>();
            PriorityActivity.selectedPriority.add(String.valueOf(priority));


            if(problemFixed.equalsIgnoreCase("Yes")){
                problemFixedChkBox.setChecked(true);
            }else{
                problemFixedChkBox.setChecked(false);
            }
            if(digsafeRequired.equalsIgnoreCase("Yes")){
                digSafeChkBox.setChecked(true);
            }else{
                digSafeChkBox.setChecked(false);
            }
            if(preMarkCompleted.equalsIgnoreCase("Yes")){
                preCompletedChkBox.setChecked(true);
            }else{
                preCompletedChkBox.setChecked(false);
            }
            if(complianceRelated.equalsIgnoreCase("Yes")){
                complianceRequiredChkBox.setChecked(true);
            }else{
                complianceRequiredChkBox.setChecked(false);
            }

            descriptionText.setText(description);
            addressValue.setText(userAddress);
            nameValue.setText(customerName);
            phoneValue.setText(customerPhone);
            nameValue.setEnabled(false);
            phoneValue.setEnabled(false);
        } else {
            Log.i("tester", "fffffffffffffffffffff" + Global.addressString);
            // In edit mode each resume overwrites the address field with Global.addressString,
            // which replaces typed text when the user comes back from a picker.
            addressValue.setText(Global.addressString);
        }
        // Fragments must call super.onResume; here it comes after the listeners and redraw have
        // been set up.
        super.onResume();
    }

}
