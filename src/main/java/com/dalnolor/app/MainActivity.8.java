package com.dalnolor.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    /** Tabs del catálogo: título visible → clave de su columna raíz. */
    private static final String[][] TAB_COLS = {{"Pel\u00edculas", "_movies"}, {"Series", "_series"},
            {"Anime", "_anime"}, {"Kids", "_kids"}};

    private Banner banner;
    private TextView catEmpty;
    private SectionAdapter catalogAdapter;
    private RecyclerView sections;
    private TextView tip;
    Profiles profiles;

    View vodUi;
    private TrackPanel trackPanel;
    private TextView trackSubPreview;
    private LinearLayout vodLoading;
    private TextView vodLoadingTxt;
    private LinearLayout vodError;
    private TextView vodErrorMsg;
    private VodSheet vodSheet;
    private View vodCurtain;
    private ImageView vodSeekVeil;
    private View vpDownHint;
    private TextView vpDur;
    private TextView vpEp;
    private TextView vpNext;
    private ImageView vpPause;
    private TextView vpPos;
    private ImageButton vpRestart;
    private TextView vpRestartLbl;
    private SeekBar vpSeek;
    private TextView vpTitle;
    private View vpUpnext;
    private ProgressBar vpUpnextBar;
    private TextView vpUpnextSub;
    private TextView vpUpnextTitle;

    PlayerEngine engine;
    private boolean seeking;

    Catalog.Item vodItem;
    private int vodEpNum;
    private int vodAutoN;
    private String vodEpId = "";            // episodio en curso; vacío → se usa vodItem
    private String vodEpTitle = "";
    private final Runnable vodAutoRun = this::vodRetryTick;
    final Handler handler = new Handler(Looper.getMainLooper());

    private String activeTab = "";
    private String lastFocusedCard;          // tag de la última card enfocada
    final Map<String, Catalog.Item> vodIndex = new ConcurrentHashMap<>();
    private final java.util.List<String> recents =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Columna raíz por clave de tab del catálogo. "_featured" no filtra por columna. */
    private final java.util.Map<String, Integer> rootCols =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** IDs de las columnas kids del portal, cargados en segundo plano por warmKidsColumns(). */
    volatile int[] kidsColsCache = null;

    /**
     * Carga la siguiente página de un shelf de catálogo. De a una a la vez (sec.shelfLoading).
     * Los items nuevos pasan por el mismo filtro kids/adultos de la carga inicial y dedup por
     * code, y se notifican al card adapter.
     */
    public void loadShelfMore(final Catalog.Section sec, final SectionAdapter.CardAdapter card) {
        // A null section, a non-positive shelf column or a fetch already in flight ends here, so
        // one shelf never has two page requests running and overlapping its pages.
        if (sec == null || sec.shelfColId <= 0 || sec.shelfLoading) return;
        // A negative shelfTotal means the total is still unknown, so paging goes on until a page
        // comes back empty.
        if (sec.shelfTotal >= 0 && sec.items.size() >= sec.shelfTotal) return; // ya traje todo
        // The flag is set on the calling thread before the worker starts, so a second call that
        // arrives right after this one already sees it and returns.
        sec.shelfLoading = true;
        new Thread(() -> {
            java.util.List<Catalog.Item> added = new java.util.ArrayList<>();
            try {
                com.google.gson.JsonObject r =
                        engine.getPortal().fetchShelfData(sec.shelfColId, 60, sec.shelfPage + 1);
                com.google.gson.JsonArray al = r == null ? null : r.getAsJsonArray("assetList");
                if (al == null || al.size() == 0) {
                    // An empty or missing page fixes the total to what is already loaded, and the
                    // check above stops every later call.
                    sec.shelfTotal = sec.items.size(); // sin más: fijo el total = lo traído
                } else {
                    // The page number advances only on a page that has content, so an empty answer
                    // or a failed fetch leaves shelfPage where it was and that page can be asked
                    // for again.
                    sec.shelfPage++;
                    for (int i = 0; i < al.size(); i++) {
                        if (!al.get(i).isJsonObject()) continue;
                        Catalog.Item it = Catalog.vodItem(al.get(i).getAsJsonObject(), sec.shelfParent);
                        // shelfCodes holds the codes already seen on this shelf; add returns false
                        // on a repeat, so a title that shows up on two pages is kept only once.
                        if (it.code.isEmpty() || !sec.shelfCodes.add(it.code)) continue; // sin code o dup
                        // putIfAbsent keeps the first instance in vodIndex, so an item already
                        // indexed from another section is not replaced by this copy.
                        vodIndex.putIfAbsent(it.code, it);
                        added.add(it);
                    }
                }
            } catch (Throwable ignore) { }
            // The flag is cleared on the worker thread even when the fetch throws, so a failed
            // page does not block the shelf for good.
            sec.shelfLoading = false;
            if (added.isEmpty()) return;
            runOnUiThread(() -> {
                // The kids and adult filters run on the UI thread after the fetch, with the same
                // rules applyTabSections uses, so later pages cannot show what the first load
                // filtered out.
                if (profiles != null && profiles.isKids()) {
                    int[] kk = kidsColumnIds();
                    added.removeIf(it -> it.isVod()
                            ? !Profiles.kidsVodOk(it, kk) : !Profiles.kidsChannelOk(it.name));
                }
                if (!adultAllowed()) added.removeIf(this::isAdult);
                // Filtering can empty the batch; in that case nothing is inserted and the adapter
                // is not notified.
                if (added.isEmpty()) return;
                // The insert position is the list size before addAll, so the range handed to the
                // adapter covers exactly the new cards. With 60 items and 12 added, the range is
                // 60 to 71.
                int pos = sec.items.size();
                sec.items.addAll(added);
                // The card adapter may have been rebound to another section while the fetch ran;
                // it is notified only if it still shows this one.
                if (card != null && card.sec == sec) {
                    card.notifyItemRangeInserted(pos, added.size());
                }
                refreshShelfCount(sec);
            });
        }, "tvgo-shelf").start();
    }

    /** Actualiza el conteo del shelf en el header de su sección. */
    private void refreshShelfCount(Catalog.Section sec) {
        if (sections == null) return;
        androidx.recyclerview.widget.RecyclerView.Adapter<?> a = sections.getAdapter();
        if (!(a instanceof SectionAdapter)) return;
        ((SectionAdapter) a).refreshCount(sec, sections);
    }

    /** Sección "Continuar viendo": los vod/series con progreso guardado (>0s), más recientes
     *  primero y uno por serie. Con la clave de un tab de categoría solo entran los de su
     *  columna raíz. Vacía → null. */
    private Catalog.Section continueWatching(String tabCol) {
        SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> set = p.getStringSet(pk("milista") + "_cw", null);
        if (set == null || set.isEmpty()) return null;
        // Filtro por tab: "_featured" o una columna desconocida muestran todo.
        Integer wantColBox = tabCol == null || "_featured".equals(tabCol) ? null : rootCols.get(tabCol);
        int wantCol = wantColBox == null ? -1 : wantColBox;
        Catalog.Section sec = new Catalog.Section(getString(R.string.section_continue_watching));
        // Copia: no se itera el set vivo de SharedPreferences.
        java.util.List<String> codes = new java.util.ArrayList<>(set);
        java.util.Map<String, Long> ts = new java.util.HashMap<>();
        // Each timestamp is read from preferences once before sorting, so the comparator makes no
        // preference reads or JSON parses. A missing or unreadable meta sorts as 0, the oldest.
        for (String code : codes) ts.put(code, cwMetaTs(code)); // 1 lectura/code, no por comparación
        codes.sort((a, b) -> Long.compare(ts.get(b), ts.get(a)));       // más reciente primero
        // Dedup por serie: queda el episodio más reciente de cada una.
        java.util.Set<String> seenSeries = new java.util.HashSet<>();
        for (String code : codes) {
            Catalog.Item it = vodIndex.get(code);
            if (it == null) it = cwMetaItem(code);   // entre sesiones: viene de la meta guardada
            // Codes with no restorable item or no saved progress are skipped, so an entry that is
            // still in the set but was cleared does not show up.
            if (it == null || progressSec(code) <= 0) continue;
            if (wantCol > 0 && it.columnId != wantCol) continue;
            String key = code;
            String sk = VodFormat.seriesKey(it.name);
            // Episodes of one series share a key from seriesKey; items without one fall back to
            // their own code and are never merged.
            if (sk != null && !sk.isEmpty()) key = sk;
            // The codes are already sorted newest first, so the first item to claim a key is the
            // most recent episode of that series.
            if (!seenSeries.add(key)) continue;
            sec.items.add(it);
        }
        return sec.items.isEmpty() ? null : sec;
    }

    /** Sección "Recomendado": cruza los programType (género) de "Continuar viendo" y de lo
     *  visto en la sesión con el catálogo cacheado (vodIndex) y sugiere hasta 12 títulos del
     *  mismo género que no estén ya en curso. Sin historial → null. */
    private Catalog.Section recommendations(String tabCol) {
        SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> cw = p.getStringSet(pk("milista") + "_cw", null);
        Set<String> genres = new java.util.HashSet<>();
        if (cw != null) {                                   // tus "Continuar viendo"
            for (String code : cw) {
                Catalog.Item it = vodIndex.get(code);
                if (it == null) it = cwMetaItem(code);
                if (it != null && it.programType != null && !it.programType.isEmpty())
                    genres.add(it.programType);
            }
        }
        // recents is a synchronized list, but iterating it needs the list's own lock for a
        // consistent view.
        for (String code : recents) {                       // historial reciente de la sesión
            Catalog.Item it = vodIndex.get(code);
            if (it != null && it.programType != null && !it.programType.isEmpty())
                genres.add(it.programType);
        }
        if (genres.isEmpty()) return null;                  // sin historial → sin recomendación
        Catalog.Section sec = new Catalog.Section(getString(R.string.section_recommended));
        java.util.Set<String> taken = new java.util.HashSet<>();
        // vodIndex is a ConcurrentHashMap, so its iteration order is not defined; which 12 titles
        // are picked can change from one call to the next.
        for (Catalog.Item v : vodIndex.values()) {
            if (!v.isVod() || v.programType == null || v.programType.isEmpty()) continue;
            if (!genres.contains(v.programType)) continue;     // mismo género que tu historial
            // vodIndex is keyed by code, so within one pass taken only catches the case where an
            // item's own code differs from the key it was stored under.
            if (taken.contains(v.code)) continue;
            if (cw != null && cw.contains(v.code)) continue;   // ya lo tenés en seguir viendo
            taken.add(v.code);
            sec.items.add(v);
            if (sec.items.size() >= 12) break;
        }
        return sec.items.isEmpty() ? null : sec;
    }

    /** Meta persistida de un "Continuar viendo": ts para ordenar más-reciente-primero. */
    private long cwMetaTs(String code) {
        try {
            SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
            String raw = p.getString(pk("cw_meta_" + code), null);
            // Meta saved without "ts" reads as 0 from optLong, and parse errors are caught and
            // also give 0, so such entries sort last.
            return raw == null ? 0L : new JSONObject(raw).optLong("ts");
        } catch (Throwable ignore) { return 0L; }
    }

    /** Rearma un item desde su meta persistida; null si no hay meta o no tiene nombre. */
    private Catalog.Item cwMetaItem(String code) {
        try {
            SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
            String raw = p.getString(pk("cw_meta_" + code), null);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            String type = o.optString("k");
            // A meta without "k" falls back to the "vod" type.
            Catalog.Item it = new Catalog.Item(code, o.optString("n"), "", type.isEmpty() ? "vod" : type, "", o.optString("i"));
            it.backdrop = o.optString("b");
            it.columnId = o.optInt("c");
            it.vodType  = o.optString("t");
            it.programType = o.optString("p");
            it.volumnCount = o.optInt("v");
            it.season      = o.optInt("s");
            // Marca que el item sale de la meta guardada y no de una respuesta del portal.
            it.fromMeta = true;
            // An empty name means the meta has no usable title, so null is returned and callers
            // skip the code.
            return it.name.isEmpty() ? null : it;
        } catch (Throwable ignore) { return null; }
    }

    /** Copia defensiva para el catálogo: secciones cacheadas -> secciones vivas. */
    private static List<Catalog.Section> copySections(List<Catalog.Section> src) {
        List<Catalog.Section> out = new java.util.ArrayList<>();
        if (src == null) return out;
        for (Catalog.Section s : src) {
            if (s == null) continue;
            Catalog.Section ns = new Catalog.Section(s.title);
            // Only the item list is copied, into a new Section; the items themselves are shared
            // with the source, and other Section fields are not carried over.
            ns.items.addAll(s.items);
            out.add(ns);
        }
        return out;
    }

    /** Secciones ya cargadas -> catálogo: filtros kids/adultos + "Continuar viendo" + banner +
     *  vodIndex + SectionAdapter + foco. */
    private void applyTabSections(List<Catalog.Section> secs) {
        // Perfil kids: vod solo de columnas kids, canales por nombre; secciones vacías afuera.
        if (profiles != null && profiles.isKids()) {
            int[] kidCols = kidsColumnIds();
            for (Catalog.Section s : secs) {
                s.items.removeIf(it -> it.isVod()
                        ?   !Profiles.kidsVodOk(it, kidCols) : !Profiles.kidsChannelOk(it.name));
            }
            // An empty section would render as a header with no cards, so sections that the filter
            // empties are dropped.
            secs.removeIf(s -> s.items.isEmpty());
        }
        if (!adultAllowed()) {
            for (Catalog.Section s : secs) s.items.removeIf(this::isAdult);
            secs.removeIf(s -> s.items.isEmpty());
        }
        // "Continuar viendo" se recalcula abajo para el tab activo.
        secs.removeIf(s -> getString(R.string.section_continue_watching).equals(s.title));
        String tabCol = "_featured";
        for (String[] tc : TAB_COLS) {
            // No break, so the last matching title wins; an active tab missing from TAB_COLS stays
            // on "_featured".
            if (tc[0].equals(activeTab)) tabCol = tc[1];
        }
        Catalog.Section cw = continueWatching(tabCol);
        if (cw != null) {
            // If the live section is first, "Continue watching" goes to index 1; otherwise it goes
            // to index 0.
            int cwAt = !secs.isEmpty() && getString(R.string.msg_live_now).equals(secs.get(0).title)
                    ? 1 : 0; // después de la sección en vivo si encabeza
            secs.add(cwAt, cw);
        }
        // Mensaje centrado por tab en vez del hueco vacío.
        catEmpty.setText(getString(R.string.tab_empty, activeTab));
        catEmpty.setVisibility(secs.isEmpty() ? View.VISIBLE : View.GONE);
        // The banner is built after all filtering and the continue-watching insert, so it only
        // sees what the list will show.
        banner.build(secs);
        for (Catalog.Section s : secs) {
            for (Catalog.Item it : s.items) {
                // Skeletons and items without a code are never indexed, because their code is
                // empty.
                if (it.isVod() && !it.code.isEmpty()) vodIndex.putIfAbsent(it.code, it);
            }
        }
        if (catalogAdapter == null) {
            catalogAdapter = new SectionAdapter(secs, this);
            sections.setAdapter(catalogAdapter);
        } else {
            catalogAdapter.setSections(secs);
        }
        if (lastFocusedCard != null) {
            restoreCardFocus();
        } else {
            // The scroll is posted so it runs after the adapter has laid out the new sections.
            sections.post(() -> {
                RecyclerView rv = sections;
                if (rv != null) rv.scrollToPosition(0);
            });
        }
    }

    /** Vuelve el foco a la última card enfocada (por tag). No-op si nunca hubo. */
    private void restoreCardFocus() {
        final String card = lastFocusedCard;
        if (card == null || sections == null) return;
        // The search is posted so it runs after layout. Only cards that are attached at that
        // moment are searched, so a card scrolled out of view gets no focus.
        sections.post(() -> {
            int n = sections.getChildCount();
            for (int i = 0; i < n; i++) {
                View row = sections.getChildAt(i);
                if (!(row instanceof ViewGroup)) continue;
                RecyclerView cards = ((ViewGroup) row).findViewById(R.id.section_row);
                if (cards == null) continue;
                for (int c = 0; c < cards.getChildCount(); c++) {
                    View v = cards.getChildAt(c);
                    if (card.equals(v.getTag())) { v.requestFocus(); return; }
                }
            }
        });
    }

    /** 3 secciones × 10 skeletons: pinta el catálogo apenas toca un tab, sin esperar la API. */
    private List<Catalog.Section> skeletonSections() {
        List<Catalog.Section> out = new java.util.ArrayList<>();
        for (String title : new String[] { "", "", "" }) {
            Catalog.Section s = new Catalog.Section(title);
            for (int i = 0; i < 10; i++) {
                Catalog.Item it = new Catalog.Item("", "", "", "vod", "");
                it.skeleton = true;
                s.items.add(it);
            }
            out.add(s);
        }
        return out;
    }

    /** IDs de las columnas kids del caché; sin caché, vacío. */
    int[] kidsColumnIds() {
        int[] c = kidsColsCache;
        if (c != null) return c;
        return new int[0];
    }

    /** Busca en segundo plano la columna raíz kids y la guarda en kidsColsCache. */
    private void warmKidsColumns() {
        new Thread(() -> {
            try {
                int kid = engine.getPortal().rootColumnId("_kids");
                // A cache with a single root column is built only on success; on failure it stays
                // null and kidsColumnIds returns an empty array.
                kidsColsCache = new int[] { kid };
            } catch (Throwable ignore) { }
        }, "tvgo-kidscols").start();
    }

    public List<Catalog.Item> getBannerItems() {
        return banner.items();
    }

    public void bindBannerView(View root) {
        banner.bind(root);
    }

    /** Deja el catálogo sin secciones, creando el adapter si todavía no existe. */
    private void ensureCatalogAdapter() {
        if (catalogAdapter == null) {
            // The third constructor argument is used only on this first-creation path.
            catalogAdapter = new SectionAdapter(new ArrayList<>(), this, true);
            sections.setAdapter(catalogAdapter);
        } else {
            catalogAdapter.setSections(new ArrayList<>());
        }
    }

    /** Infla el stub del reproductor VoD una sola vez y enlaza sus vistas. */
    private void ensureVodViews() {
        // vodUi is set by bindVodViews, so after the first call the stub is never inflated again.
        if (vodUi != null) return;
        ViewStub stub = findViewById(R.id.vod_stub);
        // After inflate the stub is no longer in the view tree; a second lookup returns null, and
        // only binding runs.
        if (stub != null) stub.inflate();
        bindVodViews();
    }

    void openVodSheet(Catalog.Item item) {
        ensureVodViews();
        if (vodSheet != null) vodSheet.open(item);
    }

    private void closeVodSheet() {
        if (vodSheet != null) vodSheet.close();
    }

    private void paintMiLista() {
        if (vodSheet != null) vodSheet.paintFavorite();
    }

    private void openTrackPopup() {
        if (trackPanel != null) trackPanel.open();
    }

    private void bindVodViews() {
        if (vodSheet != null) vodSheet.bind();
        if (trackPanel != null) trackPanel.bind();
        vodSeekVeil = findViewById(R.id.vod_seek_veil);
        vodCurtain = findViewById(R.id.vod_curtain);
        vpRestart = findViewById(R.id.vp_restart);
        vpRestartLbl = findViewById(R.id.vp_restart_lbl);
        vodUi = findViewById(R.id.vod_ui);
        vpTitle = findViewById(R.id.vp_title);
        vpEp = findViewById(R.id.vp_ep);
        vpPos = findViewById(R.id.vp_pos);
        vpDur = findViewById(R.id.vp_dur);
        vpSeek = findViewById(R.id.vp_seek);
        vpNext = findViewById(R.id.vp_next);
        vpPause = findViewById(R.id.vp_pause);
        vpDownHint = findViewById(R.id.vp_down_hint);
        trackSubPreview = findViewById(R.id.track_sub_preview);
        vpPause.setOnClickListener(v -> vodToggle());
        findViewById(R.id.vp_back).setOnClickListener(v -> closeVodPlayer());
        vpRestart.setOnFocusChangeListener((v, hasFocus) ->
                vpRestartLbl.setVisibility(hasFocus ? View.VISIBLE : View.GONE));
        // Reiniciar: al inicio y sin progreso guardado.
        vpRestart.setOnClickListener(v -> {
            // The restart resets the progress of the episode that is playing, or of vodItem when
            // no episode id is set, so it does not come back as "Continue watching".
            engine.seekToMs(0L);
            String code;
            if (vodEpId.isEmpty()) {
                Catalog.Item item = vodItem;
                code = item == null ? "" : item.code;
            } else {
                code = vodEpId;
            }
            clearProgress(code);
            pokeVod();
        });
        vpNext.setOnClickListener(v -> playNextEpisode());
        vpUpnext = findViewById(R.id.vp_upnext);
        vpUpnextTitle = findViewById(R.id.vp_upnext_title);
        vpUpnextSub = findViewById(R.id.vp_upnext_sub);
        vpUpnextBar = findViewById(R.id.vp_upnext_bar);
        findViewById(R.id.vod_retry).setOnClickListener(v -> {
            vodAutoN = 0;
            vodError.setVisibility(View.GONE);
            // Any pending automatic retry is cancelled and the counter is reset, so a manual retry
            // does not run alongside the auto-retry loop.
            handler.removeCallbacks(vodAutoRun);
            playVod0(vodItem, vodEpId, vodEpTitle, vodEpNum);
        });
        findViewById(R.id.vod_quit).setOnClickListener(v -> closeVodPlayer());
        // La barra va de 0 a 1000 (milésimas de la duración).
        vpSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the labels; position updates from playback come with
                // fromUser false.
                if (!fromUser) return;
                long dur = engine.durationMs();
                if (dur > 0L) {
                    // The bar goes from 0 to 1000. With a 600000 ms duration, progress 250 gives
                    // 150000 ms, and the right label shows -450000 ms formatted.
                    long pos = progress * dur / 1000L;
                    vpPos.setText(fmtTime(pos));
                    vpDur.setText("-" + fmtTime(dur - pos));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While seeking is set, the playback position should not move the thumb the user
                // is dragging.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                long dur = engine.durationMs();
                // With no known duration yet the drop does not seek, but seeking is still cleared
                // below.
                if (dur > 0L) {
                    armSeekVeil();
                    engine.seekToMs(dur * bar.getProgress() / 1000L);
                }
                seeking = false;
            }
        });
        // Flechas izquierda/derecha: saltos de 5 s.
        vpSeek.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so each press, and each key repeat, moves 5 s once
            // instead of twice with the key up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { vodSeek(-5); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { vodSeek(5); return true; }
            return false;
        });
        vodLoading = findViewById(R.id.vod_loading);
        vodLoadingTxt = findViewById(R.id.vod_loading_txt);
        vodError = findViewById(R.id.vod_error);
        vodErrorMsg = findViewById(R.id.vod_error_msg);
    }

    /** Busca en el portal el título del item, guarda la meta del primer resultado que coincide
     *  y abre su ficha. Sin título o sin coincidencia avisa con un tip. */
    private void resolveMetaAndOpen(Catalog.Item orig) {
        String title = orig.name == null ? "" : orig.name.trim();
        if (title.isEmpty()) {
            tip(getString(R.string.msg_title_unavailable));
            return;
        }
        tip(getString(R.string.msg_searching_title, title));
        new Thread(() -> {
            Catalog.Item found = null;
            try {
                JsonArray groups = engine.getPortal().fetchSearch(title);
                if (groups != null) {
                    // The label lets the first match leave both loops at once; results are taken
                    // in the order the portal sends them.
                    search:
                    for (JsonElement g : groups) {
                        if (!g.isJsonObject()) continue;
                        JsonObject group = g.getAsJsonObject();
                        JsonArray items = group.has("itemList") && group.get("itemList").isJsonArray()
                                ? group.getAsJsonArray("itemList") : null;
                        if (items == null) continue;
                        String programType = group.has("programType") && !group.get("programType").isJsonNull()
                                ? group.get("programType").getAsString() : "";
                        for (int i = 0; i < items.size(); i++) {
                            if (!items.get(i).isJsonObject()) continue;
                            Catalog.Item cand = Catalog.vodItem(items.get(i).getAsJsonObject(), 0);
                            if (cand != null && !cand.code.isEmpty() && sameTitle(cand.name, title)) {
                                // The column is guessed from the group's programType, so the saved
                                // meta can be filtered by tab later.
                                cand.columnId = guessColumnFor(programType);
                                found = cand;
                                break search;
                            }
                        }
                    }
                }
            } catch (Throwable ignore) { }
            final Catalog.Item match = found;
            runOnUiThread(() -> {
                if (match == null) {
                    tip(getString(R.string.msg_title_unavailable));
                    return;
                }
                // The season comes from the original item, not from the search hit.
                match.season = orig.season;
                JSONObject o = new JSONObject();
                try {
                    o.put("n", VodFormat.cleanTitle(match.name));
                    o.put("i", match.img);
                    o.put("b", match.backdrop);
                    o.put("c", match.columnId);
                    o.put("t", match.vodType == null ? "" : match.vodType);
                    o.put("p", match.programType != null ? match.programType : "");
                    o.put("v", match.volumnCount);
                    o.put("s", match.season);
                    // The timestamp makes this title the newest in "Continue watching" order.
                    o.put("ts", System.currentTimeMillis());
                    getSharedPreferences("tvgo", MODE_PRIVATE).edit()
                            .putString(pk("cw_meta_" + match.code), o.toString()).apply();
                } catch (Throwable ignore) { }
                openVodSheet(match);
            });
        }, "tvgo-resolve").start();
    }

    /** Títulos iguales, o uno prefijo del otro, tras normalizar; vacío nunca coincide. */
    private static boolean sameTitle(String a, String b) {
        String na = normTitle(a);
        String nb = normTitle(b);
        // A prefix counts as a match in both directions, so "Dune" matches "Dune Part Two". The
        // check needs only na to be non-empty; it relies on the caller passing a non-empty b.
        return !na.isEmpty() && (na.equals(nb) || na.startsWith(nb) || nb.startsWith(na));
    }
}
