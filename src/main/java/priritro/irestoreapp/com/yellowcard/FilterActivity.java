package priritro.irestoreapp.com.yellowcard;

import CustomUI.SelectedFilterValesAdapter;

import Pojo.SelectFilterValues;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses the filters of the card list. The filter types come from the preference
 * "filterTypesArray" (sorted by displayOrder), each {"displayName", "key", "values": [{"displayName",
 * "value"}]}. A chosen filter goes into filterMap as "&" + key -> the chosen values joined by ","
 * (the list screens append the map's text to the filter URL, e.g. "&status=1,3"), and into
 * filterMapToShow as displayName -> the chosen names joined by ", ", which this screen shows.
 * Show Results makes the choice current and saves both maps; Reset clears them at once.
 */
public class FilterActivity extends Activity {

    public static HashMap<String, String> filterMap = new HashMap<String, String>();
    public static HashMap<String, String> filterMapToShow = new HashMap<String, String>();
    /**
     * True while a filter is applied: the list and map screens then load the cards from the
     * filter service instead of Firebase.
     */
    public static boolean fromFilter;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    Typeface typeFace;
    ListView listView;
    JSONArray filterTypes;
    ArrayList<String> filterRows;
    ArrayAdapter<String> rowsAdapter;
    /**
     * The choice being edited. It becomes filterMap and filterMapToShow only on Show Results, so
     * leaving with Back keeps the filter that was applied before.
     */
    HashMap<String, String> choices, choicesToShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        choices = new HashMap<String, String>(filterMap);
        // ViewCardActivity hands over the saved map to show as read, which can be null.
        choicesToShow = filterMapToShow == null ? new HashMap<String, String>() : new HashMap<String, String>(filterMapToShow);

        // A missing or malformed array leaves no filter types to choose from.
        try {
            filterTypes = new JSONArray(sharedPref.getString("filterTypesArray", ""));
        } catch (JSONException e) {
            filterTypes = new JSONArray();
        }

        listView = findViewById(R.id.filterTypeList);
        filterRows = new ArrayList<String>();
        rowsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filterRows);
        listView.setAdapter(rowsAdapter);
        loadFilterRows();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    showValuesDialog(filterTypes.getJSONObject(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Button showResultsBtn = findViewById(R.id.showResultsBtn);
        showResultsBtn.setTypeface(typeFace);
        showResultsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMap = new HashMap<String, String>(choices);
                filterMapToShow = new HashMap<String, String>(choicesToShow);
                // With nothing chosen the list goes back to the unfiltered cards.
                fromFilter = !filterMap.isEmpty();
                saveFilters();
                finish();
            }
        });

        setActionBar();
    }

    /**
     * One row per filter type: its name, and under it the names chosen for it.
     */
    private void loadFilterRows() {
        filterRows.clear();
        for (int i = 0; i < filterTypes.length(); i++) {
            String displayName = filterTypes.optJSONObject(i).optString("displayName");
            if (choicesToShow.containsKey(displayName)) {
                filterRows.add(displayName + "\n" + choicesToShow.get(displayName));
            } else {
                filterRows.add(displayName);
            }
        }
        rowsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the values of one filter type in the pick-list dialog; every tap toggles a value and
     * updates the choice at once. The dialog's Reset unticks all values of this type.
     */
    private void showValuesDialog(final JSONObject filterType) throws JSONException {
        final String key = "&" + filterType.getString("key");
        final String displayName = filterType.getString("displayName");
        final ArrayList<SelectFilterValues> values = new ArrayList<SelectFilterValues>();
        ArrayList<String> chosen = new ArrayList<String>();
        if (choices.containsKey(key)) {
            for (String value : choices.get(key).split(",")) {
                chosen.add(value);
            }
        }
        JSONArray valuesArray = filterType.getJSONArray("values");
        for (int i = 0; i < valuesArray.length(); i++) {
            String name = valuesArray.getJSONObject(i).getString("displayName");
            String value = valuesArray.getJSONObject(i).getString("value");
            values.add(new SelectFilterValues(name, value, chosen.contains(value)));
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(this).inflate(R.layout.filter_lsit_dialog, null);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setContentView(dialogView);

        TextView headingText = dialog.findViewById(R.id.dialogTitle);
        headingText.setText(displayName);
        headingText.setTypeface(typeFace);

        ListView valuesList = dialog.findViewById(R.id.problemtypeList);
        valuesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SelectedFilterValesAdapter adapter = new SelectedFilterValesAdapter(values, this);
        valuesList.setAdapter(adapter);
        valuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectFilterValues item = (SelectFilterValues) parent.getItemAtPosition(position);
                item.setSelected(!item.getSelected());
                adapter.notifyDataSetChanged();
                updateChoice(key, displayName, values);
            }
        });

        TextView resetBtn = dialog.findViewById(R.id.resetBtn);
        resetBtn.setTypeface(typeFace);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SelectFilterValues item : values) {
                    item.setSelected(false);
                }
                adapter.notifyDataSetChanged();
                updateChoice(key, displayName, values);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                loadFilterRows();
            }
        });
        dialog.show();
    }

    /**
     * Puts the ticked values of one filter type into the choice, or drops the type when none is
     * ticked.
     */
    private void updateChoice(String key, String displayName, ArrayList<SelectFilterValues> values) {
        ArrayList<String> chosenValues = new ArrayList<String>();
        ArrayList<String> chosenNames = new ArrayList<String>();
        for (SelectFilterValues item : values) {
            if (item.getSelected()) {
                chosenValues.add(item.getValue());
                chosenNames.add(item.getName());
            }
        }
        if (chosenValues.isEmpty()) {
            choices.remove(key);
            choicesToShow.remove(displayName);
        } else {
            choices.put(key, TextUtils.join(",", chosenValues));
            choicesToShow.put(displayName, TextUtils.join(", ", chosenNames));
        }
    }

    /**
     * Stores the applied filter as Gson JSON under the keys DashboardScreen and ViewCardActivity
     * restore it from. An empty map is stored as "{}", which they read as no filter.
     */
    private void saveFilters() {
        Gson gson = new Gson();
        editor.putString("savedFiltersHashMap", gson.toJson(filterMap));
        editor.putString("savedFiltersHashMapToShow", gson.toJson(filterMapToShow));
        editor.commit();
    }

    public void setActionBar() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        ActionBar actionBar = getActionBar();
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(sharedPref.getString("filterHeading", ""));
        mTitleTextView.setTypeface(typeFace);

        Button resetBtn = mCustomView.findViewById(R.id.nextBtn);
        resetBtn.setText("Reset");
        resetBtn.setTypeface(typeFace);
        resetBtn.setVisibility(View.VISIBLE);
        // Reset clears the filter at once, applied and saved, and keeps this screen open; the
        // list then shows the unfiltered cards.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choices.clear();
                choicesToShow.clear();
                filterMap = new HashMap<String, String>();
                filterMapToShow = new HashMap<String, String>();
                fromFilter = false;
                saveFilters();
                loadFilterRows();
            }
        });

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView);
    }
}
