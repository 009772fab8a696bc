/*
 * Runs a settings screen that ties five toggles and a hint-pattern preview to the app settings
 * held in a SettingsPathViewModel, plus four link rows. A switch click writes its new checked
 * state into the view model's settings. LiveData observers tied to the view lifecycle push stored
 * values back onto the switches, so the settings object drives the UI in both directions. The view
 * model is fetched in onCreate, which runs before onViewCreated, where every binding depends on
 * it. Each link row waits 500 ms, then opens a feedback email, a web page or the user guide.
 */
package com.syrovio.paint.coloring.Fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.dialog.HintDialogFragment;
import app.util.FeedbackUtils;
import app.util.LogHelper;
import app.viewmodel.SettingsPathViewModel;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.HintViewPattern;

import host.HostActivityCallbacks;

import map.markers.MarkerStyle;

/**
 * Show and change common settings.
 */
public class SettingsFragment extends Fragment {

    /**
     * Header row whose top padding grows by the host's top inset in applyHeaderInset.
     */
    public ViewGroup headerContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same instance survives configuration changes;
        // onViewCreated assumes it is already set.
        viewModel = ViewModelProviders.of(this).get(SettingsPathViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Adds the host's top inset to the layout's top padding, for example 16 + 24 = 40 px. The view
     * is freshly inflated each time, so the inset is not added twice. Nothing changes if the
     * container is missing or the host lacks HostActivityCallbacks.
     */
    private void applyHeaderInset() {
        if (headerContainer != null) {
            FragmentActivity host = getActivity();
            if (host instanceof HostActivityCallbacks) {
                Rect topInset = ((HostActivityCallbacks) host).getContentInsets();
                headerContainer.setPadding(headerContainer.getPaddingLeft(), headerContainer.getPaddingTop() + topInset.top,
                        headerContainer.getPaddingRight(), headerContainer.getPaddingBottom());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerContainer = view.findViewById(R.id.common_header_container);
        applyHeaderInset();
        // The title is optional in the layout, hence the null check; the switches and rows below
        // are looked up without one.
        TextView headerTitle = view.findViewById(R.id.common_header_title);
        if (headerTitle != null) {
            headerTitle.setText(R.string.settings);
        }

        soundSwitch = view.findViewById(R.id.dialog_setting_sound);
        vibrationSwitch = view.findViewById(R.id.dialog_setting_vibration);
        autoNextSwitch = view.findViewById(R.id.dialog_setting_auto_next);
        hintBlinkSwitch = view.findViewById(R.id.dialog_setting_hint_blink);
        hideCompleteSwitch = view.findViewById(R.id.hide_complete_switch);
        hideCompleteIcon = view.findViewById(R.id.hide_complete_Iv);
        // One shared listener serves all five switches and dispatches on view id.
        soundSwitch.setOnClickListener(switchClickListener);
        vibrationSwitch.setOnClickListener(switchClickListener);
        hideCompleteSwitch.setOnClickListener(switchClickListener);
        autoNextSwitch.setOnClickListener(switchClickListener);
        hintBlinkSwitch.setOnClickListener(switchClickListener);
        // Observers bound to the view lifecycle receive the current value once the view starts and
        // stop when it is destroyed, so the switches show stored settings without manual syncing.
        viewModel.getAppSettings().getHideComplete().observe(getViewLifecycleOwner(), new HideCompleteObserver());
        viewModel.getAppSettings().getHintBlinkEnabled().observe(getViewLifecycleOwner(), new HintBlinkObserver());
        viewModel.getAppSettings().getAutoNextEnabled().observe(getViewLifecycleOwner(), new AutoNextObserver());
        viewModel.getAppSettings().getSoundEnabled().observe(getViewLifecycleOwner(), new SoundObserver());
        viewModel.getAppSettings().getVibrationEnabled().observe(getViewLifecycleOwner(), new VibrationObserver());

        hintPatternView = view.findViewById(R.id.hint_pattern_view);
        // Tapping the preview opens the pattern picker dialog rather than changing the pattern
        // directly.
        hintPatternView.setOnClickListener(view1 -> onHintPatternClicked(view1));
        // The view model supplies a pattern name; HintPatternObserver maps it to a MarkerStyle for
        // the preview.
        viewModel.getPath().observe(getViewLifecycleOwner(), new HintPatternObserver());

        policyContainer = view.findViewById(R.id.policy_container);
        policyContainer.setOnClickListener(view1 -> onPolicyClicked(view1));
        helpContainer = view.findViewById(R.id.help_container);
        helpContainer.setOnClickListener(view1 -> onHelpClicked(view1));
        feedbackContainer = view.findViewById(R.id.feedback_container);
        feedbackContainer.setOnClickListener(view1 -> onFeedbackClicked(view1));
        tosContainer = view.findViewById(R.id.tos_container);
        tosContainer.setOnClickListener(view1 -> onTermsClicked(view1));
    }

    /**
     * Each link row posts its action to the clicked view with a 500 ms delay, so it runs later on
     * the UI thread.
     */
    public void onTermsClicked(View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                openTermsOfService();
            }
        }, 500);
    }

