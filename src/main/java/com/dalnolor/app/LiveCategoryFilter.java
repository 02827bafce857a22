package com.dalnolor.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lista de canales de la categoría activa de la guía: 0 = todos, -1 = favoritos,
 * -2 = recientes, -3 = adultos (solo si se permiten), -4 = radio, > 0 = categoría del portal.
 */
public final class LiveCategoryFilter {
    private LiveCategoryFilter() {}

    /**
     * items is always a new list, so callers may change it without touching the inputs.
     */
    public static final class Result {
        public final List<Catalog.Item> items;
        /** Texto (R.string) a mostrar si la lista queda vacía. */
        public final int emptyRes;

        Result(List<Catalog.Item> items, int emptyRes) { this.items = items; this.emptyRes = emptyRes; }
    }

    /**
     * @param allLive    canales del perfil, ya sin adultos (y filtrados para kids), por número
     * @param liveFull   catálogo completo, con adultos
     * @param adultItems canales de las categorías adultas del portal
     */
    public static Result apply(int catId, List<Catalog.Item> allLive, List<Catalog.Item> liveFull,
                               Collection<Catalog.Item> adultItems, List<Catalog.Item> radioLive,
                               Map<Integer, List<Catalog.Item>> catCache, Set<String> favs,
                               List<String> recents, boolean kids, boolean adultAllowed,
                               Set<String> adultCodes) {
        switch (catId) {
            case -1: {
                List<Catalog.Item> out = new ArrayList<>();
                // Favourites follow reachable's order (own channels, then radio, then adults), not
                // the order of favs.
                for (Catalog.Item it : reachable(allLive, liveFull, adultItems, radioLive, kids, adultAllowed, adultCodes).values())
                    if (favs.contains(it.code)) out.add(it);
                return new Result(out, R.string.msg_no_favorites_yet);
            }
            case -2: {
                // En el orden de recents (el más reciente primero).
                Map<String, Catalog.Item> idx = reachable(allLive, liveFull, adultItems, radioLive, kids, adultAllowed, adultCodes);
                List<Catalog.Item> out = new ArrayList<>();
                for (String code : recents) {
                    // remove rather than get, so a code listed twice in recents appears only once.
                    Catalog.Item it = idx.remove(code);
                    if (it != null) out.add(it);
                }
                return new Result(out, R.string.msg_recent_channels_empty);
            }
            case -3: {
                Map<String, Catalog.Item> out = new LinkedHashMap<>();
                // Kids never get adult channels, whatever adultAllowed says.
                if (adultAllowed && !kids) {
                    // Adult channels from the full catalog come first, then the portal's adult
                    // categories. putIfAbsent keeps the first item per code.
                    for (Catalog.Item it : liveFull) if (isAdult(it, adultCodes)) out.putIfAbsent(it.code, it);
                    for (Catalog.Item it : adultItems) out.putIfAbsent(it.code, it);
                }
                return new Result(new ArrayList<>(out.values()), R.string.msg_no_adult_channels);
            }
            case -4:
                // Radio is always empty for kids.
                return new Result(kids ? new ArrayList<>() : new ArrayList<>(radioLive), R.string.msg_no_radio_stations);
            default:
                // Any id ≤ 0 not handled above, 0 included, shows every allowed channel.
                if (catId <= 0) return new Result(allowed(allLive, kids, adultCodes), R.string.msg_no_channels_check_connection);
                List<Catalog.Item> cat = catCache.get(catId);
                // A category missing from catCache yields an empty list with the category message.
                return new Result(cat == null ? new ArrayList<>() : allowed(cat, kids, adultCodes),
                        R.string.msg_no_channels_in_category);
        }
    }

    /** Canales que el perfil puede ver fuera de su categoría: los suyos, la radio (no kids)
     *  y los adultos cuando se permiten; por código, en ese orden. */
    private static Map<String, Catalog.Item> reachable(List<Catalog.Item> allLive, List<Catalog.Item> liveFull,
            Collection<Catalog.Item> adultItems, List<Catalog.Item> radioLive, boolean kids,
            boolean adultAllowed, Set<String> adultCodes) {
        Map<String, Catalog.Item> idx = new LinkedHashMap<>();
        for (Catalog.Item it : allowed(allLive, kids, adultCodes)) idx.putIfAbsent(it.code, it);
        // Kids reach only their own filtered channels, with no radio and no adults.
        if (kids) return idx;
        for (Catalog.Item it : radioLive) idx.putIfAbsent(it.code, it);
        if (adultAllowed) {
            for (Catalog.Item it : liveFull) if (isAdult(it, adultCodes)) idx.putIfAbsent(it.code, it);
            for (Catalog.Item it : adultItems) idx.putIfAbsent(it.code, it);
        }
        return idx;
    }

    /** Sin adultos y, para kids, solo canales infantiles (las reglas de Profiles). */
    private static List<Catalog.Item> allowed(List<Catalog.Item> src, boolean kids, Set<String> adultCodes) {
        List<Catalog.Item> out = new ArrayList<>();
        for (Catalog.Item it : src) {
            // Adult channels are dropped here from every source list, whatever the source.
            if (isAdult(it, adultCodes)) continue;
            if (kids && !Profiles.kidsChannelOk(it.name)) continue;
            out.add(it);
        }
        return out;
    }

    private static boolean isAdult(Catalog.Item it, Set<String> adultCodes) {
        return Profiles.isAdultContent(it) || adultCodes.contains(it.code);
    }
}
