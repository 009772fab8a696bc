package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    @Test
    public void sharesTheWorkImageThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(FileUtils.getWorkPath(app, "w1"));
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
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(com.syrovio.paint.coloring.R.string.file_provider_authority), uri.getAuthority());
    }
}
