/*
 * RecyclerView adapter that lists dashboard tickets as view_all_cards_row cards. onBindViewHolder
 * fills each card from a DashboardDataObject: it turns status and department ids into text through
 * JSON maps kept in shared preferences, loads up to five problem-type icons with Picasso, and
 * marks unread tickets with bold text and a dot. For supervisors and admins, when
 * ListViewFragment.assigntoVisible is set, a share button calls assignTo. assignTo fetches the
 * ticket's assignee list over HTTP and opens AssignToActivity only when that list is non-empty.
 * The Context used everywhere is a static field set by the most recent DataObjectHolder
 * constructor, so holder creation must precede binding and network calls.
 */
package CustomUI;

import Application.Global;

import Pojo.DashboardDataObject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import priritro.irestoreapp.com.yellowcard.AssignToActivity;
import priritro.irestoreapp.com.yellowcard.DashboardScreen;
import priritro.irestoreapp.com.yellowcard.ListViewFragment;
import priritro.irestoreapp.com.yellowcard.R;

public class ViewAllCardsAdapter extends RecyclerView.Adapter<ViewAllCardsAdapter.DataObjectHolder> {

    private static String LOG_TAG = "MyRecyclerViewAdapter";
    /**
     * The caller's list is kept by reference, so addItem, deleteItem and getItemCount all act on
     * that same list.
     */
    private ArrayList<DashboardDataObject> mDataset;
    /**
     * Static, so setting it on any instance replaces it for every instance. Card taps call it with
     * the tapped adapter position.
     */
    private static MyClickListener myClickListener;
    /**
     * Overwritten each time a holder is created. It is used for preferences, Picasso loads, toasts
     * and starting AssignToActivity.
     */
    private static Context contextV;
    SharedPreferences sharedPref ;
    /**
     * Holds the most recent response parsed by assignTo.
     */
    JSONObject responseObj = null;
    TextView noCardsAvailable;

    /**
     * Public and static, so the last "Assignees" array fetched by assignTo stays readable from
     * other classes after the request succeeds.
     */
    public static JSONArray assignee;
    Exception exception;


