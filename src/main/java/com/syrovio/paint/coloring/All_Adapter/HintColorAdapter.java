/*
 * Lists every MarkerStyle as a selectable hint pattern and highlights the one whose name matches
 * selectedHint. Each item view is itself a HintViewPattern inflated from the layout, so binding
 * casts itemView and gives it the style. Taps report the style's name to the fragment if it
 * implements OnPatternSelectedListener. The highlight only moves when setSelectedHint is called.
 */
package com.syrovio.paint.coloring.All_Adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.HintViewPattern;

import java.util.ArrayList;

import map.markers.MarkerStyle;

public class HintColorAdapter extends RecyclerView.Adapter<HintColorAdapter.PatternViewHolder> {

    public interface OnPatternSelectedListener {
        void onHintSelected(String patternName);
    }

    public Fragment fragment;
    /**
     * Filled once, when the adapter is constructed.
     */
    public ArrayList<MarkerStyle> patterns = MarkerStyle.getAllStyles();
    public String selectedHint;

    public HintColorAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onPatternClicked(MarkerStyle pattern, View view) {
        if (fragment != null && fragment instanceof OnPatternSelectedListener) {
            ((OnPatternSelectedListener) fragment).onHintSelected(pattern.getName());
        }
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        final MarkerStyle pattern = patterns.get(position);
        // The root view of view_hint_color_pattern must be a HintViewPattern, or this cast fails.
        HintViewPattern hintPattern = (HintViewPattern) holder.itemView;
        hintPattern.setHintPattern(pattern);
        // Matched by name; while selectedHint is null, no row is highlighted.
        hintPattern.setSelected(pattern.getName().equals(selectedHint));
        holder.itemView.setOnClickListener(view -> onPatternClicked(pattern, view));
    }

    @Override
    public PatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_hint_color_pattern, parent, false));
    }

    @Override
    public int getItemCount() {
        if (patterns == null) return 0;
        return patterns.size();
    }

    public void setSelectedHint(String selectedHint) {
        // Null, empty and repeated names are ignored, so the highlight cannot be cleared through
        // this method; a real change redraws every row.
        if (!TextUtils.isEmpty(selectedHint) && !selectedHint.equals(this.selectedHint)) {
            this.selectedHint = selectedHint;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds no fields, because binding works on itemView directly.
     */
    public class PatternViewHolder extends RecyclerView.ViewHolder {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }
}
