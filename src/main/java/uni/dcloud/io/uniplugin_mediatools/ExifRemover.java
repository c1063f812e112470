/*
 * Reads, strips and rewrites image metadata with androidx ExifInterface, exchanging tag values as
 * a JSON object that uses the same keys in both directions. getImageExif turns a fixed set of tags
 * into strings, using an empty string for a missing tag and null coordinates when there is no GPS
 * position. removeImageExif and modifyImageExif both decode the pixels to a Bitmap and compress
 * them into a new file, which carries no metadata. removeImageExif bakes the orientation into the
 * pixels. modifyImageExif copies the source orientation, then writes tags from the JSON through
 * setExifData and setExifTag. generateOutputPath names such an output next to its source.
 */
package uni.dcloud.io.uniplugin_mediatools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * EXIF信息清除和修改工具类
 * 用于处理图片中的EXIF元数据
 */
public class ExifRemover {
    private static final String TAG = "ExifRemover";
    
    /**
     * 获取图片EXIF信息
     * @param imageFile 源图片文件
     * @return JSON对象包含EXIF信息
     */
    public static JSONObject getImageExif(File imageFile) {
        // Every successful call puts the same 22 keys. Values are strings from getExifTag, except
        // Latitude and Longitude, which are floats; without a GPS position those two and
        // GPSAltitude are null.
        JSONObject exifData = new JSONObject();
        
        try {
            UniLogUtils.d(TAG, "开始读取EXIF - 文件: " + imageFile.getAbsolutePath());
            
            // A missing or unreadable file is reported by exception, not by an empty object, and
            // the catch below wraps it in a RuntimeException.
            if (!imageFile.exists()) {
                UniLogUtils.e(TAG, "文件不存在");
                throw new IOException("文件不存在: " + imageFile.getAbsolutePath());
            }
            
            if (!imageFile.canRead()) {
                UniLogUtils.e(TAG, "文件无法读取");
                throw new IOException("文件无法读取: " + imageFile.getAbsolutePath());
            }
            
            UniLogUtils.d(TAG, "创建ExifInterface对象");
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            UniLogUtils.d(TAG, "ExifInterface对象创建成功");
            
            // 相机信息
            exifData.put("Make", getExifTag(exif, ExifInterface.TAG_MAKE));
            exifData.put("Model", getExifTag(exif, ExifInterface.TAG_MODEL));
            exifData.put("DateTime", getExifTag(exif, ExifInterface.TAG_DATETIME));
            exifData.put("DateTimeOriginal", getExifTag(exif, ExifInterface.TAG_DATETIME_ORIGINAL));
            exifData.put("DateTimeDigitized", getExifTag(exif, ExifInterface.TAG_DATETIME_DIGITIZED));
            
            // GPS信息
            float[] latLong = new float[2];
            // getLatLong fills the array as latitude then longitude in degrees, and returns false
            // when the position tags are absent.
            if (exif.getLatLong(latLong)) {
                exifData.put("Latitude", latLong[0]);
                exifData.put("Longitude", latLong[1]);
                exifData.put("GPSAltitude", getExifTag(exif, ExifInterface.TAG_GPS_ALTITUDE));
            } else {
                exifData.put("Latitude", null);
                exifData.put("Longitude", null);
                exifData.put("GPSAltitude", null);
            }
            
            // 图片信息
            exifData.put("Orientation", getExifTag(exif, ExifInterface.TAG_ORIENTATION));
            exifData.put("Flash", getExifTag(exif, ExifInterface.TAG_FLASH));
            exifData.put("FocalLength", getExifTag(exif, ExifInterface.TAG_FOCAL_LENGTH));
            exifData.put("ExposureTime", getExifTag(exif, ExifInterface.TAG_EXPOSURE_TIME));
            exifData.put("FNumber", getExifTag(exif, ExifInterface.TAG_F_NUMBER));
            exifData.put("ISO", getExifTag(exif, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY));
            exifData.put("WhiteBalance", getExifTag(exif, ExifInterface.TAG_WHITE_BALANCE));
            
            // 尺寸信息
            exifData.put("ImageWidth", getExifTag(exif, ExifInterface.TAG_IMAGE_WIDTH));
            exifData.put("ImageHeight", getExifTag(exif, ExifInterface.TAG_IMAGE_LENGTH));
            
            // 其他信息
            exifData.put("Software", getExifTag(exif, ExifInterface.TAG_SOFTWARE));
            exifData.put("Artist", getExifTag(exif, ExifInterface.TAG_ARTIST));
            exifData.put("Copyright", getExifTag(exif, ExifInterface.TAG_COPYRIGHT));
            exifData.put("UserComment", getExifTag(exif, ExifInterface.TAG_USER_COMMENT));
            exifData.put("ImageDescription", getExifTag(exif, ExifInterface.TAG_IMAGE_DESCRIPTION));
            
            UniLogUtils.d(TAG, "EXIF信息获取成功，共 " + exifData.size() + " 个字段");
            
        } catch (IOException e) {
            UniLogUtils.e(TAG, "IO异常 - 获取EXIF信息失败: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("读取EXIF失败: " + e.getMessage(), e);
        } catch (Exception e) {
            UniLogUtils.e(TAG, "未知异常 - 获取EXIF信息失败: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("读取EXIF失败: " + e.getMessage(), e);
        }
        
        return exifData;
    }
    
    /**
     * 获取EXIF标签值
     */
    private static String getExifTag(ExifInterface exif, String tag) {
        // A missing tag and a read error both become an empty string, so callers cannot tell them
        // apart.
        try {
            String value = exif.getAttribute(tag);
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * 清除图片EXIF信息
     * @param inputFile 源图片文件
     * @param outputFile 输出图片文件
     * @return 是否成功
     */
    public static boolean removeImageExif(File inputFile, File outputFile) {
        FileOutputStream fos = null;
        
        try {
            // 读取图片
            Bitmap bitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
            if (bitmap == null) {
                UniLogUtils.e(TAG, "无法读取图片文件");
                return false;
            }
            
            // The copy has no orientation tag, so its pixels are turned as the tag shows them.
            ExifInterface exif = new ExifInterface(inputFile.getAbsolutePath());
            // Mirroring is applied before rotation, both taken from the source's orientation tag.
            // For a 90-degree rotation, the new bitmap has width and height swapped.
            Matrix matrix = new Matrix();
            if (exif.isFlipped()) {
                matrix.postScale(-1, 1);
            }
            matrix.postRotate(exif.getRotationDegrees());
            // With no flip and zero rotation the matrix is the identity and the decoded pixels are
            // kept; otherwise the turned copy replaces the reference.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            
            // 创建输出目录
            File outputDir = outputFile.getParentFile();
            if (outputDir != null && !outputDir.exists()) {
                outputDir.mkdirs();
            }
            
            // 保存图片（Bitmap不包含EXIF信息，这样就自动清除了）
            fos = new FileOutputStream(outputFile);
            // The encoding follows the input's extension, case ignored: .png gives PNG, .webp
            // gives WebP, and anything else, including .jpeg or no extension, gives JPEG, all at
            // quality 100. The output file's own name is not consulted.
            String fileName = inputFile.getName().toLowerCase();
            
            if (fileName.endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if (fileName.endsWith(".webp")) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
            } else {
                // 默认JPEG
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            
            // flush pushes buffered bytes before finally closes the stream; recycle then frees the
            // pixel memory, which is no longer needed.
            fos.flush();
            bitmap.recycle();
            
            UniLogUtils.d(TAG, "EXIF信息清除成功: " + outputFile.getAbsolutePath());
            return true;
            
        } catch (Exception e) {
            // Any failure is logged and turned into false.
            UniLogUtils.e(TAG, "清除EXIF信息失败: " + e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 修改图片EXIF信息
     * @param inputFile 源图片文件
     * @param outputFile 输出图片文件
     * @param exifData EXIF数据
     * @return 是否成功
     */
    public static boolean modifyImageExif(File inputFile, File outputFile, JSONObject exifData) {
        FileOutputStream fos = null;
        
        try {
            // 读取图片
            Bitmap bitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
            if (bitmap == null) {
                UniLogUtils.e(TAG, "无法读取图片文件");
                return false;
            }
            
            // 创建输出目录
            File outputDir = outputFile.getParentFile();
            if (outputDir != null && !outputDir.exists()) {
                outputDir.mkdirs();
            }
            
            // 保存图片
            fos = new FileOutputStream(outputFile);
            String fileName = inputFile.getName().toLowerCase();
            
            if (fileName.endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if (fileName.endsWith(".webp")) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            
            // The stream is closed and set to null before ExifInterface opens the file, so the
            // encoded bytes are complete on disk and finally does not close the stream a second
            // time.
            fos.flush();
            fos.close();
            fos = null;
            bitmap.recycle();
            
            // 修改EXIF信息
            ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
            // The pixels keep the source's turn, so its orientation is kept unless exifData gives one.
            setExifTag(exif, ExifInterface.TAG_ORIENTATION,
                    new ExifInterface(inputFile.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
            
            // With null exifData the file is still saved through ExifInterface, so the result is
            // the stripped image with the source's orientation.
            if (exifData != null) {
                // 设置可修改的EXIF字段
                setExifData(exif, exifData);
            }
            
            // saveAttributes rewrites the output file with every tag set above; if it throws, the
            // catch below reports false.
            exif.saveAttributes();
            
            UniLogUtils.d(TAG, "EXIF信息修改成功: " + outputFile.getAbsolutePath());
            return true;
            
        } catch (Exception e) {
            UniLogUtils.e(TAG, "修改EXIF信息失败: " + e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 设置EXIF数据
     */
    private static void setExifData(ExifInterface exif, JSONObject exifData) {
        // Tags are applied in a fixed order inside one try. setExifTag catches its own errors, so
        // a throw here comes from reading exifData. Such a throw skips the remaining tags, but
        // those already set are still saved by modifyImageExif.
        try {
            // 设置相机信息
            setExifTag(exif, ExifInterface.TAG_MAKE, exifData.getString("Make"));
            setExifTag(exif, ExifInterface.TAG_MODEL, exifData.getString("Model"));
            setExifTag(exif, ExifInterface.TAG_DATETIME, exifData.getString("DateTime"));
            setExifTag(exif, ExifInterface.TAG_DATETIME_ORIGINAL, exifData.getString("DateTimeOriginal"));
            setExifTag(exif, ExifInterface.TAG_DATETIME_DIGITIZED, exifData.getString("DateTimeDigitized"));
            
            // 设置GPS信息
            if (exifData.containsKey("Latitude") && exifData.containsKey("Longitude")) {
                Double lat = exifData.getDouble("Latitude");
                Double lon = exifData.getDouble("Longitude");
                if (lat != null && lon != null) {
                    exif.setLatLong(lat, lon);
                }
            }
            setExifTag(exif, ExifInterface.TAG_GPS_ALTITUDE, exifData.getString("GPSAltitude"));
            
            // 设置图片信息
            setExifTag(exif, ExifInterface.TAG_ORIENTATION, exifData.getString("Orientation"));
            setExifTag(exif, ExifInterface.TAG_FLASH, exifData.getString("Flash"));
            setExifTag(exif, ExifInterface.TAG_FOCAL_LENGTH, exifData.getString("FocalLength"));
            setExifTag(exif, ExifInterface.TAG_EXPOSURE_TIME, exifData.getString("ExposureTime"));
            setExifTag(exif, ExifInterface.TAG_F_NUMBER, exifData.getString("FNumber"));
            setExifTag(exif, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, exifData.getString("ISO"));
            setExifTag(exif, ExifInterface.TAG_WHITE_BALANCE, exifData.getString("WhiteBalance"));
            
            // 设置图片尺寸
            setExifTag(exif, ExifInterface.TAG_IMAGE_WIDTH, exifData.getString("ImageWidth"));
            setExifTag(exif, ExifInterface.TAG_IMAGE_LENGTH, exifData.getString("ImageHeight"));
            
            // 设置其他信息
            setExifTag(exif, ExifInterface.TAG_SOFTWARE, exifData.getString("Software"));
            setExifTag(exif, ExifInterface.TAG_ARTIST, exifData.getString("Artist"));
            setExifTag(exif, ExifInterface.TAG_COPYRIGHT, exifData.getString("Copyright"));
            setExifTag(exif, ExifInterface.TAG_USER_COMMENT, exifData.getString("UserComment"));
            setExifTag(exif, ExifInterface.TAG_IMAGE_DESCRIPTION, exifData.getString("ImageDescription"));
            
        } catch (Exception e) {
            UniLogUtils.e(TAG, "设置EXIF数据时发生错误: " + e.getMessage());
        }
    }
    
    /**
     * 设置EXIF标签值
     */
    private static void setExifTag(ExifInterface exif, String tag, String value) {
        try {
            // Null or empty values are skipped. Because the output already has no EXIF but the
            // source's orientation, a "" coming back from getImageExif leaves that tag absent.
            if (value != null && !value.isEmpty()) {
                exif.setAttribute(tag, value);
            }
        } catch (Exception e) {
            // A rejected value is logged and skipped so the remaining tags are still set.
            UniLogUtils.e(TAG, "设置EXIF标签失败 " + tag + ": " + e.getMessage());
        }
    }
    
    /**
     * 生成输出文件路径
     * @param sourcePath 源文件路径
     * @param suffix 追加在文件名后的后缀
     * @return 输出文件路径
     */
    public static String generateOutputPath(String sourcePath, String suffix) {
        // Example: /x/photo.JPG with suffix _clean gives /x/photo_clean.JPG, keeping the
        // extension's case.
        File sourceFile = new File(sourcePath);
        String parentDir = sourceFile.getParent();
        String fileName = sourceFile.getName();
        String extension = "";
        
        // 分离文件名和扩展名
        int lastDot = fileName.lastIndexOf('.');
        // A leading dot is not an extension, so .nomedia with _x becomes .nomedia_x; a name
        // without a dot gets the suffix at its end.
        if (lastDot > 0) {
            extension = fileName.substring(lastDot);
            fileName = fileName.substring(0, lastDot);
        }
        
        // 生成新的输出路径
        return parentDir + File.separator + fileName + suffix + extension;
    }
}
