/*
 * A separate screen that shows the same exclusions catalogue as the main screen's Exclusions tab,
 * built into layoutCategories by MainActivity.buildCategories with kind 0. Each static handler
 * here passes its event straight on to the matching MainActivity handler. Both screens therefore
 * store through ExclusionsManager with the same rules and share the same static syncingSwitches
 * guard. Back closes the screen, and the settings button opens SettingsActivity.
 */
package ru.syrevex.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Ref;

/**
 * The exclusions list on a screen of its own; MainActivity's builder and handlers serve it.
 */
public class ExclusionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclusions);
        findViewById(R.id.btnBack).setOnClickListener(new ExclusionsClickListener(this, 0));
        findViewById(R.id.btnSettings).setOnClickListener(new ExclusionsClickListener(this, 1));
        // The catalogue is rebuilt on every create, with each switch read from ExclusionsManager,
        // so changes made on the main screen show up here.
        MainActivity.buildCategories(this, findViewById(R.id.layoutCategories), 0);
    }

    static void onBackClicked(ExclusionsActivity a, View v) {
        a.finish();
    }

    static void onSettingsClicked(ExclusionsActivity a, View v) {
        a.startActivity(new Intent(a, SettingsActivity.class));
    }

    static void onCategoryToggled(ExclusionsActivity a, ExclusionCategory category, Switch categorySwitch, LinearLayout items, CompoundButton button, boolean checked) {
        // Forwarding keeps a single implementation, in which the category and all of its item
        // switches change together.
        MainActivity.onCategorySwitchChanged(a, category, categorySwitch, items, button, checked);
    }

    static void onItemToggled(ExclusionsActivity a, ExclusionItem item, Switch itemSwitch, Switch categorySwitch, ExclusionCategory category, CompoundButton button, boolean checked) {
        MainActivity.onExclusionItemToggled(a, item, itemSwitch, categorySwitch, category, button, checked);
    }

    /**
     * expanded is a mutable flag owned by one header's listener, so each click flips that header's
     * own state.
     */
    static void toggleCategoryExpanded(Ref.BooleanRef expanded, LinearLayout items, TextView arrow, View v) {
        MainActivity.onCategoryHeaderClick(expanded, items, arrow, v);
    }
}
