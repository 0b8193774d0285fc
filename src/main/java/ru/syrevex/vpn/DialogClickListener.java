package ru.syrevex.vpn;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

// Routes a dialog click to the callback selected by kind.
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Kind 0 needs a SettingsActivity host and a String arg. Kind 1 needs a MainActivity and a
     * TunnelConfig. Any other value needs a SettingsActivity and a TunnelConfig. A mismatched pair
     * fails with ClassCastException only when clicked.
     */
    public final int kind;
    public final AppCompatActivity host;
    public final Object arg;

    public DialogClickListener(AppCompatActivity host, Object arg, int kind) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ((SettingsActivity) this.host).downloadAndInstall((String) this.arg);
                break;
            case 1:
                MainActivity.onDeeplinkConfirmClick((MainActivity) this.host, (TunnelConfig) this.arg, dialogInterface, i);
                break;
            default:
                ((SettingsActivity) this.host).onImportConfirmed((TunnelConfig) this.arg);
                break;
        }
    }
}
