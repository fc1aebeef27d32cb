package com.selvero.xyxpos.dms.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.selvero.xyxpos.core.language.LanguageManager;

import org.greenrobot.eventbus.EventBus;

/**
 * An activity whose content is the binding named by its type argument. The binding is inflated in
 * onCreate, and the activity receives its EventBus events from onCreate to onDestroy.
 */
public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    private VB binding;
    /** True between onResume and onPause. */
    protected boolean isForeground;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.INSTANCE.attachActivity(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BaseViewBindingDialog.inflateBinding(this, BaseActivity.class, getLayoutInflater());
        setContentView(binding.getRoot());
        EventBus.getDefault().register(this);
    }

    protected VB getBinding() {
        return binding;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
