/*
 * Routes a click to one of two static handlers on ExclusionsActivity, passing the captured
 * activity and the clicked view. Kind 0 selects onBackClicked and any other value selects
 * onSettingsClicked.
 */
package ru.syrevex.vpn;

import android.view.View;

public final class ExclusionsClickListener implements View.OnClickListener {
    public final int kind;
    public final ExclusionsActivity activity;

    public ExclusionsClickListener(ExclusionsActivity exclusionsActivity, int kind) {
        this.kind = kind;
        this.activity = exclusionsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ExclusionsActivity.onBackClicked(this.activity, view);
                return;
            default:
                ExclusionsActivity.onSettingsClicked(this.activity, view);
                return;
        }
    }
}
