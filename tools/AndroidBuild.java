/*
 * Prepares Android classes and resources for a Maven build that has no Android SDK, all from main.
 * main reads the --name=value arguments into static fields that every helper then uses. It returns
 * early when a SHA-256 stamp over the AAR lists and the app's resource inputs is unchanged and the
 * outputs still exist. Otherwise it unpacks each AAR, jetifying support-library ones first, and
 * collects manifests, packages and res copies from the main AARs. It then merges the manifests,
 * runs aapt once, and writes the stamp only when aapt succeeds.
 */
import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build (run by exec-maven-plugin at generate-sources), for machines
 * with no Android SDK: unpacks the AARs that maven-dependency-plugin listed (classes into the
 * compile/test class directories, resources into build/res/NAME), jetifies AARs that still use the
 * support library, merges the manifests, and runs Debian's aapt to make R for the app and every
 * library package and the resources apk that Robolectric loads.
 */
public class AndroidBuild {
    /**
     * Set once at the start of main; the helpers read build, basedir and appPackage, so they only
     * work after main has assigned them.
     */
    static Path basedir, build, classes, testClasses;
    static String framework, appPackage;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        // Each argument is split at its first '=' after dropping two leading characters, e.g.
        // "--build=/x/b" gives key "build" and value "/x/b"; an argument without '=' makes
        // substring throw.
        for (String a : args) opt.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        basedir = Paths.get(opt.get("basedir"));
        build = Paths.get(opt.get("build"));
        classes = Paths.get(opt.get("classes"));
        testClasses = Paths.get(opt.get("test-classes"));
        framework = opt.get("framework");
        appPackage = opt.get("package");

        List<Path> mainAars = list(build.resolve("aars-main.txt"));
        List<Path> testAars = new ArrayList<>(list(build.resolve("aars-all.txt")));
        // An AAR listed in both files counts as main only, so each AAR is unpacked once: main ones
        // into classes, the rest into test classes.
        testAars.removeAll(mainAars);

