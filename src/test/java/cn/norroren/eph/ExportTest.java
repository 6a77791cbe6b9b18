/*
 * Exercises the storage channel's export methods: each test launches MainActivity, calls a method
 * with a map of arguments, then checks the returned path and reads back the MediaStore row for the
 * exported name. A success gives a path under an EPH subfolder of the public Pictures or Downloads
 * folder, with a finished row holding exactly the sent bytes. A failure gives a null success and
 * leaves no row.
 */
package cn.norroren.eph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import libcore.content.type.MimeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reply.ChannelReply;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // The device's MIME table gains the app's two types, as installing the app would register.
        MimeMap withAppTypes = MimeMap.getDefault().buildUpon()
                .addMimeMapping("application/x-labflow", List.of("labflow"))
                .addMimeMapping("application/x-boxfile", List.of("boxfile")).build();
        // This is set before launch, so every MIME lookup from the activity's start onwards
        // already knows the labflow and boxfile endings.
        MimeMap.setDefaultSupplier(() -> withAppTypes);
        activity = DartSide.launch(new Intent(Intent.ACTION_MAIN));
    }

    private ChannelReply export(String method, Map<String, Object> arguments) {
        return DartSide.call(activity, activity.storageChannelName, method, arguments);
    }

    /**
     * Expected absolute path; for example, Pictures and shot.png give the public Pictures folder
     * followed by EPH/shot.png.
     */
    private String publicPath(String folder, String fileName) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), "EPH/" + fileName).getAbsolutePath();
    }

    /** The bytes of the row named fileName, or null when there is no such row. */
    private byte[] written(Uri table, String fileName, String relativePath) throws Exception {
        // The query selects by display name only and reads the first match; columns 0 to 2 are the
        // file on disk, its relative folder and the pending flag.
        try (Cursor row = activity.getContentResolver().query(table, new String[]{"_data", "relative_path", "is_pending"},
                "_display_name=?", new String[]{fileName}, null)) {
            if (!row.moveToFirst()) {
                return null;
            }
            // The stored relative path can end in a slash, so one trailing slash is dropped before
            // comparing: Download/EPH/ compares as Download/EPH.
            assertEquals(relativePath, row.getString(1).replaceAll("/$", ""));
            // 0 means the write completed and the file was published; a row left pending fails
            // here.
            assertEquals(0, row.getInt(2));
            return Files.readAllBytes(new File(row.getString(0)).toPath());
        }
    }

    @Test
    public void downloadsPathIsThePublicDownloadFolder() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                export("getDownloadsPath", null).value);
    }

    @Test
    public void imageGoesToPicturesEph() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        ChannelReply reply = export("exportImageToPictures", Map.of("fileName", "shot.png", "bytes", png, "mimeType", "image/png"));

        assertEquals(publicPath(Environment.DIRECTORY_PICTURES, "shot.png"), reply.value);
        assertArrayEquals(png, written(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot.png", "Pictures/EPH"));
    }

    @Test
    public void labflowAndBoxfileTextGoToDownloadEph() throws Exception {
        String[][] exports = {{"exportLabflowToDownloads", "a.labflow"}, {"exportBoxfileToDownloads", "b.boxfile"}};
        for (String[] export : exports) {
            // The non-ASCII letters make the byte comparison check that text content is written as
            // UTF-8.
            String content = "{\"name\":\"Größe " + export[1] + "\"}";
            ChannelReply reply = export(export[0], Map.of("fileName", export[1], "content", content));

            assertEquals(publicPath(Environment.DIRECTORY_DOWNLOADS, export[1]), reply.value);
            assertArrayEquals(content.getBytes(StandardCharsets.UTF_8),
                    written(MediaStore.Downloads.EXTERNAL_CONTENT_URI, export[1], "Download/EPH"));
        }
    }

    @Test
    public void binaryGoesToDownloadEph() throws Exception {
        byte[] zip = {'P', 'K', 3, 4, 0};
        ChannelReply reply = export("exportBinaryToDownloads", Map.of("fileName", "c.zip", "bytes", zip, "mimeType", "application/zip"));

        assertEquals(publicPath(Environment.DIRECTORY_DOWNLOADS, "c.zip"), reply.value);
        assertArrayEquals(zip, written(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "c.zip", "Download/EPH"));
    }

    @Test
    public void badArgumentsAnswerNullAndWriteNothing() throws Exception {
        // Each call lacks something: a non-blank name, the bytes, the content, or a non-empty
        // name. All are expected to succeed with null, rather than give an error or report not
        // implemented.
        ChannelReply[] replies = {
                export("exportImageToPictures", Map.of("fileName", " ", "bytes", new byte[]{1}, "mimeType", "image/png")),
                export("exportBinaryToDownloads", Map.of("fileName", "d.zip", "mimeType", "application/zip")),
                export("exportLabflowToDownloads", Map.of("fileName", "e.labflow")),
                export("exportBoxfileToDownloads", Map.of("fileName", "", "content", "x")),
        };
        for (ChannelReply reply : replies) {
            assertNull(reply.value);
            assertNull(reply.errorCode);
            assertFalse(reply.notImplemented);
        }
        // written returns null when no row has the name, so these two lookups show that nothing
        // was created.
        assertNull(written(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "d.zip", "Download/EPH"));
        assertNull(written(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "e.labflow", "Download/EPH"));
    }
}
