/*
 * Forwards a checked change on an exclusion item's switch to a static handler on the host
 * activity. It carries the item, two switches and a category, so the handler receives more than
 * the button that fired. Kind 0 routes to ExclusionsActivity and needs that host type. Every other
 * kind routes to MainActivity, so the host cast fails at toggle time when kind and host disagree.
 */
package ru.syrevex.vpn;

import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public final class ExclusionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final AppCompatActivity host;
    public final ExclusionItem item;
    public final Switch primarySwitch;
    public final Switch secondarySwitch;
    public final ExclusionCategory category;

    public ExclusionSwitchListener(AppCompatActivity activityHost, ExclusionItem exclusionItem, Switch primarySwitch, Switch secondarySwitch, ExclusionCategory exclusionCategory, int kind) {
        this.kind = kind;
        this.host = activityHost;
        this.item = exclusionItem;
        this.primarySwitch = primarySwitch;
        this.secondarySwitch = secondarySwitch;
        this.category = exclusionCategory;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                // The fired button and its new state follow the captured values, in the same order
                // for both handlers.
                ExclusionsActivity.onItemToggled((ExclusionsActivity) this.host, this.item, this.primarySwitch, this.secondarySwitch, this.category, compoundButton, isChecked);
                return;
            default:
                MainActivity.onExclusionItemToggled((MainActivity) this.host, this.item, this.primarySwitch, this.secondarySwitch, this.category, compoundButton, isChecked);
                return;
        }
    }
}
