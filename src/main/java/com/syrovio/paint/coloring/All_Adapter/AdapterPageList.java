/*
 * Shows coloring pages as thumbnails in a RecyclerView and picks an image source for each page:
 * the user's saved drawing when a Work exists, a bundled asset for built-in pages, or the remote
 * thumbnail otherwise. onCreateViewHolder takes the parent's Context, casts it to an Activity and
 * builds AdSettings from it. Admob_native reads that context and AdSettings, so it can only run
 * after at least one holder has been created. Taps are passed to the hosting fragment when it
 * implements OnItemClickListener. setPageList replaces and shuffles the list before redrawing.
 */
package com.syrovio.paint.coloring.All_Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdSettings;
import com.syrovio.paint.coloring.GoogleAds.TemplateFramelayout;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Collections;
import java.util.List;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * An adapter for the page list
 */
@Keep
public class AdapterPageList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag for the log lines written by setRemoveLockForPremium.
     */
    public static final String TAG = "PageListAdapter";

    /**
     * Changing this through setRemoveLockForPremium rebinds every row.
     */
    public boolean removeLockForPremium = false;
    /**
     * Rebuilt on each Admob_native call, with or without the non-personalized extras depending on
     * consent.
     */
    AdRequest adRequest;
    /**
     * Created in onCreateViewHolder and replaced each time a holder is made; Admob_native reads
     * the ad unit id and consent state from it.
     */
    AdSettings manager;
    Context context;
    /**
     * Cast from the parent's context, so the RecyclerView must live in an Activity context or
     * onCreateViewHolder throws ClassCastException.
     */
    public Activity activity;

    /**
     * The fragment implements this to receive taps; onItemClicked checks with instanceof, so a
     * fragment without it simply gets no callbacks.
     */
    public interface OnItemClickListener {
        void onItemClick(ModelRemotePageItem page, PageViewHolder holder, int position);
    }

    /**
     * The fragment where the list is in
     **/
    public Fragment fragment;

    /**
     * The page items
     **/
    public List<ModelRemotePageItem> remotePageItems;

    /**
     * getItemViewType always returns CONTENT, so every row uses PageViewHolder and
     * item_library_recycle.
     */
    int CONTENT = 0;
    int TYPE_AD = 1;
    int LIST_AD_DELTA = 9;

    /**
     * The list may be null, because getItemCount treats null as zero rows until setPageList
     * supplies one.
     */
    public AdapterPageList(Fragment fragment, List<ModelRemotePageItem> remotePageItems) {
        this.fragment = fragment;
        this.remotePageItems = remotePageItems;
    }

    /**
     * Loads one native ad into adContainer and makes the container visible only when an ad
     * arrives; on failure the error is logged and the container's visibility is left as it was.
     */
    public void Admob_native(TemplateFramelayout adContainer) {

        AdLoader adLoader = new AdLoader.Builder(context, manager.getStoredString(AdSettings.NATIVE_ID_KEY))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        Log.e("NATIVE_ADS : ", "Loaded");
                        adContainer.setVisibility(View.VISIBLE);
                        adContainer.setNativeAd(unifiedNativeAd);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("NATIVE_ADS : ", "LoadAdError : " + loadAdError.toString());
                    }
                })
                .build();


        // With consent a plain request is sent; without it, the bundle from AdSettings is attached
        // as AdMob network extras so the request asks for non-personalized ads.
        if (manager.isConsentGiven()) {
            adRequest = new AdRequest.Builder().build();
            Log.e("interstitialAd", "is loding = Personalized ads");
        } else {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, manager.getNpaBundle())
                    .build();

            Log.e("interstitialAd", "is loding = Non-Personalized ads");
        }

        // Loading is asynchronous, and the result arrives later through the listeners built above.
        adLoader.loadAd(adRequest);

    }

    @Override
    public int getItemCount() {
        if (remotePageItems == null) {
            return 0;
        }
        return remotePageItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT;
    }

    public void onItemClicked(ModelRemotePageItem page, PageViewHolder holder, int position, View view) {
        if (fragment instanceof OnItemClickListener) {
            ((OnItemClickListener) fragment).onItemClick(page, holder, position);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position comes from RecyclerView and is within 0..size-1 of the current list.
        final ModelRemotePageItem remotePageItem = remotePageItems.get(position);

        // This cast works because onCreateViewHolder only ever builds PageViewHolder.
        PageViewHolder viewHolder = (PageViewHolder) holder;
        // Set transition name for shared element transition
        ViewCompat.setTransitionName(viewHolder.thumbnail, "list_" + remotePageItem.getRawId());

        Work work = remotePageItem.getWork();

        // Every page row hides the play icon.
        viewHolder.playIcon.setVisibility(View.GONE);


        // Base options for all three branches; placeholder and error both show the same loading
        // drawable.
        BaseRequestOptions<?> options =
                new RequestOptions()
                        .placeholder(R.drawable.ic_img_loading)
                        .error(R.drawable.ic_img_loading);

        // Exactly one branch below assigns this, so it is never null when the request is applied.
        RequestBuilder requestBuilder = null;
        // Order of precedence: a saved Work wins over the built-in flag, which wins over the
        // remote thumbnail. The signature includes lastModified, so re-saving to the same file
        // path gets a new cache key and Glide does not show an old bitmap.
        if (work != null) { // The page is worked
            // Signature for user drawing
            options = options.priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png",
                            work.getLastModified(),
                            1));
            requestBuilder = Glide.with(fragment).load(work.getWorkPicPath());

        } else if (remotePageItem.isBuildIn()) { // The page is a build in page
            Log.e("PageListAdapter", "RemotePageItem isBuildIn" + remotePageItem);
            requestBuilder = Glide
                    .with(fragment)
                    .load(Uri.parse("file:///android_asset/build_in_pages/" + remotePageItem.getRawId() + ".png"));
        } else { // The page hasn't been downloaded
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. DATA caches the
            // original downloaded bytes on disk, so scrolling back does not download the thumbnail
            // again.
            options = options.format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
            requestBuilder = Glide.with(fragment).load(remotePageItem.getThumb());

        }


        // into() on a recycled ImageView replaces any earlier request for that view, so a reused
        // row does not receive the previous page's image.
        requestBuilder
                .apply(options)
                .into(viewHolder.thumbnail);

        // The lambda captures the page and the position at bind time; the rebind after
        // notifyDataSetChanged refreshes both.
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(remotePageItem, viewHolder, position, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // These run on every holder creation, so context, activity and manager are overwritten
        // with the parent's current values.
        context = parent.getContext();
        activity = (Activity) context;
        manager = new AdSettings(activity);

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_recycle, parent, false);

        return new PageViewHolder(view);
    }

    /**
     * Saves and shuffles the page list
     */
    public void setPageList(List<ModelRemotePageItem> remotePageItems) {

        // The adapter keeps the caller's list, and the shuffle reorders that same object, so the
        // caller sees the new order too. A null list (NullPointerException) or an unmodifiable one
        // (UnsupportedOperationException) is caught here and left as is.
        this.remotePageItems = remotePageItems;
        try {
            Collections.shuffle(remotePageItems);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    public void setRemoveLockForPremium(boolean removeLockForPremium) {

        Log.e(TAG, "setRemoveLockForPremium");
        // Returns without redrawing when the flag is unchanged, so repeated calls with the same
        // value cost nothing.
        if (this.removeLockForPremium != removeLockForPremium) {

            Log.e(TAG, "setRemoveLockForPremium " + removeLockForPremium);
            this.removeLockForPremium = removeLockForPremium;
            notifyDataSetChanged();
        }

    }

    /**
     * Both views are looked up once per holder, from ids in item_library_recycle.
     */
    public class PageViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public View playIcon;

        public PageViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.thumbnail_iv);
            this.playIcon = view.findViewById(R.id.play_iv);
        }
    }
}
