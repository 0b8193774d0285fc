/*
 * Passes a captured view and the clicked view to a static MainActivity handler, captured view
 * first: toggleVisibility for kind 0 and hideViewOnClick for any other kind.
 */
package ru.syrevex.vpn;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final View view;

    public ViewClickListener(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // this.view is the captured field; the bare view is the clicked-view parameter,
                // which shadows it.
                MainActivity.toggleVisibility(this.view, view);
                return;
            default:
                MainActivity.hideViewOnClick(this.view, view);
                return;
        }
    }
}
