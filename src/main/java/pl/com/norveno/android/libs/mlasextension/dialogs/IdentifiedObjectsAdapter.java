/*
 * Holds its own copy of the found objects. getGroup and getChild index into that copy, and the
 * views are filled from it. A pick goes to the feedback object given at construction. Subclasses
 * can swap the row layouts, which must still hold the ids the view methods look up.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * The identified objects as groups (their headings) with their attributes as rows.
 */
public class IdentifiedObjectsAdapter extends BaseExpandableListAdapter {

    /**
     * Told when the user picks an object's heading.
     */
    public interface IdentifiedObjectsAdapterFeedback {
        void onIdentifiedObjectPicked(IdentifiedGeometryObject object);
    }

    private final Context context;
    private final IdentifiedObjectsAdapterFeedback feedback;
    private final List<IdentifiedGeometryObject> objects = new ArrayList<>();

    public IdentifiedObjectsAdapter(Context context, IdentifiedObjectsAdapterFeedback feedback) {
        this.context = context;
        this.feedback = feedback;
    }

    /**
     * Copies the elements, so later changes to the caller's list are not seen until setObjects is
     * called again.
     */
    public void setObjects(List<IdentifiedGeometryObject> found) {
        objects.clear();
        objects.addAll(found);
        notifyDataSetChanged();
    }

    /**
     * Overridable layout for group rows, which must contain identification_group_title and
     * identification_group_show.
     */
    protected Integer getGroupRowViewRes() {
        return R.layout.identification_group_row;
    }

    protected Integer getChildViewRes() {
        return R.layout.identification_child_row;
    }

    @Override
    public int getGroupCount() {
        return objects.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return objects.get(groupPosition).getAttributes().size();
    }

    @Override
    public IdentifiedGeometryObject getGroup(int groupPosition) {
        return objects.get(groupPosition);
    }

    @Override
    public String[] getChild(int groupPosition, int childPosition) {
        return objects.get(groupPosition).getAttributes().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and change when the list does, hence hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses convertView when it is given; otherwise inflates the overridable layout without
        // attaching it, since the list attaches it.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(getGroupRowViewRes(), parent, false);
        final IdentifiedGeometryObject object = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.identification_group_title)).setText(object.getHeading());
        // The listener is set on every bind because recycled views arrive with the previous
        // object's listener; it captures the object at this position.
        view.findViewById(R.id.identification_group_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback.onIdentifiedObjectPicked(object);
            }
        });
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(getChildViewRes(), parent, false);
        // Each attribute is a String array. Index 2, when not null, is shown as the name, and
        // index 0 otherwise; index 1 is the value.
        String[] attribute = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.identification_child_name)).setText(attribute[2] != null ? attribute[2] : attribute[0]);
        ((TextView) view.findViewById(R.id.identification_child_value)).setText(attribute[1]);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Attribute rows take no selection, and picking happens through the group's show control.
        return false;
    }
}
