package com.jalbedor.lib.okpermission;

import android.text.TextUtils;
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

    private static int nextKey;

    private FragmentActivity activity;
    private int requestCode;
    private GrantedCallback grantedCallback;
    private DeniedCallback deniedCallback;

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
        String explain = (titles != null && titles.length > 0 ? titles[0] : "")
                + (descriptions != null && descriptions.length > 0 ? "：" + descriptions[0] : "");
        if (!TextUtils.isEmpty(explain)) {
            Toast.makeText(activity, explain, Toast.LENGTH_LONG).show();
        }
        final List<ActivityResultLauncher<String[]>> holder = new ArrayList<>();
        ActivityResultLauncher<String[]> launcher = activity.getActivityResultRegistry().register(
                "okpermission_" + requestCode + "_" + (nextKey++),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        if (!holder.isEmpty()) {
                            holder.get(0).unregister();
                        }
                        List<String> rejected = new ArrayList<>();
                        for (String permission : permissions) {
                            if (!Boolean.TRUE.equals(result.get(permission))) {
                                rejected.add(permission);
                            }
                        }
                        if (rejected.isEmpty()) {
                            if (grantedCallback != null) {
                                grantedCallback.onGranted();
                            }
                        } else if (deniedCallback != null) {
                            deniedCallback.onDenied(rejected);
                        }
                    }
                });
        holder.add(launcher);
        launcher.launch(permissions);
    }
}
