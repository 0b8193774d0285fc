/*
 * Delivers UI results when run. Kind 0 hands a progress bar, two text views, a layout and the main
 * activity to DownloadProgressTask.showDownloadComplete. Kind 1 hands a text view and three
 * strings to a SettingsActivity. Both shapes share four untyped fields, so each field's type
 * depends on the constructor used, and run casts by kind.
 */
package ru.syrevex.vpn;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.syrevex.bs.DownloadProgressTask;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final TextView text;
    /**
     * Declared as KeyEvent.Callback because both View, and so LinearLayout (kind 0), and Activity,
     * and so SettingsActivity (kind 1), implement that interface, which lets one field hold
     * either.
     */
    public final KeyEvent.Callback third;
    public final Object second;
    public final Object fourth;

    public ProgressRunnable(ProgressBar progressBar, TextView textView, LinearLayout linearLayout, TextView secondTextView, MainActivity mainActivity) {
        this.kind = 0;
        this.first = progressBar;
        this.text = textView;
        this.third = linearLayout;
        this.second = secondTextView;
        this.fourth = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DownloadProgressTask.showDownloadComplete((ProgressBar) this.first, this.text, (LinearLayout) this.third, (TextView) this.second, (MainActivity) this.fourth);
                return;
            default:
                // The call passes text, first, second and fourth in the kind 1 constructor's argument
                // order, on the activity kept in third.
                ((SettingsActivity) this.third).showUpdateResult(this.text, (String) this.first, (String) this.second, (String) this.fourth);
                return;
        }
    }

    /**
     * Kind 1 puts the latest version in first, the current version in second, the APK URL in
     * fourth and the activity that displays them in third.
     */
    public ProgressRunnable(TextView textView, String latestVersion, String currentVersion, SettingsActivity settingsActivity, String apkUrl) {
        this.kind = 1;
        this.text = textView;
        this.first = latestVersion;
        this.second = currentVersion;
        this.third = settingsActivity;
        this.fourth = apkUrl;
    }
}
