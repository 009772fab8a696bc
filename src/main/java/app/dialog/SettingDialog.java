/*
 * Shows a bottom sheet of app settings with four switches and a row of hint marker styles, all
 * backed by a StoragePathViewModel. Taps write through to the view model's app settings, and
 * LiveData observers tied to the view lifecycle push the stored values back into the switches and
 * the selected style. The view model is obtained in onCreate, before onViewCreated registers the
 * observers. The style views are inflated before the selected-style observer is registered so it
 * has children to mark.
 */
package app.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.util.LogHelper;
import app.viewmodel.StoragePathViewModel;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.HintViewPattern;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import map.markers.MarkerStyle;

/**
 * dialog for user change setting.
 */
public class SettingDialog extends BottomSheetDialogFragment {
    public SwitchCompat soundSwitch;
    public SwitchCompat autoNextSwitch;
    public SwitchCompat vibrationSwitch;
    public SwitchCompat hintBlinkSwitch;
    public ViewGroup hintPatternContainer;
    /**
     * One shared listener serves all the switches and another all the pattern views; they tell
     * views apart by id or by the style stored on the view.
     */
    public View.OnClickListener switchListener = new SwitchClickListener();
    public View.OnClickListener patternListener = new PatternClickListener();
    /**
     * Scoped to this fragment, so it outlives the fragment's view and is kept across view
     * recreation.
     */
    public StoragePathViewModel viewModel;

    public static SettingDialog newInstance() {
        Bundle args = new Bundle();
        SettingDialog fragment = new SettingDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from the superclass call is logged as a warning and swallowed.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            LogHelper.log(Log.WARN, "SettingDialog", "open setting dialog failed", e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(StoragePathViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_color_setting, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.soundSwitch = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        soundSwitch = view.findViewById(R.id.dialog_setting_sound);
        autoNextSwitch = view.findViewById(R.id.dialog_setting_auto_next);
        vibrationSwitch = view.findViewById(R.id.dialog_setting_vibration);
        hintBlinkSwitch = view.findViewById(R.id.dialog_setting_hint_blink);

        soundSwitch.setOnClickListener(switchListener);
        autoNextSwitch.setOnClickListener(switchListener);
        vibrationSwitch.setOnClickListener(switchListener);
        hintBlinkSwitch.setOnClickListener(switchListener);

        // Observers use the view lifecycle owner, so they are removed when the view is destroyed
        // and a recreated view registers new ones without duplicates.
        viewModel.getAppSettings().getSoundEnabled().observe(getViewLifecycleOwner(), new SoundObserver());
        viewModel.getAppSettings().getHintBlinkEnabled().observe(getViewLifecycleOwner(), new HintBlinkObserver());
        viewModel.getAppSettings().getVibrationEnabled().observe(getViewLifecycleOwner(), new VibrationObserver());
        viewModel.getAppSettings().getAutoNextEnabled().observe(getViewLifecycleOwner(), new AutoNextObserver());

        hintPatternContainer = view.findViewById(R.id.dialog_setting_hint_pattern_container);
        // Patterns are added before the path observer is registered, so the children exist by the
        // time the current value is delivered.
        populateHintPatterns();
        viewModel.getPath().observe(getViewLifecycleOwner(), new SelectedPatternObserver());
    }

    /**
     * Inflates one pattern view per style from MarkerStyle.getAllStyles, in that list's order,
     * attaching each to the container before giving it its style and click listener; an empty list
     * leaves the container empty.
     */
    private void populateHintPatterns() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<MarkerStyle> all = MarkerStyle.getAllStyles();
        for (MarkerStyle item : all) {
            HintViewPattern view = (HintViewPattern) inflater.inflate(R.layout.view_hint_color_pattern, hintPatternContainer, false);
            hintPatternContainer.addView(view);
            view.setHintPattern(item);
            view.setOnClickListener(patternListener);
        }
    }

    /**
     * Each switch observer copies one stored flag into its switch; the null check skips the update
     * when the switch field is unset.
     */
    public class SoundObserver implements Observer<Boolean> {

        @Override
        public void onChanged(@Nullable Boolean enable) {
            if (soundSwitch != null) {
                soundSwitch.setChecked(enable);
            }
        }
    }

    public class VibrationObserver implements Observer<Boolean> {

        @Override
        public void onChanged(@Nullable Boolean enable) {
            if (vibrationSwitch != null) {
                vibrationSwitch.setChecked(enable);
            }
        }
    }

    public class HintBlinkObserver implements Observer<Boolean> {

        @Override
        public void onChanged(@Nullable Boolean hintBlink) {
            if (hintBlinkSwitch != null) {
                hintBlinkSwitch.setChecked(hintBlink);
            }
        }
    }

    public class AutoNextObserver implements Observer<Boolean> {

        @Override
        public void onChanged(@Nullable Boolean enable) {
            if (autoNextSwitch != null) {
                autoNextSwitch.setChecked(enable);
            }
        }
    }

    /**
     * Marks as selected the one pattern view whose style name equals the stored value and clears
     * all others; a name that matches no style clears every view. A null value changes nothing,
     * and children that are not pattern views or have no style are skipped.
     */
    public class SelectedPatternObserver implements Observer<String> {

        @Override
        public void onChanged(@Nullable String pattern) {
            if (pattern != null) {
                int childCount = hintPatternContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = hintPatternContainer.getChildAt(i);
                    if (view instanceof HintViewPattern) {
                        HintViewPattern patternView = (HintViewPattern) view;
                        MarkerStyle item = patternView.getHintPattern();
                        if (item != null) {
                            if (pattern.equals(item.getName())) {
                                patternView.setSelected(true);
                            } else {
                                patternView.setSelected(false);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Reads the switch's checked state after the click has toggled it and stores it under the
     * setting its id names; the matching observer then pushes the same value back into the switch.
     */
    public class SwitchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v instanceof SwitchCompat) {
                SwitchCompat switchButton = (SwitchCompat) v;
                switch (switchButton.getId()) {
                    case R.id.dialog_setting_sound:
                        viewModel.getAppSettings().setSoundEnabled(switchButton.isChecked());
                        break;
                    case R.id.dialog_setting_auto_next:
                        viewModel.getAppSettings().setAutoNextEnabled(switchButton.isChecked());
                        break;
                    case R.id.dialog_setting_vibration:
                        viewModel.getAppSettings().setVibrationEnabled(switchButton.isChecked());
                        break;
                    case R.id.dialog_setting_hint_blink:
                        viewModel.getAppSettings().setHintBlinkEnabled(switchButton.isChecked());
                        break;
                }
            }
        }
    }

    /**
     * Stores the tapped view's style name as the hint pattern setting; views without a style, and
     * taps while the view model is null, are ignored.
     */
    public class PatternClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v instanceof HintViewPattern && viewModel != null) {
                HintViewPattern view = (HintViewPattern) v;
                MarkerStyle item = view.getHintPattern();
                if (item != null) {
                    viewModel.getAppSettings().setHintPattern(item.getName());
                }
            }
        }
    }

}
