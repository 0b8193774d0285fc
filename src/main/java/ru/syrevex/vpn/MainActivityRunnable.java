package ru.syrevex.vpn;

/**
 * Deferred MainActivity reset. Kind 0 resets the quote layout; any other kind resets the UI state
 * to disconnected, as the state receiver's deferred update does.
 */
public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.resetQuoteLayout(this.activity);
                return;
            default:
                this.activity.updateUiState(0, "");
                return;
        }
    }
}