    /**
     * Caches one card's views and forwards taps on the whole card to the static click listener.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView streetName,ticketNumber,ticketStatus;
        View assignedStatus;
        TextView problemTypeAt,addressStreet,moreItems,date,state;
        LinearLayout imagesLayout;
         Button shareBtn;

        public DataObjectHolder(View itemView) {
            super(itemView);
            assignedStatus = itemView.findViewById(R.id.assignedStatus);
            ticketNumber = itemView.findViewById(R.id.ticketNumber);
            streetName = itemView.findViewById(R.id.streetAddress);
            ticketStatus = itemView.findViewById(R.id.ticketStatus);
            problemTypeAt = itemView.findViewById(R.id.problemTypeAt);
            moreItems = itemView.findViewById(R.id.moreItems);
            imagesLayout = itemView.findViewById(R.id.imagesLayout);
            addressStreet = itemView.findViewById(R.id.addressStreet);
            date = itemView.findViewById(R.id.dateLabel);
            state = itemView.findViewById(R.id.state);
            shareBtn = itemView.findViewById(R.id.shareBtn);

            // Each new holder replaces the adapter-wide context that onBindViewHolder and assignTo
            // rely on.
            contextV = itemView.getContext();
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the position at tap time, which stays correct after inserts
            // or removals that did not rebind this holder.
            myClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        ViewAllCardsAdapter.myClickListener = myClickListener;
    }

    public ViewAllCardsAdapter(ArrayList<DashboardDataObject> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_all_cards_row, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);

        // A single instance field reloaded from assets for each created holder and shared by all
        // later bindings.
        typeface = Typeface.createFromAsset(dataObjectHolder.itemView.getContext().getAssets(),"AvenirLTStd-Book.otf");


        return dataObjectHolder;
    }

    Typeface typeface;
    SharedPreferences.Editor editor;

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {

        // Preferences are read again on every bind, so map changes stored elsewhere show on the
        // next bind.
        sharedPref = contextV.getSharedPreferences(contextV.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Gson gson = new Gson();



        //Getting department hashMap from shared preferences//

        String hashMapString = sharedPref.getString("departmentHashMap", "");

        // All three maps are stored as JSON objects from string to string. Ids from the data
        // object are converted with String.valueOf before lookup, so a status of 2 is looked up
        // under the key "2".
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String,String> departmentHashmap = gson.fromJson(hashMapString, type);

        //Getting problem Type HashMap From shared Prefs//
        String problemTypeJson = sharedPref.getString("problemTypeHashMap", "");
        HashMap<String,String> problemTypeHashMap = gson.fromJson(problemTypeJson, type);

        //Getting Status Hashmap from shared Preferences//
        String statusJson = sharedPref.getString("statusHashmap", "");
        HashMap<String,String> statusHashmap = gson.fromJson(statusJson, type);

    holder.streetName.setText(mDataset.get(position).getAddressStreet());
        // Prefixing "" makes the looked-up value text. An id absent from the map is shown as null.
        holder.ticketStatus.setText(""+statusHashmap.get(String.valueOf((mDataset.get(position).getTicketStatus()))));

        Log.i("vssssssssssssssssss","ddddddddddddddd"+ mDataset.get(position).getTicketNumber());

        // Recycled holders still carry icons and "+N more" from their previous ticket, so both are
        // cleared before icons are added.
        holder.imagesLayout.removeAllViews();
        holder.moreItems.setText("");

            // With no problem types, only the label is shown, because the icons and "+N more" were
            // cleared just above.
            if (mDataset.get(position).getProblemTypeArray().length() == 0){

                holder.problemTypeAt.setText("Problem Type: ");

            } else {

                holder.problemTypeAt.setText("Problem Type:");

                // getProblemTypeArray().get(j) can throw JSONException. The catch ends the loop
                // but keeps any icons already added.
                try {
                    for (int j = 0; j < mDataset.get(position).getProblemTypeArray().length(); j++) {

                        // Only the first five types get 50x50 icons, looked up in
                        // Global.problemTypeImageHashMap by the type id as a string. Each later
                        // index rewrites the same "more" text. For example, 8 types give five
                        // icons and "  +3 more...".
                        if (j < 5) {

                            ImageView imageView = new ImageView(contextV);
                            imageView.setPadding(12, 0, 0, 5);
                            Picasso.with(contextV)
                                    .load(Global.problemTypeImageHashMap.get(String.valueOf(mDataset.get(position).getProblemTypeArray().get(j))))
                                    .resize(50,50)
                                    .noFade()
                                    .into(imageView);
                            holder.imagesLayout.addView(imageView);

                        } else {

                            String moreItems  = "  +"+ (mDataset.get(position).getProblemTypeArray().length() - 5+" more...");
                            holder.moreItems.setText(moreItems);

                        }

                    }
                } catch (Exception e) {

                }
            }


        // The responsible-party id is turned into a department name through the map read from
        // preferences.
        holder.addressStreet.setText("Responsible Department: " +departmentHashmap.get(String.valueOf(mDataset.get(position).getResponsibleParty())));

        holder.state.setText("Description: "+mDataset.get(position).getDescription());

        // The date label shows only a non-null, non-empty date and is cleared otherwise.
        if (mDataset.get(position).getDate()!=null && (!mDataset.get(position).getDate().isEmpty())) {

            holder.date.setText("Submitted On: " + Global.formatedDate(mDataset.get(position).getDate()));

        }
        else
            holder.date.setText("");


            // Unread tickets get a circle drawable at the start of the street name and bold type.
            // Read tickets drop the drawable and use regular weight.
            if (mDataset.get(position).isRead()) {
                holder.streetName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.streetName.setTypeface(typeface);
            } else {
                holder.streetName.setTextColor(Color.BLACK);
                holder.streetName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circleshape,0,0,0);
                holder.streetName.setTypeface(typeface, Typeface.BOLD);
            }


            holder.ticketStatus.setTypeface(typeface);
            holder.problemTypeAt.setTypeface(typeface);
            holder.addressStreet.setTypeface(typeface);
            holder.date.setTypeface(typeface);
            holder.state.setTypeface(typeface);

            // The strip is yellow when DashboardScreen.isAssigned accepts the ticket's assignee
            // phone, and red otherwise.
            if (DashboardScreen.isAssigned(mDataset.get(position).getAssigneePhone()))
                holder.assignedStatus.setBackgroundColor(Color.YELLOW);
            else
                holder.assignedStatus.setBackgroundColor(Color.RED);


            // The button shows only for the supervisor or admin flags and only while
            // ListViewFragment.assigntoVisible is set. INVISIBLE keeps its space in the row.
            if(sharedPref.getBoolean("isSupervisor",false) || sharedPref.getBoolean("isAdmin",false))
            {
                if(ListViewFragment.assigntoVisible)
                    holder.shareBtn.setVisibility(View.VISIBLE);
                else
                    holder.shareBtn.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.shareBtn.setVisibility(View.INVISIBLE);
            }

            //Assigned to button Action//

        holder.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked here and again inside assignTo. Without a network, only
                // a toast appears.
                if (Global.isNetworkAvailable(contextV)) {
                    // The row's position at the time of the tap.
                    assignTo(mDataset.get(holder.getAdapterPosition()).getTicketNumber(), holder.getAdapterPosition());
                }
                else {

                    Toast.makeText(contextV, contextV.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();

                }
            }
        });

    }


    /**
     * Sends an authenticated GET for Global.deptFilter plus the ticket number. The account key,
     * phone number and token stored in preferences are sent as headers. On success, an "Error"
     * true response shows its Message. Otherwise the array is stored in assignee, and if it is
     * non-empty AssignToActivity starts with the ticket number and fromSelectedCard "false". When
     * the response arrives, the ticket number is read again from mDataset at pos, so the item at
     * that index at that time is the one used.
     */
    public void assignTo(String ticketNumber,final int pos) {


        AsyncHttpClient client = new AsyncHttpClient();
        // The progress bar starts before the network check, so the offline branch below also has
        // to stop it.
        Global.createAndStartProgressBar(contextV);


        client.addHeader("x-account-key", sharedPref.getString("accountKey", ""));
        client.addHeader("x-application", "YC");
        client.addHeader("x-user", sharedPref.getString("phoneNumber", ""));
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("x-access-token", sharedPref.getString("token", ""));

        if (Global.isNetworkAvailable(contextV)) {
            try {


                client.get(Global.deptFilter + ticketNumber, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {

                            // A response is parsed only when exception is null and a body arrived.
                            // Otherwise a generic "Error" toast is shown.
                            if (exception == null && responseString != null) {
                                responseObj = new JSONObject(responseString);
                                if
                                        (responseObj.getBoolean("Error")) {
                                    Toast.makeText(contextV, responseObj.getString("Message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    assignee = responseObj.getJSONArray("Assignees");

                                    if(assignee.length() != 0) {
                                        Intent i = new Intent();
                                        i.setClass(contextV,AssignToActivity.class);
                                        i.putExtra("ticketNumber",mDataset.get(pos).getTicketNumber());
                                        i.putExtra("fromSelectedCard","false");
                                        contextV.startActivity(i);
                                        Log.i("assignLog", "result==" + responseObj.getJSONArray("Assignees").length());
                                    }
                                    else
                                    {
                                        Toast.makeText(contextV, "No assignee list Found", Toast.LENGTH_LONG).show();
                                    }

                                }
                            } else {
                                Toast.makeText(contextV, "Error", Toast.LENGTH_SHORT).show();
                            }
                            // Stopped after every parsed outcome. The JSONException handler stops
                            // it too, so malformed JSON does not leave it spinning.
                            Global.stopProgressBar();
                        } catch (JSONException e) {
                            Global.stopProgressBar();

                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failure only stops the bar, if it is showing, and logs. No message
                        // reaches the user.
                        if (Global.progress.isShowing()) {
                            Global.stopProgressBar();

                        }
                        Log.i("assignLog", "result==On Fail");
                    }


                });

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        else {
            // Offline path: dismisses the bar started above and shows the internet error text.
            if (Global.progress.isShowing()) {
                Global.stopProgressBar();

            }

            Toast.makeText(contextV, contextV.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();

        }
    }



    /**
     * index must lie between 0 and size. notifyItemInserted animates only the new row and shifts
     * later positions.
     */
    public void addItem(DashboardDataObject dataObj, int index) {
        mDataset.add(index, dataObj);
        notifyItemInserted(index);


    }

    /**
     * index must be an existing position, or ArrayList.remove throws IndexOutOfBoundsException
     * before any notification.
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        // Reads the shared list live, so it reflects addItem and deleteItem immediately.
        return mDataset.size();
    }

    /**
     * Implemented by the screen hosting the list to react to a tap on a whole card.
     */
    public interface MyClickListener {
        public void onItemClick(int position, View v);

    }
}
