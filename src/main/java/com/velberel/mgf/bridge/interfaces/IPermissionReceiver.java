/*
 * Bridge component that receives the outcome of Android runtime permission requests, with names
 * and grant results in parallel arrays.
 */
package com.velberel.mgf.bridge.interfaces;

public interface IPermissionReceiver extends IBridgeComponent {
    void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    );
}
