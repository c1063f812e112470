/*
 * Exposes file operations to uni-app JavaScript through a UniModule whose methods run off the UI
 * thread and each reply through a UniJSCallback with a JSON object holding a boolean "success" and
 * usually a "message". saveFile copies a source file to a target path, creating missing parent
 * directories first. If directory creation or copying fails, it falls back to registering the
 * source file with the system media library through addToGallery. On Android 10 and later that
 * path inserts and copies into MediaStore, falling back to a row that points at the original file;
 * older versions send a media scanner broadcast. createDirectory, exists, checkPermission and
 * testDirectoryCreation only inspect or create paths and report what they find, and every error
 * reply goes through invokeError.
 */
package uni.dcloud.io.uniplugin_filesaver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The inherited mUniSDKInstance supplies the Android Context that the permission checks,
 * ContentResolver calls and broadcasts below all depend on.
 */
public class FileSaverModule extends UniModule {

    private static final String TAG = "FileSaverModule";

    /**
     * 保存文件到指定路径
     * @param options {sourcePath: "源文件路径", targetPath: "目标保存路径"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void saveFile(JSONObject options, UniJSCallback callback) {
        // Every error reply passes through invokeError, which calls callback.invoke, so the
        // callback must be non-null even when options is null.
        if (options == null) {
            invokeError(callback, "参数不能为空");
            return;
        }

        // getString yields null for a missing key, and TextUtils.isEmpty treats null and "" alike,
        // so both cases give the same error.
        String sourcePath = options.getString("sourcePath");
        String targetPath = options.getString("targetPath");

        if (TextUtils.isEmpty(sourcePath)) {
            invokeError(callback, "源文件路径不能为空");
            return;
        }

        if (TextUtils.isEmpty(targetPath)) {
            invokeError(callback, "目标路径不能为空");
            return;
        }

        try {
            // 检查源文件是否存在
            File sourceFile = new File(sourcePath);
            // exists() is also true for a directory, so a directory source passes here. Opening it
            // as a stream in copyFile then fails, which sends control to the gallery fallback
            // below.
            if (!sourceFile.exists()) {
                invokeError(callback, "源文件不存在: " + sourcePath);
                return;
            }

            // 确保目标目录存在
            File targetFile = new File(targetPath);
            // getParentFile is null for a bare relative name such as "a.txt", so no directory is
            // created and the copy resolves against the process working directory.
            File targetDir = targetFile.getParentFile();
            if (targetDir != null && !targetDir.exists()) {
                // A directory that already exists skips this block entirely; only a failed mkdirs
                // leads to the gallery attempt.
                if (!targetDir.mkdirs()) {
                    // 如果目录创建失败，尝试添加到相册
                    UniLogUtils.e(TAG, "无法创建保存目录，尝试添加到相册");
                    if (addToGallery(sourceFile)) {
                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        result.put("sourcePath", sourcePath);
                        // The file never reached targetPath, so the reply reports the source path
                        // instead. The "method" key set to "gallery" is what tells the caller this
                        // reply differs from a direct save, which has no such key.
                        result.put("targetPath", sourcePath); // 返回原文件路径
                        result.put("fileSize", sourceFile.length());
                        result.put("message", "无法保存到指定目录，已添加到相册");
                        result.put("method", "gallery");
                        callback.invoke(result);
                        return;
                    }
                    invokeError(callback, "无法创建保存目录且添加到相册失败");
                    return;
                }
            }

            // 复制文件
            boolean success = copyFile(sourceFile, targetFile);
            if (!success) {
                // 复制失败，尝试添加到相册作为备用方案
                UniLogUtils.e(TAG, "文件复制失败，尝试添加到相册");
                // This is the same fallback as the directory case, so the caller gets an identical
                // reply shape whether mkdirs or the copy failed.
                if (addToGallery(sourceFile)) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("sourcePath", sourcePath);
                    result.put("targetPath", sourcePath);
                    result.put("fileSize", sourceFile.length());
                    result.put("message", "无法保存到指定目录，已添加到相册");
                    result.put("method", "gallery");
                    callback.invoke(result);
                    return;
                }
                invokeError(callback, "文件复制失败且添加到相册失败");
                return;
            }

            // 返回成功结果
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("sourcePath", sourcePath);
            result.put("targetPath", targetPath);
            // The size is read from the target after the copy, so it reflects the bytes actually
            // written.
            result.put("fileSize", targetFile.length());
            result.put("message", "文件保存成功");
            callback.invoke(result);

        } catch (Exception e) {
            UniLogUtils.e(TAG, "保存文件时发生错误: " + e.getMessage());
            invokeError(callback, "保存文件时发生错误: " + e.getMessage());
        }
    }

    /**
     * 创建目录
     * @param options {dirPath: "目录路径"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void createDirectory(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            invokeError(callback, "参数不能为空");
            return;
        }

        String dirPath = options.getString("dirPath");

        if (TextUtils.isEmpty(dirPath)) {
            invokeError(callback, "目录路径不能为空");
            return;
        }

        try {
            File dir = new File(dirPath);
            
            // An existing path is answered without touching disk: a directory gives success with
            // existed true, while a regular file gives an error.
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("dirPath", dirPath);
                    result.put("existed", true);
                    result.put("message", "目录已存在");
                    callback.invoke(result);
                } else {
                    invokeError(callback, "路径已存在但不是目录: " + dirPath);
                }
                return;
            }

            // 创建目录
            boolean created = dir.mkdirs();
            if (!created) {
                invokeError(callback, "目录创建失败: " + dirPath);
                return;
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("dirPath", dirPath);
            result.put("existed", false);
            result.put("message", "目录创建成功");
            callback.invoke(result);

        } catch (Exception e) {
            UniLogUtils.e(TAG, "创建目录时发生错误: " + e.getMessage());
            invokeError(callback, "创建目录时发生错误: " + e.getMessage());
        }
    }

    /**
     * 检查文件或目录是否存在
     * @param options {path: "路径"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void exists(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            invokeError(callback, "参数不能为空");
            return;
        }

        String path = options.getString("path");

        if (TextUtils.isEmpty(path)) {
            invokeError(callback, "路径不能为空");
            return;
        }

        try {
            File file = new File(path);
            // For a missing path all three flags are false, and size and lastModified
            // (milliseconds since the epoch) are added only when the path exists.
            boolean exists = file.exists();
            boolean isFile = file.isFile();
            boolean isDirectory = file.isDirectory();

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("path", path);
            result.put("exists", exists);
            result.put("isFile", isFile);
            result.put("isDirectory", isDirectory);

            if (exists) {
                result.put("size", file.length());
                result.put("lastModified", file.lastModified());
            }

            callback.invoke(result);

        } catch (Exception e) {
            UniLogUtils.e(TAG, "检查路径时发生错误: " + e.getMessage());
            invokeError(callback, "检查路径时发生错误: " + e.getMessage());
        }
    }

    /**
     * 复制文件
     */
    private boolean copyFile(File sourceFile, File targetFile) {
        // The streams are declared outside the try so the finally block can close whichever of
        // them was opened.
        InputStream in = null;
        OutputStream out = null;
        
        try {
            // 目标就是源文件时已无需复制，打开输出会把它清空
            if (sourceFile.getCanonicalFile().equals(targetFile.getCanonicalFile())) {
                return true;
            }
            in = new FileInputStream(sourceFile);
            // FileOutputStream creates the target or truncates an existing one, so a save
            // overwrites whatever was at targetPath.
            out = new FileOutputStream(targetFile);
            
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of stream. It cannot return 0 here because the buffer is
            // non-empty, so the loop ends only at end of file.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            
            return true;
        } catch (Exception e) {
            UniLogUtils.e(TAG, "复制文件失败: " + e.getMessage());
            // 不留下写了一半的目标文件
            if (out != null) {
                targetFile.delete();
            }
            return false;
        } finally {
            // The boolean result is already decided, so close failures are only printed and never
            // change what the caller gets back.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查存储权限和状态
     * @param options 参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void checkPermission(JSONObject options, UniJSCallback callback) {
        try {
            // 检查存储权限
            boolean hasWritePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    mUniSDKInstance.getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED;

            boolean hasReadPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    mUniSDKInstance.getContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED;

            // 检查外部存储是否可用
            boolean isStorageAvailable = Environment.MEDIA_MOUNTED
                    .equals(Environment.getExternalStorageState());

            // 检查 Android 11+ 的特殊权限
            boolean hasManageExternalStorage = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // isExternalStorageManager is called reflectively on Android 11 and later. Any
                    // failure leaves hasManagePermission false instead of failing the whole check.
                    java.lang.reflect.Method m = Environment.class
                            .getMethod("isExternalStorageManager");
                    hasManageExternalStorage = (Boolean) m.invoke(null);
                } catch (Exception e) {
                    // 忽略异常
                }
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("hasWritePermission", hasWritePermission);
            result.put("hasReadPermission", hasReadPermission);
            result.put("hasManagePermission", hasManageExternalStorage);
            result.put("isStorageAvailable", isStorageAvailable);
            // The SDK level is returned so the caller can tell which permission flags apply on
            // this device.
            result.put("sdkVersion", Build.VERSION.SDK_INT);
            result.put("message", "权限检查完成");

            callback.invoke(result);
        } catch (Exception e) {
            UniLogUtils.e(TAG, "检查权限时发生错误: " + e.getMessage());
            invokeError(callback, "检查权限时发生错误: " + e.getMessage());
        }
    }

    /**
     * 测试目录创建并返回诊断信息
     * @param options {dirPath: "目录路径"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void testDirectoryCreation(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            invokeError(callback, "参数不能为空");
            return;
        }

        String dirPath = options.getString("dirPath");

        if (TextUtils.isEmpty(dirPath)) {
            invokeError(callback, "目录路径不能为空");
            return;
        }

        try {
            // The path is inspected before any creation is attempted, so exists, canWrite and
            // similar keys describe the state as it was on entry.
            File dir = new File(dirPath);
            JSONObject details = new JSONObject();

            details.put("success", true);
            details.put("dirPath", dirPath);
            details.put("absolutePath", dir.getAbsolutePath());
            details.put("exists", dir.exists());
            details.put("isDirectory", dir.isDirectory());
            details.put("canRead", dir.canRead());
            details.put("canWrite", dir.canWrite());

            // 获取SDK版本和设备信息
            details.put("sdkVersion", Build.VERSION.SDK_INT);
            details.put("androidVersion", Build.VERSION.RELEASE);
            details.put("manufacturer", Build.MANUFACTURER);
            details.put("model", Build.MODEL);

            // 检查父目录
            File parent = dir.getParentFile();
            // For a single-segment relative path there is no parent, and the three parent keys are
            // then absent from the reply.
            if (parent != null) {
                details.put("parentExists", parent.exists());
                details.put("parentCanWrite", parent.canWrite());
                details.put("parentPath", parent.getAbsolutePath());
            }

            // 尝试创建目录
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                details.put("createAttempted", true);
                details.put("createSuccess", created);

                // The after-create checks run only on success; a failed mkdirs gives no detail
                // beyond its false return value.
                if (created) {
                    details.put("existsAfterCreate", dir.exists());
                    details.put("canWriteAfterCreate", dir.canWrite());
                } else {
                    details.put("failureReason", "mkdirs() 返回 false");
                }
            } else {
                details.put("createAttempted", false);
                details.put("alreadyExists", true);
            }

            callback.invoke(details);

        } catch (Exception e) {
            UniLogUtils.e(TAG, "测试目录创建时发生错误: " + e.getMessage());
            e.printStackTrace();
            invokeError(callback, "测试目录创建时发生错误: " + e.getMessage());
        }
    }

    /**
     * 添加文件到系统相册
     * @param file 文件对象
     * @return 是否成功
     */
    private boolean addToGallery(File file) {
        try {
            String filePath = file.getAbsolutePath();
            String fileName = file.getName();
            
            UniLogUtils.d(TAG, "尝试添加文件到相册: " + filePath);
            
            // 获取文件的 MIME 类型
            String mimeType = getMimeType(fileName);
            
            // VERSION_CODES.Q is API 29, the level from which IS_PENDING and the Downloads
            // collection used below exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 通过 MediaStore 复制文件
                boolean success = addToGalleryMediaStore(file, mimeType);
                if (!success) {
                    // 如果 MediaStore 失败，尝试原地扫描
                    UniLogUtils.d(TAG, "MediaStore 复制失败，尝试原地扫描");
                    // Only when the copy into MediaStore fails does the file get registered at its
                    // current location instead.
                    return scanFileInPlace(file, mimeType);
                }
                return true;
            } else {
                // Android 9 及以下使用广播通知
                return addToGalleryLegacy(file, mimeType);
            }
        } catch (Exception e) {
            UniLogUtils.e(TAG, "添加到相册失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 原地扫描文件（Android 10+ 的备用方案）
     */
    private boolean scanFileInPlace(File file, String mimeType) {
        try {
            ContentResolver contentResolver = mUniSDKInstance.getContext().getContentResolver();
            
            Uri collectionUri;
            // The collection is chosen by MIME prefix. For example "video/mp4" goes to Video,
            // while "application/octet-stream" goes to the generic external Files collection.
            if (mimeType.startsWith("image/")) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType.startsWith("video/")) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType.startsWith("audio/")) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                collectionUri = MediaStore.Files.getContentUri("external");
            }
            
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.MediaColumns.SIZE, file.length());
            // 直接使用文件路径
            contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            
            // A null Uri from insert, like any exception caught below, makes this method return
            // false.
            Uri uri = contentResolver.insert(collectionUri, contentValues);
            if (uri != null) {
                UniLogUtils.d(TAG, "文件已原地添加到相册: " + file.getAbsolutePath());
                return true;
            }
            
            UniLogUtils.e(TAG, "原地扫描失败");
            return false;
        } catch (Exception e) {
            UniLogUtils.e(TAG, "原地扫描失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Android 10+ 使用 MediaStore 复制文件到系统媒体库
     */
    private boolean addToGalleryMediaStore(File file, String mimeType) {
        try {
            ContentResolver contentResolver = mUniSDKInstance.getContext().getContentResolver();
            Uri collectionUri;
            String relativePath;
            
            // 根据文件类型选择合适的 MediaStore URI 和目录
            if (mimeType.startsWith("image/")) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_PICTURES;
            } else if (mimeType.startsWith("video/")) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_MOVIES;
            } else if (mimeType.startsWith("audio/")) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_MUSIC;
            } else {
                // Anything that is not image, video or audio goes to the Downloads collection. The
                // relativePath values appear only in the log messages of this method.
                collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_DOWNLOADS;
            }
            
            UniLogUtils.d(TAG, "使用 MediaStore 保存到系统目录: " + relativePath);
            
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.MediaColumns.SIZE, file.length());
            // IS_PENDING set to 1 keeps the new item hidden from other apps until it is cleared
            // after the copy.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            
            Uri uri = contentResolver.insert(collectionUri, contentValues);
            if (uri == null) {
                UniLogUtils.e(TAG, "MediaStore 插入失败");
                return false;
            }
            
