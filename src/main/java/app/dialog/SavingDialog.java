/*
 * Builds an indeterminate progress dialog with the saving message that touches outside it cannot
 * cancel; PreviewDialog shows and dismisses it around a save.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syrovio.paint.coloring.R;

/**
 * Progress dialog shown while a page is being saved.
 */
public class SavingDialog extends BaseDialogFragment {

    /**
     * Tag that PreviewDialog uses to find an existing instance before creating a new one.
     */
    public static final String TAG = SavingDialog.class.getSimpleName();

    public MaterialDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder =
                new MaterialDialog.Builder(getContext());
        builder.progress(true, 0);
        builder.content(R.string.saving);
        dialog = builder.build();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
