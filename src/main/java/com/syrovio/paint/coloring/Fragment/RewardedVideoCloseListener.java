/*
 * Finishes a page tap after the rewarded video closes, running the same steps as
 * FragmentGallary.onItemClick's non-dialog branch on the item and position held by
 * WatchVideoClickListener. It records the tap position and session, makes sure local files exist
 * or can be saved, then opens the preview dialog or the coloring page through the fragment. Unlike
 * onItemClick it leaves the interstitial click count alone and sets the fragment's IsDialog flag.
 */
package com.syrovio.paint.coloring.Fragment;

import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;

import ads.RewardedAdManager;

import app.util.DensityUtils;
import app.util.EventTracker;
import app.util.LogHelper;
import app.util.ToastBuilder;

class RewardedVideoCloseListener implements RewardedAdManager.RewardCloseListener {

    /**
     * All fragment state, and the tapped item and position, are reached through this listener.
     */
    final WatchVideoClickListener watchListener;

    RewardedVideoCloseListener(final WatchVideoClickListener watchListener) {
        this.watchListener = watchListener;
    }

    /**
     * Called when the rewarded ad closes; continues opening the clicked page.
     */
    @Override
    public void onClosed() {
        // Set before the null check, so the flag is raised even when no page opens.
        this.watchListener.fragment.IsDialog = true;
        Log.e("Rewarded_Video", "Close RewardedVideo");

        // Navigate to coloring page
        final ModelRemotePageItem item = watchListener.item;
        if (item == null) {
            return;
        }

        // Stored on the fragment because goToColorPage sends ilastClickPosition to the host.
        watchListener.fragment.ilastClickPosition = watchListener.position;
        watchListener.fragment.ipendingUnlock = null;

        // Track the click that starts the coloring session
        EventTracker.getInstance().startColorSession(
                item.getRawId(),
                watchListener.fragment.cateId,
                watchListener.position
        );

        final Work pageWork = item.getWork();
        // A finished work, with progress 100, skips the file, network and storage checks.
        if (pageWork == null || pageWork.getProgress() != 100) {
            // No local files: check network and storage before saving the page
            if (!watchListener.fragment.ilibraryViewModel.getRepository()
                    .hasLocalFiles(item.getRawId())) {
                final float freeSpace = DensityUtils
                        .getFreeSpace(watchListener.fragment.getContext());

                final boolean isBuildIn = item.isBuildIn();
                final boolean netAvailable =
                        DensityUtils.isNetworkAvailable(watchListener.fragment.getContext());
                final boolean hasSpace = freeSpace >= 5.0F;

                // Saving needs network or a built-in page, and free space of at least 5.0; the two
                // checks below then stop with a message when either fails.
                if ((netAvailable || isBuildIn) && hasSpace) {
                    watchListener.fragment.ilibraryViewModel.getRepository()
                            .savePage(item);
                }

                if (!netAvailable && !isBuildIn) {
                    // Offline pages that are not built in stop here.
                    ToastBuilder
                            .make(watchListener.fragment.getContext(), Toast.LENGTH_SHORT)
                            .setTitle(watchListener.fragment.getString(
                                    R.string.network_error_title))
                            .setDescription(watchListener.fragment.getString(
                                    R.string.check_internet))
                            .setGravity(Gravity.CENTER, 0, 0)
                            .show();
                    return;
                }

                if (!hasSpace) {
                    final String msg = "Insufficient storage space: " + freeSpace;
                    LogHelper.log(Log.WARN, FragmentGallary.TAG, msg,
                            new Exception(msg));
                    Toast.makeText(watchListener.fragment.getContext(),
                            R.string.check_disk_space,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Determine whether to go to coloring page or open detail dialog
        boolean goToColor = true;
        // A locked page without a work opens nothing unless premium lock removal is on.
        if (item.isLock()
                && item.getWork() == null
                && !watchListener.fragment.iremoveLockForPremium) {
            Log.e("LibraryFragment", "remotePageItem");
            goToColor = false;
        } else if (pageWork != null) {
            Log.e("LibraryFragment", "openOperationDialog");
            watchListener.fragment.openOperationDialog(
                    item.getRawId(), watchListener.fragment.cateId, watchListener.position);
            // Returning here has the same effect as clearing goToColor; a page with a work never
            // reaches goToColorPage.
            return;
        }

        if (goToColor) {
            // The coloring page opens with an interstitial on start, as in onItemClick.
            watchListener.fragment.goToColorPage(item.getRawId(), true);
        }
    }
}
