package priritro.irestoreapp.com.yellowcard;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list's scroll listener for paging; ListViewFragment keeps a field of this type and sets none.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
}
