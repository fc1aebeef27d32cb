/*
 * Checks, under a plain Application, that the generated R ids resolve to the app's own resources:
 * the app_name string, the full name of the rustdesk password dialog layout, and a view binding
 * inflated from that layout.
 */
package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;


import com.selvero.xyxpos.dms.databinding.DialogRustdeskHomePasswordBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The linked resource table gives the committed R ids the resources they name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTableTest {
    @Test
    public void committedIdsReadTheAppsStringAndLayout() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("DMS", context.getString(R.string.app_name));
        assertEquals("com.selvero.xyxpos.dms:layout/dialog_rustdesk_home_password",
                context.getResources().getResourceName(R.layout.dialog_rustdesk_home_password));

        // Inflating through the binding fails if the layout and the binding's fields do not match,
        // so the non-null field and the close button's text confirm both.
        DialogRustdeskHomePasswordBinding binding = DialogRustdeskHomePasswordBinding.inflate(LayoutInflater.from(context));
        assertNotNull(binding.rustdeskHomePassword);
        assertEquals(context.getString(R.string.dms_exit), binding.rustdeskPasswordClose.getText().toString());
    }
}
