/*
 * Turns SelectFilterValues into inspection_data_item rows, each showing the value's name in an
 * asset font. A check mark appears only on the row whose position matches an int stored under "po"
 * in the app's private shared preferences. That stored index is read again on every getView call,
 * so a new value written to preferences shows once the list redraws. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package CustomUI;

import Pojo.SelectFilterValues;

import android.content.Context;
import android.content.SharedPreferences;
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

public class SelectedFilterValesAdapterone extends ArrayAdapter<SelectFilterValues> implements View.OnClickListener{

    private ArrayList<SelectFilterValues> dataSet;
    Context mContext;
    ListView listView;
    public static HashMap<Integer, String> myList = new HashMap<>();
    // View lookup cache
    private static class ViewHolder {
        TextView inspectionName;
        ImageView inspectionImage;
    }
    /**
     * Reassigned on every getView from the preference file named by R.string.preference_file_key.
     */
    SharedPreferences sharedPref;

    public SelectedFilterValesAdapterone(ArrayList<SelectFilterValues> data, Context context) {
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
        sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        final SelectFilterValues filterValue= getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag
        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.inspection_data_item, parent, false);
            viewHolder.inspectionName = convertView.findViewById(R.id.probleTypeName);
            viewHolder.inspectionImage = convertView.findViewById(R.id.chkMarkImage);
            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        viewHolder.inspectionName.setText(filterValue.getName());
        viewHolder.inspectionName.setTypeface(typeface);
        // With no stored "po" value, the default 0 ticks the first row. For example, a stored 3
        // ticks the fourth row and hides the tick on all others, including recycled rows.
        if (position==sharedPref.getInt("po", 0)){
            viewHolder.inspectionImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.inspectionImage.setVisibility(View.GONE);
        }



        return convertView;
    }
}
