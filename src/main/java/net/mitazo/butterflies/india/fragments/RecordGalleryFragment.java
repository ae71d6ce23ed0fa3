package net.mitazo.butterflies.india.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tordanor.materialdesign.widget.font.RobotoTextView;

import app.remote.RemoteGetTask;
import app.remote.RemoteResult;
import commons.lib.core.util.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Photo;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the photos of one record in a staggered grid, followed by any video ids passed in as a
 * comma-separated string.
 */
public class RecordGalleryFragment extends Fragment {

    private androidx.fragment.app.d_2 activity;

    /**
     * Stays "" when u() has no "key" entry, and the request is then sent with an empty recordid.
     */
    private String recordId = "";
    /**
     * "" means no video entries are appended after the photos.
     */
    private String videoIds = "";
    private RecordDatabase database;

    private View progressView;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private View resultContainer;

    /**
     * The adapter holds this same list, so results are written into it in place; assigning a new
     * list here would leave the adapter showing the old one.
     */
    private List<Photo> photos = new ArrayList<>();
    private RecyclerView.g adapter;
    /**
     * Non-null only while a fetch is running; both completion paths set it back to null.
     */
    private PhotosTask photosTask = null;

    private void initDatabase() {
        AppPreferences.init(MainApplication.getAppContext());
        database = RecordDatabase.getInstance(MainApplication.getAppContext());
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                J().getInteger(R.integer.list_columns),
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        adapter = new PhotoAdapter(photos);
        recyclerView.setAdapter(adapter);
    }

    private void loadPhotos() {
        if (u() != null && u().containsKey(
                "key")) {
            recordId = u().getString(
                    "key");
        }

        if (u() != null && u().containsKey(
                "extra")) {
            videoIds = u().getString(
                    "extra");
        }
        // The recycler and adapter must exist before the fetch starts, because onPostExecute calls
        // adapter.h() and changes the recycler's visibility.
        setupRecycler();
        photosTask = new PhotosTask(getHostActivity(), recordId);
        photosTask.fetch();
    }

    /**
     * Set by the first tap and cleared only in G0, so taps in between do nothing.
     */
    private boolean clickPending = false;
    private View clickedView;

    @Override
    public void G0() {
        super.G0();

        clickPending = false;
    }

    /**
     * Falls back to the activity cached in l0 whenever p() returns null.
     */
    public final androidx.fragment.app.d_2 getHostActivity() {
        return p() == null
                ? activity
                : p();
    }

    /**
     * Only entries whose caption is "video", in any case, open anything; for those, getPhotoUrl
     * holds the video id.
     */
    public void openPhoto(View view, int position) {
        Photo photo = photos.get(position);
        if ("video".equalsIgnoreCase(photo.getCaption())) {
            try {

                // The vnd.youtube: scheme plus the video id, for example vnd.youtube:abc123.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("vnd.youtube:" + photo.getPhotoUrl()));

                startActivitySafely(intent);

            } catch (ActivityNotFoundException e) {
                // No YouTube app installed, open the video in the browser instead
                ConnectivityUtil.openUrl(getHostActivity(),
                        "https://youtu.be/" + photo.getPhotoUrl());
            }
        }
    }

    protected final void startActivitySafely(Intent intent) {
        AppHelper.startActivityWithTransition(getHostActivity(), intent);
    }

    @Override
    public void f0(Bundle savedInstanceState) {
        super.f0(savedInstanceState);

        // Relies on the views found in p0, since setupRecycler uses recyclerView.
        loadPhotos();
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);

