/*
 * Shares a work image. The test writes three bytes where getWorkPath points for work w1, calls
 * ShareHelper.share, and waits for both onSuccess and the started activity. It then checks that
 * the intent is a send whose stream is a content URI under the app's file provider authority, not
 * a file path.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    @Test
    public void sharesTheWorkImageThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(FileUtils.getWorkPath(app, "w1"));
        // Creates the work folder so the write below does not fail on a missing directory.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        AtomicBoolean done = new AtomicBoolean();
        ShareHelper.share(app, "w1", false, new ShareHelper.ShareCallback() {
            @Override public void onStart() {}
            @Override public void onSuccess() { done.set(true); }
            @Override public void onFailure() {}
        });
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so updateAndGet keeps the first
        // intent found across polls instead of losing it on a later call.
        assertTrue(await(() -> done.get() && started.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null));
        Intent intent = started.get();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(com.syrovio.paint.coloring.R.string.file_provider_authority), uri.getAuthority());
    }
}
