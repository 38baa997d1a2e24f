/*
 * Answers whether the app may draw overlay windows and starts the matching permission request.
 * Below Android 6.0, both questions go to ROM-specific helpers chosen through RomChecker in a
 * fixed order. From 6.0 on they use the system Settings API, reached by reflection. The exception
 * is when RomChecker.isVendorCRom() is true: then VendorHelperC is used on every version.
 * requestPermissionWithCallback hands the request to PermissionFragment instead.
 */
package app.floatview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.huimee.dabaoapp.ui.floatview.PermissionFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OverlayPermission {

    /**
     * This is the request code passed to startActivityForResult, for matching in the fragment's
     * onActivityResult. It is not final, so it can be reassigned.
     */
    public static int REQUEST_CODE = 199;

    public static boolean canDrawOverlays(Context context){
        // 6.0 以下按机型判断，其余走系统接口
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if(RomChecker.isMiuiRom()){
                return MiuiOverlayHelper.checkPermission(context);
            }else if(RomChecker.isVendorCRom()){
                return VendorHelperC.checkPermission(context);
            }else if(RomChecker.isVendorBRom()){
                return VendorHelperB.checkPermission(context);
            }else if(RomChecker.isVendorDRom()){
                return VendorHelperD.checkPermission(context);
            } else if (RomChecker.isVendorERom()) {
                return VendorHelperE.checkPermission(context);
            }
        }
        // Below 6.0 with no matching ROM this returns true, because the reflective check only
        // queries the system on 6.0 and later.
        return canDrawOverlaysReflect(context);
    }

    public static void requestOverlayPermission(Fragment fragment){
        if(RomChecker.isVendorCRom()){
            VendorHelperC.requestPermission(fragment);
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Any failure, such as a missing field or no activity to handle the intent, is
                    // dropped and no screen opens. Below 6.0 this branch requests nothing.
                    requestOverlayPermissionByAction(fragment);
                } catch (Exception e) {
                    
                }
            }
        }
    }

    public static void requestOverlayPermissionByAction(Fragment fragment) throws IllegalAccessException, NoSuchFieldException {
        // The action name is read from the static Settings field, and the intent targets this
        // app's package so the settings screen opens on its entry. The fragment must be attached,
        // because getActivity() supplies the package name.
        Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
        Intent intent = new Intent(field.get(null).toString());
        intent.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
        fragment.startActivityForResult(intent,REQUEST_CODE);
    }

    public static boolean canDrawOverlaysReflect(Context context) {
        if (RomChecker.isVendorCRom()) {
            return VendorHelperC.checkPermission(context);
        }
        // The result defaults to true, which is also what is returned when reflection fails or the
        // SDK is below 6.0.
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method canDrawOverlays = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 请求权限，有回调
     * @param activity
     */
    public static void requestPermissionWithCallback(Activity activity, PermissionFragment.OnPermissionResult callback) {
        PermissionFragment.request(activity, callback);
    }

    public static void requestPermissionFragment(Fragment fragment){
        // Below 6.0, a ROM that matches none of these checks gets no request at all.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if(RomChecker.isVendorBRom()){
                VendorHelperB.requestPermission(fragment);
            }
            else if(RomChecker.isMiuiRom()){
                MiuiOverlayHelper.requestPermission(fragment);
            }else if(RomChecker.isVendorERom()){
                VendorHelperE.requestPermission(fragment);
            }else if(RomChecker.isVendorCRom()){
                VendorHelperC.requestPermission(fragment);
            }else if(RomChecker.isVendorDRom()){
                VendorHelperD.requestPermission(fragment);
            }
        }else {
            requestOverlayPermission(fragment);
        }
    }
}
