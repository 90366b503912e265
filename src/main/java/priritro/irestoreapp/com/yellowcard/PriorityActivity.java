/*
 * Lets the user pick exactly one priority from a list built from a JSON array cached in shared
 * preferences. onCreate parses the array into Department rows and sets up the custom action bar.
 * It also wires row taps to replace the single entry in the static selectedPriority list and
 * refresh the adapter. Because selectedPriority is static it outlives the activity, so a later
 * visit marks the earlier choice as selected. The Next button, shown only during new card
 * creation, opens the camera screen once a choice exists.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.PriorityAdapter;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class PriorityActivity extends Activity{

    ArrayList<Department> priority_list;
    ListView listView;
    PriorityAdapter arrayAdapter;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Holds the chosen priority id as a string, with at most one entry after any tap here. Being
     * static, it keeps its value between visits to this screen.
     */
    public static ArrayList<String> selectedPriority;
    Typeface typeFace ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priority);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace =	Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = PriorityActivity.this.getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        priority_list = new ArrayList<>();
        arrayAdapter = new PriorityAdapter(priority_list, this);
        listView = findViewById(R.id.problemtypeList);
        // Loading runs before selectedPriority is created below, so on the first visit it is still
        // null and every row starts unselected.
        LoadPriorityTypeFireBase();
        setActionBar();
        if(selectedPriority == null){
            selectedPriority = new ArrayList<>();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Department chosenPriority = (Department) parent.getItemAtPosition(position);
                Global.mSelectedPriority = position;
                // Clearing before adding keeps the choice single. Tapping the row with id 7 at
                // position 2 leaves selectedPriority as ["7"] and Global.mSelectedPriority as 2.
                selectedPriority.clear();
                selectedPriority.add(String.valueOf(chosenPriority.getId()));
                arrayAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void LoadPriorityTypeFireBase(){
        try {
            // Each element needs "displayName" and "id". If the stored string is empty, absent or
            // not a JSON array, parsing throws, the catch below swallows it, and the list view
            // gets no adapter.
            JSONArray objarray = new JSONArray(sharedPref.getString("priorityTypeArray",""));
            priority_list.clear();
            for (int i = 0 ; i < objarray.length() ; i++) {
                String name = objarray.getJSONObject(i).getString("displayName");
                int id = objarray.getJSONObject(i).getInt("id");
                if(selectedPriority !=null){
                    if(!selectedPriority.contains(String.valueOf(id))){
                        priority_list.add(new Department(id,false,name));
                    }else{
                        // Records the index of the previously chosen id, so the global position
                        // matches the row marked selected.
                        Global.mSelectedPriority = i;
                        priority_list.add(new Department(id,true,name));
                    }
                }else {
                    priority_list.add(new Department(id,false,name));
                }
            }
            listView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        }catch (Exception e){
        }
    }

    public void setActionBar()
    {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        ActionBar actionBar = getActionBar();

        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(sharedPref.getString("priorityTypeHeading",""));
        mTitleTextView.setTypeface(typeFace);
        Button next = mCustomView.findViewById(R.id.nextBtn);
        // Next is shown only when the caller passes fromNewCardCreation as true; otherwise it is
        // invisible but still takes up its space in the bar.
        boolean fromNewCardCreation = getIntent().getBooleanExtra("fromNewCardCreation",false);
        if(fromNewCardCreation){
            next.setVisibility(View.VISIBLE);
        }else{
            next.setVisibility(View.INVISIBLE);
        }
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no choice made the user gets a toast. With one, the camera screen opens
                // with cardimage set and workupdateimage empty.
                if(selectedPriority.size()==0){
                    Toast.makeText(PriorityActivity.this, "Please Select Priority", Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent();
                    intent.setClass(PriorityActivity.this, AndroidCameraApi.class);
                    intent.putExtra("cardimage","cardimage");
                    intent.putExtra("workupdateimage","");
                    startActivity(intent);
                }
            }
        });
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView);


    }
}
