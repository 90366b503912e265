package priritro.irestoreapp.com.yellowcard;

import CustomUI.SelectedFilterValesAdapter;

import Pojo.SelectFilterValues;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lets the user pick one or more problem types from the list stored in preferences. The picks are
 * kept as ids (the string form of each int) in the static selectedProblemTypes, which the card
 * screens read back. Opened from the card detail ("fromNewCard") it only edits that list, and with
 * "onlyView" it shows the list read-only; otherwise it is the first step of a new card and Next
 * goes on to SelectDepartmentActivity.
 */
public class SelectProblemActivity extends Activity{
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    ArrayList<SelectFilterValues> problemType_list;
    ListView listView;
    static ArrayList<String> selectedProblemTypes;
    Boolean fromNewCard;
    Boolean onlyView;
    Typeface typeFace;
    SelectedFilterValesAdapter arrayAdapter;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_problem);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        problemType_list = new ArrayList<SelectFilterValues>();
        arrayAdapter = new SelectedFilterValesAdapter(problemType_list,this);
        listView = findViewById(R.id.problemtypeList);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        LinearLayout showResultsLayout = findViewById(R.id.showResultsLayout);
        showResultsLayout.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            fromNewCard = extras.getBoolean("fromNewCard");
            onlyView = extras.getBoolean("onlyView");
        }
        else
        {
            fromNewCard = false;
            onlyView = false;
        }

        // Keeps an existing selection across instances (the card detail seeds it from the card)
        // and creates an empty list only when there is none. It is made before the rows are
        // loaded, so the rows already chosen show ticked.
        if(selectedProblemTypes == null)
        {
            selectedProblemTypes = new ArrayList<String>();
        }
        LoadProblemTypeFireBase();

        setActionBar();
        // Read-only: rows take no clicks.
        if(!onlyView) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                    SelectFilterValues problemType = (SelectFilterValues) adapter.getItemAtPosition(position);

                    // Several types can be chosen: a tap toggles the row and its id in the list.
                    if (problemType.getSelected()) {
                        problemType.setSelected(false);
                        selectedProblemTypes.remove(problemType.getValue());
                    } else {
                        problemType.setSelected(true);
                        selectedProblemTypes.add(problemType.getValue());
                    }
                    arrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setActionBar()
    {
        LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        ActionBar mActionBar = getActionBar();
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(sharedPref.getString("problemTypeHeading", ""));
        mTitleTextView.setTypeface(typeFace);
        Button nextButton = mCustomView.findViewById(R.id.nextBtn);
        nextButton.setTypeface(typeFace);
        // Hidden when opened from the card detail or read-only. An invisible button takes no
        // clicks.
        if(fromNewCard || onlyView)
            nextButton.setVisibility(View.INVISIBLE);

        nextButton.setText("Next");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Moving on to SelectDepartmentActivity requires at least one problem type.
                if(selectedProblemTypes.size() == 0)
                {
                    Toast.makeText(SelectProblemActivity.this, "Please Select Problem Type", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(SelectProblemActivity.this, SelectDepartmentActivity.class);
                    // false keeps the department screen's Next, which continues the new card.
                    intent.putExtra("fromNewCardDepartment",false);
                    startActivity(intent);
                }
            }
        });

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
    }

    /**
     * Builds the rows from the JSON array stored under "problemTypeArray"; each entry has
     * "displayName" and "id". A row is ticked when its id is in selectedProblemTypes. Any parse
     * error is swallowed, which leaves the list without an adapter.
     */
    private void LoadProblemTypeFireBase()
    {
        try {
            String array_list_string = sharedPref.getString("problemTypeArray", "");
            JSONArray problem_typelistjson = new JSONArray(array_list_string);

            problemType_list.clear();

            for(int i=0; i < problem_typelistjson.length(); i++) {
                String displayName = problem_typelistjson.getJSONObject(i).getString("displayName");
                int id = problem_typelistjson.getJSONObject(i).getInt("id");
                problemType_list.add(new SelectFilterValues(displayName, String.valueOf(id), selectedProblemTypes.contains(String.valueOf(id))));
            }

            listView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        }catch (Exception e)
        {

        }
    }
}
