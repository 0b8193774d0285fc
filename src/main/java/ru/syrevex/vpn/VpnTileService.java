package ru.syrevex.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick-settings tile: active while the VPN is connected; a click connects or disconnects.
 */
public class VpnTileService extends TileService {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onStartListening() {
        runDeferredUpdate(this);
    }

    @Override
    public void onClick() {
        if (RedirectVpnService.currentState == 5) {
            startService(new Intent(this, RedirectVpnService.class).setAction(RedirectVpnService.ACTION_STOP));
            handler.postDelayed(new DeferredActionRunnable(2, this), 500);
            return;
        }
        TunnelConfig cfg = ConfigManager.INSTANCE.load(this);
        if (cfg == null || VpnService.prepare(this) != null) {
            Intent main = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(main);
            }
            return;
        }
        new Thread(() -> {
            try {
                ExclusionsManager.INSTANCE.resolveAllDomains(this);
            } catch (Throwable ignored) {
            }
            handler.post(new ActionRunnable(this, 4, cfg));
        }).start();
    }

    static void applyTunnelConfig(VpnTileService service, TunnelConfig cfg) {
        service.startService(new Intent(service, RedirectVpnService.class));
        service.handler.postDelayed(new DeferredActionRunnable(2, service), 1000);
    }

    static void runDeferredUpdate(VpnTileService service) {
        Tile tile = service.getQsTile();
        if (tile == null) return;
        tile.setState(RedirectVpnService.currentState == 5 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
