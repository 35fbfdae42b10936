/*
 * Turns a set of AAR libraries plus the app's manifest, res and assets into a linked resource
 * package and R sources by driving the aapt command line. main reads --key value pairs and picks
 * classesOnly or build. build runs a fixed chain: unpack each AAR, rewrite their XML for aapt v1,
 * generate a stub framework package, link with aapt, then emit the R classes. Both modes compare a
 * SHA-256 fingerprint of their inputs with a stamp file and skip all work when it matches and the
 * outputs exist. The stamp is written last, so a run that fails midway is redone next time.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Android resource step of the Maven build (no Android SDK; Debian's aapt v1), run with the JDK's single-file launcher.
 *
 * Main mode: --aars LIST --manifest F --res DIR --assets DIR --classes DIR --r-out DIR --work DIR
 *            --android-all JAR --aapt CMD --framework-res APK
 *   unpacks the AARs (classes into --classes, res/R.txt/package into --work), patches their res for aapt v1,
 *   builds a "framework extras" package with the API 30-35 framework resources that API 29's framework-res lacks,
 *   links everything with aapt into WORK/resources.ap_ and writes the app R plus one R class per library package.
 * Classes-only mode: --classes-only LIST --skip LIST --classes DIR
 *   extracts the classes of the AARs of LIST that are not in the --skip LIST.
 * LIST files are Maven class paths (dependency:build-classpath). Both modes skip their work when nothing changed.
 */
public class AndroidResources {

  public static void main(String[] argv) throws Exception {
    Map<String, String> args = new LinkedHashMap<>();
    // Arguments are taken in pairs: a trailing unpaired argument is dropped, a repeated key keeps
    // its last value, and only the leading dashes are removed, so --r-out becomes the key r-out.
    for (int i = 0; i + 1 < argv.length; i += 2) args.put(argv[i].replaceFirst("^--", ""), argv[i + 1]);
    long start = System.nanoTime();
    try {
      // The presence of --classes-only alone selects the test-class mode, whatever other keys are
      // given.
      if (args.containsKey("classes-only")) classesOnly(args);
      else build(args);
    } catch (IllegalStateException e) {
      // Only IllegalStateException (failed commands, unknown macros) gets this short report; other
      // exceptions leave main with a stack trace.
      System.err.println("[android] " + e.getMessage());
      System.exit(1);
    }
    System.out.printf("[android] done in %.1f s%n", (System.nanoTime() - start) / 1e9);
  }

  // ---------------------------------------------------------------- classes only (test AARs)

