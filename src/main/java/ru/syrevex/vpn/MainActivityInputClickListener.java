/*
 * Forwards add-domain and remove-domain clicks to MainActivity, together with a label, a layout
 * and a float weight captured at creation. Kind is passed in rather than fixed by the constructor,
 * so nothing ties the payload's type to the kind. An EditText under a non-zero kind, or a String
 * under kind 0, surfaces as ClassCastException on click.
 */
package ru.syrevex.vpn;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivityInputClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    // EditText for kind 0, String otherwise
    public final Object payload;
    public final TextView label;
    public final LinearLayout layout;
    public final float weight;

    public MainActivityInputClickListener(MainActivity mainActivity, Object obj, TextView textView, LinearLayout linearLayout, float weight, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.payload = obj;
        this.label = textView;
        this.layout = linearLayout;
        this.weight = weight;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.onAddDomainClick(this.activity, (EditText) this.payload, this.label, this.layout, this.weight, view);
                return;
            default:
                MainActivity.onRemoveDomainClick(this.activity, (String) this.payload, this.label, this.layout, this.weight, view);
                return;
        }
    }
}
