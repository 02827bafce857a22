/*
 * Builds the app's compiled Android resources from its own res folder and the .aar libraries, in
 * fixed stages that share one work directory. options turns the --key value pairs into a map.
 * build then unzips each AAR (unzipAar) and rewrites its res XML into aar-res (prepare, which asks
 * aapt for the framework's public resources). It runs aapt once only to get R.txt, and publicXml
 * turns that R.txt and the hand-written R.java files into a public.xml that fixes their ids. A
 * second aapt run produces the apk and final R.txt, from which libraryR writes an R class per AAR
 * package. aaptExe, set by options, is shared by every aapt call, so options must run before
 * build.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * TvGo's build helper: packages the app's and the AARs' Android resources with Debian's aapt (v1)
 * under Maven (pom.xml runs it at generate-sources with the JDK's source launcher):
 *   java src/build/AndroidRes.java --aars DIR --classes DIR --work DIR --apk FILE --gen-src DIR
 *        --manifest FILE --res DIR --framework APK --fixed-r R.java[,R.java...] [--aapt aapt]
 *        [--test-aars DIR --test-classes DIR]
 * Unzips the .aar files in --aars (classes.jar and libs/*.jar into --classes; res/, R.txt and
 * AndroidManifest.xml into --work/aar/NAME) and those in --test-aars into --test-classes; rewrites
 * what aapt v1 can't read in the AARs' res (prepare); runs aapt once to list every resource; pins
 * every resource named in the hand-written R.java files to its id (public-xml); runs aapt again
 * (-> --apk, --work/R.txt); writes R classes for the AAR packages (library-r -> --gen-src).
 * Skipped when --apk is newer than every input.
 */
public class AndroidRes {
  /**
   * Executable used by every aapt run, including the framework dump in frameworkPublic; options
   * replaces it with the --aapt value, which itself defaults to plain aapt.
   */
  static String aaptExe = "aapt";

  public static void main(String[] a) throws Exception {
    build(options(a));
  }

  // ---------------------------------------------------------------- build
  static Map<String, String> options(String[] a) {
    Map<String, String> o = new HashMap<>();
    o.put("aapt", "aapt");
    // Arguments are read strictly as pairs: a[i] must be a --name and a[i+1] is its value, so a
    // repeated option keeps its last value.
    for (int i = 0; i + 1 < a.length; i += 2) {
      if (!a[i].startsWith("--")) throw new IllegalArgumentException("expected --option, got " + a[i]);
      o.put(a[i].substring(2), a[i + 1]);
    }
    // Only these nine are required; aapt, test-aars and test-classes are optional.
    for (String k : List.of("aars", "classes", "work", "apk", "gen-src", "manifest", "res", "framework", "fixed-r"))
      if (!o.containsKey(k)) throw new IllegalArgumentException("missing --" + k);
    aaptExe = o.get("aapt");
    return o;
  }

