/*
 * Lists notifications stored in the database and lets the user open, share or swipe them away.
 * Tapping a row marks it read in the database and in memory, refreshes the host's counts when the
 * host is a NavigationActivity, and opens the notification's web link if it has one. Each row is
 * bound from its item: bold text while unread, a source icon and a picture loaded with Glide, and
 * view and share buttons. A remote picture is downloaded, stored as PNG bytes in the database, and
 * later bindings load the stored bytes instead of the URL. Rows removed through the adapter are
 * deleted from the database by id.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.NavigationActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.Notification2;
import net.mitazo.butterflies.india.notification.DateUtils;
import net.mitazo.butterflies.india.notification.ImageUtils;

public class NotificationListFragment extends BaseListFragment<Notification2> {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden and disabled on this screen.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public boolean shouldShowInterstitial() {
        return false;
    }

    @Override
    public List<Notification2> loadItems() {
        // Both database calls run before the read on every load, so getSightings returns rows as
        // left by those two steps.
        getDatabase().cleanupSightings();
        getDatabase().fixSourceUrls();
        return getDatabase().getSightings();
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_bell;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new NotificationAdapter(items);
    }

    @Override
    public void onItemAction(View v, int position) {
        // The title's tag holds the notification id as a string, set in bindItemView.
        String noteId = String.valueOf(((TextView)v.findViewById(R.id.text1)).getTag());
        // Read state is written to the database first, so the host's refreshed counts already
        // include it.
        getDatabase().markNotificationRead(noteId);
        if(getHostActivity() instanceof NavigationActivity) {
            ((NavigationActivity) getHostActivity()).refreshCounts();
        }
        // Read items are bound without bold text, so the row shows as read in memory as well as
        // in the database.
        items.get(position).setRead(true);
        updateEmptyState();
        // The subtitle's tag holds the web URL; an empty or null URL opens nothing.
        String link = (String) ((TextView)v.findViewById(R.id.text2)).getTag();
        if(!TextUtils.isEmpty(link)){
            Uri webpage = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }
        // Released at the end so that the next row tap is handled.
        resetClickLock();
    }

    @Override
    protected boolean usesDefaultDivider() {
        return false;
    }

    private class NotificationAdapter extends UndoAdapter<Notification2, NotificationViewHolder> {

        public NotificationAdapter(List<Notification2> items) {
            super(items);
        }

        @Override
        protected void bindItemView(final NotificationViewHolder holder) {
            // Unread notifications are bold; the style is applied on top of the current typeface,
            // so a recycled row loses the bold once its item is read.
            int style = holder.item.isRead() ? Typeface.NORMAL : Typeface.BOLD;
            holder.titleView.setTypeface(Typeface.create(holder.titleView.getTypeface(), style));
            holder.subtitleView.setTypeface(Typeface.create(holder.subtitleView.getTypeface(), style));
            holder.titleView.setText(holder.item.getTitle());
            // The id is stored as a string tag for onItemAction to read.
            holder.titleView.setTag(String.valueOf(holder.item.getId()));
            // The message is HTML and is shown with its markup rendered.
            holder.subtitleView.setText(Html.fromHtml(holder.item.getMessage()));
            holder.subtitleView.setTag(holder.item.getWebUrl());
            holder.dateView.setText(DateUtils.getRelativeTimeFromString(holder.item.getTimestamp(),getHostActivity()));
            // The source icon shows the drawable as placeholder and as error image; a thumbnail at
            // 0.01 of full size appears first while the full image loads.
            RequestBuilder<Drawable> request = Glide.with(getHostActivity()).load(holder.item.getSource());
            request.placeholder(R.drawable.notification_tnw);
            request.error(R.drawable.notification_tnw);
            request.thumbnail(0.01f);
            request.transition(DrawableTransitionOptions.withCrossFade());
            request.into(holder.sourceImageView);
            holder.viewLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping view link acts as a tap on the whole row, so it goes through
                    // onItemAction like a row tap.
                    holder.itemView.callOnClick();
                }
            });
            // Hidden when there is no URL, since the row tap would open nothing.
            holder.viewLinkButton.setVisibility(TextUtils.isEmpty(holder.item.getWebUrl())?View.GONE:View.VISIBLE);
            holder.shareLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareNotification(holder.item);
                }
            });
            // The picture has three cases: stored bytes, a fallback drawable when there is no URL
            // or no connection, or a download that is saved for later bindings.
            if(holder.item.hasLocalImage()){
                holder.imageView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                RequestBuilder<Drawable> dRequest = Glide.with(getHostActivity()).load(holder.item.getImage());
                dRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
                dRequest.into(holder.imageView);
                return;
            }
            // This branch only swaps request for a fallback drawable load; that load is started
            // below, after its disk cache setting.
            if(TextUtils.isEmpty(holder.item.getImageUrl()) || !ConnectivityUtil.isConnected(getHostActivity())){
                holder.imageView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                request = Glide.with(getHostActivity()).load(R.drawable.left_menu_bkg);
            }else {
                RequestBuilder<Bitmap> bmpRequest = Glide.with(getHostActivity())
                        .asBitmap().load(holder.item.getImageUrl());
                bmpRequest.format(DecodeFormat.PREFER_ARGB_8888);
                // Taken now, because the holder may show another notification when the download
                // ends.
                final Notification2 note = holder.item;
                // A plain target rather than the ImageView, so the bitmap can be saved before it
                // is shown; the callbacks swap the progress bar and the image.
                bmpRequest.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        holder.imageView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> animation) {
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        if( resource == null) {
                            return;
                        }
                        // Stored as PNG bytes on the notification and in the database;
                        // hasLocalImage follows whether the save worked, so a failed save leads to
                        // another download on a later bind.
                        byte[] imageBytes = ImageUtils.compressToPngBytes(resource);
                        note.setImage(imageBytes);

                        boolean saveSuccess = getDatabase().updateNotificationImage(note);
                        note.setHasLocalImage(saveSuccess);
                        // The bitmap is shown only if the holder still shows this notification;
                        // otherwise it would land on another row.
                        if (holder.item == note) {
                            holder.imageView.setImageBitmap(resource);
                        }
                    }
                });
                return;
            }
            // Reached only from the fallback branch, since the other two cases return early.
            request.diskCacheStrategy(DiskCacheStrategy.ALL);
            request.into(holder.imageView);
        }

        @Override
        protected String getItemKey(Notification2 notification) {
            return String.valueOf(notification.getId());
        }

        @Override
        protected void onItemRemoved(Notification2 notification) {
            // Removing a row deletes its notification from the database by id.
            getDatabase().deleteNotification(notification.getId());
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View rootView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_notification, viewGroup, false);
            return new NotificationViewHolder(rootView);
        }
    }

    private class NotificationViewHolder extends UndoItemHolder<Notification2> {

        public ImageView imageView;
        public ImageView sourceImageView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView dateView;
        public TextView viewLinkButton;
        public TextView shareLinkButton;
        public ProgressBar progressBar;

        public NotificationViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            titleView = (TextView) view.findViewById(R.id.text1);
            subtitleView = (TextView) view.findViewById(R.id.text2);
            dateView = (TextView) view.findViewById(R.id.text3);
            viewLinkButton = (TextView) view.findViewById(R.id.viewLink);
            shareLinkButton = (TextView) view.findViewById(R.id.shareLink);
            imageView = (ImageView) view.findViewById(R.id.image);
            sourceImageView = (ImageView) view.findViewById(R.id.imgSource);
            progressBar = (ProgressBar)view.findViewById(R.id.loading);
        }
    }

    private void shareNotification(Notification2 notification) {
        // The web URL is added on its own line only when the message is non-empty: message "A"
        // with URL "u" becomes "A\nu", while an empty message stays empty and the URL is dropped.
        String message = notification.getMessage();
        if (!TextUtils.isEmpty(message)) {
            if(!TextUtils.isEmpty(notification.getWebUrl())){
                message += "\n" + notification.getWebUrl();
            }
        }
        // Title and message go into the notification template, which is then wrapped with the app
        // name in the outer share text.
        String shareTextTemplate = getString(R.string.share_notification_template, notification.getTitle(), message);
        String shareTextMessage = getString(R.string.notification_share_text, getString(R.string.app_name), shareTextTemplate);
        Intent shareIntent = new Intent();
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextMessage);
        shareIntent.setType("text/plain");
        startActivity(android.content.Intent.createChooser(shareIntent, getString(R.string.share_with)));
    }

}
