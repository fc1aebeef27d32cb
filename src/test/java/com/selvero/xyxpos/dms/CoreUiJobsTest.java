package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig;
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher;
import com.selvero.xyxpos.dms.dialog.FirmwareConsentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that run through the core dialogs, notices and permission checks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreUiJobsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void firmwareConsentAnswersConfirmLaterAndCancel() {
        List<String> answers = new ArrayList<>();
        button(consent(answers), activity.getString(R.string.dms_confirm)).performClick();
        button(consent(answers), activity.getString(R.string.later_upgrade)).performClick();
        Dialog dialog = consent(answers);
        button(dialog, activity.getString(R.string.dms_cancel)).performClick();
        assertFalse(dialog.isShowing());
        consent(answers).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("confirm", "later", "refuse", "later"), answers);
    }

    private Dialog consent(List<String> answers) {
        return FirmwareConsentDialog.show(activity, "2.0.1",
                () -> answers.add("confirm"), () -> answers.add("refuse"), () -> answers.add("later"));
    }

    @Test
    public void environmentDialogSavesSecureConfigAndRefusesInsecureUrl() {
        List<CoreHttpEnvConfig> saved = new ArrayList<>();
        CoreHttpEnvConfigDialogLauncher.show(activity, "DMS",
                new CoreHttpEnvConfig("https://a.example/api/", "", "ssl://b.example:8883", "u", "p"), saved::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("http://a.example/api/");
        button(dialog, "Save").performClick();
        assertTrue(saved.isEmpty());
        assertNotNull(fields.get(0).getError());
        assertTrue(dialog.isShowing());

        fields.get(0).setText("https://c.example/api/");
        button(dialog, "Save").performClick();
        assertEquals("https://c.example/api/", saved.get(0).getBaseUrl());
        assertEquals("ssl://b.example:8883", saved.get(0).getMqttUrl());
        assertFalse(dialog.isShowing());
    }

    static Button button(Dialog dialog, String label) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (label.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + label);
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
