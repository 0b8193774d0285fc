/*
 * Forwards header clicks to one of three static handlers, chosen by kind, each receiving a shared
 * boolean holder, a layout and a label. The BooleanRef is passed by reference, so any change a
 * handler makes to its element persists across clicks and is seen by every other holder of the
 * same object.
 */
package ru.syrevex.vpn;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

public final class ExpandGroupClickListener implements View.OnClickListener {
    public final int kind;
    public final Ref.BooleanRef group;
    public final LinearLayout layout;
    public final TextView label;

    public ExpandGroupClickListener(Ref.BooleanRef group, LinearLayout linearLayout, TextView textView, int kind) {
        this.kind = kind;
        this.group = group;
        this.layout = linearLayout;
        this.label = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ExclusionsActivity.toggleCategoryExpanded(this.group, this.layout, this.label, view);
                return;
            case 1:
                MainActivity.onCategoryHeaderClick(this.group, this.layout, this.label, view);
                return;
            // Every kind other than 0 and 1 goes to the custom-domains header handler.
            default:
                MainActivity.onCustomDomainsHeaderClick(this.group, this.layout, this.label, view);
                return;
        }
    }
}
