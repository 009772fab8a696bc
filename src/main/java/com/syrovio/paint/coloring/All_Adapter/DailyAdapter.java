/*
 * Shows a calendar-like RecyclerView of daily coloring pages with three row kinds: month headers,
 * ordinary days and a single "today" row. setDailyItems copies in ModelDailyItem rows. Each row's
 * isHeader and isToday flags choose its view type, and the view type chooses its holder and
 * layout. Thumbnails use the same three-way source choice as the page list: saved Work, bundled
 * asset or remote thumbnail. The today holder is kept in todayHolder, so setRemainTime can change
 * its countdown text without a rebind. Taps on day rows go to the fragment if it implements
 * OnDailyClickListener.
 */
package com.syrovio.paint.coloring.All_Adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.model.ModelDailyItem;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

public class DailyAdapter extends RecyclerView.Adapter {

    public interface OnDailyClickListener {
        void onDailyItemClick(ModelRemotePageItem pageItem, int day);
    }

    /**
     * The fragment where the list is in
     **/
    public Fragment fragment;
    /**
     * The daily items
     **/
    public List<ModelDailyItem> dailyItems = new ArrayList<>();

    /**
     * No initializer, so it is 0, which is also RecyclerView's default view type. The three values
     * must stay distinct. They are static and not final, so reassigning one changes the mapping
     * for every instance.
     */
    public static int TYPE_HEADER;
    public static int TYPE_NORMAL = 1;
    public static int TYPE_TODAY = 2;
    /**
     * Month names come from the default locale, indexed from 0 for January; getMonths returns 13
     * entries with an empty last one, so dailyItem.month must be 0..11.
     */
    public String[] monthNames = new DateFormatSymbols().getMonths();
    /**
     * Points to the most recently created today holder; it stays null until a today row has been
     * created.
     */
    public TodayViewHolder todayHolder;

    public DailyAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Same source choice as the page list: a saved Work, then a built-in asset, then the remote
     * thumbnail. dailyItem.remotePageItem must not be null.
     */
    private void loadThumbnail(ModelDailyItem dailyItem, ImageView imageView) {
        ModelRemotePageItem remotePageItem = dailyItem.remotePageItem;
        // Set transition name for shared element transition
        ViewCompat.setTransitionName(imageView, "list_" + remotePageItem.getRawId());
        Work work = remotePageItem.getWork();
        BaseRequestOptions<?> options = new RequestOptions()
                        .placeholder(R.drawable.ic_img_loading)
                        .error(R.drawable.ic_img_loading);
        // Exactly one branch assigns this before it is used.
        RequestBuilder requestBuilder = null;
        // lastModified in the signature makes a re-saved drawing at the same path a new cache
        // entry.
        if (work != null) { // The page is worked
            // Signature for user drawing
            options = options.priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            requestBuilder = Glide.with(fragment).load(work.getWorkPicPath());
        } else if (remotePageItem.isBuildIn()) { // The page is a build in page
            requestBuilder = Glide
                    .with(fragment)
                    .load(Uri.parse("file:///android_asset/build_in_pages/" + remotePageItem.getRawId() + ".png"));
        } else { // The page hasn't been downloaded
            // Remote thumbnails decode at 2 bytes per pixel, and their downloaded bytes are cached
            // on disk.
            options = options.format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
            requestBuilder = Glide.with(fragment).load(remotePageItem.getThumb());
        }
        requestBuilder
                .apply(options)
                .into(imageView);
    }

    /**
     * The adapter position, which counts header rows, is passed as the day argument rather than
     * dailyItem.day. For example, a day row after one header at index 0 reports 1 or more.
     */
    public void onDailyClicked(ModelDailyItem daily, int position, View view) {
        if (fragment instanceof OnDailyClickListener) {
            ((OnDailyClickListener) fragment).onDailyItemClick(daily.remotePageItem, position);
        }
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list do not reach the
     * adapter; null or empty input clears it.
     */
    public void setDailyItems(List<ModelDailyItem> dailyItems) {
        this.dailyItems.clear();
        if (dailyItems != null && dailyItems.size() > 0) {
            this.dailyItems.addAll(dailyItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Ignored until a today row has been created.
     */
    public void setRemainTime(String remainTime) {
        if (todayHolder != null) {
            todayHolder.remainTimeText.setText(remainTime);
        }
    }

    @Override
    public int getItemCount() {
        // The field is public and can be reassigned, so null counts as empty.
        if (dailyItems == null) {
            return 0;
        }
        return dailyItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (dailyItems == null || dailyItems.size() == 0) {
            return super.getItemViewType(position);
        }

        ModelDailyItem dailyItem = dailyItems.get(position);
        // isHeader is checked first, so a row flagged as both header and today is shown as a
        // header.
        return dailyItem.isHeader ? TYPE_HEADER : dailyItem.isToday ? TYPE_TODAY : TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) return;

        final ModelDailyItem dailyItem = dailyItems.get(position);

        // Header rows return early and so get no click listener.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).monthText.setText(monthNames[dailyItem.month]);
            return;
        } else if (holder instanceof DailyViewHolder) {
            DailyViewHolder dailyHolder = (DailyViewHolder) holder;
            // Concatenation turns the int day into text, so setText takes it as a string and not
            // as a resource id.
            dailyHolder.dateText.setText("" + dailyItem.day);
            loadThumbnail(dailyItem, dailyHolder.dailyImage);
        } else if (holder instanceof TodayViewHolder) {
            loadThumbnail(dailyItem, ((TodayViewHolder) holder).todayImage);
        }

        // Click listeners go only on day and today rows, with the position captured at bind time.
        holder.itemView.setOnClickListener(view -> onDailyClicked(dailyItem, position, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creating a today holder replaces the reference that setRemainTime uses. Only these three
        // types have layouts, and any other type returns null.
        if (viewType == TYPE_TODAY) {
            todayHolder = new TodayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daily_content_today, parent, false));
            return todayHolder;
        } else if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daily_header, parent, false));
        } else if (viewType == TYPE_NORMAL) {
            return new DailyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daily_content_normal, parent, false));
        }
        return null;
    }

    /**
     * Header row; the month text comes from monthNames[dailyItem.month].
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView monthText;

        public HeaderViewHolder(View view) {
            super(view);
            this.monthText = view.findViewById(R.id.monthTv);
        }
    }

    /**
     * The today row also carries the countdown text that setRemainTime updates.
     */
    public class TodayViewHolder extends RecyclerView.ViewHolder {

        public ImageView todayImage;
        public TextView remainTimeText;

        public TodayViewHolder(View view) {
            super(view);
            this.todayImage = view.findViewById(R.id.todayIv);
            this.remainTimeText = view.findViewById(R.id.remainTimeTv);
        }
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {

        public ImageView dailyImage;
        public TextView dateText;

        public DailyViewHolder(View view) {
            super(view);
            this.dailyImage = view.findViewById(R.id.daily_item_iv);
            this.dateText = view.findViewById(R.id.date_tv);
        }
    }
}
