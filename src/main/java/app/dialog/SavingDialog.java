package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.syrovio.paint.coloring.R;

/**
 * Progress dialog shown while a page is being saved.
 */
public class SavingDialog extends BaseDialogFragment {

    public static final String TAG = SavingDialog.class.getSimpleName();

    public i1.f_2 dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        i1.f_2.d_2 builder =
                new i1.f_2.d_2(getContext());
        builder.d(true, 0);
        builder.f(R.string.saving);
        dialog = builder.e();
        // Touching outside does not dismiss it. It is closed from code once the save result
        // arrives.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
