// Replacement for the maker's stickyheader library in this project: the adapter interface of a list with section
// headers (rows with the same header id share one header view).
package digital.simply.stickyheader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
