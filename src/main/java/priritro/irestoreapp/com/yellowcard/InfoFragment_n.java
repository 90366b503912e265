/*
 * Shows one card's details and, in edit mode, saves the changes to the Firebase Realtime Database.
 * onCreateView fills the views from this fragment's fields, from extras on the host activity's
 * intent, and from four code-to-label maps stored as JSON in shared preferences. When
 * Global.clickedOnEdit is set, it enables the inputs and wires the action bar's next button to
 * check the input, build a JSON record, and write it under yellowCards/<ticketNumber>, then write
 * an audit entry under yellowCardsUpdates. Problem type, department and priority pass to and from
 * their picker activities through static lists on those classes. onCreateView seeds the lists,
 * onClick opens the pickers, onResume reads the picks back, and saving builds the record from
 * them.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Acts as the click listener for the problem-type, responsible-party and priority rows; these rows
 * are registered only in edit mode.
 */
public class InfoFragment_n extends Fragment implements View.OnClickListener {

    TextView assignToLabel,customerInfoLabel,selectedProblemType,priorityLabel,priorityValue,openStatus,problemTypeLabel,respPartyLabel,respPartyType,dueDateLabel,dueDateValue,nameLabel,phoneLabel,statusLabel,addressLabel,meterNoLabel,workOrderLabel,descriptionLabel;
    EditText assignToValue,nameValue,phoneValue,addressValue,meterNoValue,workOrderValue,descriptionText;
    CheckBox preCompletedChkBox,complianceRequiredChkBox,problemFixedChkBox,digSafeChkBox;
    Spinner statusValue;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    Typeface typeFace;
    RelativeLayout layoutProblemType,layoutResponsibleParty,layoutPriority;
    public static String addressValueInfo;
    /**
     * Plain values copied into the views in onCreateView; the assignee fields are also read again
     * when the assignedTo object is built on save.
     */
    String customerName,customerPhone,userAddress,phone,email,name,meterNumber,workOrder,dueDate,ticketNumber,description,digsafeRequired,preMarkCompleted,problemFixed,complianceRelated,assigneePhone,assigneeEmail,assigneeName;
    SimpleDateFormat oldformat,newformat;
    /**
     * Numeric codes; the label maps are keyed by their decimal text, so priority 2 is looked up as
     * "2".
     */
    int problemType,department,priority,status,departmentId,assigneeUserId;
    FirebaseDatabase database ;
    DatabaseReference firebaseUserDataReference;
    public static final String[] MONTHS = new String[] {"Jan", "Feb","Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Each maps a code held as a string to its display label; they are filled from
     * shared-preference JSON in onCreateView.
     */
    HashMap<String,String> departmentHash,problemTypeHash,priorityHash,statusHash;
    /**
     * Holds either the card's old numeric status as text, such as "2", or a status label picked by
     * the user; the save handler turns it into a status code.
     */
    String selectedStatusSpinner;
    TextView statusValueText;
    /**
     * Replaced in onCreateView by reopenValues or otherValues, so the spinner and the dialog show
     * the same choices.
     */
    String[] values = new String[] {};
    String[] reopenValues = new String []{"Re-open"};
    String[] otherValues = new String []{"Open - Due Soon", "Open - Repair Complete", "Closed"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(R.layout.info_layout, container, false);

        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "AvenirLTStd-Book.otf");

        // These views belong to the host activity's layout, not this fragment, so they are found
        // through getActivity().
        getActivity().findViewById(R.id.updateBtn).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.updateBtnLabel).setVisibility(View.VISIBLE);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor= sharedPref.edit();
        Gson gson = new Gson();
        // Each lookup expects a JSON object under its key; for the empty default Gson returns null
        // rather than a map, and the label lookups below need a map.
        String json = sharedPref.getString("departmentHashMap", "");
        // The TypeToken keeps the generic HashMap<String, String> type that erasure would
        // otherwise drop, so Gson builds string values.
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        departmentHash = gson.fromJson(json, type);
        String problemJson = sharedPref.getString("problemTypeHashMap", "");
        problemTypeHash =  gson.fromJson(problemJson, type);
        String priorityJson = sharedPref.getString("priorityHashmap", "");
        priorityHash =  gson.fromJson(priorityJson, type);
        String statusJson = sharedPref.getString("statusHashmap", "");
        statusHash = gson.fromJson(statusJson,type);

        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        String accountKey = sharedPref.getString("accountKey","");
        // Every write in this fragment goes below this node, which is named by the stored account
        // key.
        firebaseUserDataReference = database.getReference(accountKey);

