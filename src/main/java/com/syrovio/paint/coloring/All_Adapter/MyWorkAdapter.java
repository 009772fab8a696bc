/*
 * Shows the user's saved works as thumbnails with a round progress indicator. Each thumbnail is
 * loaded from the work's local file with Glide's disk cache off and a signature on the
 * last-modified time, so a re-saved drawing shows its new content and not a cached copy. Taps go
 * through a WorkClickListener, which captures the work, holder and position at bind time and
 * passes them to the fragment if it implements OnWorkClickListener. setWorks swaps the list
 * reference and redraws every row.
 */
package com.syrovio.paint.coloring.All_Adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.paint.coloring.Fragment.MyWorksFragment;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.ViewRoundProgress;
import com.syrovio.paint.coloring.model.Work;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.io.File;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

public class MyWorkAdapter extends RecyclerView.Adapter<MyWorkAdapter.WorkViewHolder> {

    /**
     * Typed as Fragment, but the constructor only accepts a MyWorksFragment.
     */
    public Fragment fragment;
    public List<Work> works;

    /**
     * Listener for work clicked
     */
    public interface OnWorkClickListener {
        /**
         * The holder is passed along so the receiver can reach the thumbnail view that carries the
         * transition name set during binding.
         */
        void onWorkClicked(Work myArt, WorkViewHolder holder, int position);
    }


    public MyWorkAdapter(MyWorksFragment fragment, List<Work> works) {
        this.fragment = fragment;
        this.works = works;


    }

    @Override
    public void onBindViewHolder(WorkViewHolder holder, int position) {

        // The transition name is "list_" plus the work id; for example, id 7 gives list_7.
        final Work work = works.get(position);

        // Set transition name for shared element transition
        ViewCompat.setTransitionName(holder.thumbnail, "list_" + work.getWorkId());

        // Set the progress if we have one.
        if (work.getProgress() > 0) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress(work.getProgress());
        } else {
            // Progress of zero or less hides the ring with INVISIBLE rather than GONE, so it keeps
            // its layout space and thumbnails stay aligned.
            holder.progressView.setVisibility(View.INVISIBLE);
        }

        // Disk caching is off because the source is already a local file. The lastModified
        // signature keys the memory cache, so the old bitmap is not reused after the user saves
        // again.
        Glide
                .with(holder.itemView.getContext())
                .load(new File(work.getWorkPicPath()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(new RequestOptions()
                        .priority(Priority.HIGH)
                        .placeholder(R.drawable.ic_img_loading)
                        .error(R.drawable.ic_img_loading)
                        .signature(new MediaStoreSignature("png", work.getLastModified(), 1)))
                .into(holder.thumbnail);

        // A new listener per bind holds this row's current work and position.
        holder.itemView.setOnClickListener(new WorkClickListener(work, holder, position));
    }

    @Override
    public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myarts_recycle, parent, false));
    }

    /**
     * Keeps the caller's list object rather than copying it, so later changes to that list show up
     * at the next rebind.
     */
    public void setWorks(List<Work> works) {
        this.works = works;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        if (works == null) {
            return 0;
        }
        return works.size();
    }

    /**
     * Holds the views of a work item
     */
    public class WorkViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public ViewRoundProgress progressView;

        public WorkViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.thumbnail_iv);
            this.progressView = view.findViewById(R.id.progress_view);
        }
    }

    /**
     * Listens for clicks and notifies the fragment
     */
    public class WorkClickListener implements View.OnClickListener {

        /**
         * These final fields snapshot the bind-time values that are passed on to the fragment.
         */
        public final Work work;
        public final MyWorkAdapter.WorkViewHolder holder;
        public final int position;

        public WorkClickListener(Work work,
                                 MyWorkAdapter.WorkViewHolder holder,
                                 int position) {
            this.work = work;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // A fragment that does not implement OnWorkClickListener ignores the tap.
            if (fragment instanceof MyWorkAdapter.OnWorkClickListener) {
                Log.e("MyWorkAdapter", "AdapterMyWork CLICK");

                ((MyWorkAdapter.OnWorkClickListener) fragment)
                        .onWorkClicked(work, holder, position);
            }
        }
    }
}
