/*
 * Carries one string key from a click to an update-related handler. Kinds 0 and 1 cast the host to
 * MainActivity and call its static handlers with the key and clicked view. Any other kind casts
 * the host to SettingsActivity and calls checkForUpdate with only the key.
 */
package ru.syrevex.vpn;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class StringClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity host;
    public final String key;

    public StringClickListener(AppCompatActivity activityHost, String str, int kind) {
        this.kind = kind;
        this.host = activityHost;
        this.key = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.onSettingsUpdateClick((MainActivity) this.host, this.key, view);
                return;
            case 1:
                MainActivity.onCheckUpdateClick((MainActivity) this.host, this.key, view);
                return;
            default:
                ((SettingsActivity) this.host).checkForUpdate(this.key);
                return;
        }
    }
}
