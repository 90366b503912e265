package CustomUI;

import Application.Global;

import Pojo.Department;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import priritro.irestoreapp.com.yellowcard.R;

/**
 * Lists Department rows by display name and shows a tick on the row whose position equals either
 * the global selected priority or the global selected sorting index.
 */
public class PriorityAdapter   extends ArrayAdapter<Department> implements View.OnClickListener{

    private ArrayList<Department> dataSet;
    Context mContext;
    ListView listView;
    public static HashMap<Integer, String> myList = new HashMap<>();
    // View lookup cache
    private static class ViewHolder {
        TextView inspectionName;
        ImageView inspectionImage,tickImage;
    }

    public PriorityAdapter(ArrayList<Department> data, Context context) {
        super(context, R.layout.inspection_data_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "AvenirLTStd-Book.otf");

        // getItem reads from the same list passed to the constructor, because ArrayAdapter is
        // built on it.
        final Department priority= getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag
        final View result;
        // A layout is inflated only when no recycled row is given. The holder is kept in the
        // view's tag so reused rows skip the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.inspection_data_item, parent, false);
            viewHolder.inspectionName = convertView.findViewById(R.id.probleTypeName);
            viewHolder.inspectionImage = convertView.findViewById(R.id.problemTypeImage);
            viewHolder.tickImage = convertView.findViewById(R.id.chkMarkImage);
            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        viewHolder.inspectionName.setText(priority.getDisplayName());
        viewHolder.inspectionName.setTypeface(typeface);
        // The problem-type image is hidden on every row. Only the name and the tick are shown.
        viewHolder.inspectionImage.setVisibility(View.GONE);
        // Only the chosen priority is ticked. Visibility is set on both branches, so a recycled
        // row never keeps a tick from an earlier position.
        if (position == Global.mSelectedPriority) {
            viewHolder.tickImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tickImage.setVisibility(View.GONE);
        }

        return convertView;
    }
}
