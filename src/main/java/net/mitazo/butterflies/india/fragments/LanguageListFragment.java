/*
 * Shows the regional names of species for one language as a list built on BaseListFragment. The
 * language is read from the fragment arguments in onCreate, and both the full load and a search
 * query go to the database with that language. Each row shows a bundled thumbnail, the regional
 * name and the species name. Tapping a row reads the species name back from the row and opens
 * RecordDetailActivity with it as the "name" extra.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.model.LanguageItem;

public class LanguageListFragment extends BaseListFragment<LanguageItem> {

    /**
     * Kept until onCreate runs; when there is no "language" entry, Language.fromName receives "".
     */
    private Language languageFilter = Language.getDefault();

    @Override
    public List<LanguageItem> loadItems() {

        // Uses languageFilter as onCreate left it, so a call made before onCreate gets the default
        // language.
        return getDatabase().getAllRegionalNames(languageFilter);
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_language;
    }

    @Override
    public List<LanguageItem> filterItems(String query) {

        // The query is applied by the database for the same language, not by filtering the loaded
        // list in memory.
        return getDatabase().getRegionalNames(languageFilter, query);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {

        return new LanguageAdapter(items);
    }

    @Override
    public void onItemAction(View view, int position) {

        // The species name is read back from text2, which bindItemView fills with getSpeciesName;
        // the two must change together.
        TextView speciesView = view.findViewById(R.id.text2);
        String speciesName = String.valueOf(speciesView.getText());

        Intent intent = new Intent(getHostActivity(),
                RecordDetailActivity.class);
        intent.putExtra("name", speciesName);

        launchIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        languageFilter = Language.fromName(
                getArguments() != null && getArguments().containsKey(
                "language")
                ? getArguments().getString("language")
                : "");
    }

    private class LanguageViewHolder
            extends BaseListFragment<LanguageItem>.UndoItemHolder<LanguageItem> {

        public CircleImageView imageView;
        public RobotoTextView nameView;
        public RobotoTextView subtitleView;
        public TextView iconView;
        public ImageView iucnView;

        public LanguageViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {

            // text2 bound here is the view that onItemAction reads the species name from.
            imageView = view.findViewById(R.id.image);
            nameView = view.findViewById(R.id.text1);
            subtitleView = view.findViewById(R.id.text2);
            iconView = view.findViewById(R.id.icon);
            iucnView = view.findViewById(R.id.iucn);
        }
    }

    private class LanguageAdapter
            extends BaseListFragment<LanguageItem>.UndoAdapter<LanguageItem, LanguageViewHolder> {

        public LanguageAdapter(List<LanguageItem> objects) {
            super(objects);
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(getItemLayoutRes(), parent, false);

            return new LanguageViewHolder(view);
        }

        @Override
        protected void bindItemView(LanguageViewHolder holder) {

            // Thumbnails are bundled assets named by the item's image name plus .jpg. A name with
            // no matching asset makes Glide show default_icon instead.
            String filePath = String.format("file:///android_asset/thumbnails/%s.jpg",
                    holder.item.getImageName());

            Glide.with(getHostActivity()).load(
                    Uri.parse(filePath))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_icon)
                    .into(holder.imageView);

            holder.nameView.setText(
                    holder.item.getRegionalName());
            holder.subtitleView.setText(
                    holder.item.getSpeciesName());
            // The row layout also has an icon view and an IUCN view. This list hides both on every
            // bind, so a recycled row never shows them.
            holder.iconView.setVisibility(View.GONE);
            holder.iucnView.setVisibility(View.GONE);
        }
    }

}
