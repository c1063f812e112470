/*
 * Runs FileSaverModule under Robolectric and checks the JSON each call hands its callback,
 * together with the files, folders and MediaStore rows the call leaves behind. Each test builds
 * its inputs in a fresh temporary folder and calls one module method with options made from
 * key/value pairs. It then reads the payload the callback stored last. setUp gives the module the
 * Robolectric application as its context before any call.
 */
package uni.dcloud.io.uniplugin_filesaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileSaverModuleTest {

    /**
     * TemporaryFolder gives each test a new empty root and deletes it afterwards, so names such as
     * photo.jpg and plain never collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final FileSaverModule module = new FileSaverModule();
    /**
     * Holds only the latest callback payload. Each call overwrites it, so an assertion always
     * reads the call just made, and this works only because the module calls back before it
     * returns.
     */
    private JSONObject result;
    private final UniJSCallback callback = data -> result = (JSONObject) data;

    @Before
    public void setUp() {
        // The module reads its context through mUniSDKInstance, so this must run before any call.
        module.mUniSDKInstance = new UniSDKInstance(app);
    }

    /**
     * Writes UTF-8 text under the temporary root; "pixels" is 6 bytes, which is the fileSize the
     * save tests expect.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
     * pairs[i + 1].
     */
    private static JSONObject options(String... pairs) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put(pairs[i], pairs[i + 1]);
        }
        return options;
    }

    @Test
    public void saveFileCopiesIntoAFolderItMakes() throws Exception {
        File source = write("photo.jpg", "pixels");
        // Neither a nor b exists yet, so a passing test shows that saveFile makes the missing
        // parent folders.
        File target = new File(tmp.getRoot(), "a/b/copy.jpg");

        module.saveFile(options("sourcePath", source.getPath(), "targetPath", target.getPath()), callback);

        assertTrue(result.getBooleanValue("success"));
        assertEquals(target.getPath(), result.getString("targetPath"));
        assertEquals(6L, result.getLongValue("fileSize"));
        // No "method" key marks a direct copy, in contrast with the "gallery" fallback below.
        assertNull(result.get("method"));
        assertEquals("pixels", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveFileAddsTheSourceToTheGalleryWhenItCannotWriteTheTarget() throws Exception {
        File source = write("photo.jpg", "pixels");
        // An empty regular file that sits where the target's parent folder would have to go.
        File notAFolder = write("plain", "");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        // the target's folder can't be made under a file
        module.saveFile(options("sourcePath", source.getPath(),
                "targetPath", new File(notAFolder, "sub/copy.jpg").getPath()), callback);

        assertTrue(result.getBooleanValue("success"));
        assertEquals("gallery", result.getString("method"));
        // On the gallery fallback, targetPath reports the source's path, not the requested one.
        assertEquals(source.getPath(), result.getString("targetPath"));
        // The first insert is the gallery entry: into the external images table, named after the
        // source file.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("photo.jpg", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // An update after the insert sets IS_PENDING to 0.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // the copy fails onto a folder
        module.saveFile(options("sourcePath", source.getPath(), "targetPath", tmp.newFolder("dir").getPath()),
                callback);

        assertEquals("gallery", result.getString("method"));
        // The shadow resolver keeps statements for the whole test, so this second fallback brings
        // the count of inserts to 2.
        assertEquals(2, resolver.getInsertStatements().size());
    }

    @Test
    public void saveFileOntoItselfKeepsTheFile() throws Exception {
        File source = write("photo.jpg", "pixels");

        // Source and target are the same path, and the 6 bytes must survive the copy.
        module.saveFile(options("sourcePath", source.getPath(), "targetPath", source.getPath()), callback);

        assertTrue(result.getBooleanValue("success"));
        assertEquals(6L, result.getLongValue("fileSize"));
        assertEquals("pixels", new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveFileRefusesASourceThatIsNotThere() {
        File target = new File(tmp.getRoot(), "copy.jpg");

        module.saveFile(options("sourcePath", new File(tmp.getRoot(), "none.jpg").getPath(),
                "targetPath", target.getPath()), callback);

        assertFalse(result.getBooleanValue("success"));
        assertTrue(result.getString("message").startsWith("源文件不存在"));
        // A missing source must fail before anything is created at the target.
        assertFalse(target.exists());
    }

    @Test
    public void missingOrEmptyOptionsAreErrors() {
        // Each call hits one guard, and the exact message text is checked; for
        // testDirectoryCreation only success false is asserted.
        module.saveFile(null, callback);
        assertEquals("参数不能为空", result.getString("message"));
        module.saveFile(options("targetPath", "/x"), callback);
        assertEquals("源文件路径不能为空", result.getString("message"));
        module.saveFile(options("sourcePath", "/x", "targetPath", ""), callback);
        assertEquals("目标路径不能为空", result.getString("message"));
        module.createDirectory(options("dirPath", ""), callback);
        assertEquals("目录路径不能为空", result.getString("message"));
        module.exists(new JSONObject(), callback);
        assertEquals("路径不能为空", result.getString("message"));
        module.testDirectoryCreation(null, callback);
        assertFalse(result.getBooleanValue("success"));
    }

    @Test
    public void createDirectoryMakesTheFolderOrSaysItExisted() throws Exception {
        File dir = new File(tmp.getRoot(), "x/y");

        // Two missing levels: the first call reports existed false, the second existed true, and a
        // third aimed at a regular file fails.
        module.createDirectory(options("dirPath", dir.getPath()), callback);
        assertTrue(result.getBooleanValue("success"));
        assertFalse(result.getBooleanValue("existed"));
        assertTrue(dir.isDirectory());

        module.createDirectory(options("dirPath", dir.getPath()), callback);
        assertTrue(result.getBooleanValue("success"));
        assertTrue(result.getBooleanValue("existed"));

        module.createDirectory(options("dirPath", write("plain", "").getPath()), callback);
        assertFalse(result.getBooleanValue("success"));
        assertTrue(result.getString("message").startsWith("路径已存在但不是目录"));
    }

    @Test
    public void existsDescribesTheFile() throws Exception {
        // "abc" is 3 bytes, the size expected below.
        File file = write("notes.txt", "abc");

        module.exists(options("path", file.getPath()), callback);
        assertTrue(result.getBooleanValue("exists"));
        assertTrue(result.getBooleanValue("isFile"));
        assertFalse(result.getBooleanValue("isDirectory"));
        assertEquals(3L, result.getLongValue("size"));
        assertEquals(file.lastModified(), result.getLongValue("lastModified"));

        // A missing path is still a success, with exists false and no size key at all.
        module.exists(options("path", new File(tmp.getRoot(), "none").getPath()), callback);
        assertTrue(result.getBooleanValue("success"));
        assertFalse(result.getBooleanValue("exists"));
        assertFalse(result.containsKey("size"));
    }

    @Test
    public void checkPermissionReadsTheContext() {
        // Only the write permission is granted, so read and manage come back false. The mounted
        // state makes isStorageAvailable true, and 35 is the SDK level this Robolectric run
        // reports.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        module.checkPermission(new JSONObject(), callback);

        assertTrue(result.getBooleanValue("success"));
        assertTrue(result.getBooleanValue("hasWritePermission"));
        assertFalse(result.getBooleanValue("hasReadPermission"));
        assertFalse(result.getBooleanValue("hasManagePermission"));
        assertTrue(result.getBooleanValue("isStorageAvailable"));
        assertEquals(35, result.getIntValue("sdkVersion"));
    }

    @Test
    public void testDirectoryCreationTriesOnlyWhereNothingIs() {
        File dir = new File(tmp.getRoot(), "made");

        // The first call finds nothing and creates the folder; the second finds it and reports
        // alreadyExists without trying again.
        module.testDirectoryCreation(options("dirPath", dir.getPath()), callback);
        assertTrue(result.getBooleanValue("success"));
        assertFalse(result.getBooleanValue("exists"));
        assertTrue(result.getBooleanValue("parentExists"));
        assertTrue(result.getBooleanValue("createAttempted"));
        assertTrue(result.getBooleanValue("createSuccess"));
        assertTrue(result.getBooleanValue("existsAfterCreate"));
        assertTrue(dir.isDirectory());

        module.testDirectoryCreation(options("dirPath", dir.getPath()), callback);
        assertFalse(result.getBooleanValue("createAttempted"));
        assertTrue(result.getBooleanValue("alreadyExists"));
    }
}
