/*
 * A single listener class serves many MainActivity buttons: the kind given at construction selects
 * one of twenty-five branches. Each branch forwards to a MainActivity method using the captured
 * activity. The numbering exists only in this switch, so the values passed at creation sites must
 * stay in step with these cases whenever a branch is added, removed or reordered.
 */
package ru.syrevex.vpn;

import android.view.View;

public final class MainActivityMenuClickListener implements View.OnClickListener {
    /**
     * Any value outside 0 to 23, negative or not, reaches the default branch rather than throwing,
     * so an out-of-range kind still runs onSettingsIconClick.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityMenuClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            // Kinds 0 and 1 make the identical call, so either value starts the inline download.
            case 0:
                this.activity.startInlineDownload();
                return;
            case 1:
                this.activity.startInlineDownload();
                return;
            case 2:
                // Kinds 0 to 2 call instance methods directly and never receive the clicked view.
                // Every later kind passes the activity and view to a static handler.
                this.activity.launchInstaller();
                return;
            case 3:
                MainActivity.onWebsiteSettingsClick(this.activity, view);
                return;
            case 4:
                MainActivity.onSaveConfigClick(this.activity, view);
                return;
            case 5:
                MainActivity.onShowClearConfirmClick(this.activity, view);
                return;
            case 6:
                MainActivity.onHideClearConfirmClick(this.activity, view);
                return;
            case 7:
                MainActivity.onClearConfigConfirmClick(this.activity, view);
                return;
            case 8:
                MainActivity.onTelegramSettingsClick(this.activity, view);
                return;
            case 9:
                MainActivity.onImportClipboardClick(this.activity, view);
                return;
            case 10:
                MainActivity.onRefreshHashesClick(this.activity, view);
                return;
            case 11:
                MainActivity.onVkLoginClick(this.activity, view);
                return;
            case 12:
                MainActivity.hideVkLogoutConfirm(this.activity, view);
                return;
            case 13:
                MainActivity.onVkLogoutClick(this.activity, view);
                return;
            case 14:
                MainActivity.onLogsClick(this.activity, view);
                return;
            case 15:
                MainActivity.onPowerClick(this.activity, view);
                return;
            case 16:
                MainActivity.onSettingsButtonClick(this.activity, view);
                return;
            case 17:
                MainActivity.onApplyKeyClick(this.activity, view);
                return;
            case 18:
                MainActivity.onCopyKeyClick(this.activity, view);
                return;
            case 19:
                MainActivity.onVpnClearConfigClick(this.activity, view);
                return;
            case 20:
                MainActivity.onWebsiteVpnClick(this.activity, view);
                return;
            case 21:
                MainActivity.onTelegramBotVpnClick(this.activity, view);
                return;
            case 22:
                MainActivity.onVpnTabClick(this.activity, view);
                return;
            case 23:
                MainActivity.onExclusionsTabClick(this.activity, view);
                return;
            // Catches kind 24 and every other unmatched value.
            default:
                MainActivity.onSettingsIconClick(this.activity, view);
                return;
        }
    }
}
