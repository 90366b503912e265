/*
 * Spinner adapter over strings that applies one OTF font asset, loaded once in the constructor, to
 * every row; the closed view also gets 14sp text.
 */
package CustomUI;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MySpinnerAdapter extends ArrayAdapter<String>
{
 Typeface font;

    public MySpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
font = Typeface.createFromAsset(getContext().getAssets(), "AvenirLTStd-Book.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cast requires the resource layout's root to be a TextView.
        TextView view = (TextView)super.getView(position, convertView, parent);
        // setTextSize(float) takes scaled pixels, so 14 follows the user's font-size setting.
        view.setTextSize(14);
        view.setTypeface(font);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }
}
