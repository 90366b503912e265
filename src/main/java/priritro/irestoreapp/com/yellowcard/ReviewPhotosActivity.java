/*
 * Lists the captured photos with their comments and lets the user add more or move on. Images and
 * comments come from the parallel lists Global.images_array and Global.images_comment. getDataSet
 * turns them into Camera items, which a vertical RecyclerView shows. When an activity started with
 * request code EDIT_PICTURE returns result 200, the adapter is rebuilt from those lists. The
 * action bar's Add button reopens the camera, and Next either continues to problem selection or
 * just closes when UpdateCardActivity.updateImage is set.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.MyCameraViewAdapter;

import Pojo.Camera;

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
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ReviewPhotosActivity extends Activity{
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    SharedPreferences sharedPref;
    /**
     * Request code that onActivityResult below checks, together with result code 200, before
     * reloading the list.
     */
    public static final int EDIT_PICTURE = 1;
    SharedPreferences.Editor editor;
    Typeface typeFace ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_photos);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace =	Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        setActionBar();
        mRecyclerView = findViewById(R.id.my_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MyCameraViewAdapter(getDataSet());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode ==EDIT_PICTURE && resultCode == 200){
          // Rebuilds the items from the global lists so that changes made while the other screen
          // was open appear here.
          mAdapter = new MyCameraViewAdapter(getDataSet());
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    public void setActionBar()
    {

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mCustomView = mInflater.inflate(R.layout.custom_titlebarnew, null);
        ActionBar actionBar = getActionBar();

        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText("Review Photos");
        mTitleTextView.setTypeface(typeFace);
        Button next = mCustomView.findViewById(R.id.nextBtn);
        next.setTypeface(typeFace);
        next.setText("Next");
        Button add = mCustomView.findViewById(R.id.cancelBtn);

        add.setTypeface(typeFace);
        add.setText("Add");
        // Add is made visible only while fewer than four photos exist; at four or more the
        // layout's own visibility applies.
        if(Global.images_array.size()<4){
            add.setVisibility(View.VISIBLE);
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ReviewPhotosActivity.this, AndroidCameraApi.class);
                startActivity(intent);
                // This screen finishes after opening the camera, so it is not left on the back
                // stack beneath it.
                finish();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UpdateCardActivity.updateImage) {
                    Intent intent = new Intent();
                    // Resets the static counters in the two camera screens to 1 before going on to
                    // problem selection.
                    ShowPictureTakenActivity.count = 1;
                    AndroidCameraApi.imageNumber = 1;
                    intent.setClass(ReviewPhotosActivity.this, SelectProblemActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    // When UpdateCardActivity.updateImage is set, no new screen is started, and
                    // closing returns to the one beneath.
                    finish();

                }
            }
        });
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView);


    }

    private ArrayList<Camera> getDataSet() {
        ArrayList<Camera> results = new ArrayList<>();
        for (int index = 0; index < Global.images_array.size(); index++) {
            // Pairs each image with the comment at the same index, so images_comment must be at
            // least as long as images_array or get throws. Inserting at index is the same as
            // appending, because index always equals the current list size.
            Camera obj = new Camera(Global.images_comment.get(index), Global.images_array.get(index).toString());
            results.add(index, obj);
        }
        return results;
    }
}