        Log.i("jdoe","customerName"+problemType);

        openStatus = view.findViewById(R.id.openStatus);

        assignToLabel = view.findViewById(R.id.assignToLabel);
        statusLabel = view.findViewById(R.id.statusLabel);
        statusValue = view.findViewById(R.id.statusValue);
        statusValueText = view.findViewById(R.id.statusValueText);


        // The default 0 is also the code that selects the single "Re-open" choice below.
        status = getActivity().getIntent().getIntExtra("status", 0);
        // Starts as the numeric code and is replaced by a label once the user picks one in the
        // dialog.
        statusValueText.setText(String.valueOf(status));
        // As in InfoFragment: a closed card offers only "Re-open", any other the open and closed choices.
        values = status == 0 ? reopenValues : otherValues;


        oldformat = new SimpleDateFormat("yyyy-MM-dd");
        newformat = new SimpleDateFormat("MM/dd/yyyy");

        openStatus.setTypeface(typeFace);

        addressLabel = view.findViewById(R.id.addressLabel);
        addressValue = view.findViewById(R.id.addressValue);

        meterNoLabel = view.findViewById(R.id.meterNoLabel);
        meterNoValue = view.findViewById(R.id.meterNoValue);

        workOrderLabel = view.findViewById(R.id.workOrderLabel);
        workOrderValue = view.findViewById(R.id.workOrderValue);
        dueDateLabel = view.findViewById(R.id.dueDateLabel);
        dueDateValue = view.findViewById(R.id.dueDateValue);
        assignToValue = view.findViewById(R.id.assignedToValue);

        selectedProblemType = view.findViewById(R.id.selectedProblemType);
        problemTypeLabel = view.findViewById(R.id.problemTypeLabel);
        respPartyLabel = view.findViewById(R.id.respPartyLabel);
        respPartyType = view.findViewById(R.id.respPartyType);
        priorityLabel = view.findViewById(R.id.priorityLabel);
        priorityValue = view.findViewById(R.id.priorityText);

        preCompletedChkBox = view.findViewById(R.id.preCompletedChkBox);
        digSafeChkBox = view.findViewById(R.id.digSafeChkBox);
        problemFixedChkBox = view.findViewById(R.id.problemFixedChkBox);
        complianceRequiredChkBox = view.findViewById(R.id.complianceRequiredChkBox);


        Drawable img = getActivity().getResources().getDrawable( R.drawable.checkbox_active);
        int height = img.getIntrinsicHeight();
        int width = img.getIntrinsicWidth();
        img.setBounds( 0, 0, width, height );

        Drawable img1 = getActivity().getResources().getDrawable( R.drawable.checkbox);
        int height1 = img1.getIntrinsicHeight();
        int width1 = img1.getIntrinsicWidth();
        img1.setBounds( 0, 0, width1, height1 );

        descriptionLabel = view.findViewById(R.id.descriptionLabel);
        customerInfoLabel = view.findViewById(R.id.customerInfoLabel);
        nameLabel = view.findViewById(R.id.nameLabel);
        phoneLabel = view.findViewById(R.id.phoneLabel);
        descriptionText = view.findViewById(R.id.descriptionText);
        phoneValue = view.findViewById(R.id.phoneValue);
        nameValue = view.findViewById(R.id.nameValue);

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

        layoutProblemType = view.findViewById(R.id.layoutProblemType);
        layoutResponsibleParty = view.findViewById(R.id.layoutResponsiblePary);
        layoutPriority = view.findViewById(R.id.layoutPriority);

