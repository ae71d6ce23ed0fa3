/*
 * Shows blog posts fetched as JSON from a remote service instead of records from the database.
 * loadItems starts an asynchronous BlogFetchTask and returns an empty list, so the first
 * applyFilter shows nothing until onPostExecute refills the shared items and calls
 * updateEmptyState. A progress view covers the result container until the fetch ends, and the
 * search menu item is hidden. Tapping a row opens the post URL stored as the title view's tag. The
 * running task is kept in activeTask so onDestroyView can cancel it.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.remote.RemoteGetTask;
import app.remote.RemoteResult;
import app.util.ConnectivityUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.BlogPost;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogPostListFragment extends BaseListFragment<BlogPost> {

    private View resultProgressView;
    private View resultContainer;
    /**
     * Set when a fetch starts and cleared in onPostExecute and onCancelled; null means no fetch is
     * running.
     */
    private BlogFetchTask activeTask = null;

    /**
     * Called only from loadItems, so every load with an empty query, including the first one in
     * onCreateView, starts a new fetch.
     */
    private void fetchBlogPosts() {
        // With no connection, a toast is shown, no task starts and the empty state replaces the
        // progress view.
        if (!ConnectivityUtil.isConnected(getHostActivity())) {
            Toast.makeText(getHostActivity(), "Please activate the data connection and try again", Toast.LENGTH_LONG).show();
            resultProgressView.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);
        } else {
            activeTask = new BlogFetchTask(getHostActivity());
            activeTask.startFetch();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden and disabled on this screen, so applyFilter is not called with a query.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false).setEnabled(false);
    }

    @Override
    public List<BlogPost> loadItems() {
        // The results arrive later through onPostExecute, which fills items directly.
        fetchBlogPosts();
        return new ArrayList<>();
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_blogger;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new BlogPostAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_blogpost_list_views;
    }

    /**
     * The URL comes from the tag that bindItemView put on the title view.
     */
    @Override
    public void onItemAction(View view, int position) {
        if (!ConnectivityUtil.isConnected(getHostActivity())) {
            Toast.makeText(getHostActivity(), "Please activate the data connection and try again", Toast.LENGTH_LONG).show();
        } else {
            TextView titleView = (TextView) view.findViewById(android.R.id.text1);
            String postUrl = String.valueOf(titleView.getTag());
            if (!TextUtils.isEmpty(postUrl)) {
                // The pattern matches a single backslash, so "a\/b" becomes "a/b".
                postUrl = postUrl.replaceAll("\\\\", "");
            }
            // Opening the URL does not go through launchIntent, so the lock is released here to
            // let the next tap through.
            resetClickLock();
            ConnectivityUtil.openUrl(getHostActivity(), postUrl);
        }
    }

    @Override
    protected void onViewInflated(View rootView) {
        resultProgressView = rootView.findViewById(R.id.result_progress_view);
        resultContainer = rootView.findViewById(R.id.resultContainer);
        // The progress view stays visible until the fetch task reports back, or until
        // fetchBlogPosts finds no connection.
        resultProgressView.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
    }

    @Override
    protected boolean usesDefaultDivider() {
        // Rows in this list are drawn with no divider lines.
        return false;
    }

    @Override
    public void onDestroyView() {
        // A fetch still running would fill views that are gone; a new view starts a new fetch.
        if (activeTask != null) {
            activeTask.cancel(true);
        }
        super.onDestroyView();
    }

    private class BlogPostHolder extends UndoItemHolder<BlogPost> {

        public ImageView icon;
        public RobotoTextView title;
        public RobotoTextView subtitle;

        @Override
        public void bindViews(View view) {
            icon = (ImageView) view.findViewById(android.R.id.icon);
            title = (RobotoTextView) view.findViewById(android.R.id.text1);
            subtitle = (RobotoTextView) view.findViewById(android.R.id.text2);
        }

        public BlogPostHolder(View view) {
            super(view);
        }
    }

    private class BlogPostAdapter extends UndoAdapter<BlogPost, BlogPostHolder> {

        public BlogPostAdapter(List<BlogPost> list) {
            super(list);
        }

        @Override
        protected void bindItemView(BlogPostHolder holder) {
            // Backslashes are stripped from the image address before ConnectivityUtil.server turns
            // it into the address to load. Glide caches every version of the image on disk and
            // shows the default icon until the image arrives.
            String imgUrl = holder.item.getImage();
            imgUrl=imgUrl.replaceAll("\\\\","");
            RequestBuilder<Drawable> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(ConnectivityUtil.server(imgUrl)));
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.placeholder(R.drawable.default_icon);
            requestBuilder.into(holder.icon);
            holder.title.setText(holder.item.getTitle());
            // the post url is read back from the title view when the item is clicked
            holder.title.setTag(String.valueOf(holder.item.getUrl()));
            holder.subtitle.setText(String.format("Posted by %s", holder.item.getAuthor()));
        }

        @Override
        public BlogPostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new BlogPostHolder(
                    inflater.inflate(R.layout.list_item_blogpost, parent, false));
        }
    }

    /**
     * Runs one GET request and turns the JSON array it returns into BlogPost objects, then updates
     * the list.
     */
    private class BlogFetchTask extends RemoteGetTask<List<BlogPost>> {

        public BlogFetchTask(Context context) {
            super(context);
        }

        public void startFetch() {
            String url = String.format("https://%s/blogposts.svc/BlogPosts/Get/?keyword=%s", "www.butterflyblog.example", "butterflies");
            execute(url);
        }

        /**
         * The progress view is hidden in both outcomes. On failure items are left as they were,
         * and only the list is hidden behind the empty view.
         */
        @Override
        protected void onPostExecute(RemoteResult result) {
            activeTask = null;
            resultProgressView.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);
            if (result.isSuccess()) {
                items.clear();
                List<BlogPost> blogPostList = parseBlogPosts(result.getData());
                items.addAll(blogPostList);
                updateEmptyState();
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Expects data to be a JSONArray; a null array gives an empty list. Entries keep the order
         * of the array.
         */
        protected List<BlogPost> parseBlogPosts(Object data) {
            List<BlogPost> posts = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) data;
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    BlogPost post = new BlogPost(jsonObject);
                    posts.add(post);
                }
            }
            return posts;
        }

        /**
         * Only the task reference is cleared; the views are not changed, since this follows a
         * cancel from onDestroyView.
         */
        @Override
        protected void onCancelled() {
            activeTask = null;
        }
    }
}