  static void build(Map<String, String> o) throws Exception {
    long t0 = System.currentTimeMillis();
    Path aars = Path.of(o.get("aars")), classes = Path.of(o.get("classes")), work = Path.of(o.get("work"));
    Path apk = Path.of(o.get("apk")), genSrc = Path.of(o.get("gen-src")), manifest = Path.of(o.get("manifest"));
    Path res = Path.of(o.get("res"));
    // The --fixed-r value is a comma-separated list of R.java paths, used as inputs for the
    // up-to-date check, as the source of pinned ids and as the packages libraryR skips.
    List<String> fixedR = Arrays.asList(o.get("fixed-r").split(","));
    List<Path> inputs = new ArrayList<>(List.of(aars, res, manifest, manifest.resolveSibling("assets"), Path.of(o.get("framework"))));
    if (o.containsKey("test-aars")) inputs.add(Path.of(o.get("test-aars")));
    fixedR.forEach(f -> inputs.add(Path.of(f)));
    // When run by the source launcher, this builder's own source file counts as an input, so
    // editing it forces a rebuild.
    if (System.getProperty("jdk.launcher.sourcefile") != null) inputs.add(Path.of(System.getProperty("jdk.launcher.sourcefile")));
    long newest = 0;
    // Files.walk yields the directories themselves as well, and a directory's modification time
    // changes when an entry is deleted, so removing a resource still makes the inputs newer than
    // the apk; inputs that do not exist are skipped.
    for (Path in : inputs) if (Files.exists(in)) try (Stream<Path> s = Files.walk(in)) {   // folders too: a deleted file
      for (Path f : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
    }
    // The stamp is written only after every AAR has been unzipped, so its presence shows that the
    // extracted classes are complete.
    Path stamp = work.resolve("classes.stamp");   // AAR classes are still in --classes
    // Skips only if the apk is strictly newer than the newest input and the stamp, the generated
    // sources and the androidx class folders (the test one only when --test-classes is given) all
    // exist; otherwise everything below is redone from scratch.
    if (Files.exists(apk) && Files.exists(stamp) && Files.exists(genSrc)
        && Files.getLastModifiedTime(apk).toMillis() > newest && Files.exists(classes.resolve("androidx"))
        && (!o.containsKey("test-classes") || Files.exists(Path.of(o.get("test-classes"), "androidx")))) {
      System.out.println("AndroidRes build: up to date (" + apk + ")");
      return;
    }
    // Both trees are wiped so no file from an earlier run, such as the R.java of an AAR no longer
    // present, survives; --classes is not wiped, unzipAar overwrites into it.
    deleteTree(work);
    deleteTree(genSrc);
    Path aarWork = work.resolve("aar");
    int n = 0;
    for (Path aar : files(aars)) {
      if (!aar.toString().endsWith(".aar")) continue;
      // The folder under work/aar is named after the file minus its .aar suffix; prepare and
      // libraryR later walk these folders.
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      unzipAar(aar, aarWork.resolve(name), classes);
      n++;
    }
    // All test AARs share one work/test-aar folder, since only their classes are used; their
    // resources take no part in the aapt runs.
    if (o.containsKey("test-aars") && Files.isDirectory(Path.of(o.get("test-aars"))))
      for (Path aar : files(Path.of(o.get("test-aars"))))
        if (aar.toString().endsWith(".aar")) unzipAar(aar, work.resolve("test-aar"), Path.of(o.get("test-classes")));
    Files.createDirectories(work);
    Files.writeString(stamp, "");
    Path aarRes = work.resolve("aar-res");
    prepare(Path.of(o.get("framework")), aarWork, aarRes);

    // The -S order is deterministic: the app's res first when it exists, then each prepared AAR
    // folder sorted by name.
    List<String> sDirs = new ArrayList<>(Files.isDirectory(res) ? List.of("-S", res.toString()) : List.of());
    try (Stream<Path> s = Files.list(aarRes)) { s.sorted().forEach(d -> { sDirs.add("-S"); sDirs.add(d.toString()); }); }
    Path pass1 = work.resolve("pass1");
    Files.createDirectories(pass1);
    // The first run writes no apk; it only yields pass1/R.txt, the full symbol list publicXml
    // needs to choose type ids and padding.
    aapt(o, manifest, sDirs, pass1, null);

    Path publicRes = work.resolve("public-res");
    publicXml(pass1.resolve("R.txt"), publicRes, fixedR.toArray(new String[0]));

    // The generated public-res folder goes before every other -S folder so its public.xml and
    // placeholder entries take part in the second run.
    List<String> sDirs2 = new ArrayList<>(List.of("-S", publicRes.toString()));
    sDirs2.addAll(sDirs);
    Path pass2 = work.resolve("pass2");
    Files.createDirectories(pass2);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    aapt(o, manifest, sDirs2, pass2, apk);
    // The final R.txt is kept at work/R.txt, the file libraryR reads.
    Files.copy(pass2.resolve("R.txt"), work.resolve("R.txt"), StandardCopyOption.REPLACE_EXISTING);

    Set<String> skip = new TreeSet<>();
    for (String f : fixedR) {
      // Each hand-written R.java's package is taken from its package line; libraryR writes no R
      // class for those packages, so they keep the hand-written one.
      Matcher m = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE).matcher(read(Path.of(f)));
      if (m.find()) skip.add(m.group(1));
    }
    // The skipped packages go in as one comma-joined string, which libraryR splits again.
    libraryR(work.resolve("R.txt"), aarWork, genSrc, String.join(",", skip));
    System.out.printf("AndroidRes build: %d AARs, %s written in %.1f s%n", n, apk, (System.currentTimeMillis() - t0) / 1000.0);
  }

