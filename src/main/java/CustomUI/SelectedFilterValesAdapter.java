/*
 * Turns a list of SelectFilterValues into rows of the inspection_data_item layout. Each row shows
 * the value's name in a font loaded from assets, plus a check mark that marks the selection. When
 * the hosting context is a SortActivity, only the row whose position equals
 * Global.mSelectedSorting is ticked. For any other context, each item's own selected flag decides.
 * Rows are recycled through a ViewHolder kept in the view's tag, and every branch sets the tick's
 * visibility, so no state carries over from an earlier position.
 */
package CustomUI;

import Application.Global;

import Pojo.SelectFilterValues;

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
import priritro.irestoreapp.com.yellowcard.SortActivity;

public class SelectedFilterValesAdapter   extends ArrayAdapter<SelectFilterValues> implements View.OnClickListener{

    /**
     * This is the same list handed to super, so its indices match getItem and it can be read
     * directly by position in the non-sort branch.
     */
    private ArrayList<SelectFilterValues> dataSet;
    Context mContext;
    ListView listView;
    public static HashMap<Integer, String> myList = new HashMap<>();
    // View lookup cache
    private static class ViewHolder {
        TextView inspectionName;
        ImageView inspectionImage;
    }

    public SelectedFilterValesAdapter(ArrayList<SelectFilterValues> data, Context context) {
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

        final SelectFilterValues filterValue= getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag
        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.inspection_data_item, parent, false);
            viewHolder.inspectionName = convertView.findViewById(R.id.probleTypeName);
            // inspectionImage is bound to the check-mark view, so it is the tick that the
            // selection logic below shows or hides.
            viewHolder.inspectionImage = convertView.findViewById(R.id.chkMarkImage);
            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        viewHolder.inspectionName.setText(filterValue.getName());
        viewHolder.inspectionName.setTypeface(typeface);

        // Sorting allows a single choice held in one global index. For example, with
        // mSelectedSorting set to 2, only the third row shows the tick.
        if (mContext instanceof SortActivity) {
            if (position == Global.mSelectedSorting) {
                viewHolder.inspectionImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.inspectionImage.setVisibility(View.GONE);
            }
        } else {
            // Outside sorting, several rows can be ticked at once, each from its own flag.
            // Unticked rows use INVISIBLE, which keeps the tick's space so names stay aligned,
            // while the sort branch uses GONE.
            if (dataSet.get(position).getSelected()) {
                viewHolder.inspectionImage.setVisibility(View.VISIBLE);
            } else {
                dataSet.get(position).setSelected(false);
                viewHolder.inspectionImage.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }
}
