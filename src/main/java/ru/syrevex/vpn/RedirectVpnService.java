package ru.syrevex.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import golib.Callback;
import golib.Client;
import golib.Golib;

/**
 * Builds the tunnel interface from the stored config and runs the tunnel library's client on it.
 * Every state change goes out as the ACTION_STATE broadcast.
 */
public class RedirectVpnService extends VpnService {
    public static final String ACTION_STATE = "ru.syrevex.vpn.STATE";
    public static final String ACTION_STOP = "ru.syrevex.vpn.STOP";
    /** 0 disconnected, 1 connecting, 5 connected. */
    public static volatile int currentState;

    private volatile Client client;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopClient();
            stopSelf();
        } else if (client == null) {
            start();
        }
        return START_NOT_STICKY;
    }

    private void start() {
        TunnelConfig cfg = ConfigManager.INSTANCE.load(this);
        if (cfg == null) {
            fail(null, "Нет конфигурации");
            return;
        }
        broadcast(1, "");
        ParcelFileDescriptor pfd = null;
        try {
            String[] address = cfg.getClientIp().split("/");
            Builder builder = new Builder()
                    .setSession(cfg.getName())
                    .addAddress(address[0], address.length > 1 ? Integer.parseInt(address[1]) : 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1");
            ExclusionsManager exclusions = ExclusionsManager.INSTANCE;
            if (exclusions.hasAnyExclusion(this)) {
                for (String pkg : exclusions.getExcludedPackages(this)) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException notInstalled) {
                        // An app that is not installed needs no exclusion.
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    for (String ip : exclusions.getExcludedDomainIPs(this)) {
                        builder.excludeRoute(new IpPrefix(InetAddress.getByName(ip), ip.contains(":") ? 128 : 32));
                    }
                }
            }
            pfd = builder.establish();
            if (pfd == null) {
                fail(null, "Не удалось создать VPN-интерфейс");
                return;
            }
            TunnelConfig run = cfg.getVkLinks().isEmpty()
                    ? new TunnelConfig(cfg.getId(), cfg.getName(), cfg.getServer(), cfg.getPassword(), HashRepo.INSTANCE.getPool(this), cfg.getClientIp(), cfg.getEnabled())
                    : cfg;
            Golib.setVKCookie(ConfigManager.INSTANCE.getVKCookie(this));
            client = Golib.newClient(ConfigManager.INSTANCE.toJson(run), new Callback() {
                @Override
                public void onState(long state, String message) {
                    broadcast((int) state, message);
                }

                @Override
                public String solveCaptcha(String url) {
                    return CaptchaWebViewManager.solve(RedirectVpnService.this, url);
                }
            });
            new Thread(new DeferredTaskRunnable(client, pfd, this)).start();
        } catch (Exception e) {
            fail(pfd, e.getMessage());
        }
    }

    private void fail(ParcelFileDescriptor pfd, String message) {
        closeQuietly(pfd);
        broadcast(0, message);
        stopSelf();
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        try {
            if (pfd != null) pfd.close();
        } catch (IOException ignored) {
        }
    }

    /** Runs the client until it ends, then closes the interface and reports state 0. */
    static void runClient(Client client, ParcelFileDescriptor pfd, RedirectVpnService service) {
        String message = "";
        try {
            client.run(pfd.getFd());
        } catch (Exception e) {
            message = e.getMessage();
        }
        if (service.client == client) service.client = null;
        service.fail(pfd, message);
    }

    void broadcast(int state, String message) {
        currentState = state;
        sendBroadcast(new Intent(ACTION_STATE)
                .setPackage(getPackageName())
                .putExtra("state", state)
                .putExtra("message", message == null ? "" : message));
    }

    private void stopClient() {
        Client running = client;
        client = null;
        if (running != null) running.stop();
    }

    @Override
    public void onRevoke() {
        stopClient();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopClient();
        super.onDestroy();
    }
}
