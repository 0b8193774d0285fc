package ru.syrevex.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
    private static final List<ExclusionCategory> CATEGORIES = CollectionsKt.listOf(new ExclusionCategory("banks", "Банки и финансы", R.drawable.ic_cat_banks, CollectionsKt.listOf(new ExclusionItem("Сбербанк", "ru.sberbankmobile", "sberbank.ru"), new ExclusionItem("Тинькофф", "com.idamob.tinkoff.android", "tbank.ru"), new ExclusionItem("ВТБ Онлайн", "ru.vtb24.mobilebanking.android", "vtb.ru"), new ExclusionItem("Альфа-Банк", "ru.alfabank.mobile.android", "alfabank.ru"), new ExclusionItem("Газпромбанк", "ru.gazprombank.android", "gazprombank.ru"), new ExclusionItem("Россельхозбанк", "ru.rshb.rshbmobile", "rshb.ru"), new ExclusionItem("Банк Открытие", "ru.openbank.oplata", "open.ru"), new ExclusionItem("МИР Пэй", "ru.nspk.mirpay", "mirpay.ru"), new ExclusionItem("Яндекс Пэй", "ru.yandex.money", "pay.yandex.ru"), new ExclusionItem("СБП", "ru.nspk.sbp", "sbp.nspk.ru"))), new ExclusionCategory("social", "Соцсети и стриминги", R.drawable.ic_cat_social, CollectionsKt.listOf(new ExclusionItem("ВКонтакте", "com.vkontakte.android", "vk.com"), new ExclusionItem("Max", "ru.oneme.app", "max.ru"), new ExclusionItem("Одноклассники", "ru.ok.android", "ok.ru"), new ExclusionItem("Mail.ru", "ru.mail.mailapp", "mail.ru"), new ExclusionItem("Рутуб", "ru.rutube.app", "rutube.ru"), new ExclusionItem("Кинопоиск", "ru.kinopoisk.android", "kinopoisk.ru"), new ExclusionItem("IVI", "ru.ivi.client", "ivi.ru"), new ExclusionItem("Окко", "ru.okko.tv", "okko.tv"), new ExclusionItem("Яндекс Музыка", "ru.yandex.music", "music.yandex.ru"), new ExclusionItem("VK Музыка", "com.vk.music", "vk.com"), new ExclusionItem("Яндекс Дзен", "ru.yandex.zen", "dzen.ru"))), new ExclusionCategory("services", "Сервисы", R.drawable.ic_cat_services, CollectionsKt.listOf(new ExclusionItem("Яндекс", "ru.yandex.searchplugin", "yandex.ru"), new ExclusionItem("Яндекс Карты", "ru.yandex.yandexmaps", "maps.yandex.ru"), new ExclusionItem("Яндекс Такси", "ru.yandex.taxi", "taxi.yandex.ru"), new ExclusionItem("Яндекс Маркет", "ru.beru.android", "market.yandex.ru"), new ExclusionItem("Госуслуги", "ru.rostelekom.gosuslugi", "gosuslugi.ru"), new ExclusionItem("Mos.ru", "ru.mos.app", "mos.ru"), new ExclusionItem("Avito", "ru.avito.android", "avito.ru"), new ExclusionItem("ЦИАН", "ru.cian.app", "cian.ru"), new ExclusionItem("Яндекс Доставка", "ru.yandex.lavka", "lavka.yandex.ru"), new ExclusionItem("2ГИС", "ru.dublgis.dgismobile", "2gis.ru"))), new ExclusionCategory("shopping", "Маркетплейсы", R.drawable.ic_cat_shopping, CollectionsKt.listOf(new ExclusionItem("Wildberries", "com.wildberries.ru", "wildberries.ru"), new ExclusionItem("Ozon", "ru.ozon.app.android", "ozon.ru"), new ExclusionItem("Мегамаркет", "ru.sbermarket.app", "megamarket.ru"), new ExclusionItem("AliExpress", "com.alibaba.aliexpresshd", "aliexpress.ru"), new ExclusionItem("Lamoda", "ru.lamoda.android", "lamoda.ru"), new ExclusionItem("Яндекс Маркет", "ru.beru.android", "market.yandex.ru"))));

    private ExclusionsManager() {
    }

    /**
     * Reads the addresses cached by setDomainIPs for this exact domain string. A missing key
     * yields an empty list.
     */
    private final List<String> getDomainIPs(Context context, String domain) {
        String stored = prefs(context).getString(KEY_DOMAIN_IPS + domain, "");
        Iterable list = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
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
        String lowerCase = StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
        String stripped = StringsKt.removePrefix(StringsKt.removePrefix(lowerCase, "https://"), "http://");
        String host = StringsKt.substringBefore(stripped, "/", stripped);
        return StringsKt.trim(StringsKt.substringBefore(host, "?", host)).toString();
    }

    private final SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("exclusions", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the whole cached list. The comma separator must match the one getDomainIPs reads
     * with.
     */
    private final void setDomainIPs(Context context, String domain, List<String> ips) {
        prefs(context).edit().putString(KEY_DOMAIN_IPS + domain, CollectionsKt.joinToString(ips, ",", "", "", -1, "...", null)).apply();
    }

    /**
     * Returns the stored form of the domain, or null when it is empty after normalizing, fails the
     * check below, or matches an existing entry ignoring case. Returning null on a duplicate means
     * a caller cannot tell a rejected input from a repeat.
     */
    public final String addCustomDomain(Context ctx, String raw) {
        String normalized = normalizeDomain(raw);
        if (!normalized.isEmpty() && StringsKt.contains(normalized, ".", false)) {
            List<String> customDomains = getCustomDomains(ctx);
            ArrayList arrayList = new ArrayList(customDomains);
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                String existing = (String) it.next();
                if (existing.equalsIgnoreCase(normalized)) {
                    return null;
                }
            }
            // New domains are appended, so getCustomDomains keeps insertion order.
            arrayList.add(normalized);
            // The list and the enabled flag are written by two separate apply() calls, not one
            // atomic edit.
            prefs(ctx).edit().putString(KEY_CUSTOM_DOMAINS, CollectionsKt.joinToString(arrayList, ",", "", "", -1, "...", null)).apply();
            // The flag is written explicitly, although isDomainEnabled already treats a missing
            // flag as true.
            setDomainEnabled(ctx, normalized, true);
            return normalized;
        }
        return null;
    }

    public final List<ExclusionCategory> getCategories() {
        return CATEGORIES;
    }

    /**
     * Returns the stored custom domains in insertion order, with zero-length entries removed.
     */
    public final List<String> getCustomDomains(Context ctx) {
        String stored = prefs(ctx).getString(KEY_CUSTOM_DOMAINS, "");
        Iterable list = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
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
            CollectionsKt.addAll(arrayList2, INSTANCE.getDomainIPs(ctx, (String) it2.next()));
        }
        return CollectionsKt.distinct(arrayList2);
    }

    /**
     * Only catalogue packages can appear here, never custom domains. The Set return collapses a
     * package that is listed in several categories.
     */
    public final Set<String> getExcludedPackages(Context ctx) {
        ArrayList arrayList = new ArrayList();
        Iterator it = CATEGORIES.iterator();
        while (it.hasNext()) {
            Iterable<ExclusionItem> items = ((ExclusionCategory) it.next()).getItems();
            ArrayList arrayList2 = new ArrayList();
            for (Object obj : items) {
                ExclusionItem exclusionItem = (ExclusionItem) obj;
                if (INSTANCE.isItemEnabled(ctx, exclusionItem.getPackageName())) {
                    arrayList2.add(obj);
                }
            }
            ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                arrayList3.add(((ExclusionItem) it2.next()).getPackageName());
            }
            arrayList.addAll(arrayList3);
        }
        return CollectionsKt.toSet(arrayList);
    }

    /**
     * True if any catalogue item is enabled or any custom domain is enabled. A domain counts even
     * when it has no cached addresses yet.
     */
    public final boolean hasAnyExclusion(Context ctx) {
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        while (it.hasNext()) {
            List<ExclusionItem> items = it.next().getItems();
            Iterator<ExclusionItem> it2 = items.iterator();
            while (it2.hasNext()) {
                if (INSTANCE.isItemEnabled(ctx, it2.next().getPackageName())) {
                    return true;
                }
            }
        }
        List<String> customDomains = getCustomDomains(ctx);
        Iterator<String> it3 = customDomains.iterator();
        while (it3.hasNext()) {
            if (INSTANCE.isDomainEnabled(ctx, it3.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the category exists, has items, and every item is enabled. An unknown id
     * gives false.
     */
    public final boolean isCategoryEnabled(Context ctx, String categoryId) {
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (Intrinsics.areEqual(((ExclusionCategory) next).getId(), categoryId)) {
                break;
            }
        }
        ExclusionCategory exclusionCategory = (ExclusionCategory) next;
        if (exclusionCategory == null || exclusionCategory.getItems().isEmpty()) {
            return false;
        }
        List<ExclusionItem> items = exclusionCategory.getItems();
        Iterator<ExclusionItem> it2 = items.iterator();
        while (it2.hasNext()) {
            if (!INSTANCE.isItemEnabled(ctx, it2.next().getPackageName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one item is enabled, which includes the fully enabled case. An unknown id
     * gives false.
     */
    public final boolean isCategoryPartiallyEnabled(Context ctx, String categoryId) {
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (Intrinsics.areEqual(((ExclusionCategory) next).getId(), categoryId)) {
                break;
            }
        }
        ExclusionCategory exclusionCategory = (ExclusionCategory) next;
        if (exclusionCategory == null) {
            return false;
        }
        List<ExclusionItem> items = exclusionCategory.getItems();
        Iterator<ExclusionItem> it2 = items.iterator();
        while (it2.hasNext()) {
            if (INSTANCE.isItemEnabled(ctx, it2.next().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A domain with no stored flag counts as enabled. The key uses the string exactly as passed,
     * so it must match the stored spelling.
     */
    public final boolean isDomainEnabled(Context ctx, String domain) {
        return prefs(ctx).getBoolean(KEY_DOMAIN_EN + domain, true);
    }

    /**
     * Without a stored flag, the default comes from the first catalogue item with this package
     * name. Packages outside the catalogue default to false.
     */
    public final boolean isItemEnabled(Context ctx, String packageName) {
        ArrayList arrayList = new ArrayList();
        Iterator it = CATEGORIES.iterator();
        while (it.hasNext()) {
            CollectionsKt.addAll(arrayList, ((ExclusionCategory) it.next()).getItems());
        }
        Iterator it2 = arrayList.iterator();
        Object obj;
        while (true) {
            if (!it2.hasNext()) {
                obj = null;
                break;
            }
            obj = it2.next();
            if (Intrinsics.areEqual(((ExclusionItem) obj).getPackageName(), packageName)) {
                break;
            }
        }
        boolean defaultEnabled = false;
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
        Iterable<String> customDomains = getCustomDomains(ctx);
        ArrayList arrayList = new ArrayList();
        Iterator<String> it = customDomains.iterator();
        while (it.hasNext()) {
            String customDomain = it.next();
            if (!customDomain.equalsIgnoreCase(domain)) {
                arrayList.add(customDomain);
            }
        }
        prefs(ctx).edit().putString(KEY_CUSTOM_DOMAINS, CollectionsKt.joinToString(arrayList, ",", "", "", -1, "...", null)).remove(KEY_DOMAIN_EN + domain).remove(KEY_DOMAIN_IPS + domain).apply();
    }

    /**
     * Performs blocking DNS lookups, so it must run off the main thread. Returns true only if some
     * domain's cached addresses changed.
     */
    public final boolean resolveAllDomains(Context ctx) {
        boolean changed = false;
        for (String domain : getCustomDomains(ctx)) {
            if (isDomainEnabled(ctx, domain)) {
                try {
                    // The result may mix IPv4 and IPv6 addresses.
                    InetAddress[] allByName = InetAddress.getAllByName(domain);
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
                    List ips = CollectionsKt.distinct(arrayList2);
                    // An empty lookup result never clears an existing cache. Comparing as sets
                    // means a reordered but otherwise identical answer does not count as a change.
                    if (!ips.isEmpty() && !CollectionsKt.toSet(ips).equals(CollectionsKt.toSet(getDomainIPs(ctx, domain)))) {
                        setDomainIPs(ctx, domain, ips);
                        changed = true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return changed;
    }

    /**
     * Writes every item's flag separately, with one apply() per item. An unknown id is a no-op.
     */
    public final void setCategoryEnabled(Context ctx, String categoryId, boolean enabled) {
        Iterator<ExclusionCategory> it = CATEGORIES.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (Intrinsics.areEqual(((ExclusionCategory) next).getId(), categoryId)) {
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
        prefs(ctx).edit().putBoolean(KEY_DOMAIN_EN + domain, enabled).apply();
    }

    public final void setItemEnabled(Context ctx, String packageName, boolean enabled) {
        prefs(ctx).edit().putBoolean("item_" + packageName, enabled).apply();
    }
}
