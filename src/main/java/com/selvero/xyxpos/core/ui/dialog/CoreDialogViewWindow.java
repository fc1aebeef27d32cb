/*
 * A dialog that lays out its own chrome in a padded vertical stack: a title that stays hidden
 * until setTitle gets non-empty text, a content frame 16dp below it, and an action row 24dp below
 * that, hidden until the first addAction. The window is as wide as widthDp in pixels but never
 * wider than the screen, and as tall as its content.
 */
package com.selvero.xyxpos.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvero.xyxpos.corebase.R;

/**
 * A dialog window of a fixed width (in dp, at most the screen width) that draws its own title above
 * the content and a row of action buttons below it.
 */
public class CoreDialogViewWindow extends Dialog {
    private final TextView title;
    private final FrameLayout content;
    private final LinearLayout actions;

    public CoreDialogViewWindow(Context context, int widthDp) {
        super(context, R.style.CoreDialogViewWindow);
        // The themed context from the Dialog constructor, so that every view built here picks up
        // the CoreDialogViewWindow style.
        Context themed = getContext();
        int padding = dp(24);
        LinearLayout root = new LinearLayout(themed);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        title = new TextView(themed, null, 0, R.style.CoreDialogViewTitle);
        title.setVisibility(View.GONE);
        root.addView(title);
        content = new FrameLayout(themed);
        content.setBackgroundResource(R.drawable.core_dialog_view_inset);
        root.addView(content, spaced(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        actions = new LinearLayout(themed);
        actions.setVisibility(View.GONE);
        root.addView(actions, spaced(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        // Calls super because this class overrides setContentView to fill the content frame; the
        // override would nest root inside its own child.
        super.setContentView(root);
        DisplayMetrics metrics = themed.getResources().getDisplayMetrics();
        // For example, widthDp 400 at density 2 gives 800px, and on a 720px-wide screen the window
        // is 720px.
        getWindow().setLayout(Math.min(dp(widthDp), metrics.widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        title.setText(text);
        // A null or empty title hides the view, so no blank gap is left above the content.
        title.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Puts the view into the window's content frame, under the title. */
    @Override
    public void setContentView(View view) {
        // Clears the frame first, so each call replaces the content instead of stacking views.
        content.removeAllViews();
        content.addView(view);
    }

    /** Adds a button to the action row, in call order; a primary action stands out. */
    public void addAction(CharSequence label, boolean primary, View.OnClickListener listener) {
        Button button = new Button(getContext(), null, 0,
                primary ? R.style.CoreDialogViewPrimary : R.style.CoreDialogViewAction);
        button.setText(label);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 gives every button an equal share of the row; with three buttons,
        // each takes a third, less the gaps.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Only buttons after the first get a 12dp start margin, so there is a gap between buttons
        // but none before the first.
        if (actions.getChildCount() > 0) params.setMarginStart(dp(12));
        actions.addView(button, params);
        actions.setVisibility(View.VISIBLE);
    }

    private LinearLayout.LayoutParams spaced(int width, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        return params;
    }

    /**
     * Rounds dp to the nearest pixel: 24dp at density 1.5 gives 36px, and 12dp at density 1.75
     * gives 21px.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
