/*
 * Copies the first audio track of a media file into a separate file without decoding it, and
 * builds the default name for that copy. extractAudio reads samples through a MediaExtractor and
 * sends each one to one of two places. The usual place is a MediaMuxer writing an MPEG-4 file.
 * When an aac or mp3 request matches the track's codec, samples go instead to a plain file stream,
 * and for aac each sample is preceded by a header from adtsHeader. Failures during the copy are
 * logged and reported as false.
 */
package uni.dcloud.io.uniplugin_mediatools;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 音频提取工具类
 * 从视频文件中提取音频track并保存为独立文件
 */
public class AudioExtractor {
    private static final String TAG = "AudioExtractor";
    /**
     * Each sample is read whole into one heap buffer of this size, reused for every sample, so a
     * single sample must fit in 1 MiB.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1MB buffer
    
    /**
     * 从视频中提取音频
     * @param videoFile 源视频文件
     * @param audioFile 输出音频文件
     * @param format 音频格式（m4a, mp3, aac, wav）
     * @return 是否成功
     */
    public static boolean extractAudio(File videoFile, File audioFile, String format) {
        // All three handles start null so the finally block releases only those that were actually
        // opened, whichever step failed.
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        OutputStream rawOut = null;
        
        try {
            // 创建输出目录
            File audioDir = audioFile.getParentFile();
            if (audioDir != null && !audioDir.exists()) {
                audioDir.mkdirs();
            }
            
            // 初始化MediaExtractor
            extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.getAbsolutePath());
            
            // 查找音频track
            int audioTrackIndex = -1;
            MediaFormat audioFormat = null;
            
            // Only the first track whose MIME type starts with audio/ is used, and later audio
            // tracks are ignored; its format feeds both the muxer track and the ADTS header.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = trackFormat;
                    UniLogUtils.d(TAG, "找到音频轨道: " + mime);
                    break;
                }
            }
            
            // Returns before any output is opened; the finally block still releases the extractor.
            if (audioTrackIndex < 0) {
                UniLogUtils.e(TAG, "视频中没有音频轨道");
                return false;
            }
            
            // 选择音频track
            extractor.selectTrack(audioTrackIndex);
            
            // MediaMuxer writes no .aac (ADTS) or .mp3 stream. Where the track already holds that
            // codec, its samples are written to the file as they are, each AAC one behind an ADTS
            // header.
            String mime = audioFormat.getString(MediaFormat.KEY_MIME);
            // adts is true only for an aac request on an AAC track, while the mp3 branch needs an
            // MPEG audio track. The case of format is ignored, and a null format makes both tests
            // false.
            boolean adts = "aac".equalsIgnoreCase(format) && MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime);
            if (adts || "mp3".equalsIgnoreCase(format) && MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
                rawOut = new FileOutputStream(audioFile);
            }
            
            // 初始化MediaMuxer
            int muxerFormat = getMuxerFormat(format);
            // Otherwise the samples are copied into an MPEG-4 container without re-encoding:
            // getMuxerFormat returns MPEG-4 for every format, so for wav, or for mp3 or aac on a
            // track of another codec, the chosen format only changes the file name.
            int audioTrackIndexInMuxer = -1;
            if (rawOut == null) {
                muxer = new MediaMuxer(audioFile.getAbsolutePath(), muxerFormat);
                
                // 添加音频track到muxer
                audioTrackIndexInMuxer = muxer.addTrack(audioFormat);
                // The track must be added before start; after start the muxer only takes sample
                // writes, sent to the index addTrack returned.
                muxer.start();
            }
            
            // 读取并写入音频数据
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            
            while (true) {
                // clear resets position and limit so readSampleData fills the buffer from offset 0
                // again, overwriting the previous sample.
                buffer.clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                
                // A negative size means the selected track has no samples left, which ends the
                // copy.
                if (sampleSize < 0) {
                    break; // 读取完毕
                }
                
                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                // Time stamp and flags come from the extractor so the muxer keeps the source
                // timing and sample flags.
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                
                if (rawOut == null) {
                    muxer.writeSampleData(audioTrackIndexInMuxer, buffer, bufferInfo);
                } else {
                    if (adts) {
                        rawOut.write(adtsHeader(audioFormat, sampleSize));
                    }
                    // buffer.array() works because allocate backs the buffer with a Java array,
                    // and the sample starts at index 0 because it was read at offset 0.
                    rawOut.write(buffer.array(), 0, sampleSize);
                }
                // Without advance, the next read would return the same sample again.
                extractor.advance();
            }
            
            UniLogUtils.d(TAG, "音频提取成功: " + audioFile.getAbsolutePath());
            return true;
            
        } catch (Exception e) {
            // Any exception from opening, reading or writing lands here: the partial output is
            // deleted, false is returned, and finally still runs.
            UniLogUtils.e(TAG, "提取音频失败: " + e.getMessage());
            e.printStackTrace();
            
            // 删除失败的文件
            if (audioFile.exists()) {
                audioFile.delete();
            }
            return false;
            
        } finally {
            // 释放资源
            if (muxer != null) {
                // The inner finally makes release run even if stop throws, and the outer catch
                // keeps that throw from skipping the stream and extractor cleanup below. On
                // success this stop runs after the return value is set.
                try {
                    try {
                        muxer.stop();
                    } finally {
                        muxer.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (rawOut != null) {
                try {
                    rawOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 根据格式字符串获取MediaMuxer格式
     */
    private static int getMuxerFormat(String format) {
        // Every case, unknown names included, yields MPEG-4.
        switch (format.toLowerCase()) {
            case "m4a":
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            case "aac":
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            case "mp3":
                // MediaMuxer不直接支持MP3输出，先输出为M4A，或者需要额外处理
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            case "wav":
                // MediaMuxer不支持WAV输出，也需要特殊处理
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            default:
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        }
    }
    
    /**
     * 一帧AAC的ADTS头
     */
    private static byte[] adtsHeader(MediaFormat format, int frameSize) {
        // With no profile in the track format, AAC LC is assumed; profile minus one fills the top
        // two bits of the third byte.
        int profile = format.containsKey(MediaFormat.KEY_AAC_PROFILE)
                ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // The rate index is the rate's position in this list, so 44100 Hz gives 4 and 48000 Hz
        // gives 3; it fills bits 2 to 5 of the third byte.
        int rateIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                11025, 8000, 7350).indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The channel count is split: bit 2 ends the third byte, and the low two bits start the
        // fourth. With 2 channels that gives 0, then 2 << 6.
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // The length counts the seven header bytes plus the sample. Bits from 11 up go into the
        // fourth byte, bits 3 to 10 into the fifth, and bits 0 to 2 into the top of the sixth. A
        // 371-byte sample gives 378, placed as 0, 47 and 2 << 5.
        int length = frameSize + 7;
        return new byte[] {
                (byte) 0xFF, (byte) 0xF1,
                (byte) (((profile - 1) << 6) | (rateIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)),
                (byte) (length >> 3),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC
        };
    }
    
    /**
     * 生成音频输出路径
     * @param videoPath 视频文件路径
     * @param format 音频格式
     * @return 音频文件路径
     */
    public static String generateAudioPath(String videoPath, String format) {
        // Builds a sibling path: /data/a/clip.mp4 with MP3 gives /data/a/clip_audio.mp3.
        File videoFile = new File(videoPath);
        String parentDir = videoFile.getParent();
        String fileName = videoFile.getName();
        
        // 移除扩展名
        if (fileName.lastIndexOf('.') > 0) {
            // Only a dot after the first character counts as an extension, so .hidden keeps its
            // whole name.
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        
        // 添加音频扩展名
        String extension = "";
        // An unlisted format gets .m4a.
        switch (format.toLowerCase()) {
            case "m4a":
                extension = ".m4a";
                break;
            case "mp3":
                extension = ".mp3";
                break;
            case "aac":
                extension = ".aac";
                break;
            case "wav":
                extension = ".wav";
                break;
            default:
                extension = ".m4a";
        }
        
        return parentDir + File.separator + fileName + "_audio" + extension;
    }
}
