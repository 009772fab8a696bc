/*
 * Builds an AlertDialog from the arguments set in newInstance and reports a positive click with
 * the dialog's id.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * Asks to confirm an action; the answer goes to the parent fragment, or else the activity, when it
 * is a ConfirmListener.
 */
public class ConfirmDialog extends BaseDialogFragment {
    private static final String ARG_ID = "args_id";
    private static final String ARG_TITLE = "args_title";
    private static final String ARG_DESC = "args_desc";
    private static final String ARG_POSITIVE = "args_positive";
    private static final String ARG_NEGATIVE = "args_negative";

    public interface ConfirmListener {
        void onOptionSelected(int optionId);

        void onConfirmed(int confirmId);
    }

    /**
     * The values go into the arguments Bundle rather than fields, so a dialog that the fragment
     * manager recreates is rebuilt with the same text and id.
     */
    public static ConfirmDialog newInstance(int id, String title, String desc, String positive, String negative) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, desc);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Read once here and captured by the click lambda.
        int id = args.getInt(ARG_ID);
        // Only the positive button gets a handler. The negative one has no listener, so it only
        // closes the dialog, as AlertDialog buttons dismiss by default.
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_DESC))
                .setPositiveButton(args.getString(ARG_POSITIVE), (dialog, which) -> {
                    // The listener is looked up at click time, so after recreation it reaches the
                    // current parent or activity. With no listener, the click only closes the
                    // dialog.
                    ConfirmListener listener = findListener();
                    if (listener != null) {
                        listener.onConfirmed(id);
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), null)
                .create();
    }

    private ConfirmListener findListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof ConfirmListener) {
            return (ConfirmListener) parent;
        }
        return getActivity() instanceof ConfirmListener ? (ConfirmListener) getActivity() : null;
    }
}
