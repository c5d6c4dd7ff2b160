// Stand-in for the vendored runtime-permission helper, which no registry serves: only the
// member the SDK calls. The SDK makes no permission request, so no result is awaited.
package com.selrifen.v5.libs.kayvannj;

public class PermissionUtil {

    public static class PermissionRequestObject {
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
