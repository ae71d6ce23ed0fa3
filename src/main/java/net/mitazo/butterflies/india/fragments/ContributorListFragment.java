/*
 * Shows contributors, held as Species objects, as a grid of cards with the search menu item
 * hidden. Each card loads a profile image from the app's assets through Glide, falling back to a
 * default picture. getRank() is used as the contributor's record count: zero shows a creator badge
 * and no record line, anything higher shows a medal and a pluralised record count. Only cards with
 * a count above zero are clickable, and a tap opens ContributorDetailActivity with the
 * contributor's code under "key".
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import net.mitazo.butterflies.india.ContributorDetailActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.Species;

public class ContributorListFragment extends BaseListFragment<Species> {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is both hidden and disabled for this list, so it cannot be triggered from the
        // menu.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    @Override
    protected boolean usesDefaultDivider() {
        // Returning false skips the default divider, as the items are grid cards.
        return false;
    }

    @Override
    public List<Species> loadItems() {
        return getDatabase().getAllContributors();
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_account_multiple;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new ContributorAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_contributor_list_views;
    }

    @Override
    public void onItemAction(View view, int position) {

        // The key comes from the primaryText tag, which bindItemView sets to getCode().
        TextView nameView = (TextView) view.findViewById(R.id.primaryText);
        String id = String.valueOf(nameView.getTag());

        Intent details = new Intent(getHostActivity(), ContributorDetailActivity.class);
        details.putExtra("key", id);
        // Unlike the checklist list, this uses launchIntent with no request code, so no result is
        // awaited.
        launchIntent(details);
    }

    private class ContributorViewHolder extends UndoItemHolder<Species> {

        public TextView primaryText;
        public TextView secondaryText1;
        public TextView secondaryText2;
        public ImageView iconView;
        public ImageView medalView;
        public ImageView creatorView;

        public ContributorViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            primaryText = (TextView) itemView.findViewById(R.id.primaryText);
            secondaryText1 = (TextView) itemView.findViewById(R.id.secondaryText1);
            secondaryText2 = (TextView) itemView.findViewById(R.id.secondaryText2);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            medalView = (ImageView) itemView.findViewById(R.id.medal);
            creatorView = (ImageView) itemView.findViewById(R.id.creator);
        }
    }

    private class ContributorAdapter extends UndoAdapter<Species, ContributorViewHolder> {

        public ContributorAdapter(List<Species> typeList) {
            super(typeList);
        }

        @Override
        protected void bindItemView(final ContributorViewHolder holder) {
            // The rank value serves as the number of records for both the badge choice and the
            // record line.
            int count = holder.item.getRank();
            String profileUrl = String.format("file:///android_asset/contributors/%s", holder.item.getImageFileName());
            Glide.with(getHostActivity())
                    .load(Uri.parse(profileUrl))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_user)
                    .into(holder.iconView);

            // Without records the creator badge is shown instead of a medal
            if (count == 0) {
                holder.medalView.setVisibility(View.GONE);
                holder.creatorView.setVisibility(View.VISIBLE);
            }
            else {
                holder.medalView.setVisibility(View.VISIBLE);
                holder.creatorView.setVisibility(View.GONE);

                // The lowercased level picks the medal asset, e.g. "Gold" gives
                // "medals/gold.png".
                String medalUrl = String.format("file:///android_asset/medals/%s.png", holder.item.getImageName().toLowerCase());
                Glide.with(getHostActivity())
                        .load(Uri.parse(medalUrl))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.medalView);
            }

            holder.primaryText.setText(holder.item.getDescription());
            holder.primaryText.setTag(holder.item.getCode());

            String commonName = holder.item.getCommonName();
            // Only the first of several comma-separated names is kept: "A, B,C" becomes "A,B,C"
            // after the replace and then "A"; a name without a comma is shown as is.
            if(commonName.contains(",")){
                commonName = commonName.replaceAll(", ",",");
                String[] names = commonName.split(",");
                commonName = names[0];
            }
            holder.secondaryText1.setText(commonName);
            // Both visibility branches are set explicitly because a recycled holder may still show
            // the other state.
            if(count == 0){
                holder.secondaryText2.setVisibility(View.GONE);
            }
            else {
                holder.secondaryText2.setVisibility(View.VISIBLE);
                // count picks the plural form and is also passed as the format argument, so 1 and
                // 5 get their matching wording.
                holder.secondaryText2.setText(getResources().getQuantityString(R.plurals.records, count, count));
            }
        }

        @Override
        protected boolean canClick(ContributorViewHolder holder) {
            // Contributors with no records are not clickable.
            return holder.item.getRank() > 0;
        }

        @Override
        public ContributorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_card_item, parent, false);
            return new ContributorViewHolder(view);
        }
    }
}
