// Stand-in for XXPermissions (not served by any registry here): the permissions that the app asks for.
package com.hjq.permissions.permission;

import android.Manifest;
import android.os.Parcel;
import android.os.Parcelable;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {

    private static final class Named implements IPermission {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String getPermissionName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IPermission && name.equals(((IPermission) o).getPermissionName());
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        public static final Parcelable.Creator<Named> CREATOR = new Parcelable.Creator<Named>() {
            @Override
            public Named createFromParcel(Parcel in) {
                return new Named(in.readString());
            }

            @Override
            public Named[] newArray(int size) {
                return new Named[size];
            }
        };

        @Override
        public String toString() {
            return name;
        }
    }

    public static IPermission getCameraPermission() {
        return new Named(Manifest.permission.CAMERA);
    }

    public static IPermission getReadContactsPermission() {
        return new Named(Manifest.permission.READ_CONTACTS);
    }

    public static IPermission getWriteContactsPermission() {
        return new Named(Manifest.permission.WRITE_CONTACTS);
    }

    public static IPermission getReadExternalStoragePermission() {
        return new Named(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static IPermission getWriteExternalStoragePermission() {
        return new Named(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
