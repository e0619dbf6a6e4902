/*
 * Shows a one-button screen that gets storage access before the phone video list can load. On
 * Android R and above, the button opens the system all-files access settings page for this
 * package, and the result is checked in onActivityResult. On lower levels it asks for the storage
 * and phone state runtime permissions directly. Once access is granted, the parent, which must be
 * a PhoneFragment, switches to the video list and the VideoSyncHandler is asked to refresh.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.util.DeviceUtil;

public class OpenSettingsFragment extends BaseOptionFragment implements View.OnClickListener {

    private static final String TAG = "OpenSettingsFragment";

    private Button mOpenSettingsBtn;
    /**
     * Tags the settings page launch so onActivityResult can tell its result apart from others.
     */
    private static final int REQUEST_CODE = 0x400;
    /**
     * Tags every runtime permission request made here; onRequestPermissionsResult acts only on
     * this code.
     */
    private final static int RC_HANDLE_PERM = 2;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_open_settings, container, false);
        mOpenSettingsBtn = root.findViewById(R.id.open_settings);
        mOpenSettingsBtn.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        requestPermissions();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_PERM:
                // Only the first entry of grantResults decides, and an empty array counts as
                // denied.
                if ((grantResults.length != 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    ((PhoneFragment)getParentFragment()).switchVideoListFragment();
                    VideoSyncHandler.getInstance(getContext()).refresh();
                } else {
                    Log.e(TAG, "permission denied");
                    return;
                }
                return;
            default:
                Log.w(TAG, "Got unexpected permission result: " + requestCode);
                // Results for any other request code are logged and passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // The settings page branch runs only from Android R, so lower levels get their answer
            // through onRequestPermissionsResult instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String[] PERMISSIONS = {
                        Manifest.permission.READ_PHONE_STATE
                };
                // When access is already granted, the list is shown at once and phone state is
                // still requested; a later grant repeats the switch and refresh in
                // onRequestPermissionsResult.
                if (DeviceUtil.checkPermissions(getContext())) {
                    ((PhoneFragment)getParentFragment()).switchVideoListFragment();
                    VideoSyncHandler.getInstance(getContext()).refresh();
                    requestPermissions(PERMISSIONS, RC_HANDLE_PERM);
                } else {
                    // Without access, the storage permissions are requested again together with
                    // phone state.
                    String[] PERMISSIONS2 = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE
                    };
                    requestPermissions(PERMISSIONS2, RC_HANDLE_PERM);
                }
            }
        }
    }

    private void requestPermissions() {
        // Picks the path by platform level: R and above use the settings page, and lower levels
        // use runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.parse("package:" + getContext().getPackageName());
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };
            requestPermissions(PERMISSIONS, RC_HANDLE_PERM);
        }
    }
}
