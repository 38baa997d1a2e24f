/*
 * Serves WebView file-upload requests. It shows a bottom dialog with album, camera and file
 * options when the page asks for images, and otherwise goes straight to a system file picker. The
 * pending WebView callback is kept in one of two fields while a picker activity runs under request
 * code 1 (camera), 2 (gallery) or 3 (file browser): a single Uri for the legacy entry points, a
 * Uri array for onShowFileChooser. The host activity must forward onActivityResult here so the
 * matching branch can answer the callback and null it. Cancel and failure paths answer with an
 * empty Uri or empty array. Storage and camera permissions are checked first on Android 6.0 and
 * later.
 */
package app.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.huimee.jytx.R;

import app.util.PickerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件浏览器
 */

public class FileChooser {
    public static final String externalRoot = Environment.getExternalStorageDirectory() + "/";
    private static final String cacheImageDir = externalRoot + "cache/image/";
    public ValueCallback<Uri> filePathCallback;                                // 单文件数据的回调
    public ValueCallback<Uri[]> filePathCallbackArray;                         // 多文件数据的回调
    public String outputSuffix = "";                                      // 输出文件的后缀

    /**
     * Uri handed to the camera as its output target in openCamera and returned as the answer for
     * request code 1.
     */
    public Uri cameraImageUri;
    public Context context;
    /**
     * Used as the answer when the file browser returns OK with no intent.
     */
    public String pendingPhotoPath;

    public FileChooser(Context context, WebView webView) {
        this.context = context;
    }

