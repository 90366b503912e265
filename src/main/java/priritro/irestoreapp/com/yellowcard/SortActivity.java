/*
 * Lets the user pick one sort order from options stored as a JSON array in preferences, and leaves
 * the choice in static fields. selectedSorting is static, so it survives between visits, and
 * loadSortOptions uses it to mark the option chosen before. Show Results copies the choice into
 * sortBy and sets fromSort, while Reset sets both to dateCreated at once. The title comes from the
 * sortingHeading preference.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.SelectedFilterValesAdapter;

import Pojo.SelectFilterValues;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

public class SortActivity extends PermissionsActivity {

    ListView listView;
    ArrayList<SelectFilterValues> sort_list;
    SelectedFilterValesAdapter arrayAdapter;
    public static String sortBy;
    static ArrayList<String> selectedSorting;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    Typeface typeFace;
    public static boolean resetClicked;
    public static boolean fromSort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The editor is opened here, but nothing in this class writes through it.
        editor = sharedPref.edit();
        sort_list = new ArrayList<SelectFilterValues>();
        arrayAdapter = new SelectedFilterValesAdapter(sort_list, this);

        listView = findViewById(R.id.problemtypeList);
        Button button = findViewById(R.id.showResultsBtn);
        button.setTypeface(typeFace);

        loadSortOptions();

        setActionBar();

        // loadSortOptions has already run by now, so on a first visit, while selectedSorting is
        // still null, every option is shown unselected. The list is created only here.
        if (selectedSorting != null){
            this.selectedSorting = selectedSorting;
        } else {
            this.selectedSorting = new ArrayList<String>();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectFilterValues sortOption = (SelectFilterValues) parent.getItemAtPosition(position);
                // The row position goes to Global.mSelectedSorting, while selectedSorting keeps
                // only the tapped option's value.
                Global.mSelectedSorting = position;

                selectedSorting.clear();
                selectedSorting.add(String.valueOf(sortOption.getValue()));

                arrayAdapter.notifyDataSetChanged();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing chosen, sortBy and fromSort keep their previous values and the
                // screen just closes.
                if (selectedSorting.size() != 0){
                    sortBy = selectedSorting.get(0);
                    fromSort = true;
                }

                finish();

            }
        });
    }

    /**
     * Rebuilds sort_list from the sortingArray preference, and each entry needs displayName and
     * value. An entry is checked only if its value is in selectedSorting. A missing or malformed
     * array is swallowed by the empty catch before setAdapter, so the list then shows nothing.
     */
    private void loadSortOptions() {
        try {
            JSONArray jsonArray = new JSONArray(sharedPref.getString("sortingArray",""));
            sort_list.clear();
            for (int count = 0; count < jsonArray.length(); count++){
                String displayName = jsonArray.getJSONObject(count).getString("displayName");
                String value = jsonArray.getJSONObject(count).getString("value");

                if (selectedSorting != null) {
                    if (!selectedSorting.contains(value)) {

                        sort_list.add(new SelectFilterValues(displayName, value, false));
                    } else {
                        sort_list.add(new SelectFilterValues(displayName, value, true));
                    }
                } else {
                    sort_list.add(new SelectFilterValues(displayName, value, false));
                }

            }

            listView.setAdapter(arrayAdapter);

            arrayAdapter.notifyDataSetChanged();
        } catch (Exception e){

        }
    }


    /**
     * Uses the framework ActionBar from getActionBar, not the support one, and relabels the custom
     * bar's button as Reset.
     */
    public void setActionBar(){
        ActionBar actionBar;

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        actionBar = getActionBar();
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(sharedPref.getString("sortingHeading",""));
        mTitleTextView.setTypeface(typeFace);

        Button nextBtn = mCustomView.findViewById(R.id.nextBtn);
        nextBtn.setText("Reset");
        nextBtn.setTextSize(16);
        nextBtn.setTypeface(typeFace);
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset selects dateCreated and sets resetClicked and fromSort, but unlike Show
                // Results it leaves the screen open. mSelectedSorting is set to 20 rather than to
                // a tapped row position.
                Global.mSelectedSorting = 20;
                arrayAdapter.notifyDataSetChanged();
                sortBy = "dateCreated";

                selectedSorting.clear();
                selectedSorting.add("dateCreated");

                SortActivity.resetClicked = true;
                SortActivity.fromSort = true;

            }
        });

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(mCustomView);
    }
}