        // Arrays.asList wraps the chosen array without copying it, so the spinner lists the same
        // strings that the dialog uses.
        MySpinnerAdapter dataAdapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(values));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        statusValue.setAdapter(dataAdapter);
        statusValue.setSelected(false);
        // The second argument asks the spinner to animate the move to the first entry.
        statusValue.setSelection(0,true);
        // Resetting to the numeric text lets the save handler see "no new choice" by comparing it
        // with String.valueOf(status).
        selectedStatusSpinner = String.valueOf(status);
        statusValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Copies the picked label, for example "Closed", which the save handler later maps
                // to code 0.
                selectedStatusSpinner = statusValue.getSelectedItem().toString();
                Log.i("jdoe", "statusValue===" + selectedStatusSpinner);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the numeric code, so saving keeps the old status.
                selectedStatusSpinner = String.valueOf(status);
                Log.i("jdoe", "statusValue===11111111" + selectedStatusSpinner);
            }
        });

        phoneValue.setText(customerPhone);
        nameValue.setText(customerName);
        dueDateValue.setText(dueDate);
        meterNoValue.setText(meterNumber);
        workOrderValue.setText(workOrder);
        workOrderValue.setText(workOrder);
        // A code that is missing from its map gives null, and the view then shows no text.
        selectedProblemType.setText(problemTypeHash.get(String.valueOf(problemType)));
        respPartyType.setText(departmentHash.get(String.valueOf(department)));
        priorityValue.setText(priorityHash.get(String.valueOf(priority)));
        // Each static list is replaced with a new one-element list holding the card's current
        // code, so the later get(0) calls in onResume and on save have an entry before any picker
        // runs.
        SelectDepartmentActivity.selectedDepartment = new ArrayList<String>();
        SelectDepartmentActivity.selectedDepartment.add(String.valueOf(department));
        SelectProblemActivity.selectedProblemTypes = new ArrayList<String>();
        SelectProblemActivity.selectedProblemTypes.add(String.valueOf(problemType));
        PriorityActivity.selectedPriority = new ArrayList<String>();
        PriorityActivity.selectedPriority.add(String.valueOf(priority));


        // The edit flag is global state, read once here; it decides whether the inputs are
        // unlocked and saving is wired up.
        if(Global.clickedOnEdit) {

            statusValueText.setVisibility(View.VISIBLE);

            // In edit mode the status is changed through this list dialog on the text view, not
            // through the spinner.
            statusValueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // which is the index of the tapped entry in values, so the text and the saved
                    // choice always match one of its labels.
                    builder.setItems(values,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            statusValueText.setText(values[which]);
                            selectedStatusSpinner = values[which];
                        }
                    });

                    AlertDialog dialog = builder.create();
                    // The window exists only after create(), so the gravity is set between
                    // create() and show().
                    dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.RIGHT);

                    dialog.show();
                }
            });

            nameValue.setEnabled(true);
            phoneValue.setEnabled(true);
            addressValue.setEnabled(true);
            // A plain-text raw input type without the multi-line flag makes the keyboard offer a
            // Done key; setRawInputType leaves the view's own line settings from the layout as
            // they are.
            addressValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            addressValue.setRawInputType(InputType.TYPE_CLASS_TEXT);
            addressValue.requestFocus();

            meterNoValue.setEnabled(true);
            dueDateValue.setEnabled(true);
            workOrderValue.setEnabled(true);

            preCompletedChkBox.setClickable(true);
            complianceRequiredChkBox.setClickable(true);
            problemFixedChkBox.setClickable(true);
            digSafeChkBox.setClickable(true);

            // Setting the box to the state it already has does not call the listener again,
            // because CompoundButton.setChecked returns early when the value is unchanged, so this
            // cannot loop.
            preCompletedChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked)
                {
                    if(isChecked)
                    {
                        preCompletedChkBox.setChecked(true);
                    }
                    else
                    {
                        preCompletedChkBox.setChecked(false);
                    }
                }
            });


            complianceRequiredChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked)
                {
                    if(isChecked)
                    {
                        complianceRequiredChkBox.setChecked(true);
                    }
                    else
                    {
                        complianceRequiredChkBox.setChecked(false);
                    }
                }
            });


            problemFixedChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked)
                {
                    if(isChecked)
                    {
                     problemFixedChkBox.setChecked(true);
                    }
                    else
                    {
                     problemFixedChkBox.setChecked(false);
                    }
                }
            });

            digSafeChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked)
                {
                    if(isChecked)
                    {
                        digSafeChkBox.setChecked(true);
                    }
                    else
                    {
                        digSafeChkBox.setChecked(false);
                    }
                }
            });

            descriptionText.setEnabled(true);
            descriptionText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            descriptionText.setRawInputType(InputType.TYPE_CLASS_TEXT);

            phoneValue.setText(phoneValue.getText().toString());
            nameValue.setText(nameValue.getText().toString());

            // The arrows mark the three rows as tappable; the rows are then routed to onClick in
            // this class.
            ImageView imgArrowView = layoutProblemType.findViewById(R.id.arrowImg);
            imgArrowView.setVisibility(View.VISIBLE);
            ImageView imgArrowView1 = layoutResponsibleParty.findViewById(R.id.arrowImg1);
            imgArrowView1.setVisibility(View.VISIBLE);
            ImageView imgArrowView2 = layoutPriority.findViewById(R.id.arrowImg2);
            imgArrowView2.setVisibility(View.VISIBLE);

            layoutPriority.setOnClickListener(this);
            layoutResponsibleParty.setOnClickListener(this);
            layoutProblemType.setOnClickListener(this);

            // Needs a framework action bar whose custom view holds nextBtn; getActionBar() returns
            // null when the activity has no such bar.
            Button btn = getActivity().getActionBar().getCustomView().findViewById(R.id.nextBtn);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // This local value, trimmed, is both the one checked and the one saved.
                    String meterNumber = meterNoValue.getText().toString().trim();

                    // An empty meter number skips both checks. A non-empty one must pass
                    // Global.isValidPoleNumber and be at most 12 characters long, so a
                    // 13-character value shows a toast and nothing is written.
                    if(!meterNumber.isEmpty()) {
                        if(!Global.isValidPoleNumber(meterNumber) ){
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_meternumber), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(meterNumber.length() > 12) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_meternumber_value), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }

                    // Text made only of whitespace counts as empty, so the save goes to the
                    // "Please add a description" branch.
                    if(!(descriptionText.getText().toString().trim().length() == 0)){

                        JSONObject distributionLineObj = new JSONObject();

                        try {

                            // Creation data comes from the intent that opened the card;
                            // dateModified is the current UTC time as Joda's ISO-8601 text.
                            distributionLineObj.put("isActive", getActivity().getIntent().getBooleanExtra("isActive",false));
                            distributionLineObj.put("dateCreated", getActivity().getIntent().getStringExtra("dateCreated"));
                            distributionLineObj.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());

                            // Chooses the status code. A checked problem-fixed box forces 3
                            // whatever label was chosen. Otherwise the labels give 2, 3, 0 or 4,
                            // and any other text gives 1. Before the user picks anything,
                            // selectedStatusSpinner holds the old numeric code as text, for
                            // example "2", and the card keeps that status.
                            if(problemFixedChkBox.isChecked()){
                                distributionLineObj.put("status",3);
                            }else{
                                if(selectedStatusSpinner.equals(String.valueOf(status))){
                                    distributionLineObj.put("status", status);
                                }else if(selectedStatusSpinner.toString().trim().equalsIgnoreCase("Open - Due Soon")){
                                    distributionLineObj.put("status", 2);
                                }else if(selectedStatusSpinner.toString().equalsIgnoreCase("Open - Repair Complete")){
                                    distributionLineObj.put("status", 3);
                                }else if(selectedStatusSpinner.toString().equalsIgnoreCase("Closed")){
                                    distributionLineObj.put("status",0);
                                }else if(selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")){
                                    distributionLineObj.put("status",4);
                                }else{
                                    distributionLineObj.put("status",1);
                                }
                            }

                            distributionLineObj.put("ticketNumber",ticketNumber);
                            // Integer.valueOf throws on text that is not a number; the outer catch
                            // then logs it, and nothing is written and no toast is shown.
                            distributionLineObj.put("problemType", Integer.valueOf(SelectProblemActivity.selectedProblemTypes.get(0).toString()));
                            // The list's toString gives "[5]" for one entry, and removing the
                            // brackets leaves "5". Two entries would give "5, 7", which cannot be
                            // parsed.
                            distributionLineObj.put("responsibleParty", Integer.valueOf(SelectDepartmentActivity.selectedDepartment.toString().replace("[","").replace("]","")));
                            distributionLineObj.put("schemaVersion", 1.0);
                            distributionLineObj.put("priority", Integer.valueOf(PriorityActivity.selectedPriority.get(0).toString()));
                            distributionLineObj.put("meterNumber", meterNumber);


                            // Re-open wins over the checkbox. With the fixed box checked and
                            // "Re-open" chosen, status is first 3, then put() replaces it with 4
                            // and problemFixed is saved as "no".
                            if(selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")){
                                distributionLineObj.put("problemFixed", "no");
                                distributionLineObj.put("status",4);
                            }else{

                                distributionLineObj.put("problemFixed", problemFixedChkBox.isChecked() ?  "yes" : "no");
                            }


                            distributionLineObj.put("digsafeRequired", digSafeChkBox.isChecked() ? "yes" : "no");
                            distributionLineObj.put("preMarkCompleted", preCompletedChkBox.isChecked() ?  "yes" : "no");
                            distributionLineObj.put("complianceRelated", complianceRequiredChkBox.isChecked() ? "yes" : "no");
                            distributionLineObj.put("description", descriptionText.getText().toString());
                            // The version is passed through from the intent unchanged, with 0 when
                            // it is missing.
                            distributionLineObj.put("version", getActivity().getIntent().getIntExtra("version",0));


                            JSONObject submittedByObj = new JSONObject();
                            submittedByObj.put("source", getActivity().getIntent().getStringExtra("submitterSource"));
                            submittedByObj.put("phone", getActivity().getIntent().getStringExtra("submitterPhone"));
                            submittedByObj.put("userId", getActivity().getIntent().getIntExtra("submitterImageURL",0));
                            submittedByObj.put("email", getActivity().getIntent().getStringExtra("submitterEmail"));
                            submittedByObj.put("name", getActivity().getIntent().getStringExtra("submitterName"));
                            submittedByObj.put("role", getActivity().getIntent().getStringExtra("submitterPosition"));

                            distributionLineObj.put("submittedBy", submittedByObj);

                            JSONObject customerInfoObj = new JSONObject();
                            customerInfoObj.put("phone", phoneValue.getText().toString());
                            customerInfoObj.put("name", nameValue.getText().toString());

                            JSONObject YCMetadataObj = new JSONObject();
                            YCMetadataObj.put("triggerGCFEvents", true);

                            distributionLineObj.put("YCMetadata", YCMetadataObj);


                            distributionLineObj.put("customerInfo", customerInfoObj);

                            JSONObject assignedToObj = new JSONObject();

                            // Non-technicians always send the stored assignee. A technician keeps
                            // it only when the chosen department equals their own departmentId;
                            // for example, a technician in department 3 moving the card to
                            // department 5 saves a blank assignee with userId 0.
                            if(!sharedPref.getBoolean("isTechnician",false)) {

                                // length() needs the assignee strings to be non-null; an empty one
                                // is saved as "".
                                if(assigneePhone.length() != 0) {
                                    assignedToObj.put("phone", assigneePhone);
                                }else{

                                    assignedToObj.put("phone","");
                                }

                                if(assigneeEmail.length() != 0){

                                    assignedToObj.put("email",assigneeEmail);
                                }else{

                                    assignedToObj.put("email","");
                                }

                                if(assigneeName.length() != 0){

                                    assignedToObj.put("name",assigneeName);
                                }else{
                                    assignedToObj.put("name","");
                                }

                                assignedToObj.put("userId",assigneeUserId);

                            }else{

                                if (Integer.valueOf(SelectDepartmentActivity.selectedDepartment.toString().replace("[", "").replace("]", "")) != sharedPref.getInt("departmentId", 0)) {
                                    assignedToObj.put("phone", "");
                                    assignedToObj.put("email", "");
                                    assignedToObj.put("name", "");
                                    assignedToObj.put("userId", 0);
                                }else{

                                    if(assigneePhone.length() != 0) {
                                        assignedToObj.put("phone", assigneePhone);
                                    }else{

                                        assignedToObj.put("phone","");
                                    }

                                    if(assigneeEmail.length() != 0){

                                        assignedToObj.put("email",assigneeEmail);
                                    }else{

                                        assignedToObj.put("email","");
                                    }

                                    if(assigneeName.length() != 0){

                                        assignedToObj.put("name",assigneeName);
                                    }else{
                                        assignedToObj.put("name","");
                                    }

                                    assignedToObj.put("userId",assigneeUserId);

                                }
                            }


                            distributionLineObj.put("assignedTo", assignedToObj);

                            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            // These keys are passed through from the intent so the rewritten
                            // record keeps its original identifiers and timestamps.
                            distributionLineObj.put("displayTimestamp", getActivity().getIntent().getStringExtra("displayTimestamp"));

                            distributionLineObj.put("deviceTicketId", getActivity().getIntent().getStringExtra("deviceTicketId"));
                            distributionLineObj.put("workOrder", workOrderValue.getText().toString());
                            distributionLineObj.put("timestamp", getActivity().getIntent().getStringExtra("timestamp"));

                            JSONObject lastUpdateBy = new JSONObject();
                            lastUpdateBy.put("phone", sharedPref.getString("phoneNumber",""));
                            // The stored userID must be numeric text; the empty default makes
                            // parseInt throw, and the outer catch stops the save before any write.
                            lastUpdateBy.put("userId", Integer.parseInt(sharedPref.getString("userID","")));
                            lastUpdateBy.put("email", sharedPref.getString("emailAddress",""));
                            lastUpdateBy.put("name", sharedPref.getString("firstName","")+ " "+ sharedPref.getString("lastName",""));
                            // The card's lastUpdatedBy role is only Supervisor or Technician; the
                            // audit entry below also checks for Admin.
                            if (sharedPref.getBoolean("isSupervisor",false)) {
                                lastUpdateBy.put("role", "Supervisor");
                            } else {
                                lastUpdateBy.put("role", "Technician");
                            }


                            lastUpdateBy.put("source", "ANDROID");

                            distributionLineObj.put("lastUpdatedBy", lastUpdateBy);
                            // The due date is saved as displayed; the picker below writes it as
                            // yyyy-MM-dd.
                            distributionLineObj.put("dueDate", dueDateValue.getText().toString());

                            JSONObject locObj = new JSONObject();
                            locObj.put("type","Point");

                            // Coordinates follow GeoJSON order, longitude first, then latitude,
                            // and each defaults to 0 when its extra is missing.
                            JSONArray  jsonArray = new JSONArray();
                            jsonArray.put(0,getActivity().getIntent().getDoubleExtra("longitude",0));
                            jsonArray.put(1,getActivity().getIntent().getDoubleExtra("latitude",0));

                            locObj.put("coordinates",jsonArray);

                            distributionLineObj.put("loc",locObj);

                            JSONObject addressObj =  new JSONObject();
                            addressObj.put("userAddress",addressValue.getText().toString());
                            addressObj.put("resolvedAddress",getActivity().getIntent().getStringExtra("resolvedAddress"));
                            addressObj.put("zipcode",getActivity().getIntent().getStringExtra("zipcode"));
                            addressObj.put("subLocality",getActivity().getIntent().getStringExtra("subLocality"));
                            addressObj.put("city",getActivity().getIntent().getStringExtra("city"));
                            addressObj.put("state",getActivity().getIntent().getStringExtra("state"));
                            addressObj.put("country",getActivity().getIntent().getStringExtra("country"));
                            addressObj.put("county",getActivity().getIntent().getStringExtra("county"));
                            addressObj.put("countryShortName",getActivity().getIntent().getStringExtra("countryShortName"));
                            addressObj.put("stateShortName",getActivity().getIntent().getStringExtra("stateShortName"));

                            distributionLineObj.put("address",addressObj);

                            JSONArray array = new JSONArray();
                            // The imageOne extra must be a JSON array string. A null extra fails
                            // at trim() and text that is not JSON fails the JSONArray parse; both
                            // go to the outer catch before anything is written.
                            String imageOne = getActivity().getIntent().getStringExtra("imageOne");
                            imageOne = imageOne.trim();
                            JSONArray jsonImageArray = new JSONArray(imageOne);
                            for(int i = 0; i < jsonImageArray.length(); i++) {

                                JSONObject imageObj = new JSONObject();
                                // Each image keeps only its original and thumbnail values, and its
                                // comments are reset to empty text.
                                imageObj.put("original",jsonImageArray.getJSONObject(i).getString("original"));
                                imageObj.put("comments","");
                                imageObj.put("thumbnail",jsonImageArray.getJSONObject(i).getString("thumbnail"));
                                array.put(i,imageObj);
                            }
                            Log.i("jdoe", "upload"+array);

                            distributionLineObj.put("images",array);

                            firebaseUserDataReference.push().getKey();
                            Gson gson = new Gson();
                            Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                            // Gson turns the JSON text into nested maps and lists that setValue
                            // accepts; with an Object value type, JSON numbers come back as
                            // Double.
                            Map<String, Object> map = gson.fromJson(distributionLineObj.toString(), type);
                            // setValue replaces the whole node for this ticket. The call is
                            // asynchronous and its result is not awaited, so the toast below
                            // appears before the server confirms the write.
                            firebaseUserDataReference.child("yellowCards").child(ticketNumber).setValue(map);




                            //------> Auditing

                            JSONObject auditObject = new JSONObject();
                            // A JSONException while building the audit entry is only logged; the
                            // card write above has already been started, and the toast and finish
                            // still happen.
                            try {
                                JSONObject lastUpdateByObj = new JSONObject();
                                lastUpdateByObj.put("phone", sharedPref.getString("phoneNumber",""));
                                lastUpdateByObj.put("email", sharedPref.getString("emailAddress",""));
                                lastUpdateByObj.put("name", sharedPref.getString("firstName","")+ " "+ sharedPref.getString("lastName",""));

                                // Role priority is Admin, then Supervisor, then Technician.
                                if (sharedPref.getBoolean("isAdmin",false))
                                    lastUpdateByObj.put("role", "Admin");
                                else if (sharedPref.getBoolean("isSupervisor",false))
                                    lastUpdateByObj.put("role", "Supervisor");
                                else
                                    lastUpdateByObj.put("role", "Technician");



                                lastUpdateByObj.put("source", "ANDROID");
                                lastUpdateByObj.put("userId", Integer.parseInt(sharedPref.getString("userID","")));
                                auditObject.put("updatedBy", lastUpdateByObj);
                                SimpleDateFormat parseFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                auditObject.put("appVersion", "1.1.7");

                                auditObject.put("isActive", true);
                                // Each field calls DateTime.now separately, so the four values can
                                // differ by a few milliseconds.
                                auditObject.put("dateCreated", DateTime.now(DateTimeZone.UTC).toString());
                                auditObject.put("dateModified", DateTime.now(DateTimeZone.UTC).toString());
                                auditObject.put("displayTimestamp",  DateTime.now(DateTimeZone.UTC).toString());
                                auditObject.put("timestamp",  DateTime.now(DateTimeZone.UTC).toString());
                                auditObject.put("comments", "Card updated by " + sharedPref.getString("firstName","") + " "+ sharedPref.getString("lastName",""));

                                if(selectedStatusSpinner.toString().equalsIgnoreCase("Re-open")){
                                    auditObject.put("problemFixed", "no");
                                }else{

                                    auditObject.put("problemFixed", problemFixedChkBox.isChecked() ? "yes" : "no");
                                }

                                auditObject.put("eventType", "AUDIT");
                                auditObject.put("ticketNumber", ticketNumber);

                                auditObject.put("loc", locObj);


                                SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HHmmss");

                                String phone = sharedPref.getString("phoneNumber","");
                                Date aDate = new Date();

                                // The key is the stored phone, an underscore and the local time as
                                // HHmmss, for example "5550100_143005". Two saves by the same
                                // phone in the same second get the same key, and the second write
                                // replaces the first.
                                String auditKey = phone + "_" + timeOfDayFormat.format(aDate);


                                auditObject.put("address",addressObj);

                                // Reuses the Gson instance and the map type from the card
                                // conversion above.
                                Map<String, Object> map1 = gson.fromJson(auditObject.toString(), type);
                                firebaseUserDataReference.child("yellowCardsUpdates").child(ticketNumber).child(auditKey).setValue(map1);

                            }catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(getActivity(),"Updated successfully",Toast.LENGTH_LONG).show();
                            // finish() only asks for the activity to end, so the clearing lines
                            // after it still run in this call.
                            InfoFragment_n.super.getActivity().finish();
                            // The lists are emptied, not set to null, so any later get(0) on them
                            // would find no entry.
                            SelectProblemActivity.selectedProblemTypes.clear();
                            SelectDepartmentActivity.selectedDepartment.clear();
                            PriorityActivity.selectedPriority.clear();
                            Global.ClearData();



                        } catch (Exception e1){


                            // Every failure reaching this catch is only logged; the user gets no
                            // toast and the screen stays open.
                            e1.printStackTrace();
                        }

                    }else{
                        Toast.makeText(getActivity(),"Please add a description",Toast.LENGTH_LONG).show();
                    }

                }
            });

        }else{

            // View mode seeds the same labels and static lists as above; here only name and phone
            // are explicitly disabled.
            dueDateValue.setText(dueDate);
            meterNoValue.setText(meterNumber);
            workOrderValue.setText(workOrder);
            workOrderValue.setText(workOrder);
            selectedProblemType.setText(problemTypeHash.get(String.valueOf(problemType)));
            respPartyType.setText(departmentHash.get(String.valueOf(department)));
            priorityValue.setText(priorityHash.get(String.valueOf(priority)));
            SelectDepartmentActivity.selectedDepartment = new ArrayList<String>();
            SelectDepartmentActivity.selectedDepartment.add(String.valueOf(department));
            SelectProblemActivity.selectedProblemTypes = new ArrayList<String>();
            SelectProblemActivity.selectedProblemTypes.add(String.valueOf(problemType));
            PriorityActivity.selectedPriority = new ArrayList<String>();
            PriorityActivity.selectedPriority.add(String.valueOf(priority));

            nameValue.setEnabled(false);
            phoneValue.setEnabled(false);
        }

        dueDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today's date.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // Pads one-digit days with a leading zero, so 4 becomes "04".
                                String dayOfMon = ( dayOfMonth < 10)? "0"+String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                                //Add one because the months index starts at 0
                                String monthOfY = ( monthOfYear + 1 < 10)? "0"+String.valueOf(monthOfYear + 1):String.valueOf(monthOfYear + 1);

                                // For monthOfYear 1 and dayOfMonth 4 this writes the year followed
                                // by "-02-04".
                                dueDateValue.setText(String.valueOf(year) + "-" + monthOfY + "-" + dayOfMon);
                            }
                        }, mYear, mMonth, mDay);

                // Days before the current moment cannot be chosen, so the due date is never
                // earlier than today.
                datePickerDialog.getDatePicker().setMinDate(c.getTime().getTime());

                datePickerDialog.show();
            }
        });


        return view;

    }

    @Override
    public void onDetach() {

        super.onDetach();

        Log.i("jdoe", "onDetach");

    }

    /**
     * Each row opens its picker activity; the picker's result comes back through its static list
     * and is shown in onResume. The problem and department pickers get a boolean extra, while the
     * priority picker gets none.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layoutProblemType:
                Intent intent = new Intent();
                intent.setClass(getActivity(), SelectProblemActivity.class);
                intent.putExtra("fromNewCard",true);
                startActivity(intent);
                break;

            case R.id.layoutResponsiblePary:
                Intent departmentIntent = new Intent();
                departmentIntent.setClass(getActivity(), SelectDepartmentActivity.class);
                departmentIntent.putExtra("fromNewCardDepartment",true);
                startActivity(departmentIntent);
                break;

            case R.id.layoutPriority:
                Intent priorityIntent = new Intent();
                priorityIntent.setClass(getActivity(), PriorityActivity.class);
                startActivity(priorityIntent);
                break;

        }
    }

    /**
     * Refreshes the three labels from the static lists after a picker closes. A non-null list must
     * hold at least one entry, because get(0) is read without a size check.
     */
    @Override
    public void onResume() {

        if (SelectProblemActivity.selectedProblemTypes != null) {
            selectedProblemType.setText(problemTypeHash.get(SelectProblemActivity.selectedProblemTypes.get(0).toString()));

        }

        if (SelectDepartmentActivity.selectedDepartment !=  null) {

            // Strips the list's brackets so a one-entry list such as "[5]" becomes the map key
            // "5".
            respPartyType.setText(departmentHash.get
                    (SelectDepartmentActivity.selectedDepartment.toString().replace("[","").replace("]","")));
        }

        if (PriorityActivity.selectedPriority !=  null) {
            priorityValue.setText(priorityHash.get(
                    PriorityActivity.selectedPriority.get(0).toString()));
        }

        boolean statusBundle = Global.clickedOnEdit;


        super.onResume();
    }

}