    /**
     * Returning true tells the WebView the request is taken and the callback will be answered.
     * When permissions are missing it asks for them and returns false, so this call opens nothing.
     */
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requestPermissionsIfNeeded()) {
            filePathCallbackArray = filePathCallback;
            // 检测文件类型
            if (fileChooserParams.getAcceptTypes()[0].equals("image/*")) {
                showUploadDialog();
            } else {
                openFileBrowser();
            }
            return true;
        }
        return false;
    }
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        startUpload(valueCallback, "");
    }
    public void openFileChooserCompat(ValueCallback<Uri> valueCallback, String acceptType, String mediaCapture) {
        // Clearing the field first lets startUpload accept this callback instead of returning
        // early because one is already pending.
        this.filePathCallback = null;
        startUpload(valueCallback, acceptType);
    }

    /**
     * Returns true only when request code 3 arrives with no array callback pending. Every other
     * case, including unknown codes, falls through to false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // 拍照
                SharedPreferences sp = context.getSharedPreferences("sobotConfig", Context.MODE_PRIVATE);
                // The path comes from shared preferences written by openCamera. The result code is
                // not consulted, and openCamera creates only the directory, so the file exists
                // only if the camera wrote it.
                String filePath = sp.getString("sobot_imagePaths", "");
                File imgFile = new File(filePath);
                if (imgFile.exists()) {
                    // The photo is decoded scaled and rotated, then written over the original file
                    // at JPEG quality 100, so the uploaded file is upright and sized to the
                    // screen. A photo that can't be decoded or written gets empty answers.
                    try {
                        Bitmap bitmap = decodeScaledBitmap(imgFile.getAbsolutePath(), context.getApplicationContext());
                        FileOutputStream outStream = new FileOutputStream(imgFile.getAbsolutePath());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.close();
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(cameraImageUri);
                        }
                        if (filePathCallbackArray != null) {
                            filePathCallbackArray.onReceiveValue(new Uri[]{cameraImageUri});
                        }
                        filePathCallback = null;
                        filePathCallbackArray = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancelCallbacks();
                    }
                } else {
                    cancelCallbacks();
                }
                break;
            case 2: // 相片
                if (data != null && data.getData() != null) {
                    if (filePathCallback != null) {
                        // Each callback runs resolveImageUri on its own, and a lookup that fails
                        // passes null through as the answer.
                        Uri uri = resolveImageUri(data);
                        filePathCallback.onReceiveValue(uri);
                    }
                    if (filePathCallbackArray != null) {
                        filePathCallbackArray.onReceiveValue(new Uri[]{resolveImageUri(data)});
                    }
                    filePathCallback = null;
                    filePathCallbackArray = null;
                } else {
                    cancelCallbacks();
                }
                break;
            case 3: // 文件浏览器
                // With no array callback pending there is nothing to answer, and a single-Uri
                // callback is not served by this branch.
                if (filePathCallbackArray == null) {
                    return true;
                }
                Uri[] uris = null;
                // Any result other than RESULT_OK leaves uris null, which the WebView treats as a
                // cancelled choice.
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        if (pendingPhotoPath != null) {
                            uris = new Uri[]{Uri.parse(pendingPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            uris = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                filePathCallbackArray.onReceiveValue(uris);
                filePathCallbackArray = null;
                break;
        }
        return false;
    }

    public boolean requestPermissionsIfNeeded() {
        List<String> missingPermissions = getMissingPermissions();
        if (!missingPermissions.isEmpty()) {
            // Request code 2 is reused here for the permission request. Returning false tells
            // callers to abort this attempt.
            ActivityCompat.requestPermissions((Activity) context, missingPermissions.toArray(new String[missingPermissions.size()]), 2);
            return false;
        } else {
            return true;
        }
    }

    public List<String> getMissingPermissions() {
        // Collects each of external-storage read, external-storage write and camera that is not
        // yet granted. An empty list means all three are held.
        List<String> requestedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.CAMERA);
        }
        return requestedPermissions;
    }

    /**
     * Answers pending callbacks with an empty result, Uri.EMPTY for the single form and a
     * zero-length array for the multi form. It then nulls both so no later result can reach them.
     */
    public final void cancelCallbacks() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(Uri.EMPTY);
        }
        if (filePathCallbackArray != null) {
            filePathCallbackArray.onReceiveValue(new Uri[]{});
        }
        filePathCallback = null;
        filePathCallbackArray = null;
    }
    public static void cancelPending(FileChooser chooser) {
        chooser.clearCallbacks();
    }
    // 对话框关闭但未选择任何项时，回传空结果
    public final void clearCallbacks() {
        // Same effect as cancelCallbacks, but an exception thrown by a callback is printed instead
        // of propagating out of the dismiss listener.
        try {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(Uri.EMPTY);
            }
            if (filePathCallbackArray != null) {
                filePathCallbackArray.onReceiveValue(new Uri[]{});
            }
            filePathCallback = null;
            filePathCallbackArray = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 显示选择上传文件的对话框
    public final void showUploadDialog() {
        // If external storage is not mounted, this returns without showing the dialog, and the
        // callbacks get empty answers.
        if (!isExternalStorageMounted()) {
            cancelCallbacks();
            return;
        }
        if (context == null) {
            return;
        }
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        final View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_upload, null);
        //建立点击事件
        contentView.findViewById(R.id.tv_album).setOnClickListener(view -> onAlbumClicked(contentView, dialog, view));
        contentView.findViewById(R.id.tv_camera).setOnClickListener(view -> onCameraClicked(contentView, dialog, view));
        contentView.findViewById(R.id.tv_file).setOnClickListener(view -> onFileClicked(contentView, dialog, view));
        //对话框显示在底部，宽度铺满屏幕
        dialog.setContentView(contentView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An untagged view means the dialog closed with no option chosen, so the pending
                // callbacks get empty answers.
                if (contentView.getTag() == null) {
                    FileChooser.cancelPending(FileChooser.this);
                }
            }
        });
        // Showing a dialog over an activity that is finishing can fail, so the dialog is shown
        // only while the activity is not finishing.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    // 相册按钮点击处理
    private void onAlbumClicked(View contentView,Dialog dialog, View v) {
        contentView.setTag(1);
        openGallery();
        dialog.dismiss();
    }

    // 相机按钮点击处理
    private void onCameraClicked(View contentView,Dialog dialog, View v) {
        contentView.setTag(1);
        openCamera();
        dialog.dismiss();
    }

    // 文件按钮点击处理
    private void onFileClicked(View contentView,Dialog dialog, View v) {
        contentView.setTag(1);
        openFileBrowser();
        dialog.dismiss();
    }

    public final Bitmap decodeScaledBitmap(String imagePath, Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the image size into opts without allocating pixels, and the
        // sample calculation needs that size.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, opts);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Bitmap bmp = null;
        if (wm != null) {
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            // The display width is the per-side limit and width times height is the pixel budget.
            // For a 4000x3000 photo on a 1080x1920 screen, the lower bound is ceil(sqrt(12,000,000
            // / 2,073,600)) = 3 and the upper bound is min(floor(4000/1080), floor(3000/1080)) =
            // 2. The ratio is therefore 3, rounded up to a sample of 4, which gives a 1000x750
            // bitmap.
            opts.inSampleSize = calculatePowerOfTwoSample(opts, width, width * height);
            opts.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(imagePath, opts);
            int degree = readExifRotation(imagePath);
            // Rotating by the EXIF angle makes the rewritten JPEG upright, because Bitmap.compress
            // writes no EXIF orientation.
            bmp = rotateBitmap(bmp, degree);
        }

        return bmp;
    }
    public static Bitmap rotateBitmap(Bitmap img, int degree) {
        Bitmap bmp = img;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        try {
            // On OutOfMemoryError the unrotated original is kept and returned.
            bmp = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }

        if (bmp == null) {
            bmp = img;
        }

        // createBitmap can hand back the source itself, as for a 0-degree turn of an immutable
        // bitmap. The reference check keeps the returned bitmap from being recycled.
        if (img != bmp) {
            img.recycle();
        }

        return bmp;
    }
    public int readExifRotation(String imagePath) {
        int rotate = 0;

        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotation tags map to an angle. Normal, mirrored, transposed or
            // missing orientation, and a file that cannot be read, all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotate;
    }
    public final int calculatePowerOfTwoSample(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = this.calculateSampleRatio(options, reqWidth, reqHeight);
        int roundedSize;
        // Ratios up to 8 round up to the next power of two, so 3 becomes 4 and 5 becomes 8. Larger
        // ratios round up to a multiple of 8, so 13 becomes 16.
        if (sample <= 8) {
            for (roundedSize = 1; roundedSize < sample; roundedSize <<= 1) {
            }
        } else {
            roundedSize = (sample + 8 - 1) / 8 * 8;
        }

        return roundedSize;
    }
    public final int calculateSampleRatio(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        double w = options.outWidth;
        double h = options.outHeight;
        // A value of -1 turns a limit off: no pixel budget makes the lower bound 1, and no side
        // limit makes the upper bound 128. Otherwise the lower bound is the smallest ratio that
        // fits the pixel budget, and the upper bound is the largest ratio that keeps both sides at
        // or above the side limit.
        int lowerBound = reqHeight == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / reqHeight));
        int upperBound = reqWidth == -1 ? 128 : (int) Math.min(Math.floor(w / reqWidth), Math.floor(h / reqWidth));
        // When the bounds cross, the pixel budget wins and the larger lower bound is returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        } else {
            return reqHeight == -1 && reqWidth == -1 ? 1 : (reqWidth == -1 ? lowerBound : upperBound);
        }
    }
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only readable and writable mounted storage counts, so read-only or absent storage
        // returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 调用文件选择软件来选择文件
     **/
    public final void openFileBrowser() {
        // Accepts any MIME type, limited to openable content and shown through a system chooser.
        // The answer arrives as request code 3.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "File Browser"), 3);
    }

    // 处理通过相册获得的result
    public final Uri resolveImageUri(Intent data) {
        Uri result = null;
        String filePath = null;

        // Queries the DATA column of the picked content Uri for a file path. loadInBackground runs
        // the query on the calling thread.
        CursorLoader loader = new CursorLoader(context.getApplicationContext(), data.getData(), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return result;
        }

        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // Only the first row is read. A null path shows a toast and returns null, and any
            // query error also yields null.
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
            if (filePath != null) {
                // The file is created empty if it is missing, so the returned file Uri points at
                // something that exists.
                File file = ensureFile(filePath, outputSuffix);
                result = Uri.fromFile(file);
            } else {
                Toast.makeText(context, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // 查询失败时返回null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
    // 确保文件有效
    public static File ensureFile(String filePath, String suffix) {
        File file = new File(filePath);
        if (!file.exists()) {
            // A failed create is only printed, and the File is returned either way.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    // 打开相册，选择图片
    public final void openGallery() {
        PickerHelper.prepare(outputSuffix);
        // Picks from the external images collection, and the result comes back as request code 2.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(intent, 2);
    }
    @SuppressLint("CommitPrefEdits")
    public final void openCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp names each capture under temp/. The path is saved in shared
        // preferences so request code 1 can find the file again.
        String picPath = externalRoot + "temp/" + System.currentTimeMillis() + ".jpg";
        SharedPreferences sp = context.getSharedPreferences("sobotConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sobot_imagePaths", picPath).apply();
        File file = new File(picPath);
        file.getParentFile().mkdirs();
        // The authority matches the one DownloadNotifier.getFileProviderAuthority builds, the
        // package name plus ".provider". From Android 7.0 a plain file Uri cannot be passed to the
        // camera app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri

            cameraImageUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            cameraImageUri = Uri.fromFile(file);
        }

        // EXTRA_OUTPUT makes the camera save the full-size photo to that Uri instead of returning
        // a thumbnail in the intent.
        i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        ((Activity) context).startActivityForResult(i, 1);
    }
    public void startUpload(ValueCallback valueCallback, String acceptType) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !requestPermissionsIfNeeded()) {
            return;
        }
        // While a single-Uri callback is still pending, a new request is ignored and the earlier
        // callback keeps waiting.
        if (filePathCallback != null) {
            return;
        }
        this.filePathCallback = valueCallback;

        showUploadDialog();
    }

}