    public void onFeedbackClicked(View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                openFeedback();
            }
        }, 500);
    }

    public void onHelpClicked(View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                openUserGuide();
            }
        }, 500);
    }

    public void onPolicyClicked(View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                openPrivacyPolicy();
            }
        }, 500);
    }

    /**
     * Uses the child fragment manager, so the dialog belongs to this fragment.
     */
    public void onHintPatternClicked(View view) {
        HintDialogFragment dialog = new HintDialogFragment();
        dialog.showDialog(getChildFragmentManager(), "SettingFragment");
    }

    public void openFeedback() {
        FeedbackUtils.sendFeedbackEmail(getActivity());
    }

    public void openTermsOfService() {
        FeedbackUtils.openDeveloperBlog(getActivity());
    }

    /**
     * Replaces the activity's fragment_container and adds a back-stack entry, so back returns to
     * settings. Any exception, such as committing after the activity saved its state, is logged
     * and swallowed.
     */
    public void openUserGuide() {
        try {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new UserGuideFragment())
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.log(Log.WARN, "SettingFragment", "go to user guide failed", e);
        }
    }

    public void openPrivacyPolicy() {
        FeedbackUtils.openDeveloperBlogFallback(getActivity());
    }

    /**
     * Stores the name of the pattern on a clicked HintViewPattern. Clicks on other views, a
     * missing view model or a null pattern change nothing.
     */
    public class HintPatternClickListener implements View.OnClickListener {

        public HintPatternClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (v instanceof HintViewPattern && viewModel != null) {
                HintViewPattern hintViewPattern = (HintViewPattern) v;
                MarkerStyle hint = hintViewPattern.getHintPattern();
                if (hint != null) {
                    hint.getName();
                    viewModel.getAppSettings().setHintPattern(hint.getName());
                }
            }
        }
    }
    public View.OnClickListener hintPatternClickListener = new HintPatternClickListener();

    /**
     * CompoundButton toggles before calling its click listener, so isChecked already holds the new
     * value the user sees. Switches with other ids are ignored.
     */
    public class SwitchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v instanceof SwitchCompat) {
                SwitchCompat switchCompat = (SwitchCompat) v;
                switch (switchCompat.getId()) {
                    case R.id.dialog_setting_sound:
                        viewModel.getAppSettings().setSoundEnabled(switchCompat.isChecked());
                        break;
                    case R.id.dialog_setting_vibration:
                        viewModel.getAppSettings().setVibrationEnabled(switchCompat.isChecked());
                        break;
                    case R.id.dialog_setting_auto_next:
                        viewModel.getAppSettings().setAutoNextEnabled(switchCompat.isChecked());
                        break;
                    case R.id.dialog_setting_hint_blink:
                        viewModel.getAppSettings().setHintBlinkEnabled(switchCompat.isChecked());
                        break;
                    case R.id.hide_complete_switch:
                        viewModel.getAppSettings().setHideComplete(switchCompat.isChecked());
                        break;
                }
            }
        }
    }

    /**
     * Mirrors the hide-complete setting onto both the switch and the enabled state of its icon.
     */
    public class HideCompleteObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (hideCompleteSwitch != null) {
                hideCompleteSwitch.setChecked(aBoolean);
            }
            if (hideCompleteIcon != null) {
                hideCompleteIcon.setEnabled(aBoolean);
            }
        }
    }

    public class HintBlinkObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (hintBlinkSwitch != null) {
                hintBlinkSwitch.setChecked(aBoolean);
            }
        }
    }

    public class AutoNextObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (autoNextSwitch != null) {
                autoNextSwitch.setChecked(aBoolean);
            }
        }
    }

    public class SoundObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (soundSwitch != null) {
                soundSwitch.setChecked(aBoolean);
            }
        }
    }

    public class VibrationObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean aBoolean) {
            if (vibrationSwitch != null) {
                vibrationSwitch.setChecked(aBoolean);
            }
        }
    }

    /**
     * A null name, or one MarkerStyle.findByName does not match, leaves the preview unchanged.
     */
    public class HintPatternObserver implements Observer<String> {
        @Override
        public void onChanged(String patternName) {
            if (patternName != null) {
                MarkerStyle hint = MarkerStyle.findByName(patternName);
                if (hint != null) {
                    hintPatternView.setHintPattern(hint);
                }
            }
        }
    }

    /**
     * Field initializers run at construction, before onViewCreated, so the listener exists when
     * the switches are wired.
     */
    public View.OnClickListener switchClickListener = new SwitchClickListener();

    /**
     * Assigned in onCreate; the click listeners and observers all read it.
     */
    public SettingsPathViewModel viewModel;
    /**
     * Switch and row fields are assigned in onViewCreated; the observers null-check the switches
     * before use.
     */
    public SwitchCompat soundSwitch;
    public SwitchCompat vibrationSwitch;
    public SwitchCompat autoNextSwitch;
    public SwitchCompat hintBlinkSwitch;
    public SwitchCompat hideCompleteSwitch;
    public ImageView hideCompleteIcon;
    public HintViewPattern hintPatternView;

    public View policyContainer;
    public View helpContainer;
    public View feedbackContainer;
    public View tosContainer;
}
