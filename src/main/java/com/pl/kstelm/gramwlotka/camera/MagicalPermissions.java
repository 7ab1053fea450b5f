package com.pl.kstelm.gramwlotka.camera;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions a fragment needs before it may use the camera.
 */
public class MagicalPermissions {

    public static final int REQUEST_PERMISSIONS = 1113;

    private final Fragment fragment;
    private final String[] permissions;

    public MagicalPermissions(Fragment fragment, String[] permissions) {
        this.fragment = fragment;
        this.permissions = permissions;
    }

    /**
     * Asks the user, through the fragment, for every permission not yet granted.
     *
     * @return true when all permissions were already granted
     */
    public boolean askPermissions() {
        if (fragment.getContext() == null) {
            return false;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        return false;
    }
}
