/*
 * Bundles three objects with a kind so a deferred task can be passed around as a plain Runnable.
 * Each constructor fixes the kind from its parameter types. run casts the three untyped fields
 * back to the types that constructor stored. The field names don't follow argument order, so the
 * mapping from argument to field differs for each kind.
 */
package ru.syrevex.vpn;

import android.os.ParcelFileDescriptor;
import android.widget.LinearLayout;
import android.widget.TextView;

import golib.Client;
import ru.syrevex.bs.CheckForUpdateTask;
import ru.syrevex.bs.DownloadProgressTask;

public final class DeferredTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object third;
    public final Object second;

    /**
     * Kind 1 stores the layout in first, the activity in third and the text view in second, which
     * are the casts the case 1 branch applies.
     */
    public DeferredTaskRunnable(LinearLayout linearLayout, MainActivity mainActivity, TextView textView) {
        this.kind = 1;
        this.first = linearLayout;
        this.third = mainActivity;
        this.second = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // For kind 0, the constructor put its first argument in second and its last in
                // third, so the two text views reach showCheckFailed in the order they were
                // passed.
                CheckForUpdateTask.showCheckFailed((TextView) this.second, (LinearLayout) this.first, (TextView) this.third);
                return;
            case 1:
                DownloadProgressTask.showDownloadError((LinearLayout) this.first, (MainActivity) this.third, (TextView) this.second);
                return;
            default:
                // Only kind 2 reaches this branch, since no constructor sets any other value. Here
                // second holds the client, third the descriptor and first the service.
                RedirectVpnService.runClient((Client) this.second, (ParcelFileDescriptor) this.third, (RedirectVpnService) this.first);
                return;
        }
    }

    public DeferredTaskRunnable(TextView textView, LinearLayout linearLayout, TextView secondTextView) {
        this.kind = 0;
        this.second = textView;
        this.first = linearLayout;
        this.third = secondTextView;
    }

    public DeferredTaskRunnable(Client client, ParcelFileDescriptor parcelFileDescriptor, RedirectVpnService redirectVpnService) {
        this.kind = 2;
        this.second = client;
        this.third = parcelFileDescriptor;
        this.first = redirectVpnService;
    }
}
