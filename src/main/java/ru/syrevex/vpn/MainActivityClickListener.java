/*
 * Carries the state for two MainActivity click handlers; which constructor is used decides the
 * kind. One untyped field holds the value that differs between them, and onClick casts it back
 * according to kind.
 */
package ru.syrevex.vpn;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final LinearLayout layout;
    // TextView for kind 0, TunnelConfig for kind 1
    public final Object extra;

    public MainActivityClickListener(LinearLayout linearLayout, MainActivity mainActivity, TextView textView) {
        this.kind = 0;
        this.activity = mainActivity;
        this.layout = linearLayout;
        this.extra = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.onCancelDownloadClick(this.activity, this.layout, (TextView) this.extra, view);
                return;
            default:
                // Only kind 1 reaches this branch. The handler takes the config before the layout,
                // the reverse of the layout-then-text order used by case 0.
                MainActivity.onImportConfirmClick(this.activity, (TunnelConfig) this.extra, this.layout, view);
                return;
        }
    }

    public MainActivityClickListener(MainActivity mainActivity, TunnelConfig tunnelConfig, LinearLayout linearLayout) {
        this.kind = 1;
        this.activity = mainActivity;
        this.extra = tunnelConfig;
        this.layout = linearLayout;
    }
}
