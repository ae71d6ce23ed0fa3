/*
 * Screen for one contributor: a header filled from a Species row and a list of the records that
 * contributor added. onCreate loads the contributor and the records once, and RecordAdapter reads
 * the records list directly. bindContributor runs only when the contributor exists, while the list
 * is built from the key either way.
 */
package net.mitazo.butterflies.india;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.model.Species;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

/**
 * One contributor, named by the "key" extra, with the records of its contributions. A row opens
 * the record's detail.
 */
public class ContributorDetailActivity extends AppCompatActivity {

    private RecordDatabase repository;
    /**
     * Filled once in onCreate before the adapter is attached, so no change notification is needed.
     */
    private List<SearchCriteria> records = new ArrayList<>();

    private void bindContributor(Species contributor) {
        ImageView photoView = findViewById(R.id.contributor_detail_photo);
        ImageView medalView = findViewById(R.id.contributor_detail_medal);
        TextView nameView = findViewById(R.id.contributor_detail_name);
        TextView placeView = findViewById(R.id.contributor_detail_place);
        TextView countView = findViewById(R.id.contributor_detail_count);

        // Species as the database fills it: code is the id, description the name, common name
        // the place, image name the level and rank the record count.
        Glide.with(this).load(Uri.parse(String.format("file:///android_asset/contributors/%s",
                contributor.getImageFileName())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.default_user)
                .into(photoView);
        // The medal file is the lower-cased level plus ".png". For example, a level of "Expert"
        // loads medals/expert.png.
        Glide.with(this).load(Uri.parse(String.format("file:///android_asset/medals/%s.png",
                contributor.getImageName().toLowerCase())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(medalView);
        nameView.setText(contributor.getDescription());
        placeView.setText(contributor.getCommonName());
        // The rank serves both to pick the plural form and as the number shown. For example, a
        // rank of 1 uses the "one" form.
        countView.setText(getResources().getQuantityString(R.plurals.records,
                contributor.getRank(), contributor.getRank()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contributor_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AppPreferences.init(this);
        repository = RecordDatabase.getInstance(this);

        String key = getIntent().getStringExtra("key");
        // Can be null. The title then falls back to title_section8, the header stays unbound, and
        // the records are still looked up by the same key.
        Species contributor = repository.getContributorById(key);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(contributor == null ? getString(R.string.title_section8) : contributor.getDescription());
        }

        if (contributor != null) {
            bindContributor(contributor);
        }

        // Seeded with 0 so that a contributor without contributions lists no records rather than
        // all of them.
        List<String> ids = new ArrayList<>();
        ids.add("0");
        ids.addAll(repository.getContributions(key));
        // Each id in the list, the seed "0" included, is passed to getAllRecordsForIds.
        records.addAll(repository.getAllRecordsForIds(ids));

        RecyclerView recyclerView = findViewById(R.id.contributor_detail_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecordAdapter());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back and Up share this path, so both get the app's back transition.
        AppHelper.applyBackTransition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class RecordViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView subtitleView;

        RecordViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.contributor_detail_item_image);
            titleView = view.findViewById(R.id.contributor_detail_item_title);
            subtitleView = view.findViewById(R.id.contributor_detail_item_subtitle);
        }
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_contributor_detail_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            final SearchCriteria record = records.get(position);
            // The thumbnail is assets/thumbnails/<record id>.jpg. A missing file shows
            // default_icon.
            Glide.with(ContributorDetailActivity.this)
                    .load(Uri.parse(String.format("file:///android_asset/thumbnails/%s.jpg", record.getId())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_icon)
                    .into(holder.imageView);
            holder.titleView.setText(record.getRecordName());
            holder.subtitleView.setText(record.getScientificName());
            // A new listener is set on every bind, because holders are reused and must open the
            // record now at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ContributorDetailActivity.this, RecordDetailActivity.class);
                    // RecordDetailActivity receives the record id as "key", the same extra name
                    // this screen reads.
                    intent.putExtra("key", record.getId());
                    AppHelper.startActivityWithTransition(ContributorDetailActivity.this, intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }
}
