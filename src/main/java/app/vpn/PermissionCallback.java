package app.vpn;

import java.util.List;

/**
 * Result of a runtime permission request.
 */
public interface PermissionCallback {
    /**
     * The overall result arrives together with both lists of denied permissions.
     */
    void onPermissionResult(boolean allGranted, List<String> deniedPermissions, List<String> permanentlyDeniedPermissions);
}
