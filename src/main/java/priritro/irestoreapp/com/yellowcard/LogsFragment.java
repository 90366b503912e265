/*
 * Lists the recorded updates of one ticket and opens a detail screen for a tapped row.
 * onCreateView reads the ticket number and status from the host intent and roots a database
 * reference at the account key kept in shared preferences. It then gives the adapter the list from
 * getDataSet while that list is still empty. A value listener on the ticket's updates refills that
 * list on every change, notifies the adapter, and replaces the tickets field, which the click
 * handler set in onResume indexes by position. The listener stays attached from getDataSet until
 * onDestroy.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import CustomUI.MyRecyclerLogsViewAdapter;

import Pojo.ActivityLogs;
import Pojo.UpdatedTickets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    DatabaseReference firebaseUserDataReference;
    String ticketNumber;
    FirebaseDatabase database;
    Typeface typeFace;
    ArrayList<UpdatedTickets> tickets;
    /**
     * Read from the intent, 0 when the extra is absent, and passed on unchanged to every detail
     * screen opened from this list.
     */
    int status;

    public LogsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_logs, container, false);
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        // Every query below is a child of this reference, so the account key saved in preferences
        // decides whose data is read.
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey", ""));
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "AvenirLTStd-Book.otf");
        // The host intent must carry a ticketNumber extra, since trim is called on it directly;
        // surrounding spaces are dropped before it becomes a database path segment.
        ticketNumber = getActivity().getIntent().getStringExtra("ticketNumber").trim();
        status = getActivity().getIntent().getIntExtra("status",0);
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MyRecyclerLogsViewAdapter(getDataSet());
        mRecyclerView.setAdapter(mAdapter);
        // At this point the list is normally empty; the database listener calls
        // notifyDataSetChanged again as rows come in.
        mAdapter.notifyDataSetChanged();
        return rootView;
    }

    // The query and listener of the last getDataSet, removed when the next one starts or the fragment goes.
    Query logsQuery;
    ValueEventListener logsListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logsListener != null) logsQuery.removeEventListener(logsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyRecyclerLogsViewAdapter) mAdapter).setOnItemClickListener(new MyRecyclerLogsViewAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // The click handler is set again on each resume. position indexes the tickets
                // field, whose order matches the rows because onDataChange builds row i from
                // tickets.get(i).
                Intent intent = new Intent();
                intent.setClass(getActivity(), UpdateDetailsView.class);
                intent.putExtra("userAddress",tickets.get(position).userAddress);
                intent.putExtra("resolvedAddress",tickets.get(position).resolvedAddress);
                intent.putExtra("description",tickets.get(position).description);
                intent.putExtra("userName",tickets.get(position).updatedByName);
                intent.putExtra("userid",tickets.get(position).updatedByImageURL);
                intent.putExtra("problemFixed",tickets.get(position).problemFixed);
                intent.putExtra("displayTimestamp",tickets.get(position).displayTimestamp);
                intent.putExtra("latitude",tickets.get(position).latitude);
                intent.putExtra("longitude",tickets.get(position).longitude);
                intent.putExtra("status",status);
                intent.putExtra("dateCreated",tickets.get(position).dateCreated);
                // imagesarray is forwarded in its string form under imageOne11 only when present;
                // otherwise the detail screen gets no such extra.
                if(tickets.get(position).imagesarray!=null)
                intent.putExtra("imageOne11", tickets.get(position).imagesarray.toString());
                startActivity(intent);
            }
        });
    }

    private ArrayList<ActivityLogs> getDataSet() {
         tickets = new ArrayList<>();
        final ArrayList results = new ArrayList<>();

        Query query = firebaseUserDataReference.child("yellowCardsUpdates")
                .child(ticketNumber).orderByChild("dateCreated");
        // A listener left from an earlier call is detached first, so at most one query feeds this
        // fragment at a time.
        if (logsListener != null) logsQuery.removeEventListener(logsListener);
        logsQuery = query;
        // addValueEventListener returns the listener it was given, which is kept for later
        // removal; the callback runs once with the current data and again on every change under
        // this ticket.
        logsListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any exception ends the rebuild without a message, keeping whatever rows were
                // added before it.
                try {
                    JSONArray ja = new JSONArray();
                    // Children arrive in dateCreated order from the query, and the LinkedHashMap
                    // keeps that order while keying each update by its database key.
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // Add child key and value
                        map.put(child.getKey(), child.getValue());
                    }
                    JSONObject jobj = new JSONObject(map);

                    // The values are copied into ja in the order the JSONObject yields its keys,
                    // giving the array that fromJson turns into tickets.
                    for(Iterator iterator = jobj.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        ja.put(jobj.get(key));
                    }
                    tickets = UpdatedTickets.fromJson(ja);

                    // The list is rebuilt from scratch on each change, so updates removed from the
                    // database also leave the list.
                    results.clear();
                    for (int i =0; i<tickets.size();i++) {
                        String images = "";
                        String UpdatedOn = tickets.get(i).displayTimestamp;
                        // ja's entry at the same index i supplies the images; only the first
                        // image's original value is used, and an update without an images key gets
                        // an empty string.
                        if (ja.getJSONObject(i).has("images")) {
                            JSONArray jaImages = ja.getJSONObject(i).getJSONArray("images");

                            images = jaImages.getJSONObject(0).get("original").toString();
                        }
                        ActivityLogs dataObject = new ActivityLogs(tickets.get(i).updatedByName + ", " + tickets.get(i).updatedByPosition, UpdatedOn, tickets.get(i).description, tickets.get(i).problemFixed, images, tickets.get(i).updatedByImageURL);
                        results.add(i, dataObject);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception jException) {
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return results;

    }


}
