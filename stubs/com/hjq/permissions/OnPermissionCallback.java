// Stands for com.hjq.permissions.OnPermissionCallback of XXPermissions: the answer to a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some were granted; all is true when every one asked for was. */
    void onGranted(List<String> permissions, boolean all);

    /** Some were refused; never is true when the system will not ask again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
