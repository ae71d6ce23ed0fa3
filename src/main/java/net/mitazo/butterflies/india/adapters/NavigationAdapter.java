/*
 * Supplies the rows of an animated two-level navigation drawer. Each top-level TreeNode is a group
 * row and its children are child rows, and each node's MenuItem2 gives the title, icon, size and
 * count to show. A row is inflated once, its views are cached in a ViewHolder stored as the view's
 * tag, and the row is rebound on each call. The node list comes from setGroups and is read
 * directly by the count and lookup methods, so it must be set before the list asks for rows.
 * Positions serve as ids.
 */
package net.mitazo.butterflies.india.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordanor.materialdesign.widget.AnimatedExpandableListView;

import java.util.List;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.MenuItem2;
import net.mitazo.butterflies.india.model.TreeNode;
import net.mitazo.butterflies.india.model.UserProfile;
import net.mitazo.butterflies.india.notification.ImageUtils;

public class NavigationAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context context;

    private List<TreeNode> groups;

    private LayoutInflater inflater;

    /**
     * Maps an item size to an icon text size in sp. LARGE gives 22, SMALL gives 18, and any other
     * value, null included, gives 20.
     */
    private int textSizeFor(MenuItem2.Size s) {
        return s == MenuItem2.Size.LARGE ? 22 : s == MenuItem2.Size.SMALL ? 18 : 20;
    }

    public NavigationAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Holds a row's child views so that a recycled row skips findViewById. Child rows leave expand
     * unset because their layout is never searched for it.
     */
    public static class ViewHolder {
        public TextView icon;
        public TextView title;
        public TextView expand;
        public TextView recordCount;
        public ImageView image;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final TreeNode node = getGroup(groupPosition);
        View v = convertView;
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.list_view_item_navigation_drawer_header, parent, false);

            holder.icon = (TextView) v.findViewById(R.id.icon);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.recordCount = (TextView) v.findViewById(R.id.recordcount);
            holder.expand = (TextView) v.findViewById(R.id.expand);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        MenuItem2 item = node.getItem();
        Resources res = context.getResources();
        holder.title.setText(res.getString(item.getTitleRes()));
        // Group rows always hide the image view and show only the text icon.
        holder.image.setVisibility(View.GONE);

        // The expand glyph appears only on groups that have children.
        if (node.getChildren().isEmpty())
            holder.expand.setVisibility(View.GONE);
        else {
            holder.expand.setVisibility(View.VISIBLE);
        }

        // The glyph is a string resource that switches between the collapse and expand forms with
        // isExpanded.
        holder.expand.setText(res.getString(isExpanded
                ? R.string.material_icon_collapse : R.string.material_icon_expand));

        // An icon resource of 0 means the item has no icon. INVISIBLE keeps the icon's space in
        // the layout, where GONE would remove it.
        if (item.getIconRes() == 0) {
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setText(res.getString(item.getIconRes()));
            holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(item.getSize()));
        }
        // A group shows its count only when it has no children, does not finish on launch, and is
        // not request code 5 with a zero count. For example, a leaf with count 3 shows "3", while
        // request code 5 with count 0 hides the count.
        if (node.getChildren().isEmpty() && !item.isFinishOnLaunch()
                && !(item.getRequestCode() == 5 && item.getCount() == 0)) {
            holder.recordCount.setVisibility(View.VISIBLE);
            holder.recordCount.setText(String.valueOf(item.getCount()));

        } else {
            holder.recordCount.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final TreeNode node = getChild(groupPosition, childPosition);
        View v = convertView;
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.list_view_item_navigation_drawer, parent, false);
            holder.icon = (TextView) v.findViewById(R.id.icon);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.recordCount = (TextView) v.findViewById(R.id.recordcount);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        MenuItem2 item = node.getItem();
        Resources res = context.getResources();
        holder.title.setText(res.getString(item.getTitleRes()));

        // Request code 0 shows the stored user's thumbnail and user name in place of the menu
        // title. With no user stored, it falls back to the text icon like an ordinary item.
        if (item.getRequestCode() == 0) {
            holder.icon.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            if ( net.mitazo.butterflies.india.notification.AppPreferences.getInstance().hasUser() ) {
            	UserProfile user = net.mitazo.butterflies.india.notification.AppPreferences.getInstance().getUser();
            	// The thumbnail is kept as bytes in the profile and decoded into a bitmap on every
            	// bind.
            	holder.image.setImageBitmap(ImageUtils.decodeBytes(user.getThumbnail()));
            	holder.title.setText(user.getUserName());
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                holder.icon.setText(res.getString(item.getIconRes()));
                holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(item.getSize()));
            }
        } else if ((item.getTarget() == MenuItem2.Target.EXTERNAL
                || item.getTarget() == MenuItem2.Target.BROWSER) && item.getRequestCode() != 15 ) {
            // EXTERNAL and BROWSER items, except request code 15, treat the icon resource as a
            // drawable for the image view rather than as a glyph string.
            holder.icon.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageResource(item.getIconRes());
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            // In this branch the icon resource is a string shown as text, sized by the item's
            // size.
            holder.icon.setText(res.getString(item.getIconRes()));
            holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(item.getSize()));
        }

        // Unlike groups, children show the count whether or not they have children. The
        // finish-on-launch and request-code-5 rules still apply.
        if (!item.isFinishOnLaunch() && !(item.getRequestCode() == 5 && item.getCount() == 0)) {
            holder.recordCount.setVisibility(View.VISIBLE);
            holder.recordCount.setText(String.valueOf(item.getCount()));

        } else {
            holder.recordCount.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // The base class calls this to get the real child count of a group, which is the number of
        // children of that group's node.
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public TreeNode getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public TreeNode getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Stores the caller's list itself. It must be called before the adapter is asked for counts or
     * rows.
     */
    public void setGroups(List<TreeNode> groups) {
        this.groups = groups;
    }
}