            // 复制文件内容
            InputStream in = null;
            OutputStream out = null;
            try {
                out = contentResolver.openOutputStream(uri);
                if (out == null) {
                    // If no output stream can be opened, the just-inserted empty row is removed
                    // before returning false.
                    contentResolver.delete(uri, null, null);
                    return false;
                }
                
                in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();
            } catch (Exception e) {
                // 不留下待定的媒体记录
                contentResolver.delete(uri, null, null);
                throw e;
            } finally {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            
            // 标记为完成
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(uri, contentValues, null, null);
            
            UniLogUtils.d(TAG, "文件已通过 MediaStore 保存到系统 " + relativePath + " 目录: " + uri);
            return true;
        } catch (Exception e) {
            UniLogUtils.e(TAG, "MediaStore 保存失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Android 9及以下使用广播通知
     */
    private boolean addToGalleryLegacy(File file, String mimeType) {
        try {
            // 通过媒体扫描广播
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            mUniSDKInstance.getContext().sendBroadcast(intent);
            
            UniLogUtils.d(TAG, "已发送媒体扫描广播: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            UniLogUtils.e(TAG, "发送媒体扫描广播失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据文件名获取 MIME 类型
     */
    private String getMimeType(String fileName) {
        String extension = "";
        // With i > 0 required, a name starting with a dot such as ".png" has no extension.
        // "photo.JPG" becomes "jpg" and maps to image/jpeg, while "backup.tar.gz" becomes "gz".
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i + 1).toLowerCase();
        }
        
        // 图片类型
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return "image/jpeg";
        } else if (extension.equals("png")) {
            return "image/png";
        } else if (extension.equals("gif")) {
            return "image/gif";
        } else if (extension.equals("webp")) {
            return "image/webp";
        }
        // 视频类型
        else if (extension.equals("mp4")) {
            return "video/mp4";
        } else if (extension.equals("avi")) {
            return "video/x-msvideo";
        } else if (extension.equals("mov")) {
            return "video/quicktime";
        } else if (extension.equals("mkv")) {
            return "video/x-matroska";
        }
        // 音频类型
        else if (extension.equals("mp3")) {
            return "audio/mpeg";
        } else if (extension.equals("aac")) {
            return "audio/aac";
        } else if (extension.equals("wav")) {
            return "audio/wav";
        } else if (extension.equals("m4a")) {
            return "audio/mp4";
        }
        
        // 默认类型
        return "application/octet-stream";
    }

    /**
     * 返回错误信息
     */
    private void invokeError(UniJSCallback callback, String message) {
        // Error replies carry only success false and a message, with none of the path or size keys
        // that success replies include.
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("message", message);
        callback.invoke(error);
    }
}
