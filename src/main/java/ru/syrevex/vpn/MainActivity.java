/*
 * The main screen has three panels switched by tabs: VPN connection and key handling, the
 * exclusions catalogue with custom domains, and settings for a manual config, VK login, the hash
 * pool and app updates. VPN state arrives through StateReceiver, registered in onCreate and
 * unregistered in onDestroy, and updateUiState shows it, treating 5 as connected and 1 as
 * connecting. Config changes go through ConfigManager and then storeConfig or clearConfig, which
 * refresh the fields from storage, as onResume also does. Slow work runs on plain threads from
 * runInBackground and returns via runOnUiThread or handler, whose pending posts are removed in
 * onDestroy.
 */
package ru.syrevex.vpn;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import golib.Golib;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import ru.syrevex.bs.CheckForUpdateTask;
import ru.syrevex.bs.DownloadProgressTask;
import ru.syrevex.bs.NavPillLayoutListener;
import ru.syrevex.bs.ResolveDomainsTask;
import ru.syrevex.bs.StateReceiver;

/**
 * The main screen: the VPN, Exclusions and Settings tabs. The static handlers are the targets of
 * the dispatcher classes.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * TABS[i] and PANELS[i] are the tab and the panel for index i, as used by selectTab and
     * positionIndicator: 0 is VPN, 1 Exclusions and 2 Settings.
     */
    private static final int[] TABS = {R.id.tabVpn, R.id.tabExclusions, R.id.tabSettings};
    private static final int[] PANELS = {R.id.panelVpn, R.id.panelExclusions, R.id.panelSettings};
    /**
     * The file name shared by startInlineDownload's download request and the file that
     * launchInstaller opens.
     */
    private static final String UPDATE_FILE = "redbs-update.apk";
    // True while a category and its item switches are set from code, so their listeners store nothing.
    private static boolean syncingSwitches;

    public String updateApkUrl = "";
    /**
     * Volatile, so a change made on the main thread, such as the cancel handler setting false, is
     * seen at once by background threads.
     */
    public volatile boolean updateDownloading;
    /**
     * Stays -1 until the first enqueue. The cancel handler passes it to DownloadManager.remove.
     */
    public long updateDownloadId = -1;
    /**
     * The last state passed to updateUiState. onPowerClick uses it to decide between stopping and
     * starting.
     */
    public int currentState;
    public Runnable pendingDisconnect;
    public final Handler handler = new Handler(Looper.getMainLooper());

    private final StateReceiver stateReceiver = new StateReceiver(this);
    /**
     * Kept as one instance so updateUiState can cancel a pending hide before posting a new one.
     */
    private final Runnable quoteReset = new MainActivityRunnable(this, 0);
    /**
     * Both launchers are registered while the activity is being constructed, because result
     * launchers must be registered before the activity is started.
     */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallbackListener(this, 0));
    private final ActivityResultLauncher<Intent> vkLoginLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallbackListener(this, 1));
    /**
     * Starts at 0, so selectTab treats the VPN panel as showing until another tab is picked.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts do not
        // reach it. Older versions use the overload that takes no flag.
        IntentFilter stateFilter = new IntentFilter(RedirectVpnService.ACTION_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, stateFilter);
        }
        // Reads the service's static state, so a screen opened while already connected shows it at
        // once instead of waiting for the next broadcast. The empty message leaves the quote
        // hidden.
        updateUiState(RedirectVpnService.currentState, "");

        FrameLayout navPill = findViewById(R.id.navPill);
        // The tabs have no size until layout has run, so the indicator is placed from a global
        // layout listener.
        navPill.getViewTreeObserver().addOnGlobalLayoutListener(new NavPillLayoutListener(navPill, this));
        // Each pair is a view id and the code its MainActivityMenuClickListener is built with, so
        // one listener class serves all of these buttons.
        int[][] menu = {{R.id.tabVpn, 22}, {R.id.tabExclusions, 23}, {R.id.tabSettings, 16}, {R.id.btnSettingsIcon, 24},
                {R.id.btnPower, 15}, {R.id.btnApplyKey, 17}, {R.id.btnCopyKey, 18}, {R.id.btnVpnClearConfig, 19},
                {R.id.btnWebsiteVpn, 20}, {R.id.btnTelegramVpn, 21}, {R.id.btnSaveConfig, 4}, {R.id.btnClearConfig, 5},
                {R.id.btnClearCancel, 6}, {R.id.btnClearConfirm, 7}, {R.id.btnImportClipboard, 9}, {R.id.btnRefreshHashes, 10},
                {R.id.btnVkLogin, 11}, {R.id.btnVkLogoutCancel, 12}, {R.id.btnVkLogoutConfirm, 13}, {R.id.btnLogs, 14},
                {R.id.btnWebsite, 3}, {R.id.btnTelegram, 8}};
        for (int[] entry : menu) {
            findViewById(entry[0]).setOnClickListener(new MainActivityMenuClickListener(this, entry[1]));
        }
        findViewById(R.id.btnKeyHelp).setOnClickListener(new ViewClickListener(findViewById(R.id.layoutKeyHelp), 0));
        findViewById(R.id.btnImportCancel).setOnClickListener(new ViewClickListener(findViewById(R.id.layoutImportConfirm), 1));

        // Stays empty if the package lookup fails. The same string goes to both update listeners.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(version);
        tvAppVersion.setOnClickListener(new StringClickListener(this, version, 0));
        findViewById(R.id.btnCheckUpdate).setOnClickListener(new StringClickListener(this, version, 1));

        buildCategories(this, findViewById(R.id.layoutCategories), 1);
        buildCustomDomains();
        // The hash pool is fetched in the background only when HashRepo reports it stale. A failed
        // fetch is ignored, and the count is still redrawn.
        if (HashRepo.INSTANCE.isStale(this)) {
            runInBackground(() -> {
                try {
                    HashRepo.INSTANCE.fetch(this);
                } catch (Exception ignored) {
                }
                runOnUiThread(this::showHashCount);
                return Unit.INSTANCE;
            });
        }
        runInBackground(new ResolveDomainsTask(this));
        // The launching intent is checked once here for a key link.
        handleDeeplink(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fields are reloaded on every resume, so changes made on other screens show up.
        refreshConfigViews();
    }

    private void refreshConfigViews() {
        TunnelConfig cfg = ConfigManager.INSTANCE.load(this);
        setText(R.id.etVkLink, cfg == null ? "" : cfg.getVkLinks());
        setText(R.id.etServer, cfg == null ? "" : cfg.getServer());
        setText(R.id.etPrivateKey, cfg == null ? "" : cfg.getPassword());
        setText(R.id.etTunnelAddress, cfg == null ? "" : cfg.getClientIp());
        showHashCount();
        updateVkStatus();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        // Removes every pending post on this handler, such as the quote hide and the success
        // overlay, so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static void runInBackground(Function0<Unit> task) {
        // Each task gets a new thread with no pool or limit. A task must switch to the main thread
        // itself before it touches views.
        new Thread(task::invoke).start();
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private static void toast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void handleDeeplink(Intent intent) {
        // Only VIEW intents that carry a data string are treated as keys. Any other launch returns
        // silently.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getDataString() == null) return;
        TunnelConfig cfg = ConfigManager.INSTANCE.parseDeeplink(intent.getDataString());
        if (cfg == null) {
            toast(this, "Не удалось распознать ключ");
            return;
        }
        // The stored config is replaced only after the user confirms. Cancel leaves it as it was.
        new AlertDialog.Builder(this)
                .setTitle("Импорт конфигурации")
                .setMessage("Сервер: " + cfg.getServer() + "\nАдрес: " + cfg.getClientIp() + "\n\nЗаменить текущие настройки?")
                .setPositiveButton("Импортировать", new DialogClickListener(this, cfg, 1))
                .setNegativeButton("Отмена", null)
                .show();
    }

    static void onDeeplinkConfirmClick(MainActivity a, TunnelConfig cfg, DialogInterface dialog, int which) {
        a.storeConfig(cfg, "Конфигурация импортирована");
    }

    /**
     * The config is saved first, the fields are then refreshed from storage, and only then is the
     * overlay shown, so the fields show exactly what load() returns.
     */
    private void storeConfig(TunnelConfig cfg, String message) {
        ConfigManager.INSTANCE.save(this, cfg);
        refreshConfigViews();
        showSuccess(message);
    }

    // ---- Tabs ----

    static void onVpnTabClick(MainActivity a, View v) {
        a.selectTab(0);
    }

    static void onExclusionsTabClick(MainActivity a, View v) {
        a.selectTab(1);
    }

    static void onSettingsButtonClick(MainActivity a, View v) {
        a.selectTab(2);
    }

    static void onSettingsIconClick(MainActivity a, View v) {
        a.startActivity(new Intent(a, SettingsActivity.class));
    }

    private void selectTab(int index) {
        // Picking the current tab again does nothing, which also avoids fading one panel out and
        // in at the same time.
        if (index == currentTab) return;
        LinearLayout outgoing = findViewById(PANELS[currentTab]);
        View incoming = findViewById(PANELS[index]);
        // Cancelling stops a fade left over from a quick earlier switch. Its end action does not
        // run on cancel, so it cannot hide this panel.
        incoming.animate().cancel();
        incoming.setAlpha(0f);
        incoming.setVisibility(View.VISIBLE);
        incoming.animate().alpha(1f).setDuration(200);
        // The outgoing panel fades over the same 200 ms, and its end action then resets it, as
        // resetOutgoingPanel shows: hidden, with alpha back at 1.
        outgoing.animate().alpha(0f).setDuration(200).withEndAction(new LayoutRunnable(outgoing, 0));
        currentTab = index;
        positionIndicator(index, true);
    }

    static void resetOutgoingPanel(LinearLayout panel) {
        panel.setVisibility(View.GONE);
        panel.setAlpha(1f);
    }

    public void positionIndicator(int index, boolean animate) {
        View indicator = findViewById(R.id.navIndicator);
        View tab = findViewById(TABS[index]);
        // The indicator takes the tab's width and moves to the tab's left edge. Before layout both
        // values are 0.
        indicator.getLayoutParams().width = tab.getWidth();
        indicator.requestLayout();
        if (animate) {
            indicator.animate().translationX(tab.getLeft()).setDuration(200);
        } else {
            indicator.setTranslationX(tab.getLeft());
        }
    }

    // ---- VPN panel ----

    static void onPowerClick(MainActivity a, View v) {
        // When connected (5) or connecting (1), the button stops the service. In any other state
        // it tries to connect.
        if (a.currentState == 5 || a.currentState == 1) {
            a.startService(new Intent(a, RedirectVpnService.class).setAction(RedirectVpnService.ACTION_STOP));
            return;
        }
        if (ConfigManager.INSTANCE.load(a) == null) {
            toast(a, "Сначала добавьте ключ");
            return;
        }
        // prepare returns null once VPN permission is already granted, and the service is then
        // started directly. Otherwise the consent screen is launched, and onVpnPermissionResult
        // starts the service only on RESULT_OK.
        Intent consent = VpnService.prepare(a);
        if (consent != null) {
            a.vpnPermissionLauncher.launch(consent);
        } else {
            a.startService(new Intent(a, RedirectVpnService.class));
        }
    }

    static void onVpnPermissionResult(MainActivity a, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) a.startService(new Intent(a, RedirectVpnService.class));
    }

    public void updateUiState(int state, String message) {
        currentState = state;
        // State 5 shows connected and activates the power button, 1 shows connecting, and every
        // other value shows disconnected.
        setText(R.id.tvStatus, state == 5 ? "Подключено" : state == 1 ? "Подключение..." : "Отключено");
        findViewById(R.id.btnPower).setActivated(state == 5);
        // A message stays visible for 5 s. A newer message removes the pending hide first, so it
        // also gets the full 5 s.
        if (message != null && !message.isEmpty()) {
            setText(R.id.tvQuote, message);
            show(R.id.layoutQuote, true);
            handler.removeCallbacks(quoteReset);
            handler.postDelayed(quoteReset, 5000);
        }
    }

    static void resetQuoteLayout(MainActivity a) {
        a.show(R.id.layoutQuote, false);
    }

    static void onApplyKeyClick(MainActivity a, View v) {
        // Empty or unrecognised text is left in the field so it can be corrected.
        TunnelConfig cfg = ConfigManager.INSTANCE.parseKey(a.text(R.id.etKey));
        if (cfg == null) {
            toast(a, "Не удалось распознать ключ");
            return;
        }
        a.setText(R.id.etKey, "");
        a.storeConfig(cfg, "Ключ применён");
    }

    static void onCopyKeyClick(MainActivity a, View v) {
        TunnelConfig cfg = ConfigManager.INSTANCE.load(a);
        if (cfg == null) {
            toast(a, "Ключ не добавлен");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("key", ConfigManager.INSTANCE.toDeeplink(cfg)));
        View copied = a.findViewById(R.id.tvCopied);
        copied.setVisibility(View.VISIBLE);
        a.handler.postDelayed(new DeferredActionRunnable(1, copied), 2000);
    }

    static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    static void onVpnClearConfigClick(MainActivity a, View v) {
        a.clearConfig();
    }

    private void clearConfig() {
        ConfigManager.INSTANCE.clear(this);
        refreshConfigViews();
        toast(this, "Конфигурация сброшена");
    }

    static void toggleVisibility(View target, View clicked) {
        target.setVisibility(target.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    static void hideViewOnClick(View target, View clicked) {
        target.setVisibility(View.GONE);
    }

    static void onWebsiteVpnClick(MainActivity a, View v) {
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")));
    }

    static void onWebsiteSettingsClick(MainActivity a, View v) {
        onWebsiteVpnClick(a, v);
    }

    static void onTelegramBotVpnClick(MainActivity a, View v) {
        // The tg: link needs an app that handles it. If none is installed,
        // ActivityNotFoundException falls back to the web address.
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sample_support_bot")));
        } catch (ActivityNotFoundException e) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_support_bot")));
        }
    }

    static void onTelegramSettingsClick(MainActivity a, View v) {
        onTelegramBotVpnClick(a, v);
    }

    private void showSuccess(String message) {
        LinearLayout overlay = findViewById(R.id.layoutSuccess);
        setText(R.id.tvSuccess, message);
        // Cancelling any running fade and forcing alpha to 1 keeps a new message visible even if
        // an earlier one was mid-fade.
        overlay.animate().cancel();
        overlay.setAlpha(1f);
        overlay.setVisibility(View.VISIBLE);
        handler.postDelayed(new LayoutRunnable(overlay, 2), 1500);
    }

    static void fadeOutSuccessOverlay(LinearLayout overlay) {
        overlay.animate().alpha(0f).setDuration(300).withEndAction(new LayoutRunnable(overlay, 1));
    }

    static void hideSuccessOverlay(LinearLayout overlay) {
        overlay.setVisibility(View.GONE);
        overlay.setAlpha(1f);
    }

    // ---- Settings panel ----

    static void onSaveConfigClick(MainActivity a, View v) {
        String server = a.text(R.id.etServer);
        String password = a.text(R.id.etPrivateKey);
        String clientIp = a.text(R.id.etTunnelAddress);
        // All three fields are required. The VK link may stay empty.
        if (server.isEmpty() || password.isEmpty() || clientIp.isEmpty()) {
            Toast.makeText(a, "Заполните обязательные поля: Server, Password, Client IP", Toast.LENGTH_LONG).show();
            return;
        }
        // A manually saved config always gets id 3, the fixed name and enabled set to true.
        a.storeConfig(new TunnelConfig(3, "Sample App", server, password, a.text(R.id.etVkLink), clientIp, true), "Конфигурация сохранена");
    }

    static void onShowClearConfirmClick(MainActivity a, View v) {
        a.show(R.id.layoutClearConfirm, true);
    }

    static void onHideClearConfirmClick(MainActivity a, View v) {
        a.show(R.id.layoutClearConfirm, false);
    }

    static void onClearConfigConfirmClick(MainActivity a, View v) {
        a.show(R.id.layoutClearConfirm, false);
        a.clearConfig();
    }

    static void onImportClipboardClick(MainActivity a, View v) {
        ClipData clip = ((ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
        // No clip, a clip with no items, or an item with no text all count as empty.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text == null || text.toString().trim().isEmpty()) {
            toast(a, "Буфер обмена пуст");
            return;
        }
        TunnelConfig cfg = ConfigManager.INSTANCE.parseKey(text.toString());
        if (cfg == null) {
            toast(a, "Не удалось распознать ключ из буфера");
            return;
        }
        LinearLayout confirm = a.findViewById(R.id.layoutImportConfirm);
        a.setText(R.id.tvImportInfo, "Сервер: " + cfg.getServer() + "\nАдрес: " + cfg.getClientIp());
        // The confirm listener is replaced on each import so that it carries the config just
        // parsed.
        a.findViewById(R.id.btnImportConfirm).setOnClickListener(new MainActivityClickListener(a, cfg, confirm));
        confirm.setVisibility(View.VISIBLE);
    }

    static void onImportConfirmClick(MainActivity a, TunnelConfig cfg, LinearLayout layout, View v) {
        layout.setVisibility(View.GONE);
        a.storeConfig(cfg, "Конфигурация импортирована");
    }

    static void onRefreshHashesClick(MainActivity a, View v) {
        // The button stays disabled until the fetch finishes, so repeated taps cannot start
        // parallel refreshes.
        v.setEnabled(false);
        runInBackground(() -> {
            boolean ok;
            try {
                HashRepo.INSTANCE.fetch(a);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            boolean fetched = ok;
            a.runOnUiThread(() -> {
                v.setEnabled(true);
                a.showHashCount();
                if (!fetched) toast(a, "Не удалось обновить хеши");
            });
            return Unit.INSTANCE;
        });
    }

    private void showHashCount() {
        setText(R.id.tvHashCount, "Хешей в пуле: " + HashRepo.INSTANCE.poolCount(this));
    }

    static void onVkLoginClick(MainActivity a, View v) {
        // A stored cookie means logged in, so the button asks for logout confirmation instead of
        // opening the login screen.
        if (!ConfigManager.INSTANCE.getVKCookie(a).isEmpty()) {
            a.show(R.id.layoutVkLogoutConfirm, true);
        } else {
            a.vkLoginLauncher.launch(VkLoginActivity.createIntent(a));
        }
    }

    static void onVkLoginResult(MainActivity a, ActivityResult result) {
        a.updateVkStatus();
    }

    static void hideVkLogoutConfirm(MainActivity a, View v) {
        a.show(R.id.layoutVkLogoutConfirm, false);
    }

    static void onVkLogoutClick(MainActivity a, View v) {
        ConfigManager.INSTANCE.setVKCookie(a, "");
        try {
            // Anything thrown by Golib is swallowed, so the stored cookie is still cleared and the
            // screen still updates.
            Golib.setVKCookie("");
        } catch (Throwable ignored) {
        }
        a.show(R.id.layoutVkLogoutConfirm, false);
        a.updateVkStatus();
        toast(a, "Вы вышли из VK");
    }

    private void updateVkStatus() {
        boolean linked = !ConfigManager.INSTANCE.getVKCookie(this).isEmpty();
        setText(R.id.tvVkStatus, linked ? "привязан" : "не привязан");
        setText(R.id.btnVkLogin, linked ? "🔑  Выйти из VK" : "🔑  Войти в VK");
    }

    static void onLogsClick(MainActivity a, View v) {
        a.startActivity(new Intent(a, LogsActivity.class));
    }

    // ---- Update ----

    static void onSettingsUpdateClick(MainActivity a, String version, View v) {
        a.checkForUpdate(version);
    }

    static void onCheckUpdateClick(MainActivity a, String version, View v) {
        a.checkForUpdate(version);
    }

    private void checkForUpdate(String version) {
        TextView btn = findViewById(R.id.btnCheckUpdate);
        btn.setText("Проверяем...");
        btn.setEnabled(false);
        // The button is disabled and labelled as checking here, then handed to CheckForUpdateTask
        // together with the status views.
        runInBackground(new CheckForUpdateTask(this, version, findViewById(R.id.tvUpdateStatus), findViewById(R.id.layoutUpdateStatus), btn));
    }

    private File updateFile() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_FILE);
    }

    public void startInlineDownload() {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Removes any earlier download at the fixed path that launchInstaller reads.
        updateFile().delete();
        updateDownloadId = dm.enqueue(new DownloadManager.Request(Uri.parse(updateApkUrl))
                .setTitle("Sample App — обновление")
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, UPDATE_FILE));
        updateDownloading = true;
        show(R.id.layoutUpdateStatus, false);
        LinearLayout progress = findViewById(R.id.layoutUpdateProgress);
        ProgressBar pb = findViewById(R.id.pbUpdate);
        TextView tvProgress = findViewById(R.id.tvUpdateProgress);
        TextView btn = findViewById(R.id.btnCheckUpdate);
        pb.setProgress(0);
        tvProgress.setText("0%");
        progress.setVisibility(View.VISIBLE);
        // The cancel listener is set for each download, so it holds this download's progress
        // layout and button.
        findViewById(R.id.btnCancelDownload).setOnClickListener(new MainActivityClickListener(progress, this, btn));
        runInBackground(new DownloadProgressTask(this, dm, pb, tvProgress, progress, btn));
    }

    static void onCancelDownloadClick(MainActivity a, LinearLayout progress, TextView btn, View v) {
        // remove() cancels and deletes the download whose id was saved by startInlineDownload.
        a.updateDownloading = false;
        ((DownloadManager) a.getSystemService(DOWNLOAD_SERVICE)).remove(a.updateDownloadId);
        progress.setVisibility(View.GONE);
        btn.setEnabled(true);
    }

    public void launchInstaller() {
        // The file is shared through the FileProvider authority made from the package name plus
        // .fileprovider, and the installer is granted read permission.
        Uri apk = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", updateFile());
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    // ---- Exclusions ----

    /** Fills container with the catalogue; kind 0 serves ExclusionsActivity, 1 MainActivity. */
    static void buildCategories(AppCompatActivity host, LinearLayout container, int kind) {
        ExclusionsManager manager = ExclusionsManager.INSTANCE;
        // 28 dp in pixels, used for the icon and the header height. At density 2.0 it is 56 px.
        int iconSize = (int) (28 * host.getResources().getDisplayMetrics().density);
        for (ExclusionCategory category : manager.getCategories()) {
            LinearLayout header = new LinearLayout(host);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(host);
            icon.setImageResource(category.getIconRes());
            header.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView name = new TextView(host);
            name.setText(category.getName());
            // The left padding is half the icon size, which is 28 px at density 2.0.
            name.setPadding(iconSize / 2, 0, 0, 0);
            header.addView(name, new LinearLayout.LayoutParams(0, iconSize, 1f));
            TextView partial = new TextView(host);
            partial.setText("частично");
            header.addView(partial);
            TextView arrow = new TextView(host);
            arrow.setText("▸");
            header.addView(arrow);
            Switch categorySwitch = new Switch(host);
            // The partial label is kept as the switch's tag, so syncCategorySwitch can reach it
            // from the switch alone.
            categorySwitch.setTag(partial);
            header.addView(categorySwitch);

            LinearLayout items = new LinearLayout(host);
            items.setOrientation(LinearLayout.VERTICAL);
            // Items start collapsed, matching the new BooleanRef given to the header's listener,
            // which starts false.
            items.setVisibility(View.GONE);
            for (ExclusionItem item : category.getItems()) {
                Switch itemSwitch = new Switch(host);
                itemSwitch.setText(item.getName());
                itemSwitch.setChecked(manager.isItemEnabled(host, item.getPackageName()));
                itemSwitch.setOnCheckedChangeListener(new ExclusionSwitchListener(host, item, itemSwitch, categorySwitch, category, kind));
                items.addView(itemSwitch);
            }
            // This runs before the category listener is attached, so setting the initial state
            // stores nothing.
            syncCategorySwitch(host, category, categorySwitch);
            header.setOnClickListener(new ExpandGroupClickListener(new Ref.BooleanRef(), items, arrow, kind));
            categorySwitch.setOnCheckedChangeListener(new ExclusionCategoryListener(host, category, categorySwitch, items, kind));
            container.addView(header);
            container.addView(items);
        }
    }

    private static void syncCategorySwitch(Context ctx, ExclusionCategory category, Switch categorySwitch) {
        // The switch shows isCategoryEnabled. The partial label is visible only when
        // isCategoryPartiallyEnabled is true and isCategoryEnabled is false.
        boolean all = ExclusionsManager.INSTANCE.isCategoryEnabled(ctx, category.getId());
        // The guard keeps this setChecked from running onCategorySwitchChanged and writing the
        // category back to storage.
        syncingSwitches = true;
        categorySwitch.setChecked(all);
        syncingSwitches = false;
        boolean some = ExclusionsManager.INSTANCE.isCategoryPartiallyEnabled(ctx, category.getId());
        ((View) categorySwitch.getTag()).setVisibility(some && !all ? View.VISIBLE : View.GONE);
    }

    static void onCategorySwitchChanged(AppCompatActivity host, ExclusionCategory category, Switch categorySwitch, LinearLayout items, CompoundButton button, boolean checked) {
        if (syncingSwitches) return;
        ExclusionsManager.INSTANCE.setCategoryEnabled(host, category.getId(), checked);
        // The items are set with the guard on, so their listeners do not each store one item after
        // the category write. The category switch is then recomputed from storage.
        syncingSwitches = true;
        for (int i = 0; i < items.getChildCount(); i++) {
            ((Switch) items.getChildAt(i)).setChecked(checked);
        }
        syncingSwitches = false;
        syncCategorySwitch(host, category, categorySwitch);
    }

    static void onExclusionItemToggled(AppCompatActivity host, ExclusionItem item, Switch itemSwitch, Switch categorySwitch, ExclusionCategory category, CompoundButton button, boolean checked) {
        if (syncingSwitches) return;
        // Stores one item, then recomputes the category switch and the partial label from storage.
        ExclusionsManager.INSTANCE.setItemEnabled(host, item.getPackageName(), checked);
        syncCategorySwitch(host, category, categorySwitch);
    }

    static void onCategoryHeaderClick(Ref.BooleanRef expanded, LinearLayout items, TextView arrow, View v) {
        // Each header has its own BooleanRef, so categories expand independently. The arrow points
        // down while the items are open.
        expanded.element = !expanded.element;
        items.setVisibility(expanded.element ? View.VISIBLE : View.GONE);
        arrow.setText(expanded.element ? "▾" : "▸");
    }

    static void onCustomDomainsHeaderClick(Ref.BooleanRef expanded, LinearLayout domains, TextView title, View v) {
        expanded.element = !expanded.element;
        // Unlike the category headers, the domains title keeps its text, and only the list is
        // shown or hidden.
        domains.setVisibility(expanded.element ? View.VISIBLE : View.GONE);
    }

    private void buildCustomDomains() {
        float density = getResources().getDisplayMetrics().density;
        TextView title = findViewById(R.id.tvDomainsTitle);
        LinearLayout list = findViewById(R.id.layoutDomainList);
        title.setOnClickListener(new ExpandGroupClickListener(new Ref.BooleanRef(), findViewById(R.id.layoutDomains), title, 2));
        findViewById(R.id.btnAddDomain).setOnClickListener(new MainActivityInputClickListener(this, findViewById(R.id.etDomain), title, list, density, 0));
        for (String domain : ExclusionsManager.INSTANCE.getCustomDomains(this)) {
            addDomainRow(domain, title, list, density);
        }
        // The title shows how many domains are stored, and it is recounted after each add or
        // remove.
        updateDomainsTitle(title);
    }

    private void addDomainRow(String domain, TextView title, LinearLayout list, float density) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(this);
        name.setText(domain);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView remove = new TextView(this);
        remove.setText("✕");
        remove.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
        remove.setOnClickListener(new MainActivityInputClickListener(this, domain, title, list, density, 1));
        row.addView(remove);
        list.addView(row);
    }

    private void updateDomainsTitle(TextView title) {
        title.setText("Свои домены (" + ExclusionsManager.INSTANCE.getCustomDomains(this).size() + ")");
    }

    static void onAddDomainClick(MainActivity a, EditText input, TextView title, LinearLayout list, float density, View v) {
        // addCustomDomain returns null for input it rejects as invalid or already present.
        // Otherwise it returns the domain as stored, which the new row displays.
        String domain = ExclusionsManager.INSTANCE.addCustomDomain(a, input.getText().toString());
        if (domain == null) {
            toast(a, "Некорректный или уже добавленный домен");
            return;
        }
        input.setText("");
        a.addDomainRow(domain, title, list, density);
        a.updateDomainsTitle(title);
        // Starts a new ResolveDomainsTask after the list changes, as onCreate does.
        runInBackground(new ResolveDomainsTask(a));
    }

    static void onRemoveDomainClick(MainActivity a, String domain, TextView title, LinearLayout list, float density, View v) {
        ExclusionsManager.INSTANCE.removeCustomDomain(a, domain);
        // The clicked ✕ sits directly inside its row, so its parent is the row to remove.
        list.removeView((View) v.getParent());
        a.updateDomainsTitle(title);
    }
}
