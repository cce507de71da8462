/*
 * Checks runtime permissions for the camera, storage and contacts, and starts a system request
 * when one is missing. Each check returns true only if every permission of its group is granted;
 * otherwise it may call requestPermission with the group's request code and still returns false,
 * so the caller has to wait for the activity's permission result carrying that code before
 * checking again.
 */
package com.brisaro.client.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    /**
     * Id to identify a camera permission request.
     */
    public static final int REQUEST_PERMISSIONS_CAMERA = 111;
    /**
     * Request code for the read and write external storage pair.
     */
    public static final int REQUEST_PERMISSIONS_STORAGE = 112;
    /**
     * Request code for the read and write contacts pair.
     */
    public static final int REQUEST_PERMISSIONS_CONTACT = 113;


    /**
     * Checks if the Camera Permission is Granted
     *
     * @return true if permission granted or false if not
     */
    public static boolean isCameraPermissionGranted(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // A request is made only when the system says no rationale is due, which holds on the
            // first ask and after the user chose not to be asked again; when a rationale is due
            // nothing is requested.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)){
                requestPermission(activity, REQUEST_PERMISSIONS_CAMERA);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isStoragePermissionGranted(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Only the read permission's rationale decides here, although a missing write
            // permission alone also leads to this branch.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestPermission(activity, REQUEST_PERMISSIONS_STORAGE);
            }

            return false;
        } else {
            return true;
        }
    }

    public static boolean isContactPermissionGranted(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                requestPermission(activity, REQUEST_PERMISSIONS_CONTACT);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Each code is compared separately and at most one matches; an unknown code requests nothing.
     */
    public static void requestPermission(Activity activity, int requestId) {
        if (requestId == REQUEST_PERMISSIONS_CAMERA) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS_CAMERA);
        }

        if (requestId == REQUEST_PERMISSIONS_STORAGE) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_STORAGE);
        }

        if (requestId == REQUEST_PERMISSIONS_CONTACT) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS},
                    REQUEST_PERMISSIONS_CONTACT);
        }
    }

}
