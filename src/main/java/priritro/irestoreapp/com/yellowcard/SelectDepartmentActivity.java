/*
 * Shows a single-choice list of departments parsed from a JSON array stored in shared preferences,
 * then moves on to the priority screen once one is chosen. onCreate fills the adapter from that
 * array, builds a custom action bar with a Next button, and wires row clicks that replace the
 * current choice. The chosen id is kept as a string in a static list. Because the list is static,
 * it outlives this activity instance, and the next load uses it to pre-check the matching row. The
 * chosen row index is also written to Global.mSelectedDepartment.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.DepartmentAdapter;

import Pojo.Department;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class SelectDepartmentActivity extends Activity{
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    ArrayList<Department> problemType_listNew;
    ArrayList<Department> dept_list;
    ListView listView;
    /**
     * Static, so a choice made in one instance of this screen is still present when the screen is
     * opened again in the same process.
     */
    static ArrayList<String> selectedDepartment;
    Boolean fromNewCardDepartment;
    Typeface typeFace;
    DepartmentAdapter arrayAdapter;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_problem);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        dept_list = new ArrayList<Department>();
        arrayAdapter = new DepartmentAdapter(dept_list,this);
        listView = findViewById(R.id.problemtypeList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LinearLayout showResultsLayout = findViewById(R.id.showResultsLayout);
        showResultsLayout.setVisibility(View.GONE);
        // Runs before selectedDepartment is set up below, so it sees only a choice left by an
        // earlier instance; on the first visit the field is null and every row starts unchecked.
        loadDepartments();
        Bundle extras = getIntent().getExtras();
    	if(extras != null){
    	     fromNewCardDepartment = extras.getBoolean("fromNewCardDepartment");
    	} 
    	else
        {
            fromNewCardDepartment = false;
        }
    	
    	// Must follow the extras check: fromNewCardDepartment is a Boolean, and unboxing it while
    	// still null in setActionBar would throw.
    	setActionBar();
    	// Both branches leave the static list in place if it already exists, and otherwise create
    	// an empty one, so later clicks and the Next check never see null.
    	if(selectedDepartment != null)
    	{
    		this.selectedDepartment = selectedDepartment;
    	}
    	else
        {
            this.selectedDepartment = new ArrayList<String>();
        }
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Department department = (Department) adapter.getItemAtPosition(position);
				ImageView chkMarkImage = v.findViewById(R.id.chkMarkImage);
				
				// The list position is stored here, while loadDepartments stores the JSON index;
				// both count the same entries in the same order.
				Global.mSelectedDepartment = position;
				// Single selection: replace any previous choice
				selectedDepartment.clear();
				selectedDepartment.add(String.valueOf(department.getId()));
				arrayAdapter.notifyDataSetChanged();
			}
		});
		
    }
    
    public void setActionBar()
    { 	
    	LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
		ActionBar mActionBar = getActionBar();
		TextView mTitleTextView = mCustomView.findViewById(R.id.title);
		mTitleTextView.setText(sharedPref.getString("deptTypeHeading", ""));
		mTitleTextView.setTypeface(typeFace);
		Button nextButton = mCustomView.findViewById(R.id.nextBtn);
		nextButton.setTypeface(typeFace);
		// When this screen is opened from new-card department selection, the Next button is hidden
		// but still takes up its space.
		if(fromNewCardDepartment)
			nextButton.setVisibility(View.INVISIBLE);
		
		nextButton.setText("Next");
		nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	// Blocks moving on until a row has been tapped or a previous choice was carried
            	// over.
            	if(selectedDepartment.size() == 0)
            	{
            		Toast.makeText(SelectDepartmentActivity.this, "Please Select Responsible Department", Toast.LENGTH_SHORT).show();
            	}
            	else
            	{
                    Intent intent = new Intent();
                    intent.setClass(SelectDepartmentActivity.this, PriorityActivity.class);
                    intent.putExtra("fromNewCardCreation",true);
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
    
    private void loadDepartments()
    {
    	try {
            String array_list_string = sharedPref.getString("deptTypeArray", "");
            JSONArray dept_typelistjson = new JSONArray(array_list_string);
            
            dept_list.clear();
            
            for(int i=0; i < dept_typelistjson.length(); i++) {
                String level_displayName = dept_typelistjson.getJSONObject(i).getString("displayName");
                int id = dept_typelistjson.getJSONObject(i).getInt("id");
                // Ids are matched as strings because the static list holds String.valueOf(id). For
                // example, with stored entries of ids 7 and 9 and a saved "9", the second row is
                // built checked and Global.mSelectedDepartment becomes 1.
                if(selectedDepartment!=null)
                {
	                if(!selectedDepartment.contains(String.valueOf(id)))
	                {
	                	 dept_list.add(new Department(id,false ,level_displayName));
	                }
	                else
	                {
                                 Global.mSelectedDepartment = i;
                                 dept_list.add(new Department(id,true ,level_displayName));
	                }
                }
                else
                {
                	 dept_list.add(new Department(id,false ,level_displayName));
                }
            }
           
            // If the stored text is not a valid JSON array, or an entry lacks displayName or id,
            // the exception skips this line. The catch below swallows the exception silently, so
            // the list gets no adapter and shows nothing.
            listView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        }catch (Exception e)
        {
        	
        }
    }
}
