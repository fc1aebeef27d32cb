/*
 * Full-screen screen that takes queued task-failure messages from DmsTaskFailureNotices one at a
 * time and shows each as an error notice for 3000 ms. It keeps the id of the notice it showed
 * across recreation. When paused for any reason other than a configuration change, it finishes,
 * dismisses that notice and, unless already finishing, empties the queue. onDestroy reports the
 * close so the queue can launch the screen again.
 */
package com.selvero.xyxpos.dms.notice;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeActivity;
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager;
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeUiState;
import com.selvero.xyxpos.dms.util.NavigationBarUtil;

import me.jessyan.autosize.internal.CancelAdapt;

public final class DmsTaskFailureActivity extends CoreProminentNoticeActivity implements CancelAdapt {
    private long currentNoticeId = -1L;

    @Override
    protected float getNoticeDesignWidthDp() {
        // 720 in portrait and 1920 in any other orientation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? 720 : 1920;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        NavigationBarUtil.hideNavigationBar(getWindow());
        if (savedInstanceState != null) {
            // A recreated instance restores the id so it can still dismiss the notice shown before
            // the configuration change.
            currentNoticeId = savedInstanceState.getLong("failureNoticeId", -1L);
        }
    }

    @Override
    protected boolean showNextNotice() {
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        String message = DmsTaskFailureNotices.next();
        if (message == null) {
            // Returning false means there is nothing more to show.
            return false;
        }
        showErrorNotice(message, 3000L);
        CoreProminentNoticeUiState state = CoreProminentNoticeManager.INSTANCE.getNoticeState().getValue();
        // The id is read from the manager's state right after showing; a null state stores -1.
        currentNoticeId = state == null ? -1L : state.getId();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("failureNoticeId", currentNoticeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A configuration change keeps the queue and the notice because the activity is recreated.
        // Leaving any other way drops pending messages, unless the activity is already finishing,
        // and closes the screen.
        if (!isChangingConfigurations()) {
            if (!isFinishing()) {
                DmsTaskFailureNotices.background();
            }
            finish();
            CoreProminentNoticeManager.INSTANCE.dismiss(currentNoticeId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            // Clears the opening flag and posts a drain, so messages queued meanwhile relaunch the
            // screen.
            DmsTaskFailureNotices.closed();
        }
    }
}