  static void classesOnly(Map<String, String> args) throws Exception {
    // Paths are compared as raw strings, so an AAR is skipped only if both class-path files spell
    // its path identically.
    Set<String> skip = new HashSet<>(readList(Path.of(args.get("skip"))));
    List<Path> aars = readList(Path.of(args.get("classes-only"))).stream()
        .filter(p -> !skip.contains(p)).map(Path::of).collect(Collectors.toList());
    Path classes = Path.of(args.get("classes"));
    Path stamp = classes.resolve(".android-test-classes.stamp");
    // No trees are walked here: the arguments and the AAR files' sizes and modification times make
    // up the fingerprint.
    String print = fingerprint(args, aars, List.of());
    if (upToDate(stamp, print, classes)) {
      System.out.println("[android] test classes up to date");
      return;
    }
    Files.createDirectories(classes);
    for (Path aar : aars) {
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          // Every AAR's jars are merged into the one classes directory.
          if (isClassJar(e.getName())) extractJar(zip.getInputStream(e), classes);
        }
      }
      System.out.println("[android] test classes of " + aar.getFileName());
    }
    // Written only after every AAR was extracted, so an interrupted run leaves no matching stamp.
    Files.writeString(stamp, print);
  }

  // ---------------------------------------------------------------- main build

  static void build(Map<String, String> args) throws Exception {
    List<Path> aars = readList(Path.of(args.get("aars"))).stream().map(Path::of).collect(Collectors.toList());
    Path manifest = Path.of(args.get("manifest"));
    Path res = Path.of(args.get("res"));
    Path assets = Path.of(args.get("assets"));
    Path classes = Path.of(args.get("classes"));
    Path rOut = Path.of(args.get("r-out"));
    Path work = Path.of(args.get("work"));
    String aapt = args.get("aapt");
    Path frameworkRes = Path.of(args.get("framework-res"));
    Path apk = work.resolve("resources.ap_");

    Path stamp = work.resolve("stamp");
    List<Path> inputs = new ArrayList<>(aars);
    // The android-all jar and framework-res count as inputs because frameworkExtras reads both.
    inputs.addAll(List.of(manifest, res, assets, frameworkRes, Path.of(args.get("android-all"))));
    // res and assets are walked file by file, because editing a resource need not change the
    // directory's own size or date.
    String print = fingerprint(args, inputs, List.of(res, assets));
    if (upToDate(stamp, print, apk, rOut, classes)) {
      System.out.println("[android] resources up to date");
      return;
    }
    // Wiping work also removes the stamp and any unpacked res of an AAR no longer listed; a later
    // failure therefore forces a full rebuild.
    deleteTree(work);
    Files.createDirectories(work);
    Files.createDirectories(classes);

    // a. unpack the AARs
    List<Aar> libs = new ArrayList<>();
    // The index prefix keeps each AAR's res directory distinct even when two AAR files share a
    // name.
    for (int i = 0; i < aars.size(); i++) libs.add(unpack(aars.get(i), i, classes, work.resolve("res")));

    // b. patch their res for aapt v1
    patch(libs.stream().filter(l -> l.res != null).map(l -> l.res).collect(Collectors.toList()));

    // c. framework extras
    Path extras = frameworkExtras(aapt, frameworkRes, Path.of(args.get("android-all")), work.resolve("framework-extras"));

    // d. aapt link
    Path rAapt = work.resolve("r-aapt");
    Files.createDirectories(rAapt);
    // -m makes aapt write R.java under package directories below -J; --auto-add-overlay lets later
    // -S directories add resources instead of only overriding existing ones.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", frameworkRes.toString(), "-I", extras.toString()));
    // aapt gives the leftmost -S directory precedence, so the app's res overrides library res, and
    // libraries override each other in class-path order.
    if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
    for (Aar l : libs) if (l.res != null) cmd.addAll(List.of("-S", l.res.toString()));
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    // --output-text-symbols writes R.txt into work; step e reads it back as the symbol table
    // holding the final ids.
    cmd.addAll(List.of("-J", rAapt.toString(), "--output-text-symbols", work.toString(), "-F", apk.toString()));
    run(cmd, true);

    // e. R classes
    deleteTree(rOut);
    copyTree(rAapt, rOut);
    String appPackage = packageOf(Files.readString(manifest));
    writeLibraryRs(libs, appPackage, readSymbols(Files.readAllLines(work.resolve("R.txt"))), rOut);

    Files.writeString(stamp, print);
  }

  /**
   * Per-library data: name is the index-prefixed directory name, pkg the manifest package (null if
   * the AAR has none), res stays null unless at least one res file was unpacked, and rTxt holds
   * the non-blank R.txt lines, empty by default.
   */
  static final class Aar {
    String name, pkg;
    Path res;
    List<String> rTxt = List.of();
  }

  static Aar unpack(Path aarFile, int index, Path classes, Path resRoot) throws IOException {
    Aar aar = new Aar();
    // For example index 3 and foo-1.2.aar give 003-foo-1.2.
    aar.name = String.format("%03d-%s", index, aarFile.getFileName().toString().replaceFirst("\\.aar$", ""));
    Path resDir = resRoot.resolve(aar.name);
    try (ZipFile zip = new ZipFile(aarFile.toFile())) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        String n = e.getName();
        if (isClassJar(n)) {
          extractJar(zip.getInputStream(e), classes);
        } else if (n.startsWith("res/") && !e.isDirectory()) {
          Path target = resDir.resolve(n.substring(4));
          Files.createDirectories(target.getParent());
          // Copies without replace; this works because work was wiped and each AAR has its own
          // directory, while a duplicate target would throw FileAlreadyExistsException.
          try (InputStream in = zip.getInputStream(e)) { Files.copy(in, target); }
          // Set only once a file is copied, so an AAR with only empty res directories gets no -S
          // entry.
          aar.res = resDir;
        } else if (n.equals("R.txt")) {
          aar.rTxt = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).lines()
              .filter(s -> !s.isBlank()).collect(Collectors.toList());
        } else if (n.equals("AndroidManifest.xml")) {
          aar.pkg = packageOf(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }
    return aar;
  }

  static boolean isClassJar(String n) {
    // Matches the main classes.jar and bundled jars such as libs/extra.jar.
    return n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
  }

  static void extractJar(InputStream jar, Path into) throws IOException {
    try (ZipInputStream in = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // These files describe a single jar; since all jars land in one directory, their copies
        // would overwrite each other.
        if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
            || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
        Path target = into.resolve(n);
        Files.createDirectories(target.getParent());
        // REPLACE_EXISTING means a class present in several jars ends up as the copy extracted
        // last.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---------------------------------------------------------------- b. patches for aapt v1

  static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Matches both <id name="x"/> and <id name="x"></id>, which become <item type="id" name="x"/>.
   */
  static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
  /**
   * For example <dimen name="w">50%p</dimen> becomes an item of type dimen with format fraction
   * and value 50%p.
   */
  static final Pattern FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  /**
   * Matches layout, xml and menu plus qualified forms such as layout-land.
   */
  static final Pattern REF_DIR = Pattern.compile("(layout|xml|menu)(-.*)?");

  static void patch(List<Path> resDirs) throws IOException {
    List<Path> xmls = new ArrayList<>();
    for (Path dir : resDirs) {
      try (Stream<Path> s = Files.walk(dir)) {
        // Sorting makes the order fixed, so a macro name defined twice always keeps the definition
        // from the later path.
        s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(xmls::add);
      }
    }
    // <macro> (aapt2 only): collect from all AARs, remove, substitute.
    Map<String, String> macros = new HashMap<>();
    // All definitions are collected and removed in a first pass, before any expansion, so a
    // reference may point into any AAR's files.
    for (Path f : xmls) {
      if (!isValues(f)) continue;
      String text = Files.readString(f);
      Matcher m = MACRO.matcher(text);
      boolean found = false;
      while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
      if (found) Files.writeString(f, m.replaceAll(""));
    }
    Function<String, String> expand = new Function<>() {
      public String apply(String s) {
        return MACRO_REF.matcher(s).replaceAll(r -> {
          String v = macros.get(r.group(1));
          // An unknown macro aborts the build and main reports it.
          if (v == null) throw new IllegalStateException("unknown macro " + r.group());
          // The value is expanded again before insertion, so a macro may refer to other macros;
          // quoteReplacement keeps $ and backslashes in values literal.
          return Matcher.quoteReplacement(apply(v));
        });
      }
    };
    for (Path f : xmls) {
      String text = Files.readString(f), out = text;
      // Expansion applies to every XML file, not only to values files.
      if (out.contains("@macro/")) out = expand.apply(out);
      if (isValues(f)) {
        out = ID.matcher(out).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // Only attributes named android: lose their format, e.g. <attr name="android:textColor"
        // format="color"/> becomes <attr name="android:textColor"/>; the library's own attrs are
        // untouched.
        out = ATTR_TAG.matcher(out).replaceAll(r -> Matcher.quoteReplacement(
            r.group().contains("name=\"android:") ? FORMAT.matcher(r.group()).replaceAll("") : r.group()));
        out = FRACTION.matcher(out).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      } else if (REF_DIR.matcher(f.getParent().getFileName().toString()).matches()) {
        // Turns each @id reference into @+id, so aapt creates the id instead of requiring a
        // definition elsewhere.
        out = out.replace("=\"@id/", "=\"@+id/");
      }
      // Unchanged files are not rewritten.
      if (!out.equals(text)) Files.writeString(f, out);
    }
    System.out.println("[android] patched AAR res (" + macros.size() + " macros)");
  }

  static boolean isValues(Path f) {
    // Matches values and qualified folders such as values-v21.
    return f.getParent().getFileName().toString().startsWith("values");
  }

  // ---------------------------------------------------------------- c. framework extras (API 30-35 names)

  static final Pattern SPEC = Pattern.compile("spec resource 0x[0-9a-f]+ android:([^/]+)/([^:]+):");
  /**
   * Dummy values per type; a type missing here, other than attr, gets no extras. The string entry
   * uses the name as its own value, since %1$s is the same argument as %s.
   */
  static final Map<String, String> PLACEHOLDER = Map.of(
      "color", "<color name=\"%s\">#ff000000</color>",
      "string", "<string name=\"%s\">%1$s</string>",
      "id", "<item type=\"id\" name=\"%s\"/>",
      "bool", "<bool name=\"%s\">false</bool>",
      "dimen", "<dimen name=\"%s\">0dp</dimen>",
      "integer", "<integer name=\"%s\">0</integer>",
      "drawable", "<drawable name=\"%s\">#00000000</drawable>",
      "array", "<array name=\"%s\"><item>0</item></array>");

  static Path frameworkExtras(String aapt, Path frameworkRes, Path androidAll, Path dir) throws Exception {
    Set<String> known = new HashSet<>();
    // known holds "type/name" for every resource framework-res already defines, read from aapt's
    // dump output.
    Matcher m = SPEC.matcher(run(List.of(aapt, "dump", "resources", frameworkRes.toString()), false));
    while (m.find()) known.add(m.group(1) + "/" + m.group(2));

    // type/name -> id of every public resource of android-all's android.R
    Map<String, Map<String, Integer>> all = new TreeMap<>();
    // A null parent loader makes android.R come only from the android-all jar, not from this
    // program's class path.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (Class<?> c : Class.forName("android.R", false, cl).getDeclaredClasses()) {
        for (Field f : c.getDeclaredFields()) {
          // Only static int fields qualify, so styleable int[] arrays are left out.
          if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
            f.setAccessible(true);
            all.computeIfAbsent(c.getSimpleName(), k -> new TreeMap<>()).put(f.getName(), f.getInt(null));
          }
        }
      }
    }
    StringBuilder pub = new StringBuilder(), values = new StringBuilder();
    Map<String, Integer> counts = new TreeMap<>();
    for (Map.Entry<String, Map<String, Integer>> t : all.entrySet()) {
      String type = t.getKey();
      if (!type.equals("attr") && !PLACEHOLDER.containsKey(type)) continue;
      // the usual type byte; others are flagged/staged ids (e.g. 0x01b7....) that aapt v1 rejects
      int typeByte = t.getValue().values().stream().collect(Collectors.groupingBy(id -> (id >> 16) & 0xff, Collectors.counting()))
          .entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
      for (Map.Entry<String, Integer> r : t.getValue().entrySet()) {
        String name = r.getKey();
        int id = r.getValue();
        // Names framework-res already has are skipped, so the extras only add names it lacks.
        if (known.contains(type + "/" + name) || ((id >> 16) & 0xff) != typeByte) continue;
        // The exact id from android.R is made public, so these names resolve to the same numbers
        // as in android-all.
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        values.append("  ").append(type.equals("attr")
            ? "<attr name=\"" + name + "\"" + (name.equals("lStar") ? " format=\"float\"" : "") + "/>"
            : String.format(PLACEHOLDER.get(type), name)).append('\n');
        counts.merge(type, 1, Integer::sum);
      }
    }
    Path valuesDir = dir.resolve("res/values");
    Files.createDirectories(valuesDir);
    Files.writeString(valuesDir.resolve("public.xml"), "<resources>\n" + pub + "</resources>\n");
    Files.writeString(valuesDir.resolve("values.xml"), "<resources>\n" + values + "</resources>\n");
    // Package android puts these resources under the framework's name, alongside framework-res.
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = dir.resolve("framework-extras.apk");
    // -x makes aapt assign framework-style ids in package 0x01, matching the ids in public.xml.
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
    System.out.println("[android] framework extras: " + counts);
    return apk;
  }

  // ---------------------------------------------------------------- e. library R classes

  /** "type name" -> {java type, value} from an R.txt. */
  static Map<String, String[]> readSymbols(List<String> lines) {
    Map<String, String[]> symbols = new LinkedHashMap<>();
    for (String line : lines) {
      String[] p = line.trim().split(" ", 4);
      if (p.length == 4) symbols.put(p[1] + " " + p[2], new String[] {p[0], p[3]});
    }
    return symbols;
  }

  /**
   * Library R classes reuse the app's final ids from the linked R.txt, limited to the names each
   * library's own R.txt declares.
   */
  static void writeLibraryRs(List<Aar> libs, String appPackage, Map<String, String[]> app, Path rOut) throws IOException {
    Map<String, Set<String>> byPackage = new TreeMap<>();
    for (Aar l : libs) {
      // Skipping the app package keeps aapt's R.java for the app from being overwritten; AARs that
      // share a package are merged into one R class.
      if (l.pkg == null || l.pkg.equals(appPackage) || l.rTxt.isEmpty()) continue;
      byPackage.computeIfAbsent(l.pkg, k -> new LinkedHashSet<>()).addAll(readSymbols(l.rTxt).keySet());
    }
    for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
      Map<String, StringBuilder> types = new TreeMap<>();
      for (String key : e.getValue()) {
        String[] v = app.get(key);
        // A name the linked table lacks is reported and left out rather than failing the build.
        if (v == null) { System.out.println("[android] WARNING: " + e.getKey() + ".R lacks " + key); continue; }
        String[] typeName = key.split(" ");
        // The Java type comes from the linked R.txt, so styleables become int[] fields with the
        // array literal as value.
        types.computeIfAbsent(typeName[0], k -> new StringBuilder()).append(String.format(
            "    public static final %s %s = %s;%n", v[0], typeName[1], v[1]));
      }
      StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
      types.forEach((type, fields) -> src.append("  public static final class ").append(type).append(" {\n")
          .append(fields).append("  }\n"));
      src.append("}\n");
      // For example com.x.y is written to com/x/y/R.java under rOut.
      Path file = rOut.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, src);
    }
    System.out.println("[android] library R classes: " + byPackage.size());
  }

  // ---------------------------------------------------------------- helpers

  static String packageOf(String manifest) {
    // Takes the first package="..." anywhere in the text; returns null if there is none.
    Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(manifest);
    return m.find() ? m.group(1) : null;
  }

  static List<String> readList(Path file) throws IOException {
    String text = Files.readString(file).trim();
    // An empty or whitespace-only file gives an empty list instead of one blank entry.
    return text.isEmpty() ? List.of() : List.of(text.split(File.pathSeparator));
  }

  /** Runs a command; fails on a non-zero exit. Prints its output (less aapt's known harmless lines) if asked. */
  static String run(List<String> cmd, boolean print) throws IOException, InterruptedException {
    // stderr is merged into stdout and read fully before waitFor, so the process cannot stall on a
    // full output pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (print || rc != 0) {
      List<String> lines = out.lines().collect(Collectors.toList());
      // The filtered output is shown, and its hidden lines are counted for the note below.
      List<String> shown = lines.stream().filter(l -> !l.startsWith("ResourceType W") && !l.contains("#01010647"))
          .collect(Collectors.toList());
      shown.forEach(System.out::println);
      if (shown.size() < lines.size()) System.out.println("[android] (" + (lines.size() - shown.size())
          + " lines of aapt's known, harmless warnings not shown: 'ResourceType W ...', resource #01010647)");
    }
    if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
    return out;
  }

  /** Hash of the arguments, this program's source, the inputs' sizes and dates, and every file under the trees. */
  static String fingerprint(Map<String, String> args, List<Path> inputs, List<Path> trees) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(args.toString().getBytes(StandardCharsets.UTF_8));
    Path self = Path.of(AndroidResources.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    md.update(Files.readAllBytes(self));
    List<Path> files = new ArrayList<>(inputs);
    for (Path t : trees) {
      if (Files.isDirectory(t)) try (Stream<Path> s = Files.walk(t)) { s.sorted().forEach(files::add); }
    }
    for (Path f : files) {
      // Missing inputs are recorded as absent, so a file appearing or vanishing changes the
      // fingerprint.
      String fact = Files.exists(f) ? Files.size(f) + "@" + Files.getLastModifiedTime(f).toMillis() : "absent";
      md.update((f + " " + fact + "\n").getBytes(StandardCharsets.UTF_8));
    }
    return HexFormat.of().formatHex(md.digest());
  }

  static boolean upToDate(Path stamp, String print, Path... outputs) throws IOException {
    // Up to date requires both the exact fingerprint and every listed output to exist.
    if (!Files.exists(stamp) || !Files.readString(stamp).equals(print)) return false;
    return Arrays.stream(outputs).allMatch(Files::exists);
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Reverse path order deletes children before their parent directories.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        // Relativizing to a string and resolving against the target rebuilds the same layout under
        // the new root; plain copy works because the target was just deleted.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t);
      }
    }
  }
}
