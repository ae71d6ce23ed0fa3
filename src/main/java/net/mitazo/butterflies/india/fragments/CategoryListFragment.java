/*
 * Shows the languages from AppHelper.getSortedLanguages as rows, each with a lettered icon, the
 * display name and a count of regional names read from the database. Tapping a row reads the
 * lowercased enum name that bindItemView stored as the title's tag, and starts
 * LanguageDetailActivity with it under the "key" extra. Search is hidden, no interstitial is shown
 * and the default divider is turned off.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import app.util.ConnectivityUtil;

import java.util.List;

import net.mitazo.butterflies.india.LanguageDetailActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.notification.AppHelper;

public class CategoryListFragment extends BaseListFragment<Language> {
  @Override public void onPrepareOptionsMenu(Menu menu) {
    //hide search
    menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
  }

  @Override
  public int getLayoutRes() {
    return R.layout.fragment_category_list_views;
  }

  /**
   * Holds the three views of a list_item_language row, looked up in bindViews; the second line of
   * text comes from secondaryText2.
   */
  private class CategoryViewHolder extends UndoItemHolder<Language> {
    public RoundedLetterView iconView;
    public RobotoTextView primaryTextView;
    public RobotoTextView secondaryTextView;

    public CategoryViewHolder(View itemView) {
      super(itemView);
    }

    @Override public void bindViews(View itemView) {
      iconView = (RoundedLetterView) itemView.findViewById(R.id.icon);
      primaryTextView = (RobotoTextView) itemView.findViewById(R.id.primaryText);
      secondaryTextView = (RobotoTextView) itemView.findViewById(R.id.secondaryText2);
    }
  }

  private class CategoryAdapter extends UndoAdapter<Language, CategoryViewHolder> {
    public CategoryAdapter(List<Language> items) {
      super(items);
    }

    /**
     * Each bind runs a database query to count the regional names of the language. The count both
     * chooses the plural form and fills in the number, so a count of 3 reads as the many-form with
     * 3 in it.
     */
    @Override protected void bindItemView(CategoryViewHolder holder) {
      String title = holder.item.getDisplayName();
      holder.iconView.setTitleText(holder.item.getNativeName());
      // The icon background colour is derived from the display name by ConnectivityUtil.
      holder.iconView.setBackgroundColor(ConnectivityUtil.getColorFor(requireContext(), title));
      holder.primaryTextView.setText(title);
      // The lowercased enum constant name is the only link from a row back to its language;
      // onItemAction reads it back as the detail key.
      holder.primaryTextView.setTag(holder.item.name().toLowerCase());
      int count = getDatabase().getAllRegionalNames(holder.item).size();
      holder.secondaryTextView.setText(getResources().getQuantityString(R.plurals.names, count, count));
    }

    @Override public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_language, parent, false);

      return new CategoryViewHolder(v);
    }
  }

  @Override public boolean shouldShowInterstitial() {
    return false;
  }

  @Override public List<Language> loadItems() {
    return AppHelper.getSortedLanguages();
  }

  @Override public RecyclerView.Adapter createAdapter() {
    return new CategoryAdapter(items);
  }

  @Override protected boolean usesDefaultDivider() {
    return false;
  }

  @Override public void onItemAction(View view, int position) {
    // The key comes from the tag set in bindItemView, not from position, so the view passed in
    // must contain primaryText.
    final String key = String.valueOf(((TextView) view.findViewById(R.id.primaryText)).getTag());
    Intent viewLanguage = new Intent(requireContext(), LanguageDetailActivity.class);
    viewLanguage.putExtra("key", key);
    launchIntentForResult(viewLanguage, 101);
  }
}
