/*
 * Asks Android to add a newly written file to the media library in two ways for the same path:
 * through MediaScannerConnection, whose callback only logs, and through a scan-file broadcast. A
 * null context or path returns silently, and a missing file logs a warning. Exceptions from either
 * request are logged, not thrown.
 */
package uni.dcloud.io.uniplugin_mediatools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;

/**
 * 媒体扫描器工具类
 * 用于通知Android系统媒体库有新文件生成
 */
public class MediaScanner {
    private static final String TAG = "MediaScanner";
    
    /**
     * 扫描媒体文件，将其添加到Android媒体库
     * @param context Android上下文
     * @param filePath 文件路径
     */
    public static void scanFile(Context context, String filePath) {
        if (context == null || filePath == null) {
            return;
        }
        
        File file = new File(filePath);
        if (!file.exists()) {
            UniLogUtils.w(TAG, "文件不存在，无法扫描: " + filePath);
            return;
        }
        
        try {
            // 方法1：使用MediaScannerConnection
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, 
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Runs once the scan finishes, possibly after scanFile has returned.
                        UniLogUtils.d(TAG, "媒体扫描完成: " + path);
                    }
                });
            
            // 方法2：使用广播
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(scanIntent);
            
            UniLogUtils.d(TAG, "已触发媒体扫描: " + filePath);
            
        } catch (Exception e) {
            UniLogUtils.e(TAG, "媒体扫描失败: " + e.getMessage());
        }
    }
}
