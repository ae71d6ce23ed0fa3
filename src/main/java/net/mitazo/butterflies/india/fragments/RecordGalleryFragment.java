/*
 * Shows the photos and videos of one record in a staggered grid. onCreate caches the activity,
 * onCreateView finds the views and shows the progress view, and onActivityCreated then calls
 * loadPhotos, which reads the "key" and "extra" arguments, builds the adapter and starts
 * PhotosTask. When the request finishes, onPostExecute refills the photos list that the adapter
 * holds by reference, appends one entry per comma-separated video id, and swaps the progress view
 * for either the grid or the empty view. Tapping a video entry opens it through YouTube. The
 * clickPending flag lets only one tap count until the fragment resumes.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import app.remote.RemoteGetTask;
import app.remote.RemoteResult;
import app.util.ConnectivityUtil;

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

public class RecordGalleryFragment extends Fragment {

    private FragmentActivity activity;

    /**
     * Stays "" when getArguments() has no "key" entry, and the request is then sent with an empty
     * recordid.
     */
    private String recordId = "";
    /**
     * Comma-separated video ids from the "extra" argument. For example, "a,b" adds two video
     * entries after the fetched photos, and "" adds none.
     */
    private String videoIds = "";
    private RecordDatabase database;

    private View progressView;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private View resultContainer;

    /**
     * The one list shared by the adapter and PhotosTask. PhotoAdapter keeps this same reference,
     * so onPostExecute must change its contents in place rather than assign a new list.
     */
    private List<Photo> photos = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    /**
     * Holds the running fetch, and is set back to null when it finishes or is cancelled.
     */
    private PhotosTask photosTask = null;

    /**
     * Called from both onCreate and onCreateView. It initialises AppPreferences with the
     * application context before getting the database instance.
     */
    private void initDatabase() {
        AppPreferences.init(MainApplication.getAppContext());
        database = RecordDatabase.getInstance(MainApplication.getAppContext());
    }

    private void setupRecycler() {
        // The column count comes from the list_columns integer resource, and the grid scrolls
        // vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                getResources().getInteger(R.integer.list_columns),
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        adapter = new PhotoAdapter(photos);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Arguments are read here rather than in onCreate. A missing "key" keeps recordId at "", and a
     * missing "extra" keeps videoIds at "".
     */
    private void loadPhotos() {
        if (getArguments() != null && getArguments().containsKey(
                "key")) {
            recordId = getArguments().getString(
                    "key");
        }

        if (getArguments() != null && getArguments().containsKey(
                "extra")) {
            videoIds = getArguments().getString(
                    "extra");
        }
        // The recycler and adapter must exist before the fetch starts, because onPostExecute calls
        // adapter.notifyDataSetChanged() and changes the recycler's visibility.
        setupRecycler();
        // The task keeps its own copy of the record id from this moment, so a later change to the
        // recordId field does not alter this request.
        photosTask = new PhotosTask(getHostActivity(), recordId);
        photosTask.fetch();
    }

    /**
     * Set by the first tap and cleared in onResume, so taps in between do nothing. A tap that
     * opens nothing clears it at once.
     */
    private boolean clickPending = false;
    private View clickedView;

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to this fragment, for example after the video activity closes, is what lets
        // the next tap through.
        clickPending = false;
    }

    /**
     * Falls back to the activity cached in onCreate whenever getActivity() returns null.
     */
    public final FragmentActivity getHostActivity() {
        return getActivity() == null
                ? activity
                : getActivity();
    }

    public void openPhoto(View view, int position) {
        // Looks up the entry by position in the shared photos list. For an entry whose caption is
        // "video", getPhotoUrl holds a video id rather than an image address.
        Photo photo = photos.get(position);
        if ("video".equalsIgnoreCase(photo.getCaption())) {
            try {

                // The vnd.youtube scheme followed by the id asks an installed YouTube app to play
                // the video.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("vnd.youtube:" + photo.getPhotoUrl()));

                startActivitySafely(intent);

            } catch (ActivityNotFoundException e) {
                // No YouTube app installed, open the video in the browser instead
                ConnectivityUtil.openUrl(getHostActivity(),
                        "https://youtu.be/" + photo.getPhotoUrl());
            }
        } else {
            // No activity starts, so no onResume would release the click.
            clickPending = false;
        }
    }

    protected final void startActivitySafely(Intent intent) {
        AppHelper.startActivityWithTransition(getHostActivity(), intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on the views found in onCreateView, since setupRecycler uses recyclerView.
        loadPhotos();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDatabase();
        // Cached so that getHostActivity still has an activity when getActivity() returns null.
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_record_gallery, container, false);

        recyclerView = rootView.findViewById(R.id.item_list);
        emptyView = rootView.findViewById(android.R.id.empty);
        progressView = rootView.findViewById(R.id.result_progress_view);
        resultContainer = rootView.findViewById(R.id.resultContainer);

        // The progress view stays visible and the result container stays hidden until
        // onPostExecute swaps them.
        progressView.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);

        initDatabase();

        return rootView;
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set in onBindViewHolder before bindPhoto reads it.
         */
        public Photo photo;
        public ImageView imageView;
        public RobotoTextView titleView;
        public ProgressBar progressBar;
        public View imageContainer;
        public RobotoTextView contributorView;
        /**
         * Records whether the latest full-size image load succeeded. It is false until a load
         * reports success.
         */
        public boolean imageLoaded;

        public PhotoViewHolder(View view) {
            super(view);

            // Looks up the child views once per holder, so binding needs no findViewById calls.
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

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        private List<Photo> photos;

        public PhotoAdapter(List<Photo> objects) {
            photos = objects;
        }

        private void setClickListener(
                final PhotoViewHolder holder, final int position) {
            // A new listener is set on every bind, replacing the one from the holder's previous
            // position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore further clicks until the fragment resumes
                    if (!clickPending) {
                        clickPending = true;
                        clickedView = holder.itemView;
                        openPhoto(clickedView, position);
                    }
                }
            });
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 1 comes from a vertical photo in getItemViewType() and gets the portrait card; any other
            // value gets the landscape card.
            int layoutResId = viewType == 1
                    ? R.layout.list_item_gallery_cards_portrait
                    : R.layout.list_item_gallery_cards_landscape;

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            return new PhotoViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public int getItemViewType(int position) {
            return photos.get(position).isVertical() ? 1 : 0;
        }

        protected void bindPhoto(final PhotoViewHolder holder) {
            // Video entries are detected by their caption alone, and their getPhotoUrl is used as
            // the video id.
            if ("video".equalsIgnoreCase(holder.photo.getCaption())) {

                holder.titleView.setVisibility(View.GONE);
                holder.contributorView.setVisibility(View.GONE);

                // Gives video cards a black background behind the thumbnail.
                holder.imageContainer.setBackgroundResource(android.R.color.black);

                // video_size is read in whole pixels and used below as both the width and the
                // height of the requested thumbnail.
                int videoSize = RecordGalleryFragment.this.getResources().getDimensionPixelOffset(
                        R.dimen.video_size);

                RequestBuilder<Drawable> builder = Glide.with(getHostActivity()).load(
                        String.format("https://img.youtube.com/vi/%s/0.jpg", holder.photo.getPhotoUrl()));
                // Both callbacks only hide the spinner and return false, which lets Glide go on to
                // set the loaded image or the error drawable on the view.
                builder.listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(
                            GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource) {

                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource) {

                        holder.progressBar.setVisibility(View.GONE);

                        return false;
                    }
                });
                builder.error(R.drawable.empty_video);
                builder.transition(DrawableTransitionOptions.withCrossFade());
                // Glide decodes the thumbnail at videoSize by videoSize pixels instead of at the
                // view's measured size.
                builder.override(videoSize, videoSize);
                // RESOURCE caches only the decoded, transformed image on disk, not the original
                // download.
                builder.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                builder.into(holder.imageView);
            } else {
                holder.titleView.setText(
                        holder.photo.getComments());

                // The raw user name is kept as the view's tag, separate from the formatted label
                // text.
                holder.contributorView.setTag(
                        holder.photo.getUserName());

                // An empty or null user name hides the contributor line. The else branch has to
                // set VISIBLE again because a recycled holder may have been hidden for an earlier
                // photo.
                if (TextUtils.isEmpty(holder.photo.getUserName())) {
                    holder.contributorView.setVisibility(View.GONE);
                } else {
                    holder.contributorView.setVisibility(View.VISIBLE);
                    holder.contributorView.setText(RecordGalleryFragment.this.getString(R.string.label_photo_contributor,
                            holder.photo.getUserName()));
                }

                // getFullUrl is passed through ConnectivityUtil.server before parsing, and the
                // result is loaded as the full image.
                RequestBuilder<Drawable> builder = Glide.with(getHostActivity()).load(Uri.parse(ConnectivityUtil.server(holder.photo.getFullUrl())));
                // Unlike the video branch, these callbacks also record in imageLoaded whether the
                // image arrived.
                builder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                            Target<Drawable> target, boolean isFirstResource) {

                        holder.imageLoaded = false;
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                            Target<Drawable> target, DataSource dataSource,
                            boolean isFirstResource) {

                        holder.imageLoaded = true;
                        holder.progressBar.setVisibility(View.GONE);

                        return false;
                    }
                });
                // ic_error replaces the image when the load fails.
                builder.error(R.drawable.ic_error);
                builder.transition(DrawableTransitionOptions.withCrossFade());
                builder.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                builder.into(holder.imageView);
            }
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, int position) {

            // The photo must be stored on the holder first, because bindPhoto reads holder.photo.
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

            // Builds the request address from the record id given to the constructor and starts
            // the task with it.
            execute(String.format("http://%s/synch.svc/Record/Photos/Get/?recordid=%s",
                    "www.species-records.example", recordId));
        }

        @Override
        protected void onPostExecute(RemoteResult remoteResult) {

            // Cleared first, so the fragment drops the finished task whatever the result.
            photosTask = null;

            progressView.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            // A failed request leaves photos unchanged and falls through to the empty view.
            if (remoteResult.isSuccess()) {
                // Clearing before adding makes a repeated fetch replace the list instead of
                // appending to it.
                photos.clear();
                photos.addAll(
                        parsePhotos(remoteResult.getData()));

                // Video ids are appended as extra gallery entries
                if (!TextUtils.isEmpty(videoIds)) {
                    // TextUtils.split with "," turns "a,b" into two ids, and each one becomes
                    // another entry built with "video" and the outer recordId.
                    for (String videoId : TextUtils.split(videoIds, ",")) {
                        photos.add(new Photo(RecordGalleryFragment.this.recordId,
                                "video", videoId, "", false, false, ""));
                    }
                }

                // Notifying once after all changes makes the adapter rebind the whole list.
                adapter.notifyDataSetChanged();

                // A successful but empty result also ends at the empty view below.
                if (!photos.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    return;
                }
            }

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {

            photosTask = null;
        }

        protected List<Photo> parsePhotos(Object data) {

            List<Photo> resultList = new ArrayList<>();

            // The cast expects getData to hold a JSONArray, and a null array gives an empty list.
            JSONArray arrayResult = (JSONArray) data;
            if (arrayResult != null) {
                Photo item;
                JSONObject itemData;
                for (int i = 0; i < arrayResult.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, and that
                    // null is passed on to the Photo constructor.
                    itemData = arrayResult.optJSONObject(i);
                    item = new Photo(itemData);
                    resultList.add(item);
                }
            }

            return resultList;
        }
    }

}
