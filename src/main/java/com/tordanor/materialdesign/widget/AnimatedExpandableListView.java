/*
 * ExpandableListView with expand and collapse entry points called from code, plus an adapter base
 * class. The adapter forwards the list's child queries to getRealChildView and
 * getRealChildrenCount, so subclasses provide rows only through those two methods.
 */
package com.tordanor.materialdesign.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can be opened and closed from code with the
 * ...WithAnimation calls. Its adapter must be an AnimatedExpandableListAdapter, which supplies the
 * child rows through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expands the group. Returns false if the group was already expanded.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        // Delegates straight to ExpandableListView.expandGroup, so a listener on group expansion
        // still fires as usual.
        return expandGroup(groupPos);
    }

    /**
     * Collapses the group. Returns false if the group was already collapsed.
     */
    public boolean collapseGroupWithAnimation(int groupPos) {
        // Delegates straight to ExpandableListView.collapseGroup.
        return collapseGroup(groupPos);
    }

    /**
     * Base adapter for AnimatedExpandableListView. Subclasses implement getRealChildView and
     * getRealChildrenCount instead of getChildView and getChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // Final, so a subclass cannot override this and bypass getRealChildView. Every child
            // row the list asks for comes from it.
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final for the same reason: the list sizes each group only from getRealChildrenCount.
            return getRealChildrenCount(groupPosition);
        }
    }
}
