/*
 * onViewCreated builds the swatches from MarkerStyle.getAllStyles, in that order. It compares each
 * style's name with the path value of a view model that onCreate scoped to this sheet. Storing the
 * choice is left to the parent fragment's listener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.syrovio.paint.coloring.Fragment.SettingsFragment;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.HintViewPattern;

import app.viewmodel.StoragePathViewModel;
import map.markers.MarkerStyle;

/**
 * Picker of the hint pattern: one swatch per pattern, the stored one selected. A tap stores the
 * pattern and closes the sheet.
 */
public class HintDialogFragment extends BaseBottomSheet {
    public StoragePathViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(StoragePathViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_hint_pattern, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup patterns = view.findViewById(R.id.dialog_setting_hint_pattern_container);
        // This may be null before a value is set; then no name equals it and no swatch is
        // selected.
        String selected = viewModel.getPath().getValue();
        for (MarkerStyle style : MarkerStyle.getAllStyles()) {
            // The swatch is inflated against the container for its layout params but not attached,
            // so the addView below does the single attach.
            HintViewPattern swatch = (HintViewPattern) getLayoutInflater().inflate(R.layout.view_hint_color_pattern, patterns, false);
            patterns.addView(swatch);
            swatch.setHintPattern(style);
            swatch.setSelected(style.getName().equals(selected));
            // The cast requires this sheet to be shown through a SettingsFragment's child fragment
            // manager, so that getParentFragment returns it; with any other parent the cast
            // throws.
            swatch.setOnClickListener(v -> {
                // SettingsFragment, which opens this picker, stores the swatch's pattern.
                ((SettingsFragment) getParentFragment()).hintPatternClickListener.onClick(v);
                dismissDialog();
            });
        }
    }
}
