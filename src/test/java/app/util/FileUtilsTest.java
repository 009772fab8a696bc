/*
 * Unpacks page archives into a work folder with FileUtils.unzipFile. One test checks that both
 * top-level and nested entries land with their text intact. The other checks that an entry whose
 * path leaves the folder is refused with a SecurityException and is not written outside it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a zip in the cache folder from alternating names and texts, storing each text as
     * UTF-8. An odd number of arguments runs past the array end.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = File.createTempFile("page", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void pageZipUnpacksIntoItsWorkFolder() throws IOException {
        // an archive need not list the folder of a nested file
        File zip = zip("page.png", "P", "map.png", "M", "color_number_conf.json", "{\"list\":[]}", "thumbs/small.png", "S");
        String folder = FileUtils.getWorkFolder(context, "p1");
        FileUtils.unzipFile(zip.getPath(), folder);
        // All three page files must be present for the folder to hold a complete page.
        assertTrue(FileUtils.allFilesExist(new File(folder), new String[]{"page.png", "map.png", "color_number_conf.json"}));
        assertEquals("{\"list\":[]}", FileUtils.readFileText(new File(folder, "color_number_conf.json")));
        assertEquals("S", FileUtils.readFileText(new File(folder, "thumbs/small.png")));
    }

    @Test
    public void entryOutsideTheFolderIsRefused() throws IOException {
        // The entry name "../escaped.png" resolves to the work folder's parent.
        File zip = zip("../escaped.png", "X");
        String folder = FileUtils.getWorkFolder(context, "p2");
        try {
            FileUtils.unzipFile(zip.getPath(), folder);
            // fail throws an AssertionError, which the catch below does not take, so an archive
            // that is not refused still fails the test.
            fail("an entry outside the folder must be refused");
        } catch (SecurityException expected) {
            // The refusal comes before any bytes reach the parent folder.
            assertFalse(new File(new File(folder).getParentFile(), "escaped.png").exists());
        }
    }
}
