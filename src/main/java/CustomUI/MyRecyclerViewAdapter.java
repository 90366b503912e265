/*
 * Backs the dashboard RecyclerView: each DashboardDataObject becomes a card with ticket number,
 * street, status, updater, date, a colored assignment bar and a department/problem-type line.
 * Status, department and problem-type codes are turned into text through three JSON maps stored in
 * private SharedPreferences, which every bind decodes with Gson. The avatar comes from a local
 * file for the stored user, or else from a thumbnails-bucket URL, with Picasso caches bypassed so
 * a changed picture appears. Tapping the avatar opens MultipleImagesActivity; tapping the card
 * goes to the static MyClickListener.
 */
package CustomUI;

import Application.Global;

import Pojo.DashboardDataObject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import priritro.irestoreapp.com.yellowcard.DashboardScreen;
import priritro.irestoreapp.com.yellowcard.MultipleImagesActivity;
import priritro.irestoreapp.com.yellowcard.R;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.DataObjectHolder>
{
    /**
     * Static: one listener serves every instance even though it is written through this. It must
     * be set before a card is tapped, or onClick dereferences null.
     */
    private static MyClickListener myClickListener;
   /**
    * Set by each holder constructor; binds and avatar taps use whichever context was captured
    * last.
    */
   private static Context contextV;
    public static Bitmap userImageBitmap;

    SharedPreferences sharedPref;

    Typeface typeface;

    String thumbnailUrl;

    String profilePicUrl;



    public static interface MyClickListener
    {
        public void onItemClick(int position, View v);
    }

    public void setOnItemClickListener(MyClickListener myClickListener)
    {
        this.myClickListener = myClickListener;
    }



    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        View assignedStatus;
        CircularImageView userImage;
        TextView ticketNumber;
        TextView streetName;
        TextView ticketStatus;
        TextView updatedBy;
        TextView dateTime;
        TextView descriptionData;


        public DataObjectHolder(View itemView)
        {
            super(itemView);
            assignedStatus = itemView.findViewById(R.id.assignedStatus);
            userImage = itemView.findViewById(R.id.userImage);
            ticketNumber = itemView.findViewById(R.id.ticketNumber);
            streetName = itemView.findViewById(R.id.streetAddress);
            ticketStatus = itemView.findViewById(R.id.ticketStatus);
            updatedBy = itemView.findViewById(R.id.updatedBy);
            dateTime = itemView.findViewById(R.id.dateTime);
            descriptionData = itemView.findViewById(R.id.descriptionData);
            contextV= itemView.getContext();
            // Called with each new holder's context, before that holder is first bound.
            Global.credentialsProvider(contextV);



            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            myClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public MyRecyclerViewAdapter(ArrayList<DashboardDataObject> myDataset){
        mDataset = myDataset;
    }

    /**
     * Inflates a card row and creates its holder; also loads the row typeface.
     */
    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_row, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        // The field keeps only the typeface from the latest holder creation; every bind applies it
        // to six text views.
        typeface = Typeface.createFromAsset(dataObjectHolder.itemView.getContext().getAssets(), "AvenirLTStd-Book.otf");

        return dataObjectHolder;
    }




    /**
     * Static, so it is shared by all instances; each bind and each avatar tap overwrites it before
     * reading it.
     */
    static String imageName;
    private static String LOG_TAG = "MyRecyclerViewAdapter";
    private ArrayList<DashboardDataObject> mDataset;
    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position)
    {
        sharedPref = contextV.getSharedPreferences(
                contextV.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Gson gson = new Gson();

        String jsonDept = sharedPref.getString("departmentHashMap", "");
        // One TypeToken serves all three maps, each stored as a JSON object from string codes to
        // display text.
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        // Gson returns null for an empty string, and the get calls below are unguarded, so all
        // three preference keys must be stored before the first bind.
        HashMap<String, String> departmentHashMap = gson.fromJson(jsonDept, type);

        String  jsonProb = sharedPref.getString("problemTypeHashMap", "");
        HashMap<String, String> problemHashMap = new Gson().fromJson(jsonProb, type);

        String jsonStatus = sharedPref.getString("statusHashmap", "");
        HashMap<String, String> statusHashMap = new Gson().fromJson(jsonStatus, type);

        holder.ticketNumber.setText("Ticket #"+mDataset.get(position).getTicketNumber());

        holder.streetName.setText(mDataset.get(position).getStreetName());

        // Status codes are looked up as strings: status 2 reads key "2" from statusHashMap.
        holder.ticketStatus.setText(statusHashMap.get(String.valueOf(mDataset.get(position).getTicketStatus())));

        holder.updatedBy.setText(mDataset.get(position).getUpdatedBy());

        holder.dateTime.setText(Global.formatedDate(mDataset.get(position).getDate()));

        // Both branches set a color, yellow when isAssigned accepts the assignee phone and red
        // otherwise, so a recycled row never keeps its previous color.
        if(DashboardScreen.isAssigned(mDataset.get(position).getAssigneePhone()))
             holder.assignedStatus.setBackgroundColor(Color.YELLOW);
        else
            holder.assignedStatus.setBackgroundColor(Color.RED);


        // A problem type of -99 leaves out the problem-type clause. If department code 5 maps to
        // "Roads", the text is just "Responsible Department to Roads".
        if (mDataset.get(position).getProblemTypeAt()!=-99) {
        holder.descriptionData.setText("Responsible Department to "+departmentHashMap.get(String.valueOf(mDataset.get(position).getResponsibleParty()))+", Problem Type to " + problemHashMap.get(String.valueOf(mDataset.get(position).getProblemTypeAt())));
        }
        else {
            holder.descriptionData.setText("Responsible Department to "+departmentHashMap.get(String.valueOf(mDataset.get(position).getResponsibleParty())));
        }



      // Integer.valueOf throws NumberFormatException when the stored userID is missing or not a
      // number, and this sits outside any try.
      if(mDataset.get(position).getUserImageUrl()!=Integer.valueOf(sharedPref.getString("userID","")))
        {
            try {
                imageName = mDataset.get(position).getUserImageUrl() + ".png";
                // Built as the S3 host, the thumbnails bucket and the user image value plus
                // ".png", so value 42 ends in "/42.png"; the string passes through Global.endpoint
                // first.
                thumbnailUrl = Global.endpoint("https://s3.amazonaws.com/" + sharedPref.getString("profilePicThumbnailsBucket", "") + "/" + imageName);
                Picasso.with(contextV).invalidate(thumbnailUrl);
                // invalidate drops the memory copy and NetworkPolicy.NO_CACHE skips Picasso's disk
                // cache, so each bind downloads the avatar again; it is scaled to 50x50.
                Picasso.with(contextV).load(thumbnailUrl.toString()).placeholder(R.mipmap.userdefault).resize(50,50).noFade().networkPolicy(NetworkPolicy.NO_CACHE).into(holder.userImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.userImage.setClickable(true);
                    }

                    @Override
                    public void onError() {

                    }

                });

            }catch (Exception e){
                System.out.println(e);
            }
        }
            else {
                // For the stored user, a local copy in the app's external Pictures folder under
                // YellowCards is tried first.
                File file = new File(contextV.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YellowCards");
                // mkdirs also returns false when the folder already exists, so this log line is
                // not itself a failure.
                if (!file.mkdirs()) {
                    Log.i("SAFFFF", "Directory not created");
                }

                File avatarFile = new File(file, sharedPref.getString("userID", "") + ".png");
                if (avatarFile.exists()) {


                    Picasso.with(contextV).invalidate(avatarFile);
                    // MemoryPolicy.NO_CACHE skips both reading and writing the memory cache, so
                    // the file is decoded fresh on every bind.
                    Picasso.with(contextV).load(avatarFile).placeholder(R.mipmap.userdefault).resize(50, 50).noFade().memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.userImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.userImage.setClickable(true);
                        }

                        @Override
                        public void onError() {

                        }

                    });


                } else {
                        // With no local file, this uses the same thumbnails URL as the other-user
                        // branch.
                        imageName = mDataset.get(position).getUserImageUrl()+".png";
                        thumbnailUrl = Global.endpoint("https://s3.amazonaws.com/"+sharedPref.getString("profilePicThumbnailsBucket","")+"/"+imageName);
                        Picasso.with(contextV).invalidate(thumbnailUrl);
                        Picasso.with(contextV).load(thumbnailUrl.toString()).placeholder(R.mipmap.userdefault).resize(50,50).noFade().networkPolicy(NetworkPolicy.NO_CACHE).into(holder.userImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.userImage.setClickable(true);
                            }

                            @Override
                            public void onError() {

                            }

                        });

                }
            }









        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the full-size picture from profilePicBucket rather than the thumbnails
                // bucket, for the row's position at the time of the tap.
                imageName = mDataset.get(holder.getAdapterPosition()).getUserImageUrl()+".png";
                 profilePicUrl = Global.endpoint("https://s3.amazonaws.com/"+sharedPref.getString("profilePicBucket","")+"/"+imageName);

                Intent intent = new Intent();
                intent.setClass(contextV, MultipleImagesActivity.class);
                intent.putExtra("url", profilePicUrl.toString());
                // The street comes from the row's position at tap time, matching the URL above;
                // "displayTimestamp" is passed as a single space.
                intent.putExtra("userAddress",mDataset.get(holder.getAdapterPosition()).getStreetName());
                intent.putExtra("displayTimestamp"," ");
                contextV.startActivity(intent);



            }
        });



        holder.ticketNumber.setTypeface(typeface);
        holder.streetName.setTypeface(typeface);
        holder.ticketStatus.setTypeface(typeface);
        holder.updatedBy.setTypeface(typeface);
        holder.dateTime.setTypeface(typeface);
        holder.descriptionData.setTypeface(typeface);
    }

    public void addItem(DashboardDataObject dataObj, int index) {
        // index must be in 0..size; later rows shift down and only this slot is reported as
        // inserted.
        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        // index must be in 0..size-1, or ArrayList.remove throws IndexOutOfBoundsException.
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }
}
