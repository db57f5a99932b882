// Stands for com.hjq.permissions.XXPermissions: a replacement over Android's own permission calls.
// Runtime permissions go through the system dialog, all-files access through its settings page;
// both are launched through the activity's ActivityResultRegistry.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private static int requests;
    private final ComponentActivity activity;
    private final List<String> wanted = new ArrayList<>();

    private XXPermissions(Activity activity) {
        // Only a ComponentActivity is accepted, because the result launchers come from its
        // ActivityResultRegistry; any other Activity fails this cast, whereas XXPermissions itself
        // takes a plain Activity.
        this.activity = (ComponentActivity) activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        wanted.add(permission);
        return this;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String p : permissions) {
            boolean ok = isAllFiles(p) ? Environment.isExternalStorageManager()
                    : context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
            if (!ok) return false;
        }
        return true;
    }

    /**
     * The permissions list is ignored and the app's details page always opens, whereas
     * XXPermissions chooses the settings page from the permissions passed in.
     */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void request(OnPermissionCallback callback) {
        List<String> runtime = new ArrayList<>();
        boolean allFiles = false;
        for (String p : wanted) {
            if (isGranted(activity, p)) continue;
            if (isAllFiles(p)) allFiles = true; else runtime.add(p);
        }
        if (runtime.isEmpty() && !allFiles) {
            callback.onGranted(new ArrayList<>(wanted), true);
            return;
        }
        Runnable next = !allFiles ? () -> answer(callback) : () -> launch(
                new ActivityResultContracts.StartActivityForResult(),
                new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())),
                () -> answer(callback));
        if (runtime.isEmpty()) next.run();
        else launch(new ActivityResultContracts.RequestMultiplePermissions(), runtime.toArray(new String[0]), next);
    }

    private static boolean isAllFiles(String permission) {
        return Build.VERSION.SDK_INT >= 30 && Permission.MANAGE_EXTERNAL_STORAGE.equals(permission);
    }

    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, Runnable then) {
        List<ActivityResultLauncher<I>> launcher = new ArrayList<>();
        launcher.add(activity.getActivityResultRegistry().register("XXPermissions#" + ++requests, contract,
                result -> {
                    launcher.get(0).unregister();
                    then.run();
                }));
        launcher.get(0).launch(input);
    }

    /** Reads what Android holds now that the user has answered. */
    private void answer(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        boolean never = false;
        for (String p : wanted) {
            if (isGranted(activity, p)) {
                granted.add(p);
            } else {
                denied.add(p);
                never |= !activity.shouldShowRequestPermissionRationale(p);
            }
        }
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) callback.onDenied(denied, never);
    }
}
