/*
 * Backs the activity-log RecyclerView: each ActivityLogs entry becomes a card showing who updated
 * it, when, the comment, a "problem fixed" marker and two Picasso-loaded pictures. The update
 * picture is fetched through a presigned S3 link from Global.s3. The updater's avatar comes from a
 * local file when it belongs to the user whose ID is stored in preferences, and otherwise from a
 * public thumbnails-bucket URL. Every bind reads bucket names, the account key and the user ID
 * from the app's private SharedPreferences, through the static context that holder construction
 * captures.
 */
package CustomUI;

import Application.Global;

import Pojo.ActivityLogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import priritro.irestoreapp.com.yellowcard.R;

public class MyRecyclerLogsViewAdapter extends RecyclerView.Adapter<MyRecyclerLogsViewAdapter.DataObjectHolder>
{
    /**
     * Static, so the last listener set through any instance receives taps from all of them; it
     * must be set before a row is tapped, or onClick dereferences null.
     */
    private static MyClickListener myClickListener;
    private static Context contextV;


    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;


    Typeface typeface;


    URL url1;

    String updateUrl;

    /**
     * thumbnailUrl, userImageUrl and imageName are overwritten on every bind and carry nothing
     * between rows.
     */
    URL thumbnailUrl;

    String userImageUrl;

    String imageName;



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
        TextView userNamePosition;
        TextView dateTime;
        TextView problemFixedLabel;
        TextView comments;

        ImageView problemFixed;
        ImageView updatedImage;

        ProgressBar progressBar;

        CircularImageView updatedByImage;



