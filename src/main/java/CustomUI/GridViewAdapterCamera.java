package CustomUI;

import Pojo.GridItemCamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import priritro.irestoreapp.com.yellowcard.R;

/**
 * Shows one picture per grid cell. An item's image is either an http(s) URL, which is downloaded,
 * or a local file path, which is read from disk.
 */
public class GridViewAdapterCamera extends ArrayAdapter<GridItemCamera> {

    private Context mContext;
    private int layoutResourceId;

    // View lookup cache
    private static class ViewHolder {
        ImageView imageView;
    }

    public GridViewAdapterCamera(Context context, int layoutResourceId, ArrayList<GridItemCamera> mGridData) {
        super(context, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder.imageView = convertView.findViewById(R.id.grid_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem reads from the list given to the constructor, so items the caller adds to that
        // list show after notifyDataSetChanged.
        String image = getItem(position).getImage();
        if (image != null && image.startsWith("http")) {
            Picasso.with(mContext).load(image).fit().centerCrop().into(holder.imageView);
        } else {
            // A null path loads nothing and leaves the cell empty.
            Picasso.with(mContext).load(image == null ? null : new File(image)).fit().centerCrop().into(holder.imageView);
        }

        return convertView;
    }
}
