/*
 * Relays a category switch's checked change to one of two activities, chosen by kind. The handler
 * gets the category, switch and layout captured at construction, plus the button that fired and
 * its new state. Kind 0 requires an ExclusionsActivity host and any other kind a MainActivity; a
 * mismatched host fails with ClassCastException on the first toggle.
 */
package ru.syrevex.vpn;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public final class ExclusionCategoryListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Only 0 is tested, so every other value routes to MainActivity.
     */
    public final int kind;
    public final AppCompatActivity host;
    public final ExclusionCategory category;
    public final Switch toggle;
    public final LinearLayout layout;

    public ExclusionCategoryListener(AppCompatActivity activityHost, ExclusionCategory exclusionCategory, Switch toggle, LinearLayout linearLayout, int kind) {
        this.kind = kind;
        this.host = activityHost;
        this.category = exclusionCategory;
        this.toggle = toggle;
        this.layout = linearLayout;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                ExclusionsActivity.onCategoryToggled((ExclusionsActivity) this.host, this.category, this.toggle, this.layout, compoundButton, isChecked);
                return;
            default:
                MainActivity.onCategorySwitchChanged((MainActivity) this.host, this.category, this.toggle, this.layout, compoundButton, isChecked);
                return;
        }
    }
}
