package CustomUI;

import Application.Global;

import Pojo.Assignee;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import priritro.irestoreapp.com.yellowcard.R;

/**
 * Lists assignees by first and last name and shows a tick on the row whose position equals the
 * global selected assignee.
 */
public class AssignToAdapter extends ArrayAdapter<Assignee> {

    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView inspectionName;
        ImageView inspectionImage, tickImage;
    }

    public AssignToAdapter(ArrayList<Assignee> data, Context context) {
        super(context, R.layout.inspection_data_item, data);
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "AvenirLTStd-Book.otf");

        final Assignee assignee = getItem(position);
        final ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.inspection_data_item, parent, false);
            viewHolder.inspectionName = convertView.findViewById(R.id.probleTypeName);
            viewHolder.inspectionImage = convertView.findViewById(R.id.problemTypeImage);
            viewHolder.tickImage = convertView.findViewById(R.id.chkMarkImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.inspectionName.setText(assignee.getFirstName() + " " + assignee.getLastName());
        viewHolder.inspectionName.setTypeface(typeface);
        // Assignees have no problem-type image. Only the name and the tick are shown.
        viewHolder.inspectionImage.setVisibility(View.GONE);
        // Set on both branches, so a recycled row never keeps a tick from an earlier position.
        // The "none chosen" value -20 matches no row.
        if (position == Global.mSelectedAssignTo) {
            viewHolder.tickImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tickImage.setVisibility(View.GONE);
        }

        return convertView;
    }
}
