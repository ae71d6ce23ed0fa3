/*
 * Shows the details of one record as a vertical list of cards. When the activity is created,
 * loadRecord reads the "key" argument and loads the record from RecordDatabase. buildItems then
 * turns the record into FieldItem entries, each a FieldType plus a label/value Pair, and
 * FieldAdapter shows them in the root RecyclerView. On every bind, FieldAdapter builds a fresh
 * content view with the create*View method chosen by the item's FieldType and places it inside a
 * card container. Related records and contributors appear in nested horizontal lists; tapping an
 * entry calls interstitialAd.showAd, and the detail activity is started only from the ad-closed
 * callback. onCreate and onCreateView set the repository, inflater and ad helper, and loadRecord
 * in onActivityCreated depends on all three.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tordanor.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import common.base.app.utils.InterstitialHelper;

import net.mitazo.butterflies.india.ContributorDetailActivity;
import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.model.Category;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.model.Species;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.HtmlTagHandler;

public class RecordInfoFragment extends Fragment {


    /**
     * Root view of the fragment, inflated in onCreateView; setupRecyclerView gives it the
     * FieldAdapter and a staggered grid layout.
     */
    private RecyclerView recyclerView;
    /**
     * Stored in onCreateView and used by most create*View methods, so those methods can only run
     * after onCreateView.
     */
    private LayoutInflater inflater;
    private Adapter adapter;
    /**
     * Activity captured in onCreate; getHostActivity returns it whenever getActivity() gives null,
     * so callbacks that run while the fragment is not attached still get a context.
     */
    private FragmentActivity host;
    /**
     * The record being shown; loadRecord sets it before buildItems reads any of its fields.
     */
    private SearchCriteria record;

    private RecordDatabase repository;
    private InterstitialHelper interstitialAd;


    /**
     * The same list object is handed to FieldAdapter, so reloadItems can clear and refill it in
     * place and then notify the existing adapter without creating a new one.
     */
    private List<FieldItem> items = new ArrayList<>();

    /**
     * Each constant pairs the layout inflated for the field's content with an expandable flag.
     * FieldAdapter maps expandable types to view type 1, which uses the complex card container,
     * and all other types to view type 0, which uses the simple one. Some constants share a
     * layout, for example TAXONOMY and REGIONAL_NAMES.
     */
    private enum FieldType {
        CATEGORY_WITH_ICON(R.layout.field_category_layout),
        TAXONOMY(R.layout.field_regional_layout),
        REGIONAL_NAMES(R.layout.field_regional_layout),
        CALLS(true, R.layout.field_related_layout),
        RELATED_RECORDS(true, R.layout.field_related_layout),
        CONTRIBUTORS(true, R.layout.field_related_layout),
        PARENT_RECORD(true, R.layout.field_parent_record_layout),
        ORDER_FAMILY(true, R.layout.field_order_family_layout),
        GENERIC(R.layout.field_layout);

        boolean expandable = false;
        private int layoutRes;
        /**
         * Constants built with only a layout are not expandable.
         */
        FieldType(int layoutRes) {
            this(false, layoutRes);
        }
        FieldType(boolean expandable, int layoutRes) {
            this.expandable = expandable;
            this.layoutRes = layoutRes;
        }
        public int getLayoutRes() {
            return this.layoutRes;
        }
        public boolean isExpandable() {
            return this.expandable;
        }
    }

    /**
     * Expects a Pair<String, String> whose second value holds a code and a text separated by a
     * comma. The icon's text is whatever AppHelper.unitCodes maps the code to, and the text view
     * shows the second part. For example, "a,Small" sets the icon to unitCodes.get("a") and the
     * text to "Small". Anything after a second comma is not shown.
     */
    private View createCategoryWithIconView(FieldItem item){
        Pair<String, String> pair = (Pair<String, String>)item.getValue();
        // With a null root the attach flag has no effect: the inflated view comes back detached,
        // and the layout params of its XML root are not applied. FieldAdapter.onBindViewHolder
        // adds the view to the card's container afterwards.
        View view = inflater.inflate(item.getType().getLayoutRes(),null, true);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        TextView textView = (TextView) view.findViewById(R.id.text);
        MaterialDesignIconsTextView icon = (MaterialDesignIconsTextView)view.findViewById(R.id.icon);
        String[] units = TextUtils.split(pair.second, ",");
        labelView.setText(pair.first);
        textView.setText(units[1]);
        icon.setText(AppHelper.unitCodes.get(units[0]));
        return view;
    }

    /**
     * Adds one row per language key, in the map's iteration order. buildItems fills a
     * LinkedHashMap in Language.values() order and skips languages with no names, so rows follow
     * enum order and only non-empty languages appear. For example, an entry {L: ["x", "y"]} gives
     * a row labelled with L's display name and a colon, with the text "x, y".
     */
    private View createRegionalNamesView(FieldItem item){
        Pair<String, Map<Language, List<String>>> pair =
                (Pair<String, Map<Language, List<String>>>)item.getValue();
        View view = LayoutInflater.from(getHostActivity())
                .inflate(item.getType().getLayoutRes(), null, true);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.namesContainer);
        labelView.setText(pair.first);
        Map<Language, List<String>> regionalNamePairs = pair.second;
        Set<Language> keySet = regionalNamePairs.keySet();
        for (Language lang: keySet) {
            String label = lang.getDisplayName()+":";
            List<String> names = regionalNamePairs.get(lang);
            String regionalNames = TextUtils.join(", ", names);
            View regionalLayout =
                    LayoutInflater.from(getHostActivity())
                            .inflate(R.layout.field_horizontal_layout, null, true);
            TextView labelField = (TextView) regionalLayout.findViewById(R.id.label);
            TextView nameField = (TextView) regionalLayout.findViewById(R.id.text);
            labelField.setText("\u2022 " + label);
            nameField.setText(regionalNames);
            container.addView(regionalLayout);
        }
        return view;
    }

    /**
     * No label is set here; the Pair's first value goes to the order view and its second to the
     * family view.
     */
    private View createOrderFamilyView(FieldItem item){
        Pair<String, String> pair = (Pair<String, String>)item.getValue();
        View view = inflater.inflate(item.getType().getLayoutRes(),null, true);
        TextView orderView = (TextView) view.findViewById(R.id.textOrder);
        TextView familyView = (TextView) view.findViewById(R.id.textFamily);
        orderView.setText(pair.first);
        familyView.setText(pair.second);
        return view;
    }

    /**
     * Expects a Pair of a label and the parent SearchCriteria. The card shows the parent's
     * thumbnail, record name, shortened scientific name and common name, and opens the parent's
     * detail screen when tapped.
     */
    private View createParentRecordView(FieldItem item){
        Pair<String, SearchCriteria> pair = (Pair<String, SearchCriteria>)item.getValue();
        View view = inflater.inflate(item.getType().getLayoutRes(),null, true);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        final CardView cardView = (CardView) view.findViewById(R.id.cardview);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        TextView primaryText = (TextView) view.findViewById(R.id.primaryText);
        TextView secondaryText1 = (TextView) view.findViewById(R.id.secondaryText1);
        TextView secondaryText2 = (TextView) view.findViewById(R.id.text2);
        labelView.setText(pair.first);
        final SearchCriteria parent = pair.second;
        String urlString = String.format("file:///android_asset/thumbnails/%s.jpg",
                parent.getId());
        RequestBuilder<Drawable> request = Glide.with(getHostActivity()).load(Uri.parse(urlString));
        request.placeholder(R.drawable.default_icon);
        request.diskCacheStrategy(DiskCacheStrategy.ALL);
        request.into(icon);
        primaryText.setText(parent.getRecordName());
        /* Shorten the first word to its initial, as in 'P. polytes' */
        String scientificName = parent.getScientificName();
        // A comma-separated list of names keeps only its first entry. For example, "Papilio
        // polytes,  Papilio alphenor" becomes "Papilio polytes".
        if(scientificName.contains(",")){
            scientificName = scientificName.replaceAll(",  ",",");
            String[] scientificNames = scientificName.split(",");
            scientificName = scientificNames[0];
        }
        // Words are split on single spaces, and only the first two are used. "Papilio polytes
        // romulus" becomes "P. polytes", because the first letter of the genus is upper-cased and
        // ". " is appended before the species word.
        String[] names = scientificName.split(" ");
        String genus = names[0];
        String species = names[1];
        genus = genus.substring(0,1).toUpperCase()+ ". ";
        secondaryText1.setText(genus.concat(species));
        secondaryText1.setTypeface(secondaryText1.getTypeface(), Typeface.ITALIC);
        secondaryText2.setText(parent.getCommonName());
        // Opens RecordDetailActivity with the parent's id in the "key" extra, the same extra that
        // loadRecord reads.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String id = parent.getId();
                InterstitialHelper.Callback adClosedListener =
                        new InterstitialHelper.Callback() {
                            @Override
                            public void onAdClosed() {
                                Intent intent =
                                        new Intent(getHostActivity(), RecordDetailActivity.class);
                                intent.putExtra("key", id);
                                launchActivity(intent);
                            }
                        };
                // Navigation happens only in the ad-closed callback. The id is captured before
                // showAd(), so it stays fixed even if the view is reused.
                interstitialAd.showAd(adClosedListener, true);
            }
        });
        return view;
    }

    /**
     * The value is read as a CharSequence, so both plain Strings and the Spanned facts text fit,
     * and the Spanned keeps its formatting when set on the TextView.
     */
    private View createGenericView(FieldItem item){
        Pair<String, CharSequence> pair = (Pair<String, CharSequence>)item.getValue();
        View view = inflater.inflate(item.getType().getLayoutRes(),null, true);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        TextView textView = (TextView) view.findViewById(R.id.text);
        labelView.setText(pair.first);
        textView.setText(pair.second);
        // Italic is chosen by comparing the label text with the scientific-name label string, so
        // any field whose label has that exact text is shown in italics.
        if(getString(R.string.label_scientificname).equals(pair.first))
            textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
        return view;
    }


    /**
     * Builds a nested horizontal RecyclerView with a new ContributorAdapter each time the field is
     * bound, because FieldAdapter rebuilds content views on every bind.
     */
    private View createContributorsView(FieldItem item){
        Pair<String, List<Species>> pair = (Pair<String, List<Species>>)item.getValue();
        View view = inflater.inflate(item.getType().getLayoutRes(),null, true);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listRecords);
        labelView.setText(pair.first);
        Adapter adapter = new ContributorAdapter(pair.second);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Uses the same nested horizontal list pattern as createContributorsView, but binds
     * SearchCriteria items through RelatedRecordAdapter.
     */
    private View createRelatedRecordsView(FieldItem item){
        Pair<String, List<SearchCriteria>> pair = (Pair<String, List<SearchCriteria>>)item.getValue();
        View view = inflater.inflate(item.getType().getLayoutRes(),null, true);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listRecords);
        labelView.setText(pair.first);
        Adapter adapter = new RelatedRecordAdapter(pair.second);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Passes the items field itself rather than a copy; reloadItems depends on this shared
     * reference.
     */
    private Adapter createAdapter(){
        return new FieldAdapter(items);
    }

    /**
     * Called from both onCreate and onCreateView, so repository is set before loadRecord and
     * buildItems use it. AppPreferences is initialised with the application context before the
     * database is fetched.
     */
    private void initRepository(){
        AppPreferences.init(MainApplication.getAppContext());
        repository = RecordDatabase.getInstance(MainApplication.getAppContext());
    }


    /**
     * The list is cleared first so that rebuilding does not add duplicate cards. Notifying after
     * buildItems lets the adapter see the final list. The adapter field must already be set, which
     * loadRecord ensures by calling setupRecyclerView first.
     */
    private void reloadItems(){
        items.clear();
        buildItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * The order of the add calls is the order of the cards on screen. The record name, scientific
     * name, category and contributors cards are always added; every other card is added only when
     * its value is non-empty.
     */
    private void buildItems(){
        // With an acronym the name becomes "Name (Acronym)". An empty or null acronym leaves the
        // name alone.
        String recordName = record.getRecordName();
        String acronym = record.getAcronym();
        if(!TextUtils.isEmpty(acronym)){
            recordName = String.format("%s (%s)", recordName, acronym);
        }
        items.add(new FieldItem(FieldType.GENERIC,
                new Pair<String, String>(getString(R.string.label_recordname), recordName)));

        // Added even when empty, and it is the only card createGenericView italicises by label.
        String scientificName = record.getScientificName();
        items.add(new FieldItem(FieldType.GENERIC,
                new Pair<String, String>(getString(R.string.label_scientificname), scientificName)));

        String wingspan = record.getWingspan();
        if(!TextUtils.isEmpty(wingspan))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_wingspan), wingspan)));

        String alternateNames = record.getAlternateNames();
        if(!TextUtils.isEmpty(alternateNames))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_alternatename), alternateNames)));

        // Makes one repository query per Language value. The LinkedHashMap keeps enum order, and
        // languages whose list is empty are left out, so a record with no regional names gets no
        // card at all.
        Map<Language, List<String>> regionalNames = new LinkedHashMap();
        for(Language language : Language.values()) {
            List<String> names = repository.getRegionalNamesForRecord(language, record.getRecordName());
            if(!names.isEmpty())
                regionalNames.put(language, names);
        }
        if(!regionalNames.isEmpty())
        items.add(new FieldItem(FieldType.REGIONAL_NAMES,
                new Pair<String, Map<Language, List<String>>>(getString(R.string.label_regionalname),
                        regionalNames)));
        

        String facts = record.getFacts();
        if(!TextUtils.isEmpty(facts)) {
            // Wrapping the facts and renaming the li tags gives Html.fromHtml tags it does not
            // recognise, so it passes them to HtmlTagHandler instead of handling them itself. For
            // example, "<li>A</li>" becomes "<u_l><l_i>A</l_i></u_l>". The result is a Spanned
            // stored in the Pair.
            String html = String.format("<u_l>%s</u_l>", facts)
                    .replaceAll("<li", "<l_i")
                    .replaceAll("</li>","</l_i>");
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, Spanned>(getString(R.string.label_facts),
                    Html.fromHtml(html, null, new HtmlTagHandler()))));
        }

        String distribution = record.getDistribution();
        if(!TextUtils.isEmpty(distribution))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_distribution), distribution)));

        String hostPlants = record.getHostPlants();
        if(!TextUtils.isEmpty(hostPlants))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_hostplant), hostPlants)));

        String habitat = record.getHabitat();
        if(!TextUtils.isEmpty(habitat))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_habitat), habitat)));

        String flightPeriod = record.getFlightPeriod();
        if(!TextUtils.isEmpty(flightPeriod))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_flightperiod), flightPeriod)));

        String sexes = record.getSexes();
        if(!TextUtils.isEmpty(sexes))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_sexes), sexes)));

        String sexualDiff = record.getSexualDifference();
        if(!TextUtils.isEmpty(sexualDiff))
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_sexualdiff), sexualDiff)));

        // This is always added, and expects getGallery to return a Category for record.getCategoryId().
        Category category = repository.getGallery(record.getCategoryId());
        items.add(new FieldItem(FieldType.GENERIC,
                new Pair<String, String>(getString(R.string.label_category), category.getName())));

        // The info card shows the record's common name under the label_info string.
        String information  = record.getCommonName();
        if(!TextUtils.isEmpty(information)){
            items.add(new FieldItem(FieldType.GENERIC,
                    new Pair<String, String>(getString(R.string.label_info), information)));
        }

        // Related ids are comma-separated; "12,40" is passed as ["12", "40"] to
        // getAllRecordsForIds, with no trimming of spaces. The card is added only if that lookup
        // returns at least one record.
        String relatedIds = record.getRelatedRecords();
        List<SearchCriteria> relatedRecords = new ArrayList<>();
        if(!TextUtils.isEmpty(relatedIds)){
            String[] ids = relatedIds.split(",");
            relatedRecords = repository.getAllRecordsForIds(Arrays.asList(ids));
        }
        if(!relatedRecords.isEmpty()) {
            items.add(new FieldItem(FieldType.RELATED_RECORDS,
                    new Pair<String, List<SearchCriteria>>(getString(R.string.title_related_records),
                            relatedRecords)));
        }


        // Contributor ids are looked up first and then resolved to Species objects. This card is
        // added even when the resulting list is empty.
        List<String> contributorIds = repository.getContributorsForRecord(record.getId());
        List<Species> contributors = repository.getContributorsByIds(contributorIds);
        items.add(new FieldItem(FieldType.CONTRIBUTORS,
                new Pair<String, List<Species>>(getString(R.string.title_contributors),
                        contributors)));


    }


    /**
     * The column count comes from the list_columns integer resource, so it can differ per device
     * configuration; cards are laid out vertically in a staggered grid.
     */
    private void setupRecyclerView(){
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                getResources().getInteger(R.integer.list_columns),
                StaggeredGridLayoutManager.VERTICAL));
    }


    /**
     * Used throughout for contexts, including click and ad callbacks, so that a context is
     * available even when getActivity() returns null.
     */
    public final FragmentActivity getHostActivity(){
        return getActivity() == null? host:getActivity();
    }

    /**
     * Every detail screen is started through AppHelper.startActivityWithTransition with the host
     * activity.
     */
    protected final void launchActivity(Intent intent){
        AppHelper.startActivityWithTransition(getHostActivity(), intent);
    }

    /**
     * If the arguments are missing or have no "key", recordId stays the empty string and is still
     * passed to getRecordById. The record is loaded before setupRecyclerView and reloadItems
     * because buildItems reads it.
     */
    private void loadRecord(){
        String recordId = "";
        if(getArguments()!=null && getArguments().containsKey("key")) {
            recordId = getArguments().getString("key");
        }
        record = repository.getRecordById(recordId);
        setupRecyclerView();
        reloadItems();
    }

    /**
     * Runs after onCreateView, so inflater, recyclerView and interstitialAd are already set when
     * loadRecord builds the list. Volume keys then control the music stream while the host
     * activity is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadRecord();
        getHostActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    /**
     * Captures the host activity for getHostActivity and marks the fragment as taking part in the
     * options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRepository();
        host = getActivity();
        setHasOptionsMenu(true);
    }


    /**
     * The inflated layout's root is the RecyclerView itself. Passing container with attachToRoot
     * false applies the container's layout params without attaching the view; the fragment system
     * attaches the returned view. The ad helper is built here with the host activity and a
     * string-resource key.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = layoutInflater;
        recyclerView = (RecyclerView) layoutInflater.inflate(R.layout.fragment_record_info,
                container, false);
        initRepository();
        interstitialAd = new InterstitialHelper(
                getString(R.string.inters_admob_key),
                getHostActivity(),
                10L);
        return recyclerView;
    }

    /**
     * Holder shared by both horizontal adapters, which inflate list_item_related_record. Each view
     * is looked up once per holder, and item holds the element most recently bound to it.
     */
    private class ItemViewHolder<T> extends RecyclerView.ViewHolder {
        public T item;
        public TextView primaryText = null;
        public TextView secondaryText1 = null;
        public TextView secondaryText2 = null;
        public ImageView icon = null;
        public ImageView medal = null;
        public ImageView creator = null;
        public final View view;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
            primaryText = (TextView) view.findViewById(R.id.primaryText);
            secondaryText1 = (TextView) view.findViewById(R.id.secondaryText1);
            secondaryText2 = (TextView) view.findViewById(R.id.secondaryText2);
            icon = (ImageView) view.findViewById(R.id.icon);
            medal = (ImageView) view.findViewById(R.id.medal);
            creator = (ImageView) view.findViewById(R.id.creator);
        }
    }

    /**
     * Lists contributor Species entries. An entry's rank is used as its record count: it decides
     * between the medal and creator badges, whether the count line is shown, and whether the entry
     * can be tapped.
     */
    private class ContributorAdapter extends RecyclerView.Adapter<ItemViewHolder<Species>> {
        private List<Species> contributors;

        public ContributorAdapter(List<Species> contributors) {
            this.contributors = contributors;
        }

        @Override
        public int getItemCount() {
            return contributors.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder<Species> holder, int position) {
            holder.item = this.contributors.get(position);
            int recordCount = holder.item.getRank();
            // getImageFileName is used as the full asset file name, extension included. Thumbnails
            // instead get ".jpg" appended.
            String urlString = String.format("file:///android_asset/contributors/%s",
                    holder.item.getImageFileName());
            RequestBuilder<Drawable> request = Glide.with(getHostActivity()).load(Uri.parse(urlString));
            request.diskCacheStrategy(DiskCacheStrategy.ALL);
            request.into(holder.icon);
            /* Contributors without records get the creator badge instead of a medal */
            if(recordCount == 0){
                holder.medal.setVisibility(View.GONE);
                holder.creator.setVisibility(View.VISIBLE);
            } else {
                holder.medal.setVisibility(View.VISIBLE);
                holder.creator.setVisibility(View.GONE);
                RequestBuilder<Drawable> medalRequest = Glide.with(getHostActivity())
                        .load(Uri.parse(String.format("file:///android_asset/medals/%s.png",
                                holder.item.getImageName().toLowerCase())));
                medalRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
                medalRequest.into(holder.medal);
            }
            holder.primaryText.setText(holder.item.getDescription());
            // The code is stored as a tag so the click listener can read the id of whatever item
            // is currently bound to the row.
            holder.primaryText.setTag(holder.item.getCode());
            String subtitle = holder.item.getCommonName();
            // Shows only the first comma-separated entry, with ", " collapsed first; "A, B" shows
            // "A".
            String firstEntry = subtitle.contains(",")
                    ? subtitle.replaceAll(", ", ",").split(",")[0] : subtitle;
            holder.secondaryText1.setText(firstEntry);
            holder.secondaryText1.setTypeface(holder.secondaryText1.getTypeface(), Typeface.ITALIC);
            if(recordCount == 0){
                holder.secondaryText2.setVisibility(View.GONE);
            } else {
                holder.secondaryText2.setVisibility(View.VISIBLE);
                // getQuantityString picks the plural form for recordCount and formats the count
                // into it.
                holder.secondaryText2.setText(getResources()
                        .getQuantityString(R.plurals.records, recordCount, Integer.valueOf(recordCount)));
            }
            // Only contributors with records can be tapped. The else branch clears the listener so
            // a recycled holder does not keep a previous contributor's listener.
            if(recordCount > 0){
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The id is read from the tag at click time, not when the listener is
                        // created.
                        final String id = String.valueOf(
                                ((TextView) view.findViewById(R.id.primaryText)).getTag());
                        InterstitialHelper.Callback adClosedListener =
                                new InterstitialHelper.Callback() {
                                    @Override
                                    public void onAdClosed() {
                                        Intent intent = new Intent(getHostActivity(),
                                                ContributorDetailActivity.class);
                                        intent.putExtra("key", id);
                                        launchActivity(intent);
                                    }
                                };
                        interstitialAd.showAd(adClosedListener, true);
                    }
                });
            } else {
                holder.view.setOnClickListener(null);
            }
        }

        @Override
        public ItemViewHolder<Species> onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_related_record, parent, false);
            return new ItemViewHolder<>(view);
        }
    }

    /**
     * Lists related records with a thumbnail, shortened scientific name and contributor count;
     * tapping one opens its RecordDetailActivity.
     */
    private class RelatedRecordAdapter extends RecyclerView.Adapter<ItemViewHolder<SearchCriteria>> {
        private List<SearchCriteria> records;

        public RelatedRecordAdapter(List<SearchCriteria> records) {
            this.records = records;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder<SearchCriteria> holder, int position) {
            holder.item = this.records.get(position);
            String urlString = String.format("file:///android_asset/thumbnails/%s.jpg",
                    holder.item.getId());
            RequestBuilder<Drawable> request = Glide.with(getHostActivity()).load(Uri.parse(urlString));
            request.diskCacheStrategy(DiskCacheStrategy.ALL);
            request.placeholder(R.drawable.default_icon);
            request.into(holder.icon);
            // Both badges are hidden because the shared row layout also serves ContributorAdapter,
            // which shows one of them.
            holder.medal.setVisibility(View.GONE);
            holder.creator.setVisibility(View.GONE);
            holder.primaryText.setText(holder.item.getRecordName());
            holder.primaryText.setTag(holder.item.getId());
            /* Shorten the first word to its initial, as in 'P. polytes' */
            String scientificName = holder.item.getScientificName();
            if(scientificName.contains(",")){
                // Same shortening as createParentRecordView: "Papilio polytes,  Papilio alphenor"
                // ends up as "P. polytes".
                scientificName = scientificName.replaceAll(",  ", ",").split(",")[0];
            }
            String genus = scientificName.split(" ")[0];
            String species = scientificName.split(" ")[1];
            genus = genus.substring(0,1).toUpperCase() + ". ";
            String shortName = genus + species;
            holder.secondaryText1.setText(shortName);
            holder.secondaryText1.setTypeface(holder.secondaryText1.getTypeface(), Typeface.ITALIC);
            // The item's limit is used as its contributor count and chooses the plural form of the
            // line below.
            int contributorCount = holder.item.getLimit();
            holder.secondaryText2.setText(getResources()
                    .getQuantityString(R.plurals.contributors, contributorCount,
                            Integer.valueOf(contributorCount)));
            // A listener is set on every bind, replacing whatever a recycled holder carried
            // before.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String id = String.valueOf(
                            ((TextView) view.findViewById(R.id.primaryText)).getTag());
                    InterstitialHelper.Callback adClosedListener =
                            new InterstitialHelper.Callback() {
                                @Override
                                public void onAdClosed() {
                                    Intent intent = new Intent(getHostActivity(),
                                            RecordDetailActivity.class);
                                    intent.putExtra("key", id);
                                    launchActivity(intent);
                                }
                            };
                    interstitialAd.showAd(adClosedListener, true);
                }
            });
        }

        @Override
        public ItemViewHolder<SearchCriteria> onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_related_record, parent, false);
            return new ItemViewHolder<>(view);
        }
    }

    /**
     * Binds the shared items list. Each card container stays with its holder, but the content
     * inside is rebuilt on every bind.
     */
    private class FieldAdapter extends RecyclerView.Adapter<FieldAdapter.FieldViewHolder> {
        private List<FieldItem> fields;

        public FieldAdapter(List<FieldItem> fields) {
            this.fields = fields;
        }

        @Override
        public int getItemCount() {
            return fields.size();
        }

        /* Expandable fields use the complex card container */
        @Override
        public int getItemViewType(int position) {
            // Returns 1 for expandable types and 0 otherwise; onCreateViewHolder maps these
            // numbers to the complex and simple container layouts.
            return fields.get(position).getType().isExpandable() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(FieldViewHolder holder, int position) {
            FieldItem item = fields.get(position);
            holder.item = item;
            FieldType type = item.getType();
            // A new content view is created on each bind. Types without a case of their own, such
            // as TAXONOMY and CALLS, fall through to createGenericView.
            View view = type == FieldType.CATEGORY_WITH_ICON ? createCategoryWithIconView(item)
                    : type == FieldType.REGIONAL_NAMES ? createRegionalNamesView(item)
                    : type == FieldType.RELATED_RECORDS ? createRelatedRecordsView(item)
                    : type == FieldType.CONTRIBUTORS ? createContributorsView(item)
                    : type == FieldType.ORDER_FAMILY ? createOrderFamilyView(item)
                    : type == FieldType.PARENT_RECORD ? createParentRecordView(item)
                    : createGenericView(item);
            // Removing the old content first stops a recycled container from stacking views from
            // earlier positions.
            holder.container.removeAllViews();
            holder.container.addView(view);
        }

        @Override
        public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutRes = viewType == 0 ? R.layout.card_field_container_layout_simple
                    : R.layout.card_field_container_layout_complex;
            // Inflated with a null parent, so the root's layout params from XML are not applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, null, false);
            return new FieldViewHolder(view);
        }

        /**
         * Holds the card's fieldContainer, into which onBindViewHolder swaps the content view for
         * each position.
         */
        public class FieldViewHolder extends RecyclerView.ViewHolder {
            FieldItem item;
            LinearLayout container;

            public FieldViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.fieldContainer);
            }
        }
    }

    /**
     * The value must be the Pair shape that the create method for its type casts to, such as
     * Pair<String, Map<Language, List<String>>> for REGIONAL_NAMES. A mismatch surfaces only at
     * bind time, as a ClassCastException when the Pair's parts are used.
     */
    private class FieldItem {
        private FieldType type;
        private Object value;

        FieldItem(FieldType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public FieldType getType() {
            return type;
        }
    }
}
