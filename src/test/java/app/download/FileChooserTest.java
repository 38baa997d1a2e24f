/*
 * Drives FileChooser as a WebView would, through onShowFileChooser and openFileChooser, and feeds
 * results back through onActivityResult with the code of the screen that was started: 1 for the
 * camera, 2 for the album, 3 for the file browser. The accept type picks the route: an image type
 * shows a sheet whose items start the camera or the album, and other types start the browser at
 * once. Every answer reaches one callback that logs Arrays.toString of the Uri array, so an empty
 * array shows as [] and a null one as null. Every test but the permission one grants storage and
 * camera permissions first.
 */
package app.download;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.huimee.jytx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WebView's file chooser: the album/camera/file sheet, the file browser, and their answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /** The media store's answer for a picked image: its file path. */
    public static class Media extends ContentProvider {
        /**
         * Set by the test before the album result; every query answers one row with this path in
         * the DATA column.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Activity activity;
    private FileChooser chooser;
    private final List<String> answers = new ArrayList<>();
    /**
     * Arrays.toString turns a null array into "null" and an empty one into "[]", which is how the
     * tests tell the two answers apart.
     */
    private final ValueCallback<Uri[]> callback = uris -> answers.add(Arrays.toString(uris));

    @Before
    public void setUp() throws Exception {
        TestSupport.deviceStorage();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(FileChooser.externalRoot));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The chooser gets the activity and null as its second argument.
        chooser = new FileChooser(activity, null);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * MODE_OPEN with a single accept type; the type alone decides whether the sheet or the browser
     * opens.
     */
    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /**
     * Opens the image sheet, taps one item, checks the sheet closed and returns the intent it
     * started; if the tap started nothing, the null result makes .intent throw.
     */
    private Intent tapInSheet(int id) {
        assertTrue(chooser.onShowFileChooser(null, callback, accept("image/*")));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(id).performClick();
        assertFalse(sheet.isShowing());
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void imagesGoThroughTheSheetToCameraAndAlbum() throws Exception {
        grant();
        Intent camera = tapInSheet(R.id.tv_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output Uri the camera would write to, checked further down.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // no photo taken: an empty answer
        chooser.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("[]", answers.get(0));

        tapInSheet(R.id.tv_camera);
        // The chooser keeps the photo path in shared preferences; a real 40x30 JPEG is written
        // there so that decoding succeeds.
        String photo = activity.getSharedPreferences("sobotConfig", 0).getString("sobot_imagePaths", "");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera OK result carries no data intent; the answer is the chooser's own
        // cameraImageUri.
        chooser.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("[" + chooser.cameraImageUri + "]", answers.get(1));
        assertEquals("com.huimee.jytx.provider", chooser.cameraImageUri.getAuthority());
        assertTrue(output.toString().startsWith("content://com.huimee.jytx.provider/"));

        // Registers Media under the authority used in the album result below.
        Robolectric.setupContentProvider(Media.class, "test.media");
        Media.path = new File(activity.getExternalFilesDir(null), "picked.jpg").getPath();
        assertEquals(Intent.ACTION_PICK, tapInSheet(R.id.tv_album).getAction());
        // The picked content Uri is resolved through Media to a path and answered as a file Uri
        // for that path.
        chooser.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.media/images/1")));
        assertEquals("[" + Uri.fromFile(new File(Media.path)) + "]", answers.get(2));

        // the sheet closed without a choice answers empty
        assertTrue(chooser.onShowFileChooser(null, callback, accept("image/*")));
        ShadowDialog.getLatestDialog().dismiss();
        // The dismiss listener runs from the main looper, so the looper is idled before the answer
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", answers.get(3));

        // the camera left an empty file: the photo can't be decoded, and the answer is empty
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Robolectric's BitmapFactory decodes any bytes unless invalid data is disallowed, as
        // above; opening and closing the stream leaves a zero-byte file at the stored path.
        tapInSheet(R.id.tv_camera);
        new FileOutputStream(activity.getSharedPreferences("sobotConfig", 0).getString("sobot_imagePaths", "")).close();
        chooser.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("[]", answers.get(4));
    }

    @Test
    public void otherTypesOpenTheFileBrowser() {
        grant();
        assertTrue(chooser.onShowFileChooser(null, callback, accept("*/*")));
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, browser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, browser.intent.getAction());
        // The browser's Uri is answered as it came, without the path lookup the album result goes
        // through.
        chooser.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/report.pdf")));
        assertEquals("[content://docs/report.pdf]", answers.get(0));

        assertTrue(chooser.onShowFileChooser(null, callback, accept("application/pdf")));
        chooser.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertEquals("null", answers.get(1));
    }

    @Test
    public void missingPermissionsAreAskedForFirst() {
        List<Uri> single = new ArrayList<>();
        // openFileChooser takes a single-Uri callback; with nothing granted it asks for the three
        // permissions and shows no sheet.
        chooser.openFileChooser(single::add);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Without the permissions onShowFileChooser returns false and opens nothing.
        assertFalse(chooser.onShowFileChooser(null, callback, accept("image/*")));

        // before Android 6 permissions are granted at install, so the chooser opens at once
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set by reflection; the finally puts it back because the static field stays
        // for later tests in the same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertTrue(chooser.onShowFileChooser(null, callback, accept("*/*")));
            assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
