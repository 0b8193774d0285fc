package ru.syrevex.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import b1.d_2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Singleton over the fixed catalogue below and the private "exclusions" preferences file. Keys:
 * "item_" plus package (boolean), "domain_en_" plus domain (boolean), "domain_ips_" plus domain
 * (comma-joined addresses), and "custom_domains" (comma-joined list).
 */
public final class ExclusionsManager {
    private static final String KEY_CUSTOM_DOMAINS = "custom_domains";
    private static final String KEY_DOMAIN_EN = "domain_en_";
    private static final String KEY_DOMAIN_IPS = "domain_ips_";
    public static final ExclusionsManager INSTANCE = new ExclusionsManager();
    /**
     * Category ids are "banks", "social", "services" and "shopping". Enablement is keyed by
     * package name, so "ru.beru.android", listed under both services and shopping, always shares
     * one flag across both categories.
     */
    private static final List<ExclusionCategory> CATEGORIES = T0.j_2.Q(new ExclusionCategory("banks", "Банки и финансы", R.drawable.ic_cat_banks, T0.j_2.Q(new ExclusionItem("Сбербанк", "ru.sberbankmobile", "sberbank.ru", false, 8, null), new ExclusionItem("Тинькофф", "com.idamob.tinkoff.android", "tbank.ru", false, 8, null), new ExclusionItem("ВТБ Онлайн", "ru.vtb24.mobilebanking.android", "vtb.ru", false, 8, null), new ExclusionItem("Альфа-Банк", "ru.alfabank.mobile.android", "alfabank.ru", false, 8, null), new ExclusionItem("Газпромбанк", "ru.gazprombank.android", "gazprombank.ru", false, 8, null), new ExclusionItem("Россельхозбанк", "ru.rshb.rshbmobile", "rshb.ru", false, 8, null), new ExclusionItem("Банк Открытие", "ru.openbank.oplata", "open.ru", false, 8, null), new ExclusionItem("МИР Пэй", "ru.nspk.mirpay", "mirpay.ru", false, 8, null), new ExclusionItem("Яндекс Пэй", "ru.yandex.money", "pay.yandex.ru", false, 8, null), new ExclusionItem("СБП", "ru.nspk.sbp", "sbp.nspk.ru", false, 8, null))), new ExclusionCategory("social", "Соцсети и стриминги", R.drawable.ic_cat_social, T0.j_2.Q(new ExclusionItem("ВКонтакте", "com.vkontakte.android", "vk.com", false, 8, null), new ExclusionItem("Max", "ru.oneme.app", "max.ru", false, 8, null), new ExclusionItem("Одноклассники", "ru.ok.android", "ok.ru", false, 8, null), new ExclusionItem("Mail.ru", "ru.mail.mailapp", "mail.ru", false, 8, null), new ExclusionItem("Рутуб", "ru.rutube.app", "rutube.ru", false, 8, null), new ExclusionItem("Кинопоиск", "ru.kinopoisk.android", "kinopoisk.ru", false, 8, null), new ExclusionItem("IVI", "ru.ivi.client", "ivi.ru", false, 8, null), new ExclusionItem("Окко", "ru.okko.tv", "okko.tv", false, 8, null), new ExclusionItem("Яндекс Музыка", "ru.yandex.music", "music.yandex.ru", false, 8, null), new ExclusionItem("VK Музыка", "com.vk.music", "vk.com", false, 8, null), new ExclusionItem("Яндекс Дзен", "ru.yandex.zen", "dzen.ru", false, 8, null))), new ExclusionCategory("services", "Сервисы", R.drawable.ic_cat_services, T0.j_2.Q(new ExclusionItem("Яндекс", "ru.yandex.searchplugin", "yandex.ru", false, 8, null), new ExclusionItem("Яндекс Карты", "ru.yandex.yandexmaps", "maps.yandex.ru", false, 8, null), new ExclusionItem("Яндекс Такси", "ru.yandex.taxi", "taxi.yandex.ru", false, 8, null), new ExclusionItem("Яндекс Маркет", "ru.beru.android", "market.yandex.ru", false, 8, null), new ExclusionItem("Госуслуги", "ru.rostelekom.gosuslugi", "gosuslugi.ru", false, 8, null), new ExclusionItem("Mos.ru", "ru.mos.app", "mos.ru", false, 8, null), new ExclusionItem("Avito", "ru.avito.android", "avito.ru", false, 8, null), new ExclusionItem("ЦИАН", "ru.cian.app", "cian.ru", false, 8, null), new ExclusionItem("Яндекс Доставка", "ru.yandex.lavka", "lavka.yandex.ru", false, 8, null), new ExclusionItem("2ГИС", "ru.dublgis.dgismobile", "2gis.ru", false, 8, null))), new ExclusionCategory("shopping", "Маркетплейсы", R.drawable.ic_cat_shopping, T0.j_2.Q(new ExclusionItem("Wildberries", "com.wildberries.ru", "wildberries.ru", false, 8, null), new ExclusionItem("Ozon", "ru.ozon.app.android", "ozon.ru", false, 8, null), new ExclusionItem("Мегамаркет", "ru.sbermarket.app", "megamarket.ru", false, 8, null), new ExclusionItem("AliExpress", "com.alibaba.aliexpresshd", "aliexpress.ru", false, 8, null), new ExclusionItem("Lamoda", "ru.lamoda.android", "lamoda.ru", false, 8, null), new ExclusionItem("Яндекс Маркет", "ru.beru.android", "market.yandex.ru", false, 8, null))));