        String stamp = digest(mainAars, testAars);
        Path stampFile = build.resolve("stamp.txt");
        // The classes/androidx check reruns the work when the class directory was emptied on its
        // own, since the stamp alone would still match.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(build.resolve("resources.ap_")) && Files.isDirectory(classes.resolve("androidx"))) {
            System.out.println("[android] up to date");
            return;
        }
        // Earlier outputs are removed because assets are later copied without replacing, so a
        // leftover file would otherwise survive.
        for (String d : new String[] {"aars", "res", "gen", "assets"}) delete(build.resolve(d));

        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<Path> manifests = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = unpackAar(aar, classes);
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                manifests.add(manifest);
                // The first package="..." attribute names the library's package; duplicates keep
                // their first position.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
            Path res = dir.resolve("res");
            // Only res folders holding at least one regular file are passed to aapt, each copied
            // to build/res/<unpacked folder name>.
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path copy = build.resolve("res").resolve(dir.getFileName());
                copyRes(res, copy);
                resDirs.add(copy);
            }
            Path assets = dir.resolve("assets");
            // AAR assets never overwrite, so the first AAR in sorted order wins for a shared path,
            // while app assets below replace them.
            if (Files.isDirectory(assets)) copyTree(assets, build.resolve("assets"), false);
        }
        // Test AARs contribute classes only; their manifests and resources are not merged or
        // compiled.
        for (Path aar : testAars) unpackAar(aar, testClasses);
        Path appAssets = basedir.resolve("src/main/assets");
        if (Files.isDirectory(appAssets)) copyTree(appAssets, build.resolve("assets"), true);

        Path merged = build.resolve("AndroidManifest.xml");
        Files.writeString(merged, mergeManifests(basedir.resolve("src/main/AndroidManifest.xml"), manifests));

        Files.createDirectories(build.resolve("gen"));
        // -m puts R under package folders in gen and -J writes the R sources there, while -F
        // writes the resources apk. --auto-add-overlay lets the later -S folders add resources
        // that the app's folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", merged.toString(), "-I", framework,
                "-J", build.resolve("gen").toString(), "-F", build.resolve("resources.ap_").toString(),
                "-S", basedir.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(build.resolve("assets"))) { cmd.add("-A"); cmd.add(build.resolve("assets").toString()); }
        // Only library packages go to --extra-packages, joined with ':', e.g. [androidx.core,
        // androidx.appcompat] gives "androidx.core:androidx.appcompat"; aapt writes an R with the
        // same ids for each.
        packages.remove(appPackage);
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, with stderr merged into it; blank lines and the
        // overlay warnings that --auto-add-overlay produces are dropped.
        for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isBlank() && !line.contains("nothing matches overlay file")) System.out.println("[aapt] " + line);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Written only after a zero exit, so a failed aapt run is repeated on the next build.
        Files.writeString(stampFile, stamp);
        System.out.println("[android] R for " + appPackage + " and " + packages.size() + " library packages");
    }

    static List<Path> list(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        // The file holds paths separated by File.pathSeparator; a missing file gives an empty
        // list. Sorting by string fixes the order used by the digest and by asset copying.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        out.sort(Comparator.comparing(Path::toString));
        return out;
    }

    static String digest(List<Path> main, List<Path> test) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update((main + "|" + test).getBytes(StandardCharsets.UTF_8));
        // Files are walked in sorted order and hash both path and bytes, so the same inputs always
        // give the same stamp; missing roots are skipped. Including this program's own source
        // reruns the work when it changes.
        for (String d : new String[] {"src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "tools/AndroidBuild.java"}) {
            Path root = basedir.resolve(d);
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
                    md.update(f.toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(f));
                }
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** Unzips an AAR (jetified first where it refers only to the support library) and its jars into classDir. */
    static Path unpackAar(Path aar, Path classDir) throws Exception {
        // "core-1.0.aar" unpacks to build/aars/core-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = build.resolve("aars").resolve(name);
        unzip(aar, dir);
        // Only an AAR whose classes mention support classes and no androidx classes is rewritten;
        // the jetified copy, name-jetified.aar, is unpacked over a fresh folder.
        if (mentions(dir, "android/support/") && !mentions(dir, "androidx/")) {
            Path jetified = build.resolve("aars").resolve(name + "-jetified.aar");
            jetify(aar, jetified);
            delete(dir);
            unzip(jetified, dir);
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
        }
        for (Path jar : jars) unzip(jar, classDir);
        return dir;
    }

    /**
     * Searches the raw bytes of each .class entry: class names appear there as UTF-8 internal
     * names with slashes, so a support reference shows as "android/support/". No classes.jar gives
     * false.
     */
    static boolean mentions(Path dir, String text) throws IOException {
        Path jar = dir.resolve("classes.jar");
        if (!Files.exists(jar)) return false;
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".class") && indexOf(in.readAllBytes(), needle) >= 0) return true;
            }
        }
        return false;
    }

    /**
     * Plain byte-by-byte search returning the first match; a needle longer than hay skips the loop
     * and gives -1.
     */
    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Runs jetifier-processor (copied by maven-dependency-plugin into build/jetifier) by reflection. */
    static void jetify(Path from, Path to) throws Exception {
        List<URL> urls = new ArrayList<>();
        try (Stream<Path> s = Files.list(build.resolve("jetifier"))) {
            for (Path jar : (Iterable<Path>) s::iterator) urls.add(jar.toUri().toURL());
        }
        // Every file in build/jetifier goes on the loader, whose parent is the platform loader, so
        // jetifier classes come only from those jars.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Class<?> parser = loader.loadClass("com.android.tools.build.jetifier.core.config.ConfigParser");
        // ConfigParser is a Kotlin object: INSTANCE is its singleton, on which loadDefaultConfig
        // is called.
        Object config = parser.getMethod("loadDefaultConfig").invoke(parser.getField("INSTANCE").get(null));
        Class<?> processorClass = loader.loadClass("com.android.tools.build.jetifier.processor.Processor");
        Class<?> companionClass = loader.loadClass("com.android.tools.build.jetifier.processor.Processor$Companion");
        Object companion = processorClass.getField("Companion").get(null);
        Method create = null;
        // If no method has this name, create stays null and the invoke below throws
        // NullPointerException.
        for (Method m : companionClass.getMethods()) if (m.getName().equals("createProcessor3$default")) create = m;
        // every parameter after the config at its default value (bit mask 0b111110)
        Object processor = create.invoke(null, companion, config, false, false, false, false, false, null, 62, null);
        Class<?> mapping = loader.loadClass("com.android.tools.build.jetifier.processor.FileMapping");
        Object files = Set.of(mapping.getConstructor(File.class, File.class).newInstance(from.toFile(), to.toFile()));
        processorClass.getMethod("transform", Set.class, boolean.class).invoke(processor, files, true);
        System.out.println("[android] jetified " + from.getFileName());
    }

    /** Copies an AAR's res/, rewriting aapt2-only syntax that Debian's aapt 1 cannot read. */
    static void copyRes(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                Files.createDirectories(target.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING); continue; }
                String xml = Files.readString(f);
                // Folder names starting with "values" include qualified ones such as values-v21.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    // <id name="x"/> becomes <item type="id" name="x"/>.
                    xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Drops format from android: attr declarations in either attribute order, e.g.
                    // <attr format="color" name="android:textColor"/> becomes <attr
                    // name="android:textColor"/>.
                    xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                } else {
                    // Every "@id/x" reference becomes "@+id/x", which also declares the id.
                    xml = xml.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(target, xml);
            }
        }
    }

    /** Adds the libraries' application children and permissions to the app's manifest. */
    static String mergeManifests(Path app, List<Path> libs) throws IOException {
        String manifest = Files.readString(app);
        StringBuilder components = new StringBuilder();
        Set<String> permissions = new LinkedHashSet<>();
        Map<String, String> providers = new LinkedHashMap<>();
        // Also matches uses-permission-sdk-23, but the merged output writes each match as plain
        // uses-permission.
        Pattern perm = Pattern.compile("<uses-permission(?:-sdk-23)?\\s[^>]*?android:name=\"([^\"]+)\"[^>]*>");
        for (Path lib : libs) {
            // Comments are stripped first so that commented-out permissions and components are not
            // merged.
            String xml = Files.readString(lib).replaceAll("(?s)<!--.*?-->", "");
            Matcher m = perm.matcher(xml);
            while (m.find()) if (!manifest.contains("\"" + m.group(1) + "\"")) permissions.add(m.group(1));
            Matcher a = Pattern.compile("(?s)<application[^>]*?(/>|>(.*?)</application>)").matcher(xml);
            // A self-closing or missing application element has nothing to merge.
            if (!a.find() || a.group(2) == null) continue;
            Matcher c = Pattern.compile("(?s)<(activity|service|receiver|provider|meta-data|uses-library)\\b[^>]*?(/>|>.*?</\\1>)").matcher(a.group(2));
            while (c.find()) {
                String component = c.group();
                Matcher name = Pattern.compile("android:name=\"([^\"]+)\"").matcher(component);
                // Without android:name the whole element text is the key, so such elements never
                // match the duplicate check below and are always added.
                String key = name.find() ? name.group(1) : component;
                if (c.group(1).equals("provider") && providers.containsKey(key)) {
                    // the same provider from two libraries: keep one, with the meta-data of both
                    String metas = component.replaceAll("(?s)^<provider[^>]*>|</provider>\\s*$", "");
                    // A self-closing kept provider is opened first, e.g. <provider
                    // android:name="X"/> plus another's <meta-data .../> gives <provider
                    // android:name="X"><meta-data .../></provider>.
                    String kept = providers.get(key).replaceFirst("\\s*/>$", "></provider>");
                    providers.put(key, kept.replace("</provider>", metas + "</provider>"));
                } else if (c.group(1).equals("provider")) {
                    providers.put(key, component);
                } else if (components.indexOf("android:name=\"" + key + "\"") < 0) {
                    components.append("        ").append(component).append('\n');
                }
            }
        }
        // Providers come after all other library components.
        for (String p : providers.values()) components.append("        ").append(p).append('\n');
        StringBuilder perms = new StringBuilder();
        for (String p : permissions) perms.append("    <uses-permission android:name=\"").append(p).append("\"/>\n");
        // quoteReplacement keeps '$' or '\' in the text from being read as group references.
        String merged = manifest.replaceFirst("(<application\\b)", Matcher.quoteReplacement(perms + "    ") + "$1");
        if (!merged.matches("(?s).*<application\\b[^>]*android:process=.*")) {
            // Robolectric leaves processName null once <application> has meta-data; WorkManager needs it
            merged = merged.replaceFirst("<application\\b", "<application android:process=\"" + appPackage + "\"");
        }
        // Components go before the first </application>.
        merged = merged.replaceFirst("</application>", Matcher.quoteReplacement(components.toString()) + "    </application>");
        merged = merged.replace("${applicationId}", appPackage);
        // Removes every tools:name="..." attribute along with its leading whitespace.
        merged = merged.replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "");
        return merged;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = to.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target folder are skipped, as are jar
                // signature files, so merged class folders carry no signatures.
                if (!target.startsWith(to) || e.getName().matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to, boolean replace) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                Files.createDirectories(target.getParent());
                // With replace false an existing file is kept, so the first copy of a path wins.
                if (replace || !Files.exists(target)) Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before their folder; a missing folder is a no-op.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
