package com.dalnolor.app;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {
    boolean catalogMode;
    View catalogUi;
    private boolean kidsMode;
    private View profileUi;
    Profiles profiles;
    private RecyclerView sections;
    private View vodCurtain;
    private LinearLayout vodError;
    Catalog.Item vodItem;
    private LinearLayout vodLoading;
    View vodUi;

    /** Celda actual (categoría LIVE) o tab fija (Inicio/PEL./SERIES/…). */
    private String activeTab = "";

    /** Tab -> secciones en caché. */
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    private String vodEpId = "";
    final SearchController search = new SearchController(this);

    // ====================================================================
    // VOD (series/pelis) a nivel de MainActivity
    // ====================================================================
    private void focusCardByCode(String code) {
        if (code == null || code.isEmpty()) return;
        // secciones actuales: las del adapter o, si no, las de la caché de la tab
        List<Catalog.Section> all = null;
        if (sections != null && sections.getAdapter() instanceof SectionAdapter)
            all = ((SectionAdapter) sections.getAdapter()).getSections();
        // Falls back to the cached sections of the active tab when the list holds no
        // SectionAdapter.
        if (all == null) all = tabCache.get(activeTab);
        if (all == null) return;
        for (Catalog.Section sec : all) {
            for (int i = 0; i < sec.items.size(); i++) {
                Catalog.Item it = sec.items.get(i);
                if (it == null || !code.equals(it.code)) continue;
                final List<Catalog.Section> fAll = all;
                final int idx = i;
                // posición de la fila en el rows del adapter (hero+secciones)
                sections.post(() -> {
                    // The adapter rows hold an optional hero row before the sections, so the
                    // section index is shifted by one when it is present.
                    int secPos = fAll.indexOf(sec) + (hasHeroRow() ? 1 : 0);
                    RecyclerView.ViewHolder svh =
                            sections.findViewHolderForAdapterPosition(secPos);
                    if (!(svh instanceof SectionAdapter.SectionHolder)) return;
                    RecyclerView row = ((SectionAdapter.SectionHolder) svh).row;
                    if (row == null) return;
                    // item ya enlazado: foco directo
                    RecyclerView.ViewHolder ivh =
                            row.findViewHolderForAdapterPosition(idx);
                    if (ivh != null) ivh.itemView.requestFocusFromTouch();
                });
                // Only the first matching card is handled, even if the code appears in several
                // sections.
                return;
            }
        }
    }

    /** duración en milisegundos a reloj m:ss o h:mm:ss. */
    private static String fmtTime(long ms) {
        // Negative durations clamp to zero. 3725000 ms gives "1:02:05", 65000 ms gives "1:05".
        long s = Math.max(0, ms / 1000);
        if (s >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void saveProgress(long posMs, long durMs) {
        // Id del episodio actual; si no hay, el del ítem
        final String id = vodEpId.isEmpty() ? (vodItem == null ? "" : vodItem.code) : vodEpId;
        if (id.isEmpty() || durMs <= 0) return;
        final String parentCode = vodItem == null ? "" : vodItem.code;
        // True when an episode id is playing under a different parent item. Progress is then kept
        // under both keys, so the parent card resumes and shows the same bar.
        final boolean remapped = !parentCode.isEmpty() && !parentCode.equals(id);
        // Whole percent of the duration watched, truncated by integer division: 5700000 ms of
        // 6000000 ms gives 95, which counts as finished. posMs past durMs can push it over 100.
        int pct = (int) (posMs * 100 / durMs);
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        // The stored set is copied before editing, because the instance returned by getStringSet
        // must not be modified in place.
        Set<String> cw = new HashSet<>(sp.getStringSet(pk("milista") + "_cw", new HashSet<>()));
        SharedPreferences.Editor ed = sp.edit();
        if (pct >= 95) { // completado -> fuera de continuar + progreso a cero
            cw.remove(id);
            ed.remove(pk("vod_prog_" + id)).remove(pk("vod_dur_" + id)).remove(pk("cw_meta_" + id));
            // si el id difiere del ítem padre, el progreso del padre también se va
            if (remapped) {
                cw.remove(parentCode);
                ed.remove(pk("vod_prog_" + parentCode)).remove(pk("vod_dur_" + parentCode)).remove(pk("cw_meta_" + parentCode));
            }
            ed.putStringSet(pk("milista") + "_cw", cw).apply();
            // Backend: marca el ítem como completado.
            Profiles pr = profiles;
            String pid = pr != null && pr.active() != null ? pr.active().id : null;
            // The server is only told when there is an active profile and the client is enabled.
            // The local keys are cleared either way.
            if (pid != null && ApiClient.get(this).enabled())
                ApiClient.get(this).saveProgress(pid, "vod", id, parentCode,
                        vodItem != null ? vodItem.season : 0, 0, posMs, durMs,
                        true, null, null, kindOf(vodItem));
            return;
        }
        cw.add(id);
        // Position and duration are stored as whole seconds in an int, so 90500 ms is stored as
        // 90.
        ed.putInt(pk("vod_prog_" + id), (int) (posMs / 1000))
          .putInt(pk("vod_dur_" + id), (int) (durMs / 1000));
        // Si el id difiere del ítem padre, el progreso se guarda también bajo el padre.
        if (remapped) {
            cw.add(parentCode);
            ed.putInt(pk("vod_prog_" + parentCode), (int) (posMs / 1000))
              .putInt(pk("vod_dur_" + parentCode), (int) (durMs / 1000));
        }
        // Pruning runs before the set is written back, so the progress keys of dropped ids are
        // removed in the same apply as the new entry.
        pruneContinueWatching(ed, cw);
        ed.putStringSet(pk("milista") + "_cw", cw).apply();
        // The card metadata goes under the parent when remapped, so the continue-watching card
        // shows the series rather than the episode. Its timestamp also ranks the entry for
        // pruning.
        saveCwMeta(sp, remapped ? parentCode : id, vodItem);
        // Backend: id = episodio real; serie/kind para agrupar.
        Profiles pr = profiles;
        String pid = pr != null && pr.active() != null ? pr.active().id : null;
        if (pid != null && ApiClient.get(this).enabled())
            ApiClient.get(this).saveProgress(pid, "vod", id, parentCode,
                    vodItem != null ? vodItem.season : 0, 0, posMs, durMs,
                    false, vodItem != null ? VodFormat.cleanTitle(vodItem.name) : null,
                    vodItem != null ? vodItem.img : null, kindOf(vodItem));
    }

    /** Tipo para el backend: series vs movie. */
    private static String kindOf(Catalog.Item it) {
        // A vodType of "0" marks a series, and anything else, including null, counts as a movie.
        return it != null && "0".equals(it.vodType) ? "series" : "movie";
    }

    // Máximo de entradas en "continuar viendo"; al superarlo se podan las más viejas.
    private static final int MAX_CONTINUE = 20;

    private void pruneContinueWatching(SharedPreferences.Editor ed, Set<String> cw) {
        if (cw.size() <= MAX_CONTINUE) return;
        List<String> ids = new ArrayList<>(cw);
        Map<String, Long> ts = new HashMap<>();
        for (String i : ids) ts.put(i, cwMetaTs(i));
        // Oldest save first. This relies on cwMetaTs returning a value for every id, since
        // unboxing a null timestamp here would throw.
        ids.sort((a, b) -> Long.compare(ts.get(a), ts.get(b)));
        // With 23 entries and MAX_CONTINUE 20, the first 3 (oldest) are removed along with their
        // progress, duration and metadata keys.
        for (int n = ids.size() - MAX_CONTINUE, i = 0; i < n && i < ids.size(); i++) {
            String id = ids.get(i);
            cw.remove(id);
            ed.remove(pk("vod_prog_" + id)).remove(pk("vod_dur_" + id))
              .remove(pk("cw_meta_" + id));
        }
    }

    /** Metadata de la tarjeta de "continuar viendo": título, imágenes, tipo,
     *  temporada y marca de tiempo del guardado. */
    private void saveCwMeta(SharedPreferences sp, String id, Catalog.Item it) {
        if (it == null || id.isEmpty()) return;
        try {
            JSONObject m = new JSONObject();
            String title = VodFormat.cleanTitle(it.name);
            // Falls back to the raw name when cleaning leaves an empty title.
            m.put("n", title.isEmpty() ? it.name : title);
            m.put("i", it.img);
            m.put("b", it.backdrop);
            m.put("c", it.columnId);
            m.put("t", it.vodType == null ? "" : it.vodType);
            m.put("p", it.programType == null ? "" : it.programType);
            m.put("k", it.kind == null ? "" : it.kind);
            m.put("v", it.volumnCount);
            // An item season of zero or less is replaced by the number parsed from the name.
            m.put("s", it.season > 0 ? it.season : VodFormat.seasonNum(it.name));
            // This timestamp orders pruneContinueWatching, and it is refreshed on every non-final
            // save.
            m.put("ts", System.currentTimeMillis());
            sp.edit().putString(pk("cw_meta_" + id), m.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private void clearProgress(String id) {
        if (id == null || id.isEmpty()) return;
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> cw = new HashSet<>(sp.getStringSet(pk("milista") + "_cw", new HashSet<>()));
        cw.remove(id);
        sp.edit().remove(pk("vod_prog_" + id)).remove(pk("vod_dur_" + id)).remove(pk("cw_meta_" + id))
           .putStringSet(pk("milista") + "_cw", cw).apply();
    }

    /** Segundos de progreso guardados; 0 si no hay. */
    private int progressSec(String id) {
        return getSharedPreferences("tvgo", MODE_PRIVATE).getInt(pk("vod_prog_" + id), 0);
    }

    /** Segundos que FALTAN para terminar el item (progreso guardado vs duración
     *  guardada). 0 = sin progreso o sin dur. */
    public int remainingSec(String id) {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        return remainingSec(sp.getInt(pk("vod_prog_" + id), 0),
                            sp.getInt(pk("vod_dur_" + id), 0));
    }

    /** Falta REAL: duración total menos lo visto. 0 sin progreso o sin duración. */
    static int remainingSec(int prog, int dur) {
        // Zero when either value is missing. Progress past the duration also gives zero, not a
        // negative number.
        return (dur > 0 && prog > 0) ? Math.max(0, dur - prog) : 0;
    }

    /** Porcentaje guardado (vod_prog/vod_dur) para la barrita de progreso de
     *  las tarjetas VOD; 0 = sin progreso (no dibuja barra). */
    public int progressPct(String id) {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        int p = sp.getInt(pk("vod_prog_" + id), 0), d = sp.getInt(pk("vod_dur_" + id), 0);
        // Capped at 100. For example, 300 s watched of 1200 s gives 25.
        return d > 0 ? Math.min(100, p * 100 / d) : 0;
    }

    /**
     * Aplica el tema del modo perfil: KIDS usa su color de fondo y OCULTA
     * las entradas de películas, series y anime; adultos lo muestra todo.
     */
    private void applyKidsTheme(boolean kids) {
        kidsMode = kids;
        // The kids background is painted across the catalog, search and profile screens, so all
        // three change together.
        int bg = getResources().getColor(kids ? R.color.tv_kids_bg : R.color.tv_bg);
        // cubre el catálogo, la búsqueda y los perfiles
        catalogUi.setBackgroundColor(bg);
        if (search.searchUi != null)
            search.searchUi.setBackgroundColor(bg);
        if (profileUi != null) profileUi.setBackgroundColor(bg);
        View menuMovies = findViewById(R.id.menu_movies);
        View menuSeries = findViewById(R.id.menu_series);
        View menuAnime = findViewById(R.id.menu_anime);
        if (menuMovies != null) menuMovies.setVisibility(kids ? View.GONE : View.VISIBLE);
        if (menuSeries != null) menuSeries.setVisibility(kids ? View.GONE : View.VISIBLE);
        if (menuAnime != null) menuAnime.setVisibility(kids ? View.GONE : View.VISIBLE);
        // KIDS siempre visible.
        View menuKids = findViewById(R.id.menu_kids);
        // The Kids entry is forced visible in both modes, so it is still there after leaving the
        // adult theme.
        if (menuKids != null) menuKids.setVisibility(View.VISIBLE);
    }

    /** Gate KIDS: si el modo kids sigue activo pero el perfil ya no es kids,
     *  restaura el tema de adultos; después ejecuta la acción. */
    private void kidsGate(Runnable onAdultAllowed) {
        if (kidsMode) {
            Profiles p = profiles;
            // The adult theme is restored only when the kids flag is on and there is no profile or
            // the active one is not kids. The action always runs afterwards.
            if (p == null || !p.isKids()) {
                applyKidsTheme(false);
            }
        }
        onAdultAllowed.run();
    }

    /** Pinta cápsula liquid-glass con acento sólo en el tab activo.
     *  El estado del menú lateral refleja el MODO (catalogMode), no la categoría. */
    void markTab(String activeLabel) {
        // The ids and labels arrays are matched by index, so both must keep the same order and
        // length.
        int[] ids = {R.id.tab_home, R.id.tab_movies, R.id.tab_series, R.id.tab_anime, R.id.tab_kids};
        String[] labels = {"Inicio", "Películas", "Series", "Anime", "Kids"};
        for (int i = 0; i < ids.length; i++) {
            TextView tv = findViewById(ids[i]);
            boolean on = labels[i].equals(activeLabel);
            tv.setBackgroundResource(on ? R.drawable.bg_pill_accent : R.drawable.bg_pill_glass);
            tv.setTextColor(getResources().getColor(on ? R.color.tv_on_primary : R.color.tv_text_dim));
            // Passing the current typeface keeps the family and only switches the weight.
            tv.setTypeface(tv.getTypeface(), on ? Typeface.BOLD : Typeface.NORMAL);
        }
        // LIVE: mismo patrón pastilla + acento; el tint del icono acompaña al texto.
        TextView itv = findViewById(R.id.menu_live);
        // The live entry follows the mode, highlighted whenever the catalog mode is off,
        // regardless of which label was given.
        boolean ion = !catalogMode;
        itv.setBackgroundResource(ion ? R.drawable.bg_pill_accent : R.drawable.bg_pill_glass);
        int itc = getResources().getColor(ion ? R.color.tv_on_primary : R.color.tv_text_dim);
        itv.setTextColor(itc);
        itv.setTypeface(itv.getTypeface(), ion ? Typeface.BOLD : Typeface.NORMAL);
        // The icon tint reuses the text color so the icon and label stay in step.
        TextViewCompat.setCompoundDrawableTintList(itv, ColorStateList.valueOf(itc));
    }

    /** Cortina VOD: el campo si ya existe, si no la vista `vod_curtain` por id. */
    private View curtainView() { return vodCurtain != null ? vodCurtain : findViewById(R.id.vod_curtain); }

    private void hideVodViews() {
        if (vodUi != null) vodUi.setVisibility(View.GONE);
        if (vodLoading != null) vodLoading.setVisibility(View.GONE);
        if (vodError != null) vodError.setVisibility(View.GONE);
        if (vodCurtain != null) vodCurtain.setVisibility(View.GONE);
    }

}
