/*
 * Shows a bottom-sheet prompt that asks for a star rating, records in AppPrefs that it was shown,
 * and reports an outcome code when it closes. Callers build it with newInstance and show it
 * through showRateDialog, which can first attach a target fragment to receive the result. A click
 * on either button sets resultCode, marks the host as handled and dismisses the sheet. A rating of
 * four or more also opens the store listing. onDismiss then hands resultCode to the target
 * fragment or to a host activity implementing RateResultListener, unless onPause saw a
 * configuration change.
 */
package com.syrovio.paint.coloring.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog.BaseBottomSheet;
import app.util.AppPrefs;
import app.util.FeedbackUtils;
import app.util.LogHelper;
import app.util.ToastUtil;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.SimpleRatingBar;


import host.HostActivityCallbacks;

public class RateUsDialogFragment extends BaseBottomSheet {


    /**
     * Filled from the arguments in onCreate; in the shown code only trackEvent reads it.
     */
    public String rateType;
    public SimpleRatingBar ratingBar;

    public static RateUsDialogFragment newInstance(String rateType) {
        RateUsDialogFragment f = new RateUsDialogFragment();
        Bundle args = new Bundle();
        // Written under "rate_us_type" and read back with getString in onCreate, so the key must
        // match in both places.
        args.putSerializable("rate_us_type", rateType);
        f.setArguments(args);
        return f;
    }

    /**
     * Implemented by a host activity to receive resultCode when no target fragment was set.
     */
    public interface RateResultListener {
        void onRateResult(int resultCode);
    }

    // resultCode = 0: rate us dialog is closed
    // resultCode = 100: rate done
    // resultCode = 101: feedback
    public int resultCode = 0;
    /**
     * Set in onPause; when true, onDismiss skips notifyResult, so a dismissal during a
     * configuration change reports nothing.
     */
    public boolean changingConfigurations = false;
    /**
     * Kept so onDismiss can detach its listeners; it is cleared there.
     */
    public Dialog dialog;

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        super.showDialog(manager, tag);
        trackEvent("show_dialog");
    }

    public void trackEvent(String eventName) {
        // The comparison result is not used; no event is reported.
        "workDone".equals(rateType);
    }

    public View.OnClickListener clickListener = new RateClickListener();

    public RateUsDialogFragment() {
    }

    /**
     * With a null manager nothing is shown. With a null fragment the result goes to the activity
     * listener instead. If setting the target throws, the dialog is not shown at all.
     */
    public void showRateDialog(Fragment fragment, int requestCode, FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            if (fragment != null) {
                try {
                    setTargetFragment(fragment, requestCode);
                } catch (Exception e) {
                    LogHelper.log(Log.WARN, "RateUsFragment", "show rate us dialog error", e);
                    return;
                }
            }
            this.showDialog(fragmentManager, "RateUsFragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_color_rate_us, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Touches outside the sheet do not cancel it, so it closes only through its buttons or
        // other dismissal paths.
        dialog = obtainDialog();
        obtainDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set click listener
        view.findViewById(R.id.like_btn).setOnClickListener(this.clickListener);
        view.findViewById(R.id.close_ib).setOnClickListener(this.clickListener);
        ratingBar = view.findViewById(R.id.ratingBar);
        // The rating bar animates once more after its first run, over 1000 ms at a constant rate.
        SimpleRatingBar.RatingAnimationBuilder builder = ratingBar.getAnimationBuilder();
        builder.setDuration(1000L);
        builder.setRepeatCount(1);
        builder.setInterpolator(new LinearInterpolator());
        builder.start();

        ((AppCompatImageButton) view.findViewById(R.id.close_ib)).setColorFilter(Color.parseColor("#808080"));

        // Runs on every view creation: the reminder time is saved and the shown count grows by
        // one, for example from 2 to 3.
        AppPrefs.saveRateRemindTime(getContext());
        AppPrefs.setRateShowTimes(getContext(), AppPrefs.getRateShowTimes(getContext()) + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.rateType = getArguments().getString("rate_us_type");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!changingConfigurations) {
            notifyResult();
        }
        // Listeners and the target are dropped after the result is reported, so notifyResult must
        // come first.
        this.dialog.setOnDismissListener(null);
        this.dialog.setOnCancelListener(null);
        this.dialog.setOnShowListener(null);
        this.dialog = null;
        setTargetFragment(null, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        changingConfigurations = getActivity().isChangingConfigurations();
    }

    /**
     * A target fragment takes precedence and gets the request code from showRateDialog with no
     * data Intent. With neither a target nor a listening activity, the result is dropped.
     */
    private void notifyResult() {
        Fragment targetFragment = getTargetFragment();
        FragmentActivity hostActivity = getActivity();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
        } else if (hostActivity != null && (hostActivity instanceof RateResultListener)) {
            ((RateResultListener) hostActivity).onRateResult(resultCode);
        }
    }

    public class RateClickListener implements View.OnClickListener {

        /**
         * Shows the swipe-up hint once, then clears every pending post on its handler. The handler
         * is created per click, so only that click's posts are affected.
         */
        public class SwipeUpHintRunnable implements Runnable {
            public final Handler handler;
            public final Context context;

            public SwipeUpHintRunnable(Handler handler, Context context) {
                this.handler = handler;
                this.context = context;
            }

            @Override
            public void run() {
                ToastUtil.showShortToastRes(context, R.string.rate_us_swipe_up);
                handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            switch (v.getId()) {
                case R.id.like_btn:
                    // At 4.0 or above, resultCode becomes 100 and the rate prompt is turned off in
                    // AppPrefs. At 3.5, resultCode keeps its prior value (0 unless changed) and
                    // the store is not opened.
                    if (ratingBar.getRating() >= 4.0F) {
                        resultCode = 100;
                        AppPrefs.setAgreeShowRateDialog(activity, false);
                        trackEvent("like");
                    }
                    break;
                // Any other clicked view, in practice close_ib, records a plain close.
                default:
                    resultCode = 0;
                    trackEvent("close");
                    break;
            }

            // The host is marked as handled whichever button was pressed.
            if (activity instanceof HostActivityCallbacks) {
                ((HostActivityCallbacks) activity).setRateHandled(true);
            }

            Handler handler = new Handler(Looper.getMainLooper());

            // resultCode is already assigned above, so the value onDismiss reports reflects this
            // click.
            dismissDialog();

            if (resultCode == 100) {
                // rate us
                FeedbackUtils.openPlayStoreListing(activity, activity.getPackageName());
                // The hint is shown 500 ms after the store listing is opened, on the main looper,
                // with the application context, since the dismissed sheet is detached by then.
                handler.postDelayed(new SwipeUpHintRunnable(handler, activity.getApplicationContext()), 500L);
            } else if (resultCode == 101) {
                // feed back
                FeedbackUtils.sendFeedbackEmail(activity);
            }
        }
    }
}
