package com.selvero.xyxpos.dms.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import androidx.viewbinding.ViewBinding;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A dialog whose content is the binding named by its type argument, inflated in the constructor.
 * Subclasses give the window size, the outside-touch rule, whether the keyboard stays hidden, and
 * an auto-dismiss delay (0 for none).
 */
public abstract class BaseViewBindingDialog<VB extends ViewBinding> extends Dialog {

    private final VB binding;
    private final Runnable timeoutRunnable = this::dismiss;

    public BaseViewBindingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        binding = inflateBinding(this, BaseViewBindingDialog.class,
                LayoutInflater.from(getContext()));
        setContentView(binding.getRoot());
        setCanceledOnTouchOutside(getCanceledOnTouchOutside());
    }

    protected VB getBinding() {
        return binding;
    }

    /** Width in px, capped to the screen width. */
    protected abstract float getWidth();

    /** Height in px, or WindowManager.LayoutParams.WRAP_CONTENT. */
    protected abstract float getHeight();

    protected abstract boolean getHideInput();

    protected abstract boolean getCanceledOnTouchOutside();

    protected abstract long timeoutDismiss();

    @Override
    public void show() {
        Window window = getWindow();
        // The root draws its own card, so the window itself stays transparent.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        window.setLayout((int) Math.min(getWidth(), screenWidth), (int) getHeight());
        if (getHideInput()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        super.show();
        if (timeoutDismiss() > 0) {
            window.getDecorView().removeCallbacks(timeoutRunnable);
            window.getDecorView().postDelayed(timeoutRunnable, timeoutDismiss());
        }
    }

    @Override
    public void dismiss() {
        getWindow().getDecorView().removeCallbacks(timeoutRunnable);
        super.dismiss();
    }

    /**
     * Calls the static inflate(LayoutInflater) of the binding class that owner's class gives as
     * the type argument of base.
     */
    @SuppressWarnings("unchecked")
    static <VB> VB inflateBinding(Object owner, Class<?> base, LayoutInflater inflater) {
        Class<?> type = owner.getClass();
        while (type.getSuperclass() != base) {
            type = type.getSuperclass();
        }
        Type argument = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return (VB) ((Class<?>) argument).getMethod("inflate", LayoutInflater.class)
                    .invoke(null, inflater);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot inflate " + argument, e);
        }
    }
}
