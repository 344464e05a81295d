// Stand-in for XXPermissions (not served by any registry here): checks runtime permissions and asks for the
// missing ones through a headless fragment, then answers with the granted and the denied ones.
package com.hjq.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final List<IPermission> permissions = new ArrayList<>();
    private OnPermissionInterceptor interceptor;

    private XXPermissions(FragmentActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity, activity.getSupportFragmentManager());
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.requireActivity(), fragment.getChildFragmentManager());
    }

    public XXPermissions permission(IPermission permission) {
        permissions.add(permission);
        return this;
    }

    public XXPermissions permissions(List<IPermission> list) {
        permissions.addAll(list);
        return this;
    }

    public XXPermissions permissions(IPermission... list) {
        return permissions(java.util.Arrays.asList(list));
    }

    public XXPermissions interceptor(OnPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /**
     * Unlike XXPermissions, which in a debuggable build throws when a requested permission is not
     * declared in the manifest, this stub makes no such check and simply asks Android for whatever
     * the list holds.
     */
    public void request(OnPermissionCallback callback) {
        List<IPermission> missing = new ArrayList<>();
        for (IPermission p : permissions) {
            if (!isGrantedPermission(activity, p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(new ArrayList<>(permissions), new ArrayList<>());
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        fragment.interceptor = interceptor;
        fragmentManager.beginTransaction().add(fragment, "permissions").commitAllowingStateLoss();
    }

    public static boolean isGrantedPermission(Context context, IPermission permission) {
        return ContextCompat.checkSelfPermission(context, permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGrantedPermissions(Context context, List<IPermission> list) {
        for (IPermission p : list) {
            if (!isGrantedPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGrantedPermissions(Context context, IPermission... list) {
        return isGrantedPermissions(context, java.util.Arrays.asList(list));
    }

    public static void startPermissionActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static final class RequestFragment extends Fragment {
        List<IPermission> permissions;
        OnPermissionCallback callback;
        OnPermissionInterceptor interceptor;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            String[] names = new String[permissions.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = permissions.get(i).getPermissionName();
            }
            requestPermissions(names, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            List<IPermission> granted = new ArrayList<>();
            List<IPermission> denied = new ArrayList<>();
            for (IPermission p : permissions) {
                (isGrantedPermission(requireContext(), p) ? granted : denied).add(p);
            }
            if (!denied.isEmpty() && interceptor != null) {
                interceptor.onDenied(requireActivity(), denied);
            }
            callback.onResult(granted, denied);
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
