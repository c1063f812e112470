/*
 * Runs MediaToolsModule under Robolectric against real files in a temporary folder. The images are
 * JPEGs made from a blank bitmap and tagged through ExifInterface; the videos are empty files
 * whose tracks exist only in ShadowMediaExtractor. Each test calls one module method and reads the
 * payload the callback stored last. It then checks the written file's bytes, tags or decoded size,
 * and whether the media scanner shadow recorded the output path.
 */
package uni.dcloud.io.uniplugin_mediatools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;

import androidx.exifinterface.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaToolsModuleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MediaToolsModule module = new MediaToolsModule();
    private JSONObject result;
    /**
     * Each call overwrites result, so the assertions read the latest payload; this relies on the
     * module calling back before it returns.
     */
    private final UniJSCallback callback = data -> result = (JSONObject) data;

    @Before
    public void setUp() {
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // as on Android, the decoder gives no bitmap for a file that is missing or no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * Takes Object values so that doubles and nested JSONObjects can be passed; keys come in even
     * positions and values in odd ones.
     */
    private static JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /** A JPEG tagged with a camera and a position. */
    private File taggedJpeg() throws Exception {
        File file = new File(tmp.getRoot(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tags go in after the JPEG is written, because saveAttributes rewrites the EXIF of an
        // existing file.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "X1");
        // 31.5 north and 121.25 east, read back below within 1e-4.
        exif.setLatLong(31.5, 121.25);
        exif.saveAttributes();
        return file;
    }

    private File video(boolean withAudio, byte[] audio) throws Exception {
        // newFile leaves an empty file and throws if it already exists, so each test can call
        // video() only once.
        File file = tmp.newFile("clip.mp4");
        // The shadow extractor looks tracks up by this data source, so the module must open the
        // same path.
        DataSource source = DataSource.toDataSource(file.getPath());
        // Track 0 is video with 3 bytes; the audio track, when added, comes second with the given
        // samples.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[] {9, 9, 9});
        if (withAudio) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio);
        }
        return file;
    }

    @Test
    public void extractAudioWritesTheAudioTrackAndScansIt() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        File video = video(true, audio);

        module.extractAudio(options("videoPath", video.getPath()), callback);

        // clip.mp4 with the default m4a yields clip_audio.m4a next to the video.
        File out = new File(tmp.getRoot(), "clip_audio.m4a");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(out.getPath(), result.getString("outputPath"));
        // The m4a output holds exactly the five audio sample bytes; the video bytes never reach
        // it.
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
    }

    @Test
    public void extractAudioWritesAacAsAnAdtsStream() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        File video = video(true, audio);

        module.extractAudio(options("videoPath", video.getPath(), "format", "aac"), callback);

        // an ADTS header: AAC LC, 44.1 kHz, one channel, a frame of 7 + 5 bytes
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, (byte) 0x9F, (byte) 0xFC, 1, 2, 3, 4, 5};
        assertTrue(result.getBooleanValue("success"));
        assertArrayEquals(adts, Files.readAllBytes(new File(tmp.getRoot(), "clip_audio.aac").toPath()));
    }

    @Test
    public void extractAudioFailsWithoutAnAudioTrack() throws Exception {
        File video = video(false, null);

        // mp3 is chosen to show that a video with no audio track fails and leaves no
        // clip_audio.mp3 behind.
        module.extractAudio(options("videoPath", video.getPath(), "format", "mp3"), callback);

        assertFalse(result.getBooleanValue("success"));
        assertFalse(new File(tmp.getRoot(), "clip_audio.mp3").exists());
    }

    @Test
    public void getImageExifReadsTheTags() throws Exception {
        File photo = taggedJpeg();

        module.getImageExif(options("imagePath", photo.getPath()), callback);

        assertTrue(result.getBooleanValue("success"));
        JSONObject exif = result.getJSONObject("exif");
        assertEquals("Acme", exif.getString("Make"));
        assertEquals("X1", exif.getString("Model"));
        assertEquals(31.5, exif.getDoubleValue("Latitude"), 1e-4);
        assertEquals(121.25, exif.getDoubleValue("Longitude"), 1e-4);
        // An absent tag is reported as an empty string, not omitted.
        assertEquals("", exif.getString("Artist"));
    }

    @Test
    public void removeImageExifLeavesNoTags() throws Exception {
        File photo = taggedJpeg();

        module.removeImageExif(options("imagePath", photo.getPath()), callback);

        // photo.jpg yields photo_clean.jpg.
        File out = new File(tmp.getRoot(), "photo_clean.jpg");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(out.getPath(), result.getString("outputPath"));
        ExifInterface exif = new ExifInterface(out.getPath());
        assertNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNull(exif.getLatLong());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
    }

    @Test
    public void modifyImageExifWritesTheGivenTags() throws Exception {
        File photo = taggedJpeg();
        // A negative latitude puts the point south; Model is left out on purpose.
        JSONObject exifData = options("Make", "Other", "Artist", "Me", "Latitude", -33.25, "Longitude", 151.5);

        module.modifyImageExif(options("imagePath", photo.getPath(), "exifData", exifData), callback);

        File out = new File(tmp.getRoot(), "photo_modified.jpg");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(out.getPath(), result.getString("outputPath"));
        ExifInterface exif = new ExifInterface(out.getPath());
        assertEquals("Other", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("Me", exif.getAttribute(ExifInterface.TAG_ARTIST));
        // The original's Model "X1" is gone, so the copy keeps only the tags given, not the
        // source's tags.
        assertNull(exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(-33.25, exif.getLatLong()[0], 1e-4);
        assertEquals(151.5, exif.getLatLong()[1], 1e-4);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
    }

    @Test
    public void copiesOfASidewaysPhotoShowUpright() throws Exception {
        File photo = new File(tmp.getRoot(), "side.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8×4 image tagged ROTATE_90 is shown as 4 wide and 8 high.
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        module.removeImageExif(options("imagePath", photo.getPath()), callback);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads the size without decoding pixels. A 4×8 result shows the
        // cleaned copy had its pixels turned, because its orientation tag is gone.
        BitmapFactory.decodeFile(result.getString("outputPath"), bounds);
        assertEquals(4, bounds.outWidth);
        assertEquals(8, bounds.outHeight);

        module.modifyImageExif(options("imagePath", photo.getPath(), "exifData", options("Artist", "Me")), callback);
        // The modified copy keeps the ROTATE_90 tag even though exifData names only Artist.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(result.getString("outputPath"))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void emptyPathsAreErrors() {
        // The exact messages come from getPath; for the last two calls only success false is
        // checked.
        module.extractAudio(null, callback);
        assertEquals("参数不能为空", result.getString("message"));
        module.extractAudio(options("videoPath", ""), callback);
        assertEquals("videoPath 不能为空", result.getString("message"));
        module.getImageExif(new JSONObject(), callback);
        assertEquals("imagePath 不能为空", result.getString("message"));
        module.removeImageExif(options("imagePath", ""), callback);
        assertFalse(result.getBooleanValue("success"));
        module.modifyImageExif(options("imagePath", ""), callback);
        assertFalse(result.getBooleanValue("success"));
    }

    @Test
    public void filesThatAreNotThereAreErrors() {
        String missing = new File(tmp.getRoot(), "none.jpg").getPath();

        module.getImageExif(options("imagePath", missing), callback);
        assertFalse(result.getBooleanValue("success"));
        // The message for a missing image contains 文件不存在.
        assertTrue(result.getString("message").contains("文件不存在"));
        module.removeImageExif(options("imagePath", missing), callback);
        assertFalse(result.getBooleanValue("success"));
        module.extractAudio(options("videoPath", new File(tmp.getRoot(), "none.mp4").getPath()), callback);
        assertFalse(result.getBooleanValue("success"));
    }

    @Test
    public void filesThatAreNotImagesAreErrors() throws Exception {
        File text = new File(tmp.getRoot(), "notes.jpg");
        // A .jpg name with text inside; the decoder set up in setUp returns no bitmap for it.
        Files.write(text.toPath(), "not an image".getBytes());

        module.removeImageExif(options("imagePath", text.getPath()), callback);
        assertFalse(result.getBooleanValue("success"));
        module.modifyImageExif(options("imagePath", text.getPath(), "exifData", options("Make", "Acme")), callback);
        assertFalse(result.getBooleanValue("success"));
        // A failed modify must not leave a partial notes_modified.jpg.
        assertFalse(new File(tmp.getRoot(), "notes_modified.jpg").exists());
    }
}
