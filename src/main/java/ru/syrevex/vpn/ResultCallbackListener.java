package ru.syrevex.vpn;

import b.a_2;
import b.b_2;

import f.j_2;

public final class ResultCallbackListener implements b_2 {
    public final int kind;
    public final j_2 host;

    public ResultCallbackListener(j_2 activityHost, int kind) {
        this.kind = kind;
        this.host = activityHost;
    }

    /**
     * Casts the result to a_2 before handing it on. Kinds 0 and 1 require a MainActivity host, and
     * any other kind a SettingsActivity.
     */
    @Override
    public final void a(Object obj) {
        switch (this.kind) {
            case 0:
                MainActivity.onVpnPermissionResult((MainActivity) this.host, (a_2) obj);
                return;
            case 1:
                MainActivity.onVkLoginResult((MainActivity) this.host, (a_2) obj);
                return;
            default:
                SettingsActivity.onVkLoginResult((SettingsActivity) this.host, (a_2) obj);
                return;
        }
    }
}
