/*
 * Answers method-channel calls in one of three roles chosen by handlerKind. It hands back file
 * paths the activity stored at launch, writes exported images, text and binary data into public
 * Pictures or Downloads storage, and records privacy consent. Each call reads its arguments from
 * an optional map. Missing or mistyped arguments become a null success or an invalid_args error
 * rather than an exception. Exports branch on API level: Android 10 and later go through
 * MediaStore inserts, and older releases write files directly. Consent calls save to shared
 * preferences before notifying ConsentSetter.
 */
package app.bridge;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import channel.ChannelCall;
import channel.ChannelCallHandler;
import channel.ChannelResult;

import cn.norroren.eph.MainActivity;
import cn.norroren.eph.MainApplication;

import analytics.ConsentSetter;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import util.Logger;

/**
 * Bridge handler whose behaviour is fixed at construction by handlerKind. All three roles share
 * this one onMethodCall and answer through the same result object.
 */
public final class NativeCallHandler implements ChannelCallHandler {
    /**
     * The activity supplies the pending launch paths, the content resolver, the text export
     * helper, logging and the application object, and it is kept for the handler's whole life.
     */
    public final MainActivity activity;
    // 0: initial launch files, 1: exports, anything else: privacy consent
    public final int handlerKind;

    /**
     * The kind is not validated here, so any value other than 0 or 1 selects the consent role.
     */
    public NativeCallHandler(MainActivity mainActivity, int kind) {
        this.handlerKind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, ChannelResult result) {
        MainActivity mainActivity = this.activity;
        // Each role dispatches on call.method, and a method name the role does not know gets a
        // notImplemented reply.
        switch (handlerKind) {
            case 0:
                String methodName = call.method;
                if (Objects.equals(methodName, "getInitialLabflow")) {
                    // Replies with whatever path the activity stored, which is null if none was
                    // stored.
                    result.success(mainActivity.pendingLabflowPath);
                    break;
                } else if (Objects.equals(methodName, "getInitialBoxfile")) {
                    result.success(mainActivity.pendingBoxfilePath);
                    break;
                } else {
                    result.notImplemented();
                    break;
                }
            case 1:
                String imagePath = null;
                Object callArguments = call.arguments;
                // Arguments that are not a map, including null, leave argumentMap null. Every
                // lookup below then yields null, and the export falls into its null-reply guard.
                Map argumentMap = callArguments instanceof Map ? (Map) callArguments : null;
                String exportMethod = call.method;
                // A switch on a null String throws NullPointerException, so a missing method name
                // is answered before the switch.
                if (exportMethod == null) {
                    result.notImplemented();
                    break;
                } else {
                    switch (exportMethod) {
                        case "getDownloadsPath":
                            // Returns the public Downloads directory as a string without creating
                            // or checking it.
                            result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                            break;
                        case "exportImageToPictures":
                            Object imageFileNameValue = argumentMap != null ? argumentMap.get("fileName") : null;
                            String imageFileName = imageFileNameValue instanceof String ? (String) imageFileNameValue : null;
                            Object imageBytesValue = argumentMap != null ? argumentMap.get("bytes") : null;
                            byte[] imageBytes = imageBytesValue instanceof byte[] ? (byte[]) imageBytesValue : null;
                            Object imageMimeTypeValue = argumentMap != null ? argumentMap.get("mimeType") : null;
                            String imageMimeType = imageMimeTypeValue instanceof String ? (String) imageMimeTypeValue : null;
                            // A blank name or MIME type, missing bytes, or a bytes value of
                            // another type all get success(null), the same reply as a failed
                            // write. An empty byte array passes this check.
                            if (imageFileName == null || StringsKt.isBlank(imageFileName) || imageBytes == null || imageMimeType == null || StringsKt.isBlank(imageMimeType)) {
                                result.success(null);
                                return;
                            }
                            try {
                                File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                // The reported path is built from the public Pictures directory,
                                // the fixed subfolder and the given name. On the MediaStore branch
                                // it is not read back from the resolver.
                                String absolutePath = new File(picturesDirectory, "EPH/" + imageFileName).getAbsolutePath();
                                // From API 29 on, the image is added through MediaStore under a
                                // relative path. Below that, the bytes go straight into the
                                // directory.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("_display_name", imageFileName);
                                    contentValues.put("mime_type", imageMimeType);
                                    contentValues.put("relative_path", "Pictures/EPH");
                                    // hidden from other apps until the bytes are written
                                    contentValues.put("is_pending", 1);
                                    // insert returns null when the row cannot be created. In that
                                    // case nothing is written and the reply stays null.
                                    Uri imageUri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                    if (imageUri != null) {
                                        OutputStream imageStream = mainActivity.getContentResolver().openOutputStream(imageUri);
                                        if (imageStream != null) {
                                            try {
                                                imageStream.write(imageBytes);
                                                imageStream.flush();
                                            } catch (Throwable th) {
                                                // closeFinally closes the stream but keeps the write
                                                // failure as the thrown exception. An Exception is
                                                // then swallowed by the outer catch, so the reply is
                                                // null.
                                                CloseableKt.closeFinally(imageStream, th);
                                                throw th;
                                            }
                                            imageStream.close();
                                            // Clearing first makes the update change only the
                                            // pending flag, which makes the finished item visible.
                                            contentValues.clear();
                                            contentValues.put("is_pending", 0);
                                            mainActivity.getContentResolver().update(imageUri, contentValues, null, null);
                                            // The path is set only after the item is published, so
                                            // a failure at any earlier step replies null.
                                            imagePath = absolutePath;
                                        }
                                    }
                                } else {
                                    File imageFolder = new File(picturesDirectory, "EPH");
                                    if (!imageFolder.exists()) {
                                        // The result of mkdirs is ignored. If the folder still
                                        // does not exist, the write below throws and the reply is
                                        // null.
                                        imageFolder.mkdirs();
                                    }
                                    File imageFile = new File(imageFolder, imageFileName);
                                    // Replaces any existing file of the same name.
                                    FilesKt.writeBytes(imageFile, imageBytes);
                                    // Asks the media scanner to index the new file so that media
                                    // apps can list it.
                                    mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
                                    imagePath = imageFile.getAbsolutePath();
                                }
                            } catch (Exception e) {
                                // a failed export is reported as null
                            }
                            // Replies success with the path, or with null when a step returned
                            // null or an Exception was caught.
                            result.success(imagePath);
                            break;
                        case "exportLabflowToDownloads":
                            Object labflowFileNameValue = argumentMap != null ? argumentMap.get("fileName") : null;
                            String labflowFileName = labflowFileNameValue instanceof String ? (String) labflowFileNameValue : null;
                            Object labflowContentValue = argumentMap != null ? argumentMap.get("content") : null;
                            String labflowContent = labflowContentValue instanceof String ? (String) labflowContentValue : null;
                            // Content is only checked for null, so an empty string is still
                            // exported.
                            if (labflowFileName == null || StringsKt.isBlank(labflowFileName) || labflowContent == null) {
                                result.success(null);
                                return;
                            } else {
                                // Delegates the text write to the activity with the labflow MIME
                                // type and replies with whatever the activity returns.
                                result.success(mainActivity.exportToDownloads(labflowFileName, labflowContent, "application/x-labflow"));
                                break;
                            }
                        case "exportBinaryToDownloads":
                            Object binaryFileNameValue = argumentMap != null ? argumentMap.get("fileName") : null;
                            String binaryFileName = binaryFileNameValue instanceof String ? (String) binaryFileNameValue : null;
                            Object binaryBytesValue = argumentMap != null ? argumentMap.get("bytes") : null;
                            byte[] binaryBytes = binaryBytesValue instanceof byte[] ? (byte[]) binaryBytesValue : null;
                            Object binaryMimeTypeValue = argumentMap != null ? argumentMap.get("mimeType") : null;
                            String binaryMimeType = binaryMimeTypeValue instanceof String ? (String) binaryMimeTypeValue : null;
                            if (binaryFileName == null || StringsKt.isBlank(binaryFileName) || binaryBytes == null || binaryMimeType == null || StringsKt.isBlank(binaryMimeType)) {
                                result.success(null);
                                return;
                            }
                            String binaryPath = null;
                            try {
                                // Logs the name, byte count and MIME type before any I/O.
                                mainActivity.logDebug("exportBinaryToDownloads start fileName=" + binaryFileName + " bytes=" + binaryBytes.length + " mimeType=" + binaryMimeType);
                                File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                String displayPath = new File(downloadsDirectory, "EPH/" + binaryFileName).getAbsolutePath();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ContentValues binaryValues = new ContentValues();
                                    binaryValues.put("_display_name", binaryFileName);
                                    binaryValues.put("mime_type", binaryMimeType);
                                    // Unlike the image branch, the row is inserted without a
                                    // pending flag and is not updated after writing.
                                    binaryValues.put("relative_path", "Download/EPH");
                                    // A null URI or a null stream leaves binaryPath null, so the
                                    // reply is null and no failure is logged.
                                    Uri binaryUri = mainActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, binaryValues);
                                    if (binaryUri != null) {
                                        OutputStream binaryStream = mainActivity.getContentResolver().openOutputStream(binaryUri);
                                        if (binaryStream != null) {
                                            try {
                                                binaryStream.write(binaryBytes);
                                                binaryStream.flush();
                                            } catch (Throwable th) {
                                                CloseableKt.closeFinally(binaryStream, th);
                                                throw th;
                                            }
                                            binaryStream.close();
                                            mainActivity.logDebug("exportBinaryToDownloads MediaStore success uri=" + binaryUri + " displayPath=" + displayPath);
                                            binaryPath = displayPath;
                                        }
                                    }
                                } else {
                                    File binaryFolder = new File(downloadsDirectory, "EPH");
                                    if (!binaryFolder.exists()) {
                                        binaryFolder.mkdirs();
                                    }
                                    File binaryFile = new File(binaryFolder, binaryFileName);
                                    FilesKt.writeBytes(binaryFile, binaryBytes);
                                    // The size logged is the length read back from the written
                                    // file.
                                    mainActivity.logDebug("exportBinaryToDownloads file success path=" + binaryFile.getAbsolutePath() + " size=" + binaryFile.length());
                                    binaryPath = binaryFile.getAbsolutePath();
                                }
                            } catch (Exception e) {
                                String failureMessage = "exportBinaryToDownloads failed fileName=" + binaryFileName;
                                // only debuggable builds log the failure
                                if ((mainActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                                    Log.e(mainActivity.logTag, failureMessage, e);
                                }
                            }
                            // Replies with the display path, the file path, or null after any
                            // failure.
                            result.success(binaryPath);
                            break;
                        case "exportBoxfileToDownloads":
                            Object boxfileFileNameValue = argumentMap != null ? argumentMap.get("fileName") : null;
                            String boxfileFileName = boxfileFileNameValue instanceof String ? (String) boxfileFileNameValue : null;
                            Object boxfileContentValue = argumentMap != null ? argumentMap.get("content") : null;
                            String boxfileContent = boxfileContentValue instanceof String ? (String) boxfileContentValue : null;
                            // The checks match the labflow branch, and only the MIME type passed
                            // to the activity differs.
                            if (boxfileFileName == null || StringsKt.isBlank(boxfileFileName) || boxfileContent == null) {
                                result.success(null);
                                return;
                            } else {
                                result.success(mainActivity.exportToDownloads(boxfileFileName, boxfileContent, "application/x-boxfile"));
                                break;
                            }
                        default:
                            result.notImplemented();
                            break;
                    }
                    // Every inner case has already replied, so the handler returns here.
                    return;
                }
            default:
                Object privacyArguments = call.arguments;
                // As with exports, arguments that are not a map turn into null lookups, which the
                // consent methods report as invalid_args.
                Map privacyMap = privacyArguments instanceof Map ? (Map) privacyArguments : null;
                Application application = mainActivity.getApplication();
                // When the activity's application is not a MainApplication, the call fails with
                // missing_application before the method name is checked. Unknown methods then get
                // this error instead of notImplemented.
                MainApplication mainApplication = application instanceof MainApplication ? (MainApplication) application : null;
                if (mainApplication == null) {
                    result.error("missing_application", "MainApplication is unavailable.", null);
                    break;
                } else if (Objects.equals(call.method, "submitPrivacyGrantResult")) {
                    Object grantedValue = privacyMap != null ? privacyMap.get("granted") : null;
                    // A granted value of any non-Boolean type, such as the string "true", is
                    // rejected.
                    Boolean granted = grantedValue instanceof Boolean ? (Boolean) grantedValue : null;
                    Object versionValue = privacyMap != null ? privacyMap.get("version") : null;
                    Number versionNumber = versionValue instanceof Number ? (Number) versionValue : null;
                    // Any Number is accepted and truncated by intValue: 2.9 becomes 2, and a long
                    // outside int range wraps.
                    Integer version = versionNumber != null ? Integer.valueOf(versionNumber.intValue()) : null;
                    if (granted == null || version == null) {
                        result.error("invalid_args", "Expected granted:boolean and version:int.", null);
                        return;
                    }
                    boolean isGranted = granted.booleanValue();
                    int versionCode = version.intValue();
                    Logger.log("MainApplication.submitPrivacyGrantResult:before granted=" + isGranted + " version=" + versionCode);
                    // MODE_PRIVATE keeps the file private to the app. apply() writes asynchronously, so
                    // the values may not be on disk yet when the reply is sent.
                    SharedPreferences sharedPreferences = mainApplication.getSharedPreferences("umeng_privacy", Context.MODE_PRIVATE);
                    // All three keys are written in one edit, and consent_recorded is set even
                    // when consent is refused.
                    sharedPreferences.edit().putBoolean("consent_recorded", true).putBoolean("consent_granted", isGranted).putInt("consent_version", versionCode).apply();
                    // ConsentSetter is told the decision after the preferences edit is queued.
                    ConsentSetter.submitGrantResult(mainApplication.getApplicationContext(), isGranted);
                    if (isGranted) {
                        // The application's pre-initialisation runs only on a grant. A refusal
                        // stores the choice and stops there.
                        mainApplication.preInitUmeng();
                    }
                    Logger.log("MainApplication.submitPrivacyGrantResult:after granted=" + isGranted + " version=" + versionCode);
                    result.success(null);
                    break;
                } else if (Objects.equals(call.method, "ensurePrivacyConsentGranted")) {
                    Object requiredVersionValue = privacyMap != null ? privacyMap.get("version") : null;
                    Number requiredVersionNumber = requiredVersionValue instanceof Number ? (Number) requiredVersionValue : null;
                    // Only the version is read, and any granted entry in the map is ignored.
                    Integer requiredVersion = requiredVersionNumber != null ? Integer.valueOf(requiredVersionNumber.intValue()) : null;
                    if (requiredVersion == null) {
                        result.error("invalid_args", "Expected version:int.", null);
                        return;
                    }
                    int requiredVersionCode = requiredVersion.intValue();
                    Logger.log("MainApplication.ensurePrivacyConsentGranted:before version=" + requiredVersionCode);
                    SharedPreferences consentPreferences = mainApplication.getSharedPreferences("umeng_privacy", Context.MODE_PRIVATE);
                    // Consent is stored as granted for the requested version without reading what
                    // was stored before, and a later submit with false overwrites it.
                    consentPreferences.edit().putBoolean("consent_recorded", true).putBoolean("consent_granted", true).putInt("consent_version", requiredVersionCode).apply();
                    ConsentSetter.submitGrantResult(mainApplication.getApplicationContext(), true);
                    // Unlike submitPrivacyGrantResult, this path always runs the
                    // pre-initialisation.
                    mainApplication.preInitUmeng();
                    Logger.log("MainApplication.ensurePrivacyConsentGranted:after version=" + requiredVersionCode);
                    result.success(null);
                    break;
                } else {
                    result.notImplemented();
                    break;
                }
        }
    }
}
