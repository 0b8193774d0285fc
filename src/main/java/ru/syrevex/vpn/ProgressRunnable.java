package ru.syrevex.vpn;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.syrevex.bs.DownloadProgressTask;

/**
 * Shared holder for two progress callbacks. The untyped fields change meaning with kind, which
 * only the constructor sets.
 */
public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final TextView text;
    public final KeyEvent.Callback third;
    public final Object second;
    public final Object fourth;

    /**
     * Kind 0 stores the download-complete views, with the layout kept in third and the activity in
     * fourth.
     */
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
                TextView textView = this.text;
                LinearLayout linearLayout = (LinearLayout) this.third;
                DownloadProgressTask.showDownloadComplete((ProgressBar) this.first, textView, linearLayout, (TextView) this.second, (MainActivity) this.fourth);
                return;
            default:
                String firstText = (String) this.first;
                String secondText = (String) this.second;
                // The call passes text, first, second and fourth in the kind 1 constructor's argument
                // order, on the activity kept in third.
                ((SettingsActivity) this.third).showUpdateResult(this.text, firstText, secondText, (String) this.fourth);
                return;
        }
    }

    /**
     * Kind 1 stores the activity in third. Its type is KeyEvent.Callback, which both LinearLayout
     * and Activity implement, so one field can hold either.
     */
    public ProgressRunnable(TextView textView, String firstText, String secondText, SettingsActivity settingsActivity, String thirdText) {
        this.kind = 1;
        this.text = textView;
        this.first = firstText;
        this.second = secondText;
        this.third = settingsActivity;
        this.fourth = thirdText;
    }
}
