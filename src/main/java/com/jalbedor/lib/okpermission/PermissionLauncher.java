/*
 * Builder-style runtime permission request. with, granted and denied store the activity, request
 * code and callbacks. request then shows a toast, registers a one-shot launcher in the activity's
 * ActivityResultRegistry and launches it. The registered callback splits the permissions and calls
 * exactly one of the two callbacks.
 */
package com.jalbedor.lib.okpermission;

import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 运行时权限申请：结果由本类自己接收（Activity Result API），调用方无需重写 onRequestPermissionsResult
 */
public class PermissionLauncher {

    public interface GrantedCallback {
        void onGranted();
    }

    public interface DeniedCallback {
        void onDenied(List<String> rejectPermissionList);
    }

    /**
     * Static and only increased, so each request gets its own registry key even when two launchers
     * share a request code, e.g. "okpermission_7_0" then "okpermission_7_1".
     */
    private static int nextKey;

    private FragmentActivity activity;
    private int requestCode;
    private GrantedCallback grantedCallback;
    private DeniedCallback deniedCallback;
    private ActivityResultLauncher<String[]> launcher;

    public PermissionLauncher with(FragmentActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        return this;
    }

    public PermissionLauncher granted(GrantedCallback callback) {
        this.grantedCallback = callback;
        return this;
    }

    public PermissionLauncher denied(DeniedCallback callback) {
        this.deniedCallback = callback;
        return this;
    }

    /**
     * titles / descriptions 说明整个申请的用途，申请时提示给用户
     */
    public void request(final String[] permissions, String[] titles, String[] descriptions) {
        // Only the first title and description are shown, so both arrays need at least one entry.
        // Call with, granted and denied first, because the callbacks are invoked without null
        // checks.
        Toast.makeText(activity, titles[0] + "：" + descriptions[0], Toast.LENGTH_LONG).show();
        launcher = activity.getActivityResultRegistry().register(
                "okpermission_" + requestCode + "_" + (nextKey++),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Unregistered on its first result, so each request call uses its own
                        // launcher once.
                        launcher.unregister();
                        List<String> rejected = new ArrayList<>();
                        for (String permission : permissions) {
                            // A permission missing from the result map counts as rejected. With an
                            // empty permissions array, nothing is rejected and onGranted runs.
                            if (!Boolean.TRUE.equals(result.get(permission))) {
                                rejected.add(permission);
                            }
                        }
                        if (rejected.isEmpty()) {
                            grantedCallback.onGranted();
                        } else {
                            deniedCallback.onDenied(rejected);
                        }
                    }
                });
        launcher.launch(permissions);
    }
}