    private ExclusionsManager() {
    }

    /**
     * Reads the addresses cached by setDomainIPs for this exact domain string. A missing key
     * yields an empty list.
     */
    private final List<String> getDomainIPs(Context context, String domain) {
        String str;
        str = prefs(context).getString(KEY_DOMAIN_IPS + domain, "");
        Iterable list = h1.f_2.a0(str != null ? str : "", new String[]{","}, 0, 6);
        ArrayList arrayList = new ArrayList(T0.k_2.R(list));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(h1.f_2.e0((String) it.next()).toString());
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            // Zero-length entries are dropped, so stray separators never produce blank addresses.
            if (((String) next).length() > 0) {
                arrayList2.add(next);
            }
        }
        return arrayList2;
    }

    // Trims and lowercases the input, then strips the scheme, path and query.
    private final String normalizeDomain(String raw) {
        String lowerCase = h1.f_2.e0(raw).toString().toLowerCase(Locale.ROOT);
        d_2.d(lowerCase, "toLowerCase(...)");
        return h1.f_2.e0(h1.f_2.c0(h1.f_2.c0(h1.f_2.Z(h1.f_2.Z(lowerCase, "https://"), "http://"), "/"), "?")).toString();
    }

    private final SharedPreferences prefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("exclusions", 0);
    }

    /**
     * Overwrites the whole cached list. The comma separator must match the one getDomainIPs reads
     * with.
     */
    private final void setDomainIPs(Context context, String domain, List<String> ips) {
        prefs(context).edit().putString(KEY_DOMAIN_IPS + domain, T0.i_2.U(ips, ",", null, null, null, 62)).apply();
    }

    /**
     * Returns the stored form of the domain, or null when it is empty after normalizing, fails the
     * check below, or matches an existing entry ignoring case. Returning null on a duplicate means
     * a caller cannot tell a rejected input from a repeat.
     */
    public final String addCustomDomain(Context ctx, String raw) {
        d_2.e(ctx, "ctx");
        d_2.e(raw, "raw");
        String normalized = normalizeDomain(raw);
        if (!(normalized.length() == 0) && h1.f_2.U(normalized, ".", false)) {
            List<String> customDomains = getCustomDomains(ctx);
            d_2.e(customDomains, "<this>");
            ArrayList arrayList = new ArrayList(customDomains);
            if (!arrayList.isEmpty()) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    if (str == null ? false : str.equalsIgnoreCase(normalized)) {
                        return null;
                    }
                }
            }
            // New domains are appended, so getCustomDomains keeps insertion order.
            arrayList.add(normalized);
            // The list and the enabled flag are written by two separate apply() calls, not one
            // atomic edit.
            prefs(ctx).edit().putString(KEY_CUSTOM_DOMAINS, T0.i_2.U(arrayList, ",", null, null, null, 62)).apply();
            // The flag is written explicitly, although isDomainEnabled already treats a missing
            // flag as true.
            setDomainEnabled(ctx, normalized, true);
            return normalized;
        }
        return null;
    }

    public final List<ExclusionCategory> getCATEGORIES() {
        return CATEGORIES;
    }

    /**
     * Returns the stored custom domains in insertion order, with zero-length entries removed.
     */
    public final List<String> getCustomDomains(Context ctx) {
        d_2.e(ctx, "ctx");
        String stored = prefs(ctx).getString(KEY_CUSTOM_DOMAINS, "");
        Iterable list = h1.f_2.a0(stored != null ? stored : "", new String[]{","}, 0, 6);
        ArrayList arrayList = new ArrayList(T0.k_2.R(list));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(h1.f_2.e0((String) it.next()).toString());
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            if (((String) next).length() > 0) {
                arrayList2.add(next);
            }
        }
        return arrayList2;
    }

    /**
     * Uses only addresses already cached by resolveAllDomains and does no lookup itself. An
     * enabled domain that was never resolved, or whose lookups all failed, contributes nothing.
     */
    public final List<String> getExcludedDomainIPs(Context ctx) {
        d_2.e(ctx, "ctx");
        Iterable<String> customDomains = getCustomDomains(ctx);
        ArrayList arrayList = new ArrayList();
        Iterator<String> it = customDomains.iterator();
        while (it.hasNext()) {
            String next = it.next();
            if (INSTANCE.isDomainEnabled(ctx, next)) {
                arrayList.add(next);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            T0.o_2.S(arrayList2, INSTANCE.getDomainIPs(ctx, (String) it2.next()));
        }
        return T0.i_2.T(arrayList2);
    }

    /**
     * Only catalogue packages can appear here, never custom domains. The Set return collapses a
     * package that is listed in several categories.
     */
    public final Set<String> getExcludedPackages(Context ctx) {
        d_2.e(ctx, "ctx");
        Iterable iterable = CATEGORIES;
        ArrayList arrayList = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Iterable<ExclusionItem> items = ((ExclusionCategory) it.next()).getItems();
            ArrayList arrayList2 = new ArrayList();
            for (Object obj : items) {
                ExclusionItem exclusionItem = (ExclusionItem) obj;
                if (INSTANCE.isItemEnabled(ctx, exclusionItem.getPackageName())) {
                    arrayList2.add(obj);
                }
            }
            ArrayList arrayList3 = new ArrayList(T0.k_2.R(arrayList2));
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                arrayList3.add(((ExclusionItem) it2.next()).getPackageName());
            }
            arrayList.addAll(arrayList3);
        }
        return T0.i_2.V(arrayList);
    }

    /**
     * True if any catalogue item is enabled or any custom domain is enabled. A domain counts even
     * when it has no cached addresses yet.
     */
    public final boolean hasAnyExclusion(Context ctx) {
        d_2.e(ctx, "ctx");
        List<ExclusionCategory> list = CATEGORIES;
        if (list == null || !list.isEmpty()) {
            Iterator<ExclusionCategory> it = list.iterator();
            while (it.hasNext()) {
                List<ExclusionItem> items = it.next().getItems();
                if (items == null || !items.isEmpty()) {
                    Iterator<ExclusionItem> it2 = items.iterator();
                    while (it2.hasNext()) {
                        if (INSTANCE.isItemEnabled(ctx, it2.next().getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        }
        List<String> customDomains = getCustomDomains(ctx);
        if (customDomains == null || !customDomains.isEmpty()) {
            Iterator<String> it3 = customDomains.iterator();
            while (it3.hasNext()) {
                if (INSTANCE.isDomainEnabled(ctx, it3.next())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True only when the category exists, has items, and every item is enabled. An unknown id
     * gives false.
     */
    public final boolean isCategoryEnabled(Context ctx, String categoryId) {
        d_2.e(ctx, "ctx");
        d_2.e(categoryId, "categoryId");
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (d_2.a(((ExclusionCategory) next).getId(), categoryId)) {
                break;
            }
        }
        ExclusionCategory exclusionCategory = (ExclusionCategory) next;
        if (exclusionCategory == null || exclusionCategory.getItems().isEmpty()) {
            return false;
        }
        List<ExclusionItem> items = exclusionCategory.getItems();
        if (items == null || !items.isEmpty()) {
            Iterator<ExclusionItem> it2 = items.iterator();
            while (it2.hasNext()) {
                if (!INSTANCE.isItemEnabled(ctx, it2.next().getPackageName())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * True when at least one item is enabled, which includes the fully enabled case. An unknown id
     * gives false.
     */
    public final boolean isCategoryPartiallyEnabled(Context ctx, String categoryId) {
        d_2.e(ctx, "ctx");
        d_2.e(categoryId, "categoryId");
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (d_2.a(((ExclusionCategory) next).getId(), categoryId)) {
                break;
            }
        }
        ExclusionCategory exclusionCategory = (ExclusionCategory) next;
        if (exclusionCategory == null) {
            return false;
        }
        List<ExclusionItem> items = exclusionCategory.getItems();
        if (items == null || !items.isEmpty()) {
            Iterator<ExclusionItem> it2 = items.iterator();
            while (it2.hasNext()) {
                if (INSTANCE.isItemEnabled(ctx, it2.next().getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A domain with no stored flag counts as enabled. The key uses the string exactly as passed,
     * so it must match the stored spelling.
     */
    public final boolean isDomainEnabled(Context ctx, String domain) {
        d_2.e(ctx, "ctx");
        d_2.e(domain, "domain");
        return prefs(ctx).getBoolean(KEY_DOMAIN_EN + domain, true);
    }

    /**
     * Without a stored flag, the default comes from the first catalogue item with this package
     * name. Packages outside the catalogue default to false.
     */
    public final boolean isItemEnabled(Context ctx, String packageName) {
        boolean defaultEnabled;
        d_2.e(ctx, "ctx");
        d_2.e(packageName, "packageName");
        Iterable iterable = CATEGORIES;
        ArrayList arrayList = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            T0.o_2.S(arrayList, ((ExclusionCategory) it.next()).getItems());
        }
        Iterator it2 = arrayList.iterator();
        Object obj;
        while (true) {
            if (!it2.hasNext()) {
                obj = null;
                break;
            }
            obj = it2.next();
            if (d_2.a(((ExclusionItem) obj).getPackageName(), packageName)) {
                break;
            }
        }
        defaultEnabled = false;
        ExclusionItem exclusionItem = (ExclusionItem) obj;
        if (exclusionItem != null) {
            defaultEnabled = exclusionItem.getDefaultEnabled();
        }
        return prefs(ctx).getBoolean("item_" + packageName, defaultEnabled);
    }

    /**
     * The list entry is matched ignoring case, but the flag and cache keys are removed only for
     * the exact spelling passed. All three changes go in one edit.
     */
    public final void removeCustomDomain(Context ctx, String domain) {
        d_2.e(ctx, "ctx");
        d_2.e(domain, "domain");
        Iterable<String> customDomains = getCustomDomains(ctx);
        ArrayList arrayList = new ArrayList();
        Iterator<String> it = customDomains.iterator();
        while (it.hasNext()) {
            String customDomain = it.next();
            if (customDomain == null ? true : !customDomain.equalsIgnoreCase(domain)) {
                arrayList.add(customDomain);
            }
        }
        prefs(ctx).edit().putString(KEY_CUSTOM_DOMAINS, T0.i_2.U(arrayList, ",", null, null, null, 62)).remove(KEY_DOMAIN_EN + domain).remove(KEY_DOMAIN_IPS + domain).apply();
    }

    /**
     * Performs blocking DNS lookups, so it must run off the main thread. Returns true only if some
     * domain's cached addresses changed.
     */
    public final boolean resolveAllDomains(Context ctx) {
        d_2.e(ctx, "ctx");
        boolean z = false;
        for (String str : getCustomDomains(ctx)) {
            if (isDomainEnabled(ctx, str)) {
                try {
                    // The result may mix IPv4 and IPv6 addresses.
                    InetAddress[] allByName = InetAddress.getAllByName(str);
                    d_2.d(allByName, "getAllByName(...)");
                    ArrayList arrayList = new ArrayList();
                    for (InetAddress inetAddress : allByName) {
                        String hostAddress = inetAddress.getHostAddress();
                        if (hostAddress != null) {
                            arrayList.add(hostAddress);
                        }
                    }
                    ArrayList arrayList2 = new ArrayList();
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (((String) next).length() > 0) {
                            arrayList2.add(next);
                        }
                    }
                    List ips = T0.i_2.T(arrayList2);
                    // An empty lookup result never clears an existing cache. Comparing as sets
                    // means a reordered but otherwise identical answer does not count as a change.
                    if (!ips.isEmpty() && !T0.i_2.V(ips).equals(T0.i_2.V(getDomainIPs(ctx, str)))) {
                        setDomainIPs(ctx, str, ips);
                        z = true;
                    }
                } catch (Throwable unused) {
                }
            }
        }
        return z;
    }

    /**
     * Writes every item's flag separately, with one apply() per item. An unknown id is a no-op.
     */
    public final void setCategoryEnabled(Context ctx, String categoryId, boolean enabled) {
        d_2.e(ctx, "ctx");
        d_2.e(categoryId, "categoryId");
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (d_2.a(((ExclusionCategory) next).getId(), categoryId)) {
                break;
            }
        }
        ExclusionCategory exclusionCategory = (ExclusionCategory) next;
        if (exclusionCategory == null) {
            return;
        }
        Iterator<ExclusionItem> it3 = exclusionCategory.getItems().iterator();
        while (it3.hasNext()) {
            INSTANCE.setItemEnabled(ctx, it3.next().getPackageName(), enabled);
        }
    }

    /**
     * Keyed by the domain string verbatim, with no normalization here.
     */
    public final void setDomainEnabled(Context ctx, String domain, boolean enabled) {
        d_2.e(ctx, "ctx");
        d_2.e(domain, "domain");
        prefs(ctx).edit().putBoolean(KEY_DOMAIN_EN + domain, enabled).apply();
    }

    public final void setItemEnabled(Context ctx, String packageName, boolean enabled) {
        d_2.e(ctx, "ctx");
        d_2.e(packageName, "packageName");
        prefs(ctx).edit().putBoolean("item_" + packageName, enabled).apply();
    }
}
