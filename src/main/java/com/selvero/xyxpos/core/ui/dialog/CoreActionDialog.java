package com.selvero.xyxpos.core.ui.dialog;

import android.content.Context;
import android.widget.TextView;

import com.selvero.xyxpos.corebase.R;

import java.util.List;

/** A titled message with a row of actions. */
public class CoreActionDialog extends CoreDialogViewWindow {

    public CoreActionDialog(Context context, String title, String message, boolean cancelable) {
        super(context, 480);
        setTitle(title);
        TextView body = new TextView(getContext(), null, 0, R.style.CoreDialogViewBody);
        body.setText(message);
        setContentView(body);
        setCancelable(cancelable);
    }

    /**
     * Adds the actions in list order. A tap dismisses the dialog (so its cancel listener does not
     * run) and then runs the action.
     */
    public void setActions(List<CoreDialogAction> actions) {
        for (CoreDialogAction action : actions) {
            addAction(action.label, action.primary, view -> {
                dismiss();
                action.action.run();
            });
        }
    }
}
