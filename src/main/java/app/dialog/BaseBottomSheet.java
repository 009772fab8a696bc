/*
 * Wraps showing, dialog access and dismissal of a Material bottom sheet for subclasses.
 */
package app.dialog;

import android.app.Dialog;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.util.LogHelper;

/**
 * Base of the app's bottom sheets: showing never throws to the caller, and closing works after the
 * state is saved.
 */
public class BaseBottomSheet extends BottomSheetDialogFragment {

    public void showDialog(FragmentManager manager, String tag) {
        try {
            // Any exception from show is logged as a warning and dropped, such as the
            // IllegalStateException thrown after the host has saved its state.
            show(manager, tag);
        } catch (Exception e) {
            LogHelper.log(Log.WARN, "BaseBottomSheet", "show bottom sheet failed", e);
        }
    }

    public Dialog obtainDialog() {
        return getDialog();
    }

    public void dismissDialog() {
        dismissAllowingStateLoss();
    }
}
