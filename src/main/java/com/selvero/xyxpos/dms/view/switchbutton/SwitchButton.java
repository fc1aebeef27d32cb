/*
 * Draws a switch from the attributes read once in the constructor, with no animation: each onDraw
 * places the track and the thumb from isChecked() alone. onMeasure asks for 48 by 28 dp unless the
 * parent's spec says otherwise. The listener is mirrored in a field so that
 * setCheckedImmediatelyNoEvent can detach it, change the state and attach it again.
 */
package com.selvero.xyxpos.dms.view.switchbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.selvero.xyxpos.dms.R;

/**
 * An on/off switch: a rounded track with a round thumb at its start (off) or end (on). A tap
 * toggles it. The track and thumb come from kswBackDrawable / kswThumbDrawable when given, else
 * they are painted in kswBackColor / kswThumbColor, the track taking kswTintColor while on.
 */
public class SwitchButton extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Drawable backDrawable;
    private final Drawable thumbDrawable;
    private final ColorStateList backColor;
    private final ColorStateList thumbColor;
    private final int tintColor;
    /**
     * CompoundButton offers no getter for its listener, so this copy is what
     * setCheckedImmediatelyNoEvent restores afterwards.
     */
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        backDrawable = attributes.getDrawable(R.styleable.SwitchButton_kswBackDrawable);
        thumbDrawable = attributes.getDrawable(R.styleable.SwitchButton_kswThumbDrawable);
        backColor = attributes.getColorStateList(R.styleable.SwitchButton_kswBackColor);
        thumbColor = attributes.getColorStateList(R.styleable.SwitchButton_kswThumbColor);
        // A teal green is used when kswTintColor is not given.
        tintColor = attributes.getColor(R.styleable.SwitchButton_kswTintColor, Color.parseColor("#4EB49B"));
        attributes.recycle();
        // Being clickable lets CompoundButton's click handling flip the checked state on a tap.
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Sets the state at once without calling the change listener.
     */
    public void setCheckedImmediatelyNoEvent(boolean checked) {
        // The order matters here: with the listener detached first, setChecked changes state and
        // redraws without reporting it.
        OnCheckedChangeListener listener = this.listener;
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At a density of 2.0 this asks for 96 by 56 px; resolveSize keeps an exact spec and caps
        // the request at an AT_MOST limit.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int[] state = getDrawableState();
        if (backDrawable != null) {
            backDrawable.setState(state);
            backDrawable.setBounds(left, top, left + width, top + height);
            backDrawable.draw(canvas);
        } else {
            // While checked, the tint wins over kswBackColor. Otherwise the state colour is used,
            // and light grey is the fallback for both a missing list and an unmatched state.
            paint.setColor(isChecked() ? tintColor : backColor != null
                    ? backColor.getColorForState(state, Color.LTGRAY) : Color.LTGRAY);
            rect.set(left, top, left + width, top + height);
            // A radius of half the height gives the track semicircular ends.
            canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
        }
        // For a height of 56 px, margin is 5 and size is 46 under integer division. The thumb then
        // spans top+5 to top+51, and its left edge is left+5 when off or left+width−51 when on.
        int margin = height / 10;
        int size = height - 2 * margin;
        int thumbLeft = isChecked() ? left + width - margin - size : left + margin;
        if (thumbDrawable != null) {
            thumbDrawable.setState(state);
            thumbDrawable.setBounds(thumbLeft, top + margin, thumbLeft + size, top + margin + size);
            thumbDrawable.draw(canvas);
        } else {
            paint.setColor(thumbColor != null
                    ? thumbColor.getColorForState(state, Color.WHITE) : Color.WHITE);
            canvas.drawCircle(thumbLeft + size / 2f, top + height / 2f, size / 2f, paint);
        }
    }
}
