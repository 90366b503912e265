/*
 * Backs a RecyclerView of photos under review. Each row shows a photo decoded from the file path
 * in its Camera item, plus that item's comment text. The annotate button starts FingerPaint for a
 * result. The delete button removes the item from this list and from two Global lists at the same
 * index. Tapping the image opens PinchZoomActivity. All three handlers start activities from the
 * static contextV that the latest holder captured, and two of them cast it to Activity and
 * ReviewPhotosActivity, so the rows must live inside a ReviewPhotosActivity.
 */
package CustomUI;

import Application.Global;

import Pojo.Camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import priritro.irestoreapp.com.yellowcard.FingerPaint;
import priritro.irestoreapp.com.yellowcard.PinchZoomActivity;
import priritro.irestoreapp.com.yellowcard.R;
import priritro.irestoreapp.com.yellowcard.ReviewPhotosActivity;

public class MyCameraViewAdapter extends RecyclerView.Adapter<MyCameraViewAdapter.DataObjectHolder>
{
    /**
     * Static, so one listener is shared by every adapter instance even though
     * setOnItemClickListener writes it through this.
     */
    private static MyClickListener myClickListener;
    private static Context contextV;
     Typeface typeface;

    public static final String BITMAP = "bitmap";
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
        TextView comments;
         ImageView image;
        Button annotateBtn;
        Button deleteBtn;



        public DataObjectHolder(View itemView)
        {
            super(itemView);
            comments = itemView.findViewById(R.id.commentsText);
            image = itemView.findViewById(R.id.ycImage);
            annotateBtn= itemView.findViewById(R.id.annotateBtn);
            deleteBtn= itemView.findViewById(R.id.deleteBtn);
            contextV= itemView.getContext();



            itemView.setOnClickListener(this);
        }




        @Override
        public void onClick(View v)
        {

        }



    }

    public MyCameraViewAdapter(ArrayList<Camera> myDataset){
        mDataset = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_preview_row, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        // Loads the font from assets every time a holder is created; the field keeps only the
        // latest one.
        typeface = Typeface.createFromAsset(dataObjectHolder.itemView.getContext().getAssets(), "AvenirLTStd-Book.otf");

        return dataObjectHolder;
    }





    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position)
    {
        holder.comments.setText(mDataset.get(position).getComments());

        try{
            // A null image path makes new File throw; the exception is only printed, and the row
            // then shows no picture.
            File f = new File(mDataset.get(position).getImageUrl());
             // decodeFile returns null when the file is missing or is not a decodable image, which
             // also leaves the row blank.
             bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        }catch (Exception e)
        {
            System.out.println(e);
            bitmap = null;
        }

        holder.image.setImageBitmap(bitmap);

         holder.annotateBtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v)
             {
                            final Intent intent = new Intent();
                            intent.setClass(contextV, FingerPaint.class);
                            intent.putExtra(BITMAP, mDataset.get(position).getImageUrl());
                            intent.putExtra("position",position);
                            ((Activity)contextV).startActivityForResult(intent,1);
                        }
         });


        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes from mDataset first, then the same index from Global.images_array and
                // Global.images_comment, so the three lists stay aligned by index.
                deleteItem(position);
                Global.images_array.remove(position);
                Global.images_comment.remove(position);
               ((ReviewPhotosActivity)contextV).setActionBar();
                // A full rebind refreshes the position each row's listeners captured. Without it,
                // after deleting index 2 the row now at 2 would still hold 3 and act on the item
                // that was originally at 4.
                notifyDataSetChanged();
            }
        });


        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent pintentmsg = new Intent();
                // CLEAR_TOP matters only if a PinchZoomActivity is already in the task; the
                // activities above it are then finished.
                pintentmsg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pintentmsg.putExtra("clicked",mDataset.get(position).getImageUrl());
                pintentmsg.setClass(contextV, PinchZoomActivity.class);
                contextV.startActivity(pintentmsg);
            }
        });

    }

    public void addItem(Camera dataObj, int index) {
        mDataset.add(index, dataObj);
        // index must be in 0..size; later items shift down and only this slot is reported as
        // inserted.
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        // index must be in 0..size-1, or ArrayList.remove throws IndexOutOfBoundsException.
        mDataset.remove(index);
        notifyItemRemoved(index);
    }




    private static String LOG_TAG = "MyRecyclerViewAdapter";
    private ArrayList<Camera> mDataset;
    public static Bitmap bitmap;




    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }
}