  /**
   * Runs aapt package once: with apk null it only writes R.java and R.txt into javaOut; otherwise
   * it also writes the apk with -F and adds the assets folder beside the manifest with -A when it
   * exists.
   */
  static void aapt(Map<String, String> o, Path manifest, List<String> sDirs, Path javaOut, Path apk) throws Exception {
    // -f overwrites existing output, -m puts generated Java under package folders below -J, and
    // --output-text-symbols writes R.txt into javaOut.
    List<String> cmd = new ArrayList<>(List.of(aaptExe, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", o.get("framework"), "-J", javaOut.toString(), "--output-text-symbols", javaOut.toString()));
    cmd.addAll(sDirs);
    if (apk != null) { cmd.add("-F"); cmd.add(apk.toString()); }
    // src/main/assets (radio.m3u) goes into the table too: Robolectric's AssetManager reads it there
    Path assets = manifest.resolveSibling("assets");
    if (apk != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // inheritIO sends aapt's messages straight to the build console; a non-zero exit ends the
    // whole process through fail, printing the full command line.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) fail("aapt failed (exit %d): %s", p.exitValue(), String.join(" ", cmd));
  }

  static void unzipAar(Path aar, Path dest, Path classes) throws IOException {
    try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(aar.toFile())) {
      for (var e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
          try (var jar = new java.util.zip.ZipInputStream(z.getInputStream(e))) {
            for (java.util.zip.ZipEntry je; (je = jar.getNextEntry()) != null; ) {
              // Every jar's manifest sits at the same path, so it is left out rather than
              // overwritten by each jar in turn.
              if (je.isDirectory() || je.getName().equals("META-INF/MANIFEST.MF")) continue;
              Path t = classes.resolve(je.getName()).normalize();
              // An entry whose normalized path falls outside the classes folder, such as one
              // containing ../, is skipped.
              if (!t.startsWith(classes.normalize())) continue;
              Files.createDirectories(t.getParent());
              Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
          Path t = dest.resolve(n).normalize();
          // Same containment rule for resource entries under dest.
          if (!t.startsWith(dest.normalize())) continue;
          Files.createDirectories(t.getParent());
          try (var in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
        }
      }
    }
  }

  /**
   * Reverse ordering of the walked paths puts each child before its parent, so every directory is
   * empty when deleted; a missing path is a no-op.
   */
  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }

  // ---------------------------------------------------------------- prepare
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  /**
   * Macro names may contain dots and are looked up in the macros map exactly as written.
   */
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Self-closing id tags, rewritten into the item form in values files.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  /**
   * A dimen whose value is a percentage such as 50% or 10%p, rewritten as a fraction item.
   */
  static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  /**
   * A whole declare-styleable block, matched lazily so each block ends at its own closing tag.
   */
  static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);
  /**
   * An attr naming an android: attribute, self-closing or with a body; group 1 holds its attribute
   * text, group 2 the bare framework name.
   */
  static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\s+([^>]*?name=\"android:([^\"]+)\"[^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
  /**
   * A format attribute with its leading whitespace, removed from android: attrs that are kept.
   */
  static final Pattern FORMAT = Pattern.compile("\\s*format=\"[^\"]*\"");
  static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"([^\"]+)\"\\s*>(.*?)</item>", Pattern.DOTALL);
  /**
   * One prefixed XML attribute: group 1 is the prefix, group 2 the local name, group 3 the value;
   * unprefixed attributes never match.
   */
  static final Pattern XML_ATTR = Pattern.compile("\\s+([A-Za-z0-9_]+):([A-Za-z0-9_]+)=\"([^\"]*)\"");
  static final Pattern ANDROID_REF = Pattern.compile("[@?]\\*?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");
  /**
   * The API level from a -vNN suffix at the end of a folder name, e.g. values-v31 gives 31.
   */
  static final Pattern API = Pattern.compile("(?:^|-)v(\\d+)$");
  static final int MAX_API = 29; // Debian's android-framework-res (Android 10)

  /**
   * Rewrites each in/NAME/res into out/NAME: non-XML files are copied unchanged, XML files are
   * rewritten, and files in folders above MAX_API are left out. Macros are gathered from all AARs
   * first, so a file may use a macro another library declares.
   */
  static void prepare(Path frameworkApk, Path in, Path out) throws Exception {
    Set<String> fw = frameworkPublic(frameworkApk);
    List<Path> resDirs;
    try (Stream<Path> s = Files.list(in)) {
      resDirs = s.map(p -> p.resolve("res")).filter(Files::isDirectory).sorted().collect(Collectors.toList());
    }
    Map<String, String> macros = new HashMap<>();
    // One macro map serves all libraries; a name defined twice keeps the definition from the last
    // file in sorted order.
    for (Path res : resDirs) for (Path f : files(res)) if (f.toString().endsWith(".xml")) {
      Matcher m = MACRO.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    int files = 0, skipped = 0;
    // A one-element array so the lambdas below can increment the count.
    int[] stripped = {0};
    for (Path res : resDirs) {
      Path dst = out.resolve(res.getParent().getFileName().toString());
      for (Path f : files(res)) {
        Path rel = res.relativize(f);
        String folder = rel.getName(0).toString();
        Matcher api = API.matcher(folder);
        // Example: with MAX_API 29, layout-v31/x.xml is counted as skipped and not copied, while
        // values-v28 passes.
        if (api.find() && Integer.parseInt(api.group(1)) > MAX_API) { skipped++; continue; }
        Path target = dst.resolve(rel.toString());
        Files.createDirectories(target.getParent());
        if (!f.toString().endsWith(".xml")) { Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING); continue; }
        // Macros are expanded in every XML file, layouts as well as values.
        String x = expandMacros(read(f), macros);
        if (folder.startsWith("values")) {
          // After expansion the macro definitions themselves are removed.
          x = MACRO.matcher(x).replaceAll("");
          x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
          x = PERCENT_DIMEN.matcher(x).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
          // Inside each declare-styleable, an android: attr absent from fw is dropped and a known
          // one becomes a bare reference, e.g. <attr name="android:textSize" format="dimension"/>
          // turns into <attr name="android:textSize"/>.
          x = replace(STYLEABLE, x, st -> replace(ANDROID_ATTR_DECL, st.group(), m -> {
            if (!fw.contains("attr/" + m.group(2))) { stripped[0]++; return ""; }
            return "<attr " + FORMAT.matcher(m.group(1)).replaceAll("").trim() + "/>";
          }));
          // A style item is dropped when it sets an android: attribute fw lacks or its value
          // refers to a framework resource fw lacks.
          x = replace(STYLE_ITEM, x, m -> {
            String name = m.group(1);
            if (name.startsWith("android:") && !fw.contains("attr/" + name.substring(8))
                || !knownRefs(m.group(2), fw)) { stripped[0]++; return ""; }
            return m.group();
          });
        } else {
          x = x.replace("\"@id/", "\"@+id/"); // aapt v1 rejects forward references
          // Outside values folders, an android: attribute fw lacks is removed, as is any prefixed
          // attribute whose value refers to an unknown framework resource.
          x = replace(XML_ATTR, x, m -> {
            boolean unknownAttr = m.group(1).equals("android") && !fw.contains("attr/" + m.group(2));
            if (unknownAttr || !knownRefs(m.group(3), fw)) { stripped[0]++; return ""; }
            return m.group();
          });
        }
        Files.writeString(target, x, StandardCharsets.UTF_8);
        files++;
      }
    }
    System.out.printf("AndroidRes prepare: %d res folders, %d xml files, %d macros, %d files in -v%d+ folders skipped,"
        + " %d uses of framework resources newer than API %d dropped -> %s%n",
        resDirs.size(), files, macros.size(), skipped, MAX_API + 1, stripped[0], MAX_API, out);
  }

  /** public framework resources of the -I apk, as "type/name" */
  static Set<String> frameworkPublic(Path apk) throws Exception {
    // redirectErrorStream merges stderr into the stream read below; only spec lines for package
    // 0x01 carrying flags 0x40000000 are kept, each as type/name.
    Process p = new ProcessBuilder(aaptExe, "dump", "resources", apk.toString()).redirectErrorStream(true).start();
    Pattern spec = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z]+)/([^:]+): flags=0x40000000");
    Set<String> out = new HashSet<>();
    try (var r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (m.find()) out.add(m.group(1) + "/" + m.group(2));
      }
    }
    // A non-zero exit or fewer than 1000 names counts as a failed dump, since a nearly empty set
    // would make prepare strip almost every framework reference.
    if (p.waitFor() != 0 || out.size() < 1000) throw new IllegalStateException("aapt dump resources " + apk + " failed");
    return out;
  }

  static boolean knownRefs(String value, Set<String> fw) {
    Matcher m = ANDROID_REF.matcher(value);
    while (m.find()) {
      String type = m.group(1) == null ? "attr" : m.group(1);
      if (value.startsWith("@*")) continue; // private reference, aapt checks it itself
      if (!fw.contains(type + "/" + m.group(2).replace('.', '_')) && !fw.contains(type + "/" + m.group(2))) return false;
    }
    return true;
  }

  static String expandMacros(String x, Map<String, String> macros) {
    // Up to ten rounds, so a macro whose value uses another macro is expanded too, while a cycle
    // stops after ten instead of looping; an unknown name throws.
    for (int i = 0; i < 10 && x.contains("@macro/"); i++) {
      x = replace(MACRO_REF, x, m -> {
        String v = macros.get(m.group(1));
        if (v == null) throw new IllegalStateException("unknown macro " + m.group());
        return v;
      });
    }
    return x;
  }

  // ---------------------------------------------------------------- public-xml
  static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
  static final Pattern FIELD = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
  static final Pattern PAD_NAME = Pattern.compile("zz_aapt_pad_\\d+");

  /**
   * Writes outRes/values/public.xml giving every name in the hand-written R.java files the id
   * written there, after checking those ids. It pins a type id for every other type in the
   * pass-one R.txt and adds placeholders so each type holds at least as many entries as its
   * highest fixed index needs; names with no resource are listed in missing-resources.txt.
   */
  static void publicXml(Path rTxt, Path outRes, String[] rJavas) throws IOException {
    // type -> name -> id, from the hand-written R.java files
    Map<String, Map<String, Integer>> fixed = new TreeMap<>();
    // Parsed line by line: the latest class header other than R sets the type, and each later int
    // field, decimal or hex, gives a name and id; styleable fields and fields before any nested
    // class are ignored.
    for (String f : rJavas) {
      String type = null;
      for (String line : Files.readAllLines(Path.of(f))) {
        Matcher c = CLASS.matcher(line);
        if (c.find() && !c.group(1).equals("R")) type = c.group(1);
        Matcher m = FIELD.matcher(line);
        if (type == null || type.equals("styleable") || !m.find()) continue;
        // Parsing as long and then casting lets a hex value with the top bit set fit in an int
        // instead of failing.
        int id = (int) Long.parseLong(m.group(2).startsWith("0x") ? m.group(2).substring(2) : m.group(2),
            m.group(2).startsWith("0x") ? 16 : 10);
        Integer old = fixed.computeIfAbsent(type, k -> new TreeMap<>()).put(m.group(1), id);
        // The same name with the same id in two files is allowed; differing ids stop the build.
        if (old != null && old != id) fail("%s/%s has two ids in the R.java files: 0x%08x and 0x%08x", type, m.group(1), old, id);
      }
    }
    // Groups the pass-one symbols into a sorted map of type to names in R.txt order, e.g.
    // string/app_name adds app_name under string.
    Map<String, List<String>> table = readSymbols(rTxt).entrySet().stream().collect(Collectors.groupingBy(
        e -> e.getKey().split("/")[0], TreeMap::new, Collectors.mapping(e -> e.getKey().split("/")[1], Collectors.toList())));
    List<String> errors = new ArrayList<>();
    Map<Integer, String> typeIds = new TreeMap<>();   // type id -> type
    Map<Integer, String> usedIds = new HashMap<>();
    List<String> missing = new ArrayList<>();   // named in R.java, no resource yet: a placeholder holds the id
    for (var t : fixed.entrySet()) {
      for (var e : t.getValue().entrySet()) {
        // An id 0xPPTTEEEE splits into package PP, type TT and entry EEEE; e.g. 0x7f0b0003 is type
        // 0x0b, entry 3.
        int id = e.getValue(), typeId = (id >> 16) & 0xff;
        if ((id >>> 24) != 0x7f) errors.add(String.format("%s/%s: 0x%08x is not an app (0x7f) id", t.getKey(), e.getKey(), id));
        // All fixed ids of one type must share one type id, and no two types may share one.
        String other = typeIds.putIfAbsent(typeId, t.getKey());
        if (other != null && !other.equals(t.getKey()))
          errors.add(String.format("types %s and %s both use type id 0x%02x", other, t.getKey(), typeId));
        String prev = usedIds.put(id, t.getKey() + "/" + e.getKey());
        if (prev != null) errors.add(String.format("0x%08x is used by %s and %s/%s", id, prev, t.getKey(), e.getKey()));
        // A fixed name not in the pass-one table is recorded as missing and later gets a
        // placeholder that holds its id.
        if (!table.getOrDefault(t.getKey(), List.of()).contains(e.getKey())) missing.add(t.getKey() + "/" + e.getKey());
      }
    }
    // A hand-written type that claims type id 1 must be attr.
    if (typeIds.containsKey(1) && !"attr".equals(typeIds.get(1)))
      errors.add("type id 0x01 is " + typeIds.get(1) + ": aapt v1 only allows attr there (or nothing)");
    // All problems are collected and reported together before the process exits.
    if (!errors.isEmpty()) fail("hand-written R.java files do not fit the resources:%n  %s", String.join("\n  ", errors));

    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<!-- Generated by src/build/AndroidRes.java public-xml from the hand-written R.java files. -->\n<resources>\n");
    Set<String> typesWithIds = new HashSet<>(typeIds.values());
    // Free type ids are handed out from 2 upward, skipping those the R.java files use; attr takes
    // 1 when it is free.
    int nextFree = 2;
    for (var t : table.entrySet()) {
      String type = t.getKey();
      // styleable is not a table type, and types with fixed ids already have their type id pinned
      // by those entries.
      if (type.equals("styleable") || typesWithIds.contains(type)) continue;
      int slot;
      if (type.equals("attr") && !typeIds.containsKey(1)) slot = 1;
      else { while (typeIds.containsKey(nextFree)) nextFree++; slot = nextFree; }
      typeIds.put(slot, type);
      // One public line per remaining type, on its alphabetically first name at entry 0, fixes
      // that type's id, e.g. slot 3 gives 0x7f030000.
      String first = t.getValue().stream().sorted().findFirst().get();
      xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\" /> <!-- pins the type id -->%n", type, first, slot));
    }
    StringBuilder padding = new StringBuilder();
    for (var t : fixed.entrySet()) {
      String type = t.getKey();
      List<String> names = table.get(type);
      if (names == null) continue;   // no resource of this type yet: nothing to pin
      // have counts the entries the type will hold: its existing names plus one placeholder per
      // missing name.
      long have = names.size();
      for (var e : t.getValue().entrySet()) {
        String name = e.getKey();
        // A missing name is pinned under a zz_aapt_missing_ name, and a placeholder of that name
        // is emitted so aapt has a resource to give the fixed id.
        if (missing.contains(type + "/" + name)) {
          name = "zz_aapt_missing_" + name;
          padding.append("    ").append(padEntry(type, name, names.get(0))).append('\n');
          have++;
        }
        xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, name, e.getValue()));
        // ids made only by "@+id/x" in layouts are added after aapt v1 has applied public.xml
        if (type.equals("id") && name.equals(e.getKey())) padding.append("    <item type=\"id\" name=\"").append(name).append("\" />\n");
      }
      // need is one more than the highest entry index among the type's fixed ids; e.g. fixed
      // entries 0x0000 and 0x0005 with 3 names give need 6 and pads zz_aapt_pad_3 to
      // zz_aapt_pad_5.
      int need = t.getValue().values().stream().mapToInt(id -> (id & 0xffff) + 1).max().orElse(0);
      for (long i = have; i < need; i++) padding.append("    ").append(padEntry(type, "zz_aapt_pad_" + i, names.get(0))).append('\n');
    }
    xml.append(padding).append("</resources>\n");
    Path out = outRes.resolve("values/public.xml");
    Files.createDirectories(out.getParent());
    Files.writeString(out, xml.toString(), StandardCharsets.UTF_8);
    // One type/name per line beside public-res, empty when nothing is missing.
    Files.write(outRes.resolveSibling("missing-resources.txt"), missing);
    // PAD_NAME counts only zz_aapt_pad_ entries, not missing-name placeholders or id items.
    System.out.printf("AndroidRes public-xml: %d fixed ids, %d padding entries, types %s -> %s%n"
        + "AndroidRes: %d names in R.java have no resource yet (listed in %s)%n",
        fixed.values().stream().mapToInt(Map::size).sum(), PAD_NAME.matcher(padding).results().count(), typeIds, out,
        missing.size(), outRes.resolveSibling("missing-resources.txt"));
  }

  static String padEntry(String type, String name, String existing) {
    switch (type) {
      case "attr": return "<attr name=\"" + name + "\" format=\"boolean\" />";
      case "id": return "<item type=\"id\" name=\"" + name + "\" />";
      case "string": return "<string name=\"" + name + "\" translatable=\"false\">pad</string>";
      case "color": return "<color name=\"" + name + "\">#00000000</color>";
      case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
      case "integer": return "<integer name=\"" + name + "\">0</integer>";
      case "bool": return "<bool name=\"" + name + "\">false</bool>";
      case "style": return "<style name=\"" + name + "\" />";
      case "array": return "<array name=\"" + name + "\" />";
      case "plurals": return "<plurals name=\"" + name + "\"><item quantity=\"other\">pad</item></plurals>";
      default: return "<item type=\"" + type + "\" name=\"" + name + "\">@" + type + "/" + existing + "</item>";
    }
  }

  // ---------------------------------------------------------------- library-r
  static void libraryR(Path rTxt, Path aars, Path outSrc, String skip) throws IOException {
    // Writes one R.java per AAR package from that AAR's R.txt, replacing each value with the id of
    // the same type/name in the app's final R.txt. Packages in skip are left out; a symbol absent
    // from the app's table gets 0 and counts as missing.
    Map<String, Integer> ids = readSymbols(rTxt);
    Set<String> skipped = new HashSet<>(Arrays.asList(skip.split(",")));
    Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
    int classes = 0, missing = 0;
    List<Path> dirs;
    try (Stream<Path> s = Files.list(aars)) { dirs = s.sorted().collect(Collectors.toList()); }
    Set<String> done = new HashSet<>();
    for (Path d : dirs) {
      Path libR = d.resolve("R.txt"), manifest = d.resolve("AndroidManifest.xml");
      // A folder needs a manifest and a non-empty R.txt to get an R class.
      if (!Files.exists(libR) || !Files.exists(manifest) || Files.size(libR) == 0) continue;
      Matcher pm = pkgAttr.matcher(read(manifest));
      // done.add fails for a package already written, so two AARs with one package yield a single
      // class, from the folder first in sorted order.
      if (!pm.find() || skipped.contains(pm.group(1)) || !done.add(pm.group(1))) continue;
      String pkg = pm.group(1);
      Map<String, StringBuilder> types = new TreeMap<>();
      List<String> lines = Files.readAllLines(libR);
      for (int i = 0; i < lines.size(); i++) {
        // R.txt lines read "int type name value" or "int[] styleable Name { ... }"; splitting into
        // at most four parts keeps the braces together in p[3].
        String[] p = lines.get(i).trim().split("\\s+", 4);
        if (p.length < 4) continue;
        StringBuilder sb = types.computeIfAbsent(p[1], k -> new StringBuilder());
        if (p[0].equals("int[]")) {           // int[] styleable Name { 0x101.., 0x0, ... } + children
          String[] vals = p[3].replaceAll("[{}\\s]", "").split(",");
          List<long[]> attrs = new ArrayList<>();   // {id, original index}
          List<String> childNames = new ArrayList<>();
          // Consumes the following "int styleable Name_child index" lines, moving i past them,
          // until a line belongs to something else.
          for (int j = i + 1; j < lines.size(); j++) {
            String[] c = lines.get(j).trim().split("\\s+");
            if (!c[0].equals("int") || !c[1].equals("styleable") || !c[2].startsWith(p[2] + "_")) break;
            int idx = Integer.parseInt(c[3]);
            String child = c[2].substring(p[2].length() + 1);
            // The child's id is read from the array at its index; an empty array, where vals[0] is
            // empty, yields 0.
            long id = vals[0].isEmpty() ? 0 : Long.decode(vals[idx]);
            if ((id >>> 24) != 0x01) {           // keep framework ids; old AARs carry stale 0x7f.. ids
              id = 0;
              // Any other attr takes its id from the app's table under attr/child.
              Integer v = ids.get("attr/" + child);
              if (v == null) missing++; else id = v & 0xffffffffL;
            }
            attrs.add(new long[] {id, childNames.size()});
            childNames.add(child);
            i = j;
          }
          // Sorted by id and renumbered: e.g. children a (0x7f010005) and b (0x0101009a) are
          // written as { 0x0101009a, 0x7f010005 } with b = 0 and a = 1.
          attrs.sort(Comparator.comparingLong(x -> x[0]));
          sb.append("    public static int[] ").append(p[2]).append(" = { ")
              .append(attrs.stream().map(x -> String.format("0x%08x", x[0])).collect(Collectors.joining(", "))).append(" };\n");
          for (int k = 0; k < attrs.size(); k++)
            sb.append("    public static int ").append(p[2]).append('_').append(childNames.get((int) attrs.get(k)[1]))
                .append(" = ").append(k).append(";\n");
        } else if (!p[1].equals("styleable")) {
          // A plain symbol is looked up as type/name; when absent it is written as 0x00000000.
          Integer v = ids.get(p[1] + "/" + p[2]);
          if (v == null) missing++;
          sb.append(String.format("    public static int %s = 0x%08x;%n", p[2], v == null ? 0 : v));
        }
      }
      StringBuilder src = new StringBuilder("/* Generated by src/build/AndroidRes.java library-r. */\npackage " + pkg
          + ";\n\npublic final class R {\n  private R() {}\n");
      for (var t : types.entrySet()) {
        // Types whose lines produced no field, such as styleable int lines without their int[]
        // line, are omitted.
        if (t.getValue().length() == 0) continue;
        src.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey())
            .append("() {}\n").append(t.getValue()).append("  }\n");
      }
      // The class goes to outSrc under the package's folder path.
      Path out = outSrc.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, src.append("}\n").toString(), StandardCharsets.UTF_8);
      classes++;
    }
    System.out.printf("AndroidRes library-r: %d R classes, %d symbols without a resource (id 0) -> %s%n", classes, missing, outSrc);
  }

  // ---------------------------------------------------------------- helpers
  /** "type/name" -> id from an aapt R.txt (int lines only) */
  static Map<String, Integer> readSymbols(Path rTxt) throws IOException {
    // Keeps R.txt order; values are parsed as hex after the 0x prefix via long, so ids with the
    // top bit set still fit; styleable and int[] lines are skipped.
    Map<String, Integer> m = new LinkedHashMap<>();
    for (String l : Files.readAllLines(rTxt)) {
      String[] p = l.trim().split("\\s+");
      if (p.length == 4 && p[0].equals("int") && !p[1].equals("styleable")) m.put(p[1] + "/" + p[2], (int) Long.parseLong(p[3].substring(2), 16));
    }
    return m;
  }

  interface Fn { String apply(Matcher m); }
  /**
   * Works like replaceAll with a function: each match becomes fn's result, quoted so any $ or
   * backslash in it is copied literally.
   */
  static String replace(Pattern p, String s, Fn fn) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }
  /**
   * Prints the message and ends the JVM with status 1, so nothing after a failing call runs.
   */
  static void fail(String fmt, Object... args) { System.err.printf(fmt + "%n", args); System.exit(1); }
  static String read(Path f) throws IOException { return Files.readString(f, StandardCharsets.UTF_8); }
  /**
   * All regular files under d, recursively, in sorted path order; a missing folder gives an empty
   * list.
   */
  static List<Path> files(Path d) throws IOException {
    if (!Files.exists(d)) return List.of();
    try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
  }
}
