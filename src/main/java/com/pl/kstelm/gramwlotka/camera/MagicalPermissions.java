package com.pl.kstelm.gramwlotka.camera;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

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

    /**
     * Runs the action at once when every permission is granted. Otherwise asks the user and runs it when the
     * fragment comes back from the permission request (paused, then resumed) with all of them granted.
     */
    public void askPermissions(final Runnable action) {
        if (askPermissions()) {
            action.run();
            return;
        }
        fragment.getLifecycle().addObserver(new LifecycleEventObserver() {
            private boolean paused;

            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_PAUSE) {
                    paused = true;
                } else if (event == Lifecycle.Event.ON_RESUME && paused || event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(this);
                    if (event == Lifecycle.Event.ON_RESUME && isGranted()) {
                        action.run();
                    }
                }
            }
        });
    }

    private boolean isGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
