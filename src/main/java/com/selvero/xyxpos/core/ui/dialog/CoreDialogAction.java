package com.selvero.xyxpos.core.ui.dialog;

/** One button of a {@link CoreActionDialog}: its label, what it runs, and whether it is the primary one. */
public final class CoreDialogAction {
    final String label;
    final Runnable action;
    final boolean primary;

    public CoreDialogAction(String label, Runnable action) {
        this(label, action, false);
    }

    public CoreDialogAction(String label, Runnable action, boolean primary) {
        this.label = label;
        this.action = action;
        this.primary = primary;
    }
}
