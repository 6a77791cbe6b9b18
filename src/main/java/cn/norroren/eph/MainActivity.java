/*
 * Turns ACTION_VIEW intents for labflow or boxfile documents into a local file path and passes it
 * to the other side of the intent method channel. It also writes text exports into Downloads/EPH.
 * onCreate registers the method channels before it handles the launch intent, so the intent
 * channel field is set before any dispatch. onNewIntent runs the same handling for intents that
 * arrive later. The pending path fields keep the last path that was dispatched.
 */
package cn.norroren.eph;

import app.bridge.NativeCallHandler;

import base.BaseActivity;

import channel.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;

    public final String logTag = "EphExport";
    public final String intentChannelName = "cn.norroren.eph/intent";
    public final String storageChannelName = "cn.norroren.eph/storage";
    public final String analyticsPrivacyChannelName = "cn.norroren.eph/analytics_privacy";
    public final String debugBinderChannelName = "cn.norroren.eph/debug_binder";
    
    /**
     * Set in onCreate; handleViewIntent checks it for null before invoking, so a dispatch made
     * before that point is skipped but the pending path is still recorded.
     */
    public MethodChannel methodChannel;
    /**
     * Holds the most recent labflow path whether or not the invoke reached a handler; nothing here
     * clears it.
     */
    public String pendingLabflowPath;
    public String pendingBoxfilePath;

    /**
     * Writes output only when the installed app is flagged debuggable, so release builds log
     * nothing from this class.
     */
    public final void logDebug(String message) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(logTag, message);
        }
    }

    /**
     * Returns an absolute path on success or null on any failure; content is always encoded as
     * UTF-8.
     */
    public final String exportToDownloads(String fileName, String content, String mimeType) {
        try {
            logDebug("exportToDownloads start fileName=" + fileName + " chars=" + content.length() + " mimeType=" + mimeType);
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File exportFile = new File(downloadsDir, "EPH/" + fileName);
            // On the MediaStore branch this path is returned as computed here, not read back from
            // the provider.
            String displayPath = exportFile.getAbsolutePath();

            // On Android 10 and later the file goes through MediaStore with a relative path, so no
            // direct File access to Downloads is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/EPH");

                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // A failed insert or an unopenable stream ends the export with null, before
                // anything is written.
                if (uri == null) {
                    return null;
                }
                try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        return null;
                    }
                    outputStream.write(content.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                }
                logDebug("exportToDownloads MediaStore success uri=" + uri + " displayPath=" + displayPath);
                return displayPath;
            }

            File targetDir = new File(downloadsDir, "EPH");
            if (!targetDir.exists()) {
                // The mkdirs result is not checked; if the folder can't be made, the stream
                // constructor below throws and the catch returns null.
                targetDir.mkdirs();
            }
            File outputFile = new File(targetDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            logDebug("exportToDownloads file success path=" + outputFile.getAbsolutePath() + " size=" + outputFile.length());
            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            // Any exception, including I/O failures on either branch, becomes a null result, with
            // the stack trace logged only in debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.e(logTag, "exportToDownloads failed fileName=" + fileName, e);
            }
            return null;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        methodChannel = new MethodChannel(this, intentChannelName);
        // Each channel gets its own NativeCallHandler built with this activity and a distinct
        // integer; only the intent channel is kept in a field.
        methodChannel.setMethodCallHandler(new NativeCallHandler(this, 0));
        new MethodChannel(this, storageChannelName).setMethodCallHandler(new NativeCallHandler(this, 1));
        new MethodChannel(this, analyticsPrivacyChannelName).setMethodCallHandler(new NativeCallHandler(this, 2));
        // Runs after channel registration so a launch intent can be dispatched at once.
        handleViewIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one, not the launch intent.
        setIntent(intent);
        handleViewIntent(intent);
    }

    public final void handleViewIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Logger.log("MainActivity.handleViewIntent:beforeResolve");
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String intentType = intent.getType();
        // Compares the MIME type in lowercase, so "Application/X-Boxfile" matches; a null type
        // gives false.
        boolean isBoxfileType = "application/x-boxfile".equals(intentType != null ? intentType.toLowerCase(Locale.ROOT) : null);
        // Used only when the provider returns no display name for the content URI.
        String suggestedName = isBoxfileType ? "import.boxfile" : "import.labflow";
        String path = null;
        String scheme = uri.getScheme();
        if (scheme != null) {
            switch (scheme) {
                case "file":
                    // File URIs are used in place without copying; schemes other than file and
                    // content leave path null and the method returns.
                    path = uri.getPath();
                    break;
                case "content":
                    // Copy the shared content into the cache so it can be opened by path.
                    try {
                        String resolvedName = null;
                        // The cursor may be null or lack the column; either case falls back to the
                        // suggested name.
                        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null) {
                                int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                if (nameIndex >= 0 && cursor.moveToFirst()) {
                                    resolvedName = cursor.getString(nameIndex);
                                }
                            }
                        }
                        String targetName = (resolvedName != null ? resolvedName : suggestedName);
                        // getName() keeps only the last path segment, so "a/b.labflow" becomes
                        // "b.labflow" inside the cache dir; a later file with the same name
                        // overwrites the earlier copy.
                        File outputFile = new File(getCacheDir(), new File(targetName).getName());
                        boolean copied = false;
                        try (InputStream inputStream = getContentResolver().openInputStream(uri);
                             FileOutputStream outputStream = inputStream == null ? null : new FileOutputStream(outputFile)) {
                            if (inputStream != null && outputStream != null) {
                                ByteStreamsKt.copyTo(inputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                                copied = true;
                            }
                        }
                        if (copied) {
                            path = outputFile.getAbsolutePath();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
        if (path == null) {
            return;
        }
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        // A path counts as a boxfile by extension or by MIME type; everything else goes to
        // labflow. For example "/cache/Data.BOXFILE" lowercases to a name ending in ".boxfile".
        boolean isBoxfile = normalizedPath.endsWith(".boxfile") || isBoxfileType;
        if (isBoxfile) {
            pendingBoxfilePath = path;
            if (methodChannel != null) {
                // Sends a one-entry map {"path": path} with no result callback, so the reply is
                // ignored.
                methodChannel.invokeMethod("openBoxfile", MapsKt.mapOf(new Pair("path", path)), null);
            }
        } else {
            pendingLabflowPath = path;
            if (methodChannel != null) {
                methodChannel.invokeMethod("openLabflow", MapsKt.mapOf(new Pair("path", path)), null);
            }
        }
        Logger.log("MainActivity.handleViewIntent:afterDispatch");
    }
}
