/*
 * Shows a list of categories headed by one entry for all records, followed by the galleries from
 * the database. loadItems builds that list, CategoryAdapter binds each entry into a
 * CategoryHolder, and onItemAction reads back the id stored on the row's title view. It then opens
 * RecordCategoryDetailActivity for a result. The search item in the options menu is hidden on this
 * screen.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import app.util.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordCategoryDetailActivity;
import net.mitazo.butterflies.india.model.Category;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class CategoryListFragment2 extends BaseListFragment<Category> {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // hide search item
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Menu.findItem returns null when the id is absent, so this needs a menu that already
        // holds action_search.
        searchItem.setVisible(false).setEnabled(false);
    }

    @Override
    public boolean usesDefaultDivider() {
        return false;
    }

    @Override
    public boolean shouldShowInterstitial() {
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_category_list_views;
    }

    @Override
    public List<Category> loadItems() {
        List<Category> list = new ArrayList<Category>();
        // The leading entry has an empty id, which bindItemView uses to detect it. Its key reaches
        // the detail screen as "". Its count comes from AppPreferences, not from the database.
        list.add(new Category(
                "",
                MainApplication.getAppContext().getString(R.string.title_section1),
                AppPreferences.getInstance().getRecordCount())
        );

        // Galleries are appended after the leading entry, so that entry is always at position 0.
        list.addAll(getDatabase().getGalleries());

        return list;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new CategoryAdapter(items);
    }

    @Override
    public void onItemAction(View view, int position) {
        TextView keyView = view.findViewById(R.id.text1);
        // The tag is the category id set in bindItemView; for the leading entry it is the empty
        // string.
        String key = String.valueOf(keyView.getTag());

        Intent intent;

        intent = new Intent(getHostActivity(), RecordCategoryDetailActivity.class);
        intent.putExtra("key", key);

        launchIntentForResult(intent, 101);
    }

    private class CategoryHolder extends UndoItemHolder<Category> {

        public RoundedLetterView thumbView;
        public RobotoTextView countView;
        public RobotoTextView titleView;

        public CategoryHolder(View v) {
            super(v);
        }

        @Override
        public void bindViews(View view) {
            thumbView = view.findViewById(R.id.thumb);
            titleView = view.findViewById(R.id.text1);
            countView = view.findViewById(R.id.thumbText);
        }
    }

    private class CategoryAdapter extends UndoAdapter<Category, CategoryHolder> {

        public CategoryAdapter(List<Category> items) {
            super(items);
        }

        @Override
        protected void bindItemView(CategoryHolder holder) {
            Category item = holder.item;

            String title = item.getTitle();
            // For the empty-id entry, label_all is used only for the thumbnail letter and colour.
            // The title view below still shows item.getTitle().
            if (TextUtils.isEmpty(item.getId())) {
                title = CategoryListFragment2.this.getString(R.string.label_all);
            }

            // thumbnail
            String letter = "" + title.toUpperCase().charAt(0);
            // charAt(0) needs a non-empty title; for example, "skippers" becomes the letter "S".
            holder.thumbView.setTitleText(letter);
            holder.thumbView.setBackgroundColor(ConnectivityUtil.getColorFor(getHostActivity(), title));

            // title
            holder.titleView.setText(item.getTitle());
            // onItemAction reads this tag to build the intent key.
            holder.titleView.setTag(item.getId());

            // subtitle
            int count = item.getCount();
            // The count both selects the plural form and fills the format argument: 1 uses the
            // singular text, 7 the plural one with 7 in it.
            holder.countView.setText(CategoryListFragment2.this.getResources().getQuantityString(R.plurals.records, count, count));
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_category, viewGroup, false);
            return new CategoryHolder(v);
        }
    }
}
