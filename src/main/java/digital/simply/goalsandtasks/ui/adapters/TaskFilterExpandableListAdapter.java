/*
 * Drives an expandable filter list in which each header string keys a map entry of child rows.
 * Each child is a list whose first entry is the label and whose second entry is a state compared
 * against TaskFilterActivity.CHECKED. Child rows may hold a check box, a sort radio group, both or
 * neither. The radio group's selection is read from the hosting TaskFilterActivity, so the context
 * must be that activity. The header list and the map are held by reference, so changes the caller
 * makes show on the next redraw.
 */
package digital.simply.goalsandtasks.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.TaskFilterActivity;

import java.util.HashMap;
import java.util.List;

public class TaskFilterExpandableListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Each header maps to its child rows; every row needs at least two entries, a label and a
     * checked state.
     */
    private HashMap<String, List<List<String>>> _listDataChild;
    private int _parentRowLayout;
    private int _childRowLayout;

    public TaskFilterExpandableListAdapter(Context context, List<String> listDataHeader,
                                           HashMap<String, List<List<String>>> listChildData, int parentRowLayout, int childRowLayout) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._parentRowLayout = parentRowLayout;
        this._childRowLayout = childRowLayout;
    }

    @Override
    public List<String> getChild(int groupPosition, int childPosititon) {
        // Every header needs an entry in the map; a missing key leaves get returning null and the
        // call fails.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String child_name = getChild(groupPosition, childPosition).get(0);
        // Compares by value, so any string equal to "checked" counts as selected.
        Boolean selected = TaskFilterActivity.CHECKED.equals(getChild(groupPosition, childPosition).get(1));

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without a parent, so layout attributes on the layout's root
            // view are not applied.
            convertView = infalInflater.inflate(_childRowLayout, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText(child_name);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkboxFilter);
        if (checkBox != null) {
            // The checked state is set on every bind because recycled rows would otherwise keep
            // the state of an earlier child.
            checkBox.setChecked(selected);
        }

        RadioGroup sortSelection = (RadioGroup) convertView.findViewById(R.id.sortTaskRadioGrp);
        if (sortSelection != null) {
            // The cast fails unless the adapter was built with a TaskFilterActivity as its
            // context.
            sortSelection.check(((TaskFilterActivity) this._context).userSortSelection);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of the child list stored for this group's header.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(_parentRowLayout, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // Bold is applied on every bind, so recycled header views always match.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so child clicks reach the list's child click listener.
        return true;
    }
}
