package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.selvero.xyxpos.dms.databinding.LayoutDialogCheckversionBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layouts inflate through their committed bindings, in the app theme, with the texts the code sets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DmsLayoutsTest {
    private final ContextThemeWrapper context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_DSMManager);

    @Test
    public void checkVersionDialogStartsOnTheCheckAndFormatsTheProgress() {
        LayoutDialogCheckversionBinding binding = LayoutDialogCheckversionBinding.inflate(LayoutInflater.from(context));
        assertEquals(View.VISIBLE, binding.llGetNew.getVisibility());
        assertEquals(View.GONE, binding.rlUpdate.getVisibility());
        assertEquals(100, binding.sbProgress.getMax());
        assertEquals("42% (1 MB of 2 MB)", context.getString(R.string.dms_download_progress_detail, 42, "1 MB", "2 MB"));
    }
}
