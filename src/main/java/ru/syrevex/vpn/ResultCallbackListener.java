/*
 * Receives activity results and routes each one by kind. Kinds 0 and 1 pass the result to
 * MainActivity.onVpnPermissionResult and MainActivity.onVkLoginResult respectively. Other kinds
 * ask the SettingsActivity host to refresh its VK status.
 */
package ru.syrevex.vpn;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

public final class ResultCallbackListener implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final AppCompatActivity host;

    public ResultCallbackListener(AppCompatActivity activityHost, int kind) {
        this.kind = kind;
        this.host = activityHost;
    }

    /**
     * Kinds 0 and 1 require a MainActivity host, and any other kind a SettingsActivity.
     */
    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (this.kind) {
            case 0:
                MainActivity.onVpnPermissionResult((MainActivity) this.host, result);
                return;
            case 1:
                MainActivity.onVkLoginResult((MainActivity) this.host, result);
                return;
            default:
                ((SettingsActivity) this.host).updateVkStatus();
                return;
        }
    }
}
