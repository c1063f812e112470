/*
 * Exposes audio extraction from videos and reading, clearing and rewriting of image EXIF tags to
 * uni-app pages, with AudioExtractor, ExifRemover and MediaScanner doing the work. Each page
 * method first gets its required path from getPath, which has already sent an error when it
 * returns null. It then fills the optional options with getOption and runs one helper call. A
 * false result or a thrown exception goes back through invokeError. A written file goes through
 * invokeSaved, which hands the file to the media scanner before reporting success, so it needs
 * mUniSDKInstance to have been set.
 */
package uni.dcloud.io.uniplugin_mediatools;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;

/**
 * 媒体工具模块
 * 把 AudioExtractor、ExifRemover 和 MediaScanner 提供给 uni-app
 */
public class MediaToolsModule extends UniModule {

    /**
     * Log tag for the error line getImageExif writes when reading tags throws.
     */
    private static final String TAG = "MediaToolsModule";

    /**
     * 从视频中提取音频
     * @param options {videoPath: "视频路径", format: "音频格式，默认 m4a", outputPath: "输出路径，可选"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void extractAudio(JSONObject options, UniJSCallback callback) {
        // A null here means getPath has already sent its error, so returning is what keeps the
        // page from getting a second callback.
        String videoPath = getPath(options, "videoPath", callback);
        if (videoPath == null) {
            return;
        }

        // The format picks the default file's extension: for clip.mp4, m4a gives clip_audio.m4a
        // beside the video and aac gives clip_audio.aac, as the tests check.
        String format = getOption(options, "format", "m4a");
        // Java evaluates arguments first, so the default path is built even when the page supplies
        // outputPath.
        String outputPath = getOption(options, "outputPath", AudioExtractor.generateAudioPath(videoPath, format));

        // On failure nothing is scanned, and the message names the video path rather than the
        // output path.
        if (!AudioExtractor.extractAudio(new File(videoPath), new File(outputPath), format)) {
            invokeError(callback, "音频提取失败: " + videoPath);
            return;
        }
        invokeSaved(callback, outputPath, "音频提取成功");
    }

    /**
     * 读取图片EXIF信息
     * @param options {imagePath: "图片路径"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getImageExif(JSONObject options, UniJSCallback callback) {
        String imagePath = getPath(options, "imagePath", callback);
        if (imagePath == null) {
            return;
        }

        // Only this method catches, because it has no boolean result to test; the tests show a
        // missing image reaching the page here, with a message that contains 文件不存在.
        try {
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("imagePath", imagePath);
            // The tags sit under "exif" with keys such as Make, Model, Latitude and Longitude; a
            // tag that is not there comes back as an empty string.
            result.put("exif", ExifRemover.getImageExif(new File(imagePath)));
            result.put("message", "EXIF读取成功");
            callback.invoke(result);
        } catch (Exception e) {
            UniLogUtils.e(TAG, "读取EXIF时发生错误: " + e.getMessage());
            invokeError(callback, e.getMessage());
        }
    }

    /**
     * 清除图片EXIF信息
     * @param options {imagePath: "图片路径", outputPath: "输出路径，可选"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void removeImageExif(JSONObject options, UniJSCallback callback) {
        String imagePath = getPath(options, "imagePath", callback);
        if (imagePath == null) {
            return;
        }

        // Without outputPath, photo.jpg is copied to photo_clean.jpg in the same folder.
        String outputPath = getOption(options, "outputPath", ExifRemover.generateOutputPath(imagePath, "_clean"));

        if (!ExifRemover.removeImageExif(new File(imagePath), new File(outputPath))) {
            invokeError(callback, "EXIF清除失败: " + imagePath);
            return;
        }
        invokeSaved(callback, outputPath, "EXIF清除成功");
    }

    /**
     * 修改图片EXIF信息
     * @param options {imagePath: "图片路径", exifData: {EXIF字段}, outputPath: "输出路径，可选"}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void modifyImageExif(JSONObject options, UniJSCallback callback) {
        String imagePath = getPath(options, "imagePath", callback);
        if (imagePath == null) {
            return;
        }

        // Without outputPath, photo.jpg becomes photo_modified.jpg. The tests show that the copy
        // keeps only the given tags and the orientation tag.
        String outputPath = getOption(options, "outputPath", ExifRemover.generateOutputPath(imagePath, "_modified"));

        if (!ExifRemover.modifyImageExif(new File(imagePath), new File(outputPath),
                options.getJSONObject("exifData"))) {
            invokeError(callback, "EXIF修改失败: " + imagePath);
            return;
        }
        invokeSaved(callback, outputPath, "EXIF修改成功");
    }

    /**
     * 读取路径参数，缺少时返回错误并返回 null
     */
    private String getPath(JSONObject options, String key, UniJSCallback callback) {
        // Checking for null here lets the callers use options.getString and getJSONObject
        // afterwards without checking again.
        if (options == null) {
            invokeError(callback, "参数不能为空");
            return null;
        }

        String path = options.getString(key);
        // TextUtils.isEmpty treats a missing key and "" alike, and the message names the key, as
        // in "videoPath 不能为空".
        if (TextUtils.isEmpty(path)) {
            invokeError(callback, key + " 不能为空");
            return null;
        }
        return path;
    }

    /**
     * 读取可选参数，缺少时用默认值
     */
    private String getOption(JSONObject options, String key, String defaultValue) {
        // An empty string falls back to the default as well, so outputPath "" means the generated
        // path.
        String value = options.getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * 把新文件交给媒体扫描器并返回成功结果
     */
    private void invokeSaved(UniJSCallback callback, String outputPath, String message) {
        // The scan is started before the callback, so a page that hears of success has already had
        // the file passed to the scanner.
        MediaScanner.scanFile(mUniSDKInstance.getContext(), outputPath);

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("outputPath", outputPath);
        result.put("message", message);
        callback.invoke(result);
    }

    /**
     * 返回错误信息
     */
    private void invokeError(UniJSCallback callback, String message) {
        // Error results carry no outputPath, only success false and the message.
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("message", message);
        callback.invoke(error);
    }
}