        public DataObjectHolder(View itemView)
        {
            super(itemView);

            userNamePosition = itemView.findViewById(R.id.userNamePosition);
            dateTime = itemView.findViewById(R.id.dateTime);
            comments= itemView.findViewById(R.id.comments);
            problemFixedLabel = itemView.findViewById(R.id.problemFixedLabel);


            problemFixed= itemView.findViewById(R.id.fixedImage);
            updatedImage= itemView.findViewById(R.id.damageImage);
            progressBar= itemView.findViewById(R.id.progressBar);

            updatedByImage = itemView.findViewById(R.id.updateByImage);



            contextV = itemView.getContext();

            // Called with each new holder's context, before that holder is first bound.
            Global.credentialsProvider(contextV);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition gives the row's current place, which is NO_POSITION (-1) while a
            // layout update is pending.
            myClickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public MyRecyclerLogsViewAdapter(ArrayList<ActivityLogs> myDataset){
        mDataset = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_logs_row, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
         typeface = Typeface.createFromAsset(dataObjectHolder.itemView.getContext().getAssets(), "AvenirLTStd-Book.otf");

        return dataObjectHolder;
    }





    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position)
    {

        // getSharedPreferences returns one cached instance per name, so each bind does a lookup,
        // not a file read.
        sharedPref = contextV.getSharedPreferences(
                contextV.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Calendar expiryCalendar = Calendar.getInstance();
        // The presigned thumbnail link expires 24 hours after this bind: a row bound at 09:00
        // gives a link valid until 09:00 the next day.
        expiryCalendar.add(Calendar.HOUR, 24);
        Date dt = expiryCalendar.getTime();

        holder.userNamePosition.setText(mDataset.get(position).getUserName()+" updated");
        holder.dateTime.setText(Global.formatedDate(mDataset.get(position).getDateTime()));
        holder.comments.setText(mDataset.get(position).getComments());


        // Only a non-null value whose text equals "yes" in any case, such as "YES", shows the
        // checkbox and its label; null, "no" or anything else hides both, which also resets
        // recycled rows.
        if (mDataset.get(position).getProblemFixed()!=null) {
            if (mDataset.get(position).getProblemFixed().toString().equalsIgnoreCase("yes")) {
                holder.problemFixed.setImageResource(R.mipmap.checkbox_active);
                holder.problemFixed.setVisibility(View.VISIBLE);
                holder.problemFixedLabel.setVisibility(View.VISIBLE);

            } else {
                holder.problemFixed.setVisibility(View.GONE);
                holder.problemFixedLabel.setVisibility(View.GONE);
            }

        }else {
            holder.problemFixed.setVisibility(View.GONE);
            holder.problemFixedLabel.setVisibility(View.GONE);
        }


        // getUpdateImageUrl must be non-null here because this check runs outside the try; an
        // empty string hides the image.
        if (!mDataset.get(position).getUpdateImageUrl().isEmpty()) {
            holder.updatedImage.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);

            try {
                String name = mDataset.get(position).getUpdateImageUrl();
                 // Keeps the text after the last slash: "uploads/a1.jpg" gives "a1.jpg". With no
                 // slash, lastIndexOf is -1, so the whole string is kept.
                 imageName = name.substring(name.lastIndexOf("/") +1);
                // The bucket argument is the stored s3Bucket with "-thumbnails/" and the account
                // key appended, so the account key becomes a path segment; the link is signed to
                // expire at dt.
                thumbnailUrl = Global.s3.generatePresignedUrl(sharedPref.getString("s3Bucket", "") + "-thumbnails/" + sharedPref.getString("accountKey", ""), imageName, dt);
                Picasso.with(contextV).load(thumbnailUrl.toString()).placeholder(R.mipmap.camera).noFade().into(holder.updatedImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.updatedImage.setClickable(true);
                    }

                    @Override
                    public void onError() {
                        holder.progressBar.setVisibility(View.GONE);
                            }
                });

            }catch (Exception e){
                System.out.println(e);

            }
        }else {
            holder.updatedImage.setVisibility(View.GONE);
        }




        // Integer.valueOf throws NumberFormatException when userID is missing or not a number, and
        // this sits outside any try, so a numeric stored userID is a precondition of binding.
        if(mDataset.get(position).getUserImageUrl()!=Integer.valueOf(sharedPref.getString("userID","")))
        {
            try {
                imageName = mDataset.get(position).getUserImageUrl() + ".png";
                // Avatars are named after the user image value plus ".png" in the
                // profilePicThumbnailsBucket, so value 42 ends in "/42.png"; the string passes
                // through Global.endpoint before loading.
                userImageUrl = Global.endpoint("https://s3.amazonaws.com/" + sharedPref.getString("profilePicThumbnailsBucket", "") + "/" + imageName);
                // Dropping Picasso's cached copy of this URL forces a fresh fetch, so a changed
                // avatar shows instead of a stale one.
                Picasso.with(contextV).invalidate(userImageUrl);
                Picasso.with(contextV).load(userImageUrl.toString()).placeholder(R.mipmap.userdefault).noFade().into(holder.updatedByImage, new Callback() {
                    @Override
                    public void onSuccess()
                    {
                        holder.updatedByImage.setClickable(true);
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
            File file = new File(contextV.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YellowCards");
            // mkdirs also returns false when the folder already exists, so this log line does not
            // by itself mean failure.
            if (!file.mkdirs()) {
                Log.i("SAFFFF", "Directory not created");
            }

            File avatarFile = new File(file, sharedPref.getString("userID", "") + ".png");
            if (avatarFile.exists()) {

                    Picasso.with(contextV).invalidate(avatarFile);
                    // The local file is scaled to 50x50 pixels, while both remote avatar loads in
                    // this method keep their downloaded size.
                    Picasso.with(contextV).load(avatarFile).placeholder(R.mipmap.userdefault).resize(50, 50).noFade().into(holder.updatedByImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.updatedByImage.setClickable(true);
                        }

                        @Override
                        public void onError() {

                        }
                    });


            } else {
                    // With no local copy, this falls back to the same thumbnails-bucket URL that
                    // the other-user branch uses.
                    imageName = mDataset.get(position).getUserImageUrl()+".png";
                    userImageUrl = Global.endpoint("https://s3.amazonaws.com/"+sharedPref.getString("profilePicThumbnailsBucket","")+"/"+imageName);
                    Picasso.with(contextV).invalidate(userImageUrl);
                    Picasso.with(contextV).load(userImageUrl.toString()).placeholder(R.mipmap.userdefault).noFade().into(holder.updatedByImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.updatedByImage.setClickable(true);

                        }

                        @Override
                        public void onError() {

                        }

                    });

            }




        }




        // Uses the typeface field set by the latest onCreateViewHolder call, which RecyclerView
        // makes before binding any holder.
        holder.userNamePosition.setTypeface(typeface);
        holder.dateTime.setTypeface(typeface);
        holder.comments.setTypeface(typeface);
        holder.problemFixedLabel.setTypeface(typeface);
    }

    public void addItem(ActivityLogs dataObj, int index) {
        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        // index must be in 0..size-1, or ArrayList.remove throws.
        mDataset.remove(index);
        notifyItemRemoved(index);
    }




    private static String LOG_TAG = "MyRecyclerViewAdapter";
    private ArrayList<ActivityLogs> mDataset;




    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }
}
