/*
 * Gets the user's screen-capture (media projection) permission, either for a local start or for a
 * remote request identified by a token. Each launch of the system capture prompt is recorded under
 * a new request code, together with a copy of the intent that triggered it. When a result comes
 * back, that copy tells whether it was remote and which token it carried. This map and the counter
 * survive recreation through the saved-instance bundle. Remote requests are checked against
 * ScreenCaptureRequestGate both before prompting and on return, and their outcome is posted on
 * EventBus as a ScreenCapturePermissionResultEvent. A granted result is stored on DMSApplication.
 * A local grant also starts DMSActionService and opens DMSPermissionActivity.
 */
package com.selvero.xyxpos.dms.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

import com.selvero.xyxpos.core.language.LanguageManager;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.ScreenCapturePermissionResultEvent;
import com.selvero.xyxpos.dms.service.DMSActionService;
import com.selvero.xyxpos.dms.util.ScreenCaptureRequestGate;

import java.util.HashMap;
import java.util.Map;

import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.EventBus;

public class MediaProjectRequestActivity extends Activity implements CancelAdapt {
    private static final String TAG = "MediaProjectRequestActivity";
    private static final String EXTRA_REMOTE_REQUEST = "extra_remote_request";
    private MediaProjectionManager mMediaProjectionManager;
    private boolean remoteRequest = false;
    /**
     * Token of the request being handled. It is overwritten from the stored intent when a result
     * arrives, so notifyScreenCaptureResult reports the token of the request that produced that
     * result.
     */
    private String requestToken;
    /**
     * Starts at 100 and goes up by one per prompt: the first prompt uses 100, and a second one
     * started from onNewIntent uses 101.
     */
    private int nextRequestCode = 100;
    /**
     * Maps each request code to the intent copy that triggered that prompt; an entry is removed as
     * soon as its result is handled.
     */
    private final Map<Integer, Intent> requests = new HashMap<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.INSTANCE.attachActivity(base));
    }

    /**
     * Builds the launch intent for a remote request; its token is later checked with
     * ScreenCaptureRequestGate.isCurrent.
     */
    public static Intent createRemoteRequestIntent(Context context, String requestToken) {
        Intent intent = new Intent(context, MediaProjectRequestActivity.class);
        intent.putExtra(EXTRA_REMOTE_REQUEST, true);
        intent.putExtra("requestToken", requestToken);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteRequest = getIntent() != null && getIntent().getBooleanExtra(EXTRA_REMOTE_REQUEST, false);
        requestToken = getIntent().getStringExtra("requestToken");
        // After recreation, pending prompts are restored instead of a new one being started; the
        // keys are request codes written as strings, because Bundle keys are strings.
        if (savedInstanceState != null) {
            nextRequestCode = savedInstanceState.getInt("nextRequestCode", nextRequestCode);
            Bundle bundle = savedInstanceState.getBundle("requests");
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    requests.put(Integer.parseInt(key), bundle.getParcelable(key));
                }
            }
        }
        mMediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mMediaProjectionManager == null) {
            notifyScreenCaptureResult(false, getString(R.string.dms_screen_capture_service_unavailable));
            finish();
            return;
        }
        // Prompts only when nothing is pending, so recreation while the system prompt is showing
        // doesn't open a second one.
        if (requests.isEmpty()) {
            requestScreenCapture();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes requestScreenCapture copy this new intent into the map, not the original
        // launch intent.
        setIntent(intent);
        remoteRequest = intent != null && intent.getBooleanExtra(EXTRA_REMOTE_REQUEST, false);
        requestToken = intent == null ? null : intent.getStringExtra("requestToken");
        if (mMediaProjectionManager == null) {
            mMediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        if (mMediaProjectionManager == null) {
            notifyScreenCaptureResult(false, getString(R.string.dms_screen_capture_service_unavailable));
            finish();
            return;
        }
        // Unlike onCreate, a new intent always prompts, even when earlier prompts are pending;
        // each result is later matched by its own request code.
        requestScreenCapture();
    }

    private void requestScreenCapture() {
        // A remote request whose token is no longer current is dropped before any prompt, and no
        // event is posted.
        if (remoteRequest && !ScreenCaptureRequestGate.isCurrent(requestToken)) {
            finish();
            return;
        }
        try {
            int requestCode = nextRequestCode++;
            // A copy is stored because onNewIntent can replace getIntent before this prompt's
            // result arrives.
            requests.put(requestCode, new Intent(getIntent()));
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start media projection intent failed", e);
            notifyScreenCaptureResult(false, getString(R.string.dms_screen_capture_page_unavailable));
            finish();
            return;
        }
        // Reached only when the prompt actually started; the manager is then shared through
        // DMSApplication.
        DMSApplication.instance.setMediaProjectionManager(mMediaProjectionManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result whose code is not in the map is ignored.
        Intent request = requests.remove(requestCode);
        if (request == null) {
            return;
        }
        // Restores the remote flag and token of the request this result belongs to, since the
        // fields may now describe a later request.
        remoteRequest = request.getBooleanExtra(EXTRA_REMOTE_REQUEST, false);
        requestToken = request.getStringExtra("requestToken");
        // A superseded remote request is dropped silently; the page stays open while other prompts
        // are still pending.
        if (remoteRequest && !ScreenCaptureRequestGate.isCurrent(requestToken)) {
            if (requests.isEmpty()) {
                finish();
            }
            return;
        }
        // Any result other than RESULT_OK, such as the user cancelling, is reported as a failure.
        if (resultCode != Activity.RESULT_OK) {
            notifyScreenCaptureResult(false, getString(R.string.dms_screen_capture_canceled));
            finish();
            return;
        }
        if (data != null) {
            Log.i(TAG, "user agree the application to capture screen");
            // Keeps both the result code and the data intent, the pair that
            // MediaProjectionManager.getMediaProjection takes.
            DMSApplication.instance.setResult(resultCode);
            DMSApplication.instance.setIntent(data);
            notifyScreenCaptureResult(true, "");
            // A remote request ends here; only the local flow goes on to the service and the
            // permission screen.
            if (remoteRequest) {
                finish();
                return;
            }
            startService(new Intent(getApplicationContext(), DMSActionService.class));
            Log.i(TAG, "start service Service1");
            Intent intent = new Intent(this, DMSPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            notifyScreenCaptureResult(false, getString(R.string.dms_screen_capture_data_missing));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Bundle bundle = new Bundle();
        // Each pending intent is saved under its request code written as a string, and onCreate
        // parses it back.
        for (Map.Entry<Integer, Intent> entry : requests.entrySet()) {
            bundle.putParcelable(String.valueOf(entry.getKey()), entry.getValue());
        }
        outState.putBundle("requests", bundle);
        outState.putInt("nextRequestCode", nextRequestCode);
        super.onSaveInstanceState(outState);
    }

    private void notifyScreenCaptureResult(boolean success, String message) {
        // Only remote requests report back; a local failure just closes the page.
        if (!remoteRequest) {
            return;
        }
        EventBus.getDefault().post(new ScreenCapturePermissionResultEvent(success, true, message, requestToken));
    }
}
