/*
 * Exercises the app's model helpers under Robolectric, one rule set per test. Live channels are
 * parsed from a Gson array and from org.json objects, then fed into a Catalog. VodFormat's season
 * and episode title rules and LiveCategoryFilter's branches are checked on literal items.
 * EpgBackoff's delay curve, Languages' normalising and AppLog's bounded file are covered too.
 * Every test builds its own inputs except liveCategoryBranches, which reuses the instance's
 * channel fields through filter().
 */
package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Rules carried by Catalog, VodFormat, LiveCategoryFilter, EpgBackoff, Languages and AppLog. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Four entries: the third has no code, and the fourth has a code and a number but no license
     * field.
     */
    private static final String CHANNELS = "["
            + "{\"code\":\"c1\",\"name\":\"Canal Uno\",\"channelNo\":5,\"license\":\"https://cdn/c1/index.m3u8?token=ab\"},"
            + "{\"code\":\"c2\",\"name\":\"Kids Toon\",\"channelNo\":2,\"license\":\"https://cdn/c2.m3u8\"},"
            + "{\"name\":\"sin codigo\"},"
            + "{\"code\":\"x1\",\"name\":\"Nocturno\",\"channelNo\":90}]";

    @Test
    public void liveChannelsParseFromPortalAndCacheAlike() throws Exception {
        JsonArray portal = JsonParser.parseString(CHANNELS).getAsJsonArray();
        List<Catalog.Item> items = Catalog.parseLiveItems(portal);
        // Only the code-less entry is dropped, so three of the four parse; the license-less one is
        // kept.
        assertEquals(3, items.size());
        Catalog.Item c1 = items.get(0);

        // The saved cache holds the same objects; liveItem reads them the same way.
        Catalog.Item again = Catalog.liveItem(new JSONArray(CHANNELS).getJSONObject(0));
        // The portal path and the org.json path must agree on media URL and channel number for the
        // same object.
        assertEquals(c1.media, again.media);
        assertEquals(c1.number, again.number);
        // An object without a code gives null rather than an item.
        assertNull(Catalog.liveItem(new JSONObject("{\"name\":\"x\"}")));

        Catalog cat = new Catalog();
        cat.applyLiveItems(items);
        // The live items land in one section whose title is the Spanish literal below.
        assertEquals("TV en Vivo", cat.sections.iterator().next().title);
        assertEquals(3, cat.all.size());
        assertSame(c1, cat.find("c1"));
        assertNull(cat.find("nope"));
        // subList(0, 1) is a view holding only c1; applying it replaces the earlier set rather
        // than adding to it, so c2 can no longer be found.
        cat.applyLiveItems(items.subList(0, 1));
        assertEquals(1, cat.sections.size());
        assertNull(cat.find("c2"));
    }

    @Test
    public void seasonsAndEpisodesAreNumberedAndTitled() throws Exception {
        // Season numbers are read from "Temporada N", "TN", "Season N", "SxxEyy" and an ordinal
        // like "5ª"; a bare year, a name without a number and null all give 0.
        assertEquals(2, VodFormat.seasonNum("La Casa - Temporada 2"));
        assertEquals(3, VodFormat.seasonNum("Dark T3"));
        assertEquals(4, VodFormat.seasonNum("Lost Season 4"));
        assertEquals(2, VodFormat.seasonNum("Lost S02E05"));
        assertEquals(5, VodFormat.seasonNum("5ª Temporada de Algo"));
        assertEquals(0, VodFormat.seasonNum("Mundial 2022"));
        assertEquals(0, VodFormat.seasonNum("Tortugas"));
        assertEquals(0, VodFormat.seasonNum(null));

        // The bracketed tag, the season suffix and the parenthesised year are all stripped.
        assertEquals("Dark", VodFormat.cleanTitle("[LAT] Dark - Temporada 2 (2019)"));
        // baseTitle ignores case and season format, so "Dark T1" and "DARK - Temporada 2" share
        // one base, and seriesKey groups seasons the same way.
        assertEquals(VodFormat.baseTitle("Dark T1"), VodFormat.baseTitle("DARK - Temporada 2"));
        assertEquals(VodFormat.seriesKey("Dark T1"), VodFormat.seriesKey("Dark T3"));
        assertNull(VodFormat.seriesKey(null));

        // e3, e1 and e2 carry seriesNumber, and ex has none; sorting orders by number and puts ex
        // last.
        JSONArray eps = new JSONArray("[{\"contentId\":\"e3\",\"seriesNumber\":3},{\"contentId\":\"e1\",\"seriesNumber\":1},"
                + "{\"contentId\":\"ex\"},{\"contentId\":\"e2\",\"seriesNumber\":2}]");
        JSONArray sorted = VodFormat.sortedEps(eps);
        assertEquals("e1", sorted.getJSONObject(0).getString("contentId"));
        assertEquals("e3", sorted.getJSONObject(2).getString("contentId"));
        assertEquals("ex", sorted.getJSONObject(3).getString("contentId"));
        assertNull(VodFormat.sortedEps(null));

        // card has no season number; other is renamed so that its base title no longer matches
        // "Dark".
        Catalog.Item s1 = vod("a", "Dark T1"), s2 = vod("b", "Dark T2"), s2b = vod("c", "Dark - Temporada 2"),
                other = vod("d", "Dark T2 [Sub]"), card = vod("e", "Dark");
        other.name = "Oscuro T2";
        // The lowest season wins over list order, and a season-less card is returned only when it
        // is the sole item.
        assertSame(s1, VodFormat.firstSeason(Arrays.asList(card, s2, s1)));
        assertSame(card, VodFormat.firstSeason(Collections.singletonList(card)));
        assertNull(VodFormat.firstSeason(new ArrayList<>()));
        // Expected [s2, s1, other]: first-seen order is kept, the repeated s2 and s2b (also season
        // 2 of the same base) are dropped, and other is kept beside s2 because its base title is
        // not the one passed in.
        List<Catalog.Item> d = VodFormat.dedupeSeasons(Arrays.asList(s2, s1, s2b, s2, other), VodFormat.baseTitle("Dark T1"));
        assertEquals(Arrays.asList(s2, s1, other), d);

        Catalog.Item series = vod("s", "Dark T1");
        // A title made only of the series name and numbering, or of a generic word plus a number,
        // yields an empty name; otherwise the text after that prefix is returned.
        assertEquals("", VodFormat.episodeName(series, "Dark T1 E03"));
        assertEquals("", VodFormat.episodeName(series, "Capítulo 4"));
        assertEquals("Secretos", VodFormat.episodeName(series, "Dark - Episodio 1: Secretos"));
        assertEquals("El comienzo", VodFormat.episodeName(series, "3. El comienzo"));
        Context c = RuntimeEnvironment.getApplication();
        // With no real name, episodeTitle falls back to "Episodio" plus the number passed in; a
        // real name is kept as is.
        assertEquals("Episodio 7", VodFormat.episodeTitle(c, series, "Dark 1x07", 7));
        assertEquals("Mentiras", VodFormat.episodeTitle(c, series, "Mentiras", 2));

        Activity a = Robolectric.buildActivity(Activity.class).get();
        // The stub must round-trip: its season reads back as 3 both from the item and from its
        // name, it keeps the series' base title, and it counts as a series item.
        Catalog.Item stub = VodFormat.seasonStub(a, series, "z9", 3);
        assertEquals(3, VodFormat.seasonNo(stub));
        assertEquals(3, VodFormat.seasonNum(stub.name));
        assertEquals(VodFormat.baseTitle(series.name), VodFormat.baseTitle(stub.name));
        assertTrue(VodFormat.isSeriesItem(stub));
        series.year = "2017";
        series.score = 8.5f;
        String meta = VodFormat.metaLine(a, series);
        // For "Dark T1" with year 2017, the meta line starts with the year and includes the season
        // label "Temporada 1".
        assertTrue(meta, meta.startsWith("2017") && meta.contains("Temporada 1"));
    }

    // Guide fixture as MainActivity holds it: allLive without adults, liveFull with them.
    private final Catalog.Item a = live("a", "Noticias", 1), k = live("k", "Cartoon Kids", 2),
            x = live("x", "Nocturno", 3), extra = live("y", "Canal Privado", 4), r = live("radio:1", "Radio Uno", 9001);

    /**
     * Category 12 is the only cached category. The favourites include vod1, which matches no
     * channel, and the recents run radio:1, x, a. Only y sits in the final set.
     */
    private LiveCategoryFilter.Result filter(int catId, boolean kids, boolean adultAllowed) {
        // x is marked restricted on every call, so filtering drops it unless adults are allowed.
        x.restricted = "1";
        Map<Integer, List<Catalog.Item>> catCache = new HashMap<>();
        catCache.put(12, Collections.singletonList(k));
        return LiveCategoryFilter.apply(catId, Arrays.asList(a, k), Arrays.asList(a, k, x),
                Collections.singletonList(extra), Collections.singletonList(r), catCache,
                new HashSet<>(Arrays.asList("k", "x", "radio:1", "vod1")), Arrays.asList("radio:1", "x", "a"),
                kids, adultAllowed, new HashSet<>(Collections.singletonList("y")));
    }

    @Test
    public void liveCategoryBranches() {
        // 0 gives the non-adult list in order and, with its empty message, points to the
        // connection.
        assertEquals(Arrays.asList(a, k), filter(0, false, false).items);
        assertEquals(R.string.msg_no_channels_check_connection, filter(0, false, false).emptyRes);
        // Favourites: k from the channels and r from the radio list; vod1 matches nothing and x is
        // left out while adults are not allowed.
        assertEquals(Arrays.asList(k, r), filter(-1, false, false).items);
        // With adults allowed, x is added after the radio entry.
        assertEquals(Arrays.asList(k, r, x), filter(-1, false, true).items);
        assertEquals(R.string.msg_no_favorites_yet, filter(-1, false, false).emptyRes);
        // Recents keep their stored order (radio:1, x, a) and drop the restricted x, giving r then
        // a.
        assertEquals(Arrays.asList(r, a), filter(-2, false, false).items);
        assertEquals(R.string.msg_recent_channels_empty, filter(-2, false, false).emptyRes);
        // The adult category joins the restricted x with y from the extra list, and it stays empty
        // when adults are not allowed.
        assertEquals(Arrays.asList(x, extra), filter(-3, false, true).items);
        assertTrue(filter(-3, false, false).items.isEmpty());
        assertEquals(R.string.msg_no_adult_channels, filter(-3, false, true).emptyRes);
        assertEquals(Collections.singletonList(r), filter(-4, false, false).items);
        assertEquals(R.string.msg_no_radio_stations, filter(-4, false, false).emptyRes);
        // A positive id is served from the category cache; 13 is not cached, so its list is empty
        // and it carries its own message.
        assertEquals(Collections.singletonList(k), filter(12, false, false).items);
        assertTrue(filter(13, false, false).items.isEmpty());
        assertEquals(R.string.msg_no_channels_in_category, filter(13, false, false).emptyRes);
        // Kids: only kids channels, no radio, no adults even if asked.
        for (int id : new int[] { 0, -1, -2, -3, -4, 12 })
            for (Catalog.Item it : filter(id, true, true).items) assertSame("cat " + id, k, it);
    }

    @Test
    public void epgBackoffGrowsThenStops() {
        // The first six delays must rise strictly.
        long prev = 0;
        for (int n = 1; n <= 6; n++) {
            long d = EpgBackoff.delayFor(n);
            assertTrue(d > prev);
            prev = d;
        }
        // Attempt 1 waits 30 s; by attempt 50 the delay is capped at 30 minutes, and
        // Integer.MAX_VALUE gives the same cap without overflowing.
        assertEquals(30_000L, EpgBackoff.delayFor(1));
        assertEquals(30 * 60_000L, EpgBackoff.delayFor(50));
        assertEquals(EpgBackoff.delayFor(50), EpgBackoff.delayFor(Integer.MAX_VALUE));
    }

    @Test
    public void trackLanguagesNormaliseAndRead() {
        // Latin American region tags, written with "-" or "_", and Spanish words map to "lat";
        // plain Spanish and Castilian map to "spa".
        for (String s : new String[] { "es-419", "es_MX", "lat", "Latino", "Español Latino" })
            assertEquals(s, "lat", Languages.norm(s));
        for (String s : new String[] { "es", "es-ES", "spa", "Castellano", "Español" })
            assertEquals(s, "spa", Languages.norm(s));
        assertEquals("eng", Languages.norm("en"));
        // The bibliographic code "fre" maps to its terminological form "fra".
        assertEquals("fra", Languages.norm("fre"));
        Context c = RuntimeEnvironment.getApplication();
        // null and "und" read as empty, and es-419 reads as the lang_es_lat string.
        assertEquals("", Languages.readable(c, null));
        assertEquals("", Languages.readable(c, "und"));
        assertEquals(c.getString(R.string.lang_es_lat), Languages.readable(c, "es-419"));
        assertFalse(Languages.readable(c, "ita").isEmpty());
    }

    @Test
    public void logIsBoundedAndExported() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // init comes first so that the writes go to app.log in the files dir that is checked
        // below.
        AppLog.init(c);
        AppLog.w("TvGo", "primera línea");
        StringBuilder line = new StringBuilder();
        while (line.length() < 200) line.append("relleno ");
        for (int i = 0; i * 200 < 2 * AppLog.MAX_BYTES; i++) AppLog.i("Red", line.toString());
        AppLog.e("Red", "última línea");
        File log = new File(c.getFilesDir(), "app.log");
        // The file stays within MAX_BYTES plus 1 KiB of slack, so older lines must have been
        // trimmed.
        assertTrue(log.length() <= AppLog.MAX_BYTES + 1024);
        String path = AppLog.export(c);
        assertNotNull(path);
        String out = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        // The export ends with the last entry in "E/tag: message" form, and the first line is no
        // longer in it.
        assertTrue(out.endsWith("E/Red: última línea\n"));
        assertFalse(out.contains("primera línea"));
    }

    private static Catalog.Item vod(String code, String name) {
        // vodType "0" is what the season and series helpers above are given for these items.
        Catalog.Item it = new Catalog.Item(code, name, "", "vod", "");
        it.vodType = "0";
        return it;
    }

    private static Catalog.Item live(String code, String name, int number) {
        // A live item with a channel number, which the guide filter tests order by.
        return new Catalog.Item(code, name, "", "live", "", "", number);
    }
}