        initDatabase();
        // Cached so that getHostActivity still has an activity when p() returns null.
        activity = p();
        t1(true);
    }

    @Override
    public View p0(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_record_gallery, container, false);

        recyclerView = rootView.findViewById(R.id.item_list);
        emptyView = rootView.findViewById(android.R.id.empty);
        progressView = rootView.findViewById(R.id.result_progress_view);
        resultContainer = rootView.findViewById(R.id.resultContainer);

        // The spinner shows and the results stay hidden until onPostExecute swaps them.
        progressView.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);

        initDatabase();

        return rootView;
    }

    private class PhotoViewHolder extends RecyclerView.d0 {

        public Photo photo;
        public ImageView imageView;
        public RobotoTextView titleView;
        public ProgressBar progressBar;
        public View imageContainer;
        public RobotoTextView contributorView;
        public boolean imageLoaded;

        public PhotoViewHolder(View view) {
            super(view);

            bindViews(view);
        }

        public void bindViews(View view) {

            imageView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.text1);
            progressBar = view.findViewById(R.id.loading);
            imageContainer = view.findViewById(R.id.image_container);
            contributorView = view.findViewById(R.id.contributor);
        }
    }

    private class PhotoAdapter extends RecyclerView.g<PhotoViewHolder> {

        private List<Photo> photos;

        public PhotoAdapter(List<Photo> objects) {
            photos = objects;
        }

        private void setClickListener(
                final PhotoViewHolder holder, final int position) {
            // The listener is replaced on every bind, so a recycled view opens the entry it
            // currently shows; position is the index at bind time.
            holder.b_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore further clicks until the fragment resumes
                    if (!clickPending) {
                        clickPending = true;
                        clickedView = holder.b_4;
                        openPhoto(clickedView, position);
                    }
                }
            });
        }

        @Override
        public PhotoViewHolder o(ViewGroup parent, int viewType) {

            // View type 1 comes from a vertical photo in e() and gets the portrait card; any other
            // value gets the landscape card.
            int layoutResId = viewType == 1
                    ? R.layout.list_item_gallery_cards_portrait
                    : R.layout.list_item_gallery_cards_landscape;

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            return new PhotoViewHolder(view);
        }

        @Override
        public int c() {
            return photos.size();
        }

        @Override
        public int e(int position) {
            return photos.get(position).isVertical() ? 1 : 0;
        }

        protected void bindPhoto(final PhotoViewHolder holder) {
            if ("video".equalsIgnoreCase(holder.photo.getCaption())) {

                holder.titleView.setVisibility(View.GONE);
                holder.contributorView.setVisibility(View.GONE);

                holder.imageContainer.setBackgroundResource(android.R.color.black);

                // The video thumbnail is requested as a square of videoSize by videoSize pixels.
                int videoSize = RecordGalleryFragment.this.J().getDimensionPixelOffset(
                        R.dimen.video_size);

                // The thumbnail address is built from the video id, for example id abc123 gives
                // img.youtube.com/vi/abc123/0.jpg.
                c.c.a.c_2 builder = c.c.a.g.w(getHostActivity()).x(
                        String.format("https://img.youtube.com/vi/%s/0.jpg", holder.photo.getPhotoUrl()));
                builder.O(new c.c.a.r.d_2<String, c.c.a.n.k.f.b_2>() {

                    @Override
                    public boolean b(
                            Exception e,
                            String model,
                            c.c.a.r.h.j<c.c.a.n.k.f.b_2> target,
                            boolean isFirstResource) {

                        // The spinner is hidden whether the thumbnail load fails or succeeds.
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean a(
                            c.c.a.n.k.f.b_2 resource,
                            String model,
                            c.c.a.r.h.j<c.c.a.n.k.f.b_2> target,
                            boolean isFromMemoryCache,
                            boolean isFirstResource) {

                        holder.progressBar.setVisibility(View.GONE);

                        return false;
                    }
                });
                builder.M(R.drawable.empty_video);
                builder.N();
                builder.Q(videoSize, videoSize);
                builder.L(c.c.a.n.i.b_2.RESULT);
                builder.p(holder.imageView);
            } else {
                holder.titleView.setText(
                        holder.photo.getComments());

                // The tag keeps the raw user name, apart from the formatted label text.
                holder.contributorView.setTag(
                        holder.photo.getUserName());

                // The contributor line is hidden when the user name is null or empty.
                if (TextUtils.isEmpty(holder.photo.getUserName())) {
                    holder.contributorView.setVisibility(View.GONE);
                } else {
                    holder.contributorView.setVisibility(View.VISIBLE);
                    holder.contributorView.setText(RecordGalleryFragment.this.Q(R.string.label_photo_contributor,
                            holder.photo.getUserName()));
                }

                c.c.a.c_2 builder = c.c.a.g.w(getHostActivity()).u(Uri.parse(holder.photo.getFullUrl()));
                builder.O(new c.c.a.r.d_2<Uri, c.c.a.n.k.f.b_2>() {
                    @Override
                    public boolean b(Exception e, Uri model,
                            c.c.a.r.h.j<c.c.a.n.k.f.b_2> target, boolean isFirstResource) {

                        // imageLoaded changes only for photo entries; video entries never touch
                        // it.
                        holder.imageLoaded = false;
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean a(c.c.a.n.k.f.b_2 resource, Uri model,
                            c.c.a.r.h.j<c.c.a.n.k.f.b_2> target, boolean isFromMemoryCache,
                            boolean isFirstResource) {

                        holder.imageLoaded = true;
                        holder.progressBar.setVisibility(View.GONE);

                        return false;
                    }
                });
                builder.M(R.drawable.ic_error);
                builder.N();
                builder.L(c.c.a.n.i.b_2.RESULT);
                builder.p(holder.imageView);
            }
        }

        @Override
        public void m(final PhotoViewHolder holder, int position) {

            holder.photo = photos.get(position);
            bindPhoto(holder);
            setClickListener(holder, position);
        }
    }

    private class PhotosTask extends RemoteGetTask<List<Photo>> {

        private String recordId;

        PhotosTask(Context context, String recordId) {
            super(context);

            this.recordId = recordId;
        }

        public void fetch() {

            execute(String.format("http://%s/synch.svc/Record/Photos/Get/?recordid=%s",
                    "www.species-records.example", recordId));
        }

        @Override
        protected void onPostExecute(RemoteResult remoteResult) {

            // Cleared first, so the finished task is dropped whatever the result.
            photosTask = null;

            // The progress view gives way to the results on both success and failure.
            progressView.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            if (remoteResult.isSuccess()) {
                // Cleared before adding, so a repeated result replaces the entries instead of
                // duplicating them.
                photos.clear();
                photos.addAll(
                        parsePhotos(remoteResult.getData()));

                // Video ids are appended as extra gallery entries
                if (!TextUtils.isEmpty(videoIds)) {
                    // Videos are appended only on success and always after the parsed photos. A
                    // doubled or trailing comma, as in "a,,b" or "a,", yields an entry with an
                    // empty id.
                    for (String videoId : TextUtils.split(videoIds, ",")) {
                        photos.add(new Photo(RecordGalleryFragment.this.recordId,
                                "video", videoId, "", false, false, ""));
                    }
                }

                adapter.h();

                if (!photos.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    return;
                }
            }

            // Reached on failure, and on success with nothing to show; videos passed in are not
            // shown on failure.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {

            photosTask = null;
        }

        protected List<Photo> parsePhotos(Object data) {

            List<Photo> resultList = new ArrayList<>();

            // Throws ClassCastException unless data is a JSONArray or null; null gives an empty
            // list.
            JSONArray arrayResult = (JSONArray) data;
            if (arrayResult != null) {
                Photo item;
                JSONObject itemData;
                for (int i = 0; i < arrayResult.length(); i++) {
                    // optJSONObject yields null for an element that is not an object, and that
                    // null is passed to the Photo constructor.
                    itemData = arrayResult.optJSONObject(i);
                    item = new Photo(itemData);
                    resultList.add(item);
                }
            }

            return resultList;
        }
    }

}
