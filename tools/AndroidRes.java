// Build step run by Maven in generate-sources (java tools/AndroidRes.java <basedir> <target>):
// unpacks the AARs Maven resolved, puts their classes on the class path, links the app's and the
// libraries' (and the stand-ins' stubs/res) resources with Debian's aapt into target/resources.ap_, writes the R classes from R.txt
// (the app's in the manifest package, one per library package, all with the merged ids), and makes
// SQLCipher's Android library loadable on this machine (target/native).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs one build pass in a fixed order: main unpacks the AAR lists into target/aars and the class
 * directories, link runs aapt over the app, stub and library resources and turns the resulting
 * R.txt into R sources, and nativeLibs patches the SQLCipher shared library. The static base and
 * target paths are set first in main, and every later step resolves its paths against them. Each
 * stage skips work already done: a .done marker per unpacked AAR, timestamps that compare the
 * linked package with its inputs, and an existing patched library.
 */
public class AndroidRes {
    /**
     * Passed to aapt with -I so that the app's resources link against the platform's own resources
     * and attributes.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Set once in main from the two arguments, both made absolute.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        // The unpacked main AAR directories are kept for link; their classes go to target/classes.
        List<Path> main = unpack(read(target.resolve("aar-main.txt")), target.resolve("classes"));
        // Test-only AARs are those in aar-test.txt that are not also in aar-main.txt; their
        // classes go to test-classes, and their resources never reach link.
        unpack(read(target.resolve("aar-test.txt")).stream().filter(a -> !read(target.resolve("aar-main.txt")).contains(a))
                .collect(Collectors.toList()), target.resolve("test-classes"));
        link(main);
        // nativeLibs searches target/aars, so it must run after the unpacking.
        nativeLibs();
    }

    /**
     * The list file is one line of paths joined by the platform path separator; a missing or blank
     * file yields an empty list, so that stage does nothing.
     */
    static List<String> read(Path list) {
        try {
            String s = Files.readString(list).trim();
            return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Each AAR lands in target/aars under its file name minus ".aar", for example foo-1.2.aar
     * becomes aars/foo-1.2, and every .jar found inside it is extracted into the shared classes
     * directory.
     */
    static List<Path> unpack(List<String> aars, Path classes) throws IOException {
        List<Path> dirs = new ArrayList<>();
        for (String aar : aars) {
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aars").resolve(name);
            dirs.add(dir);
            // Cached AARs are still added to the result, so link sees them; .done is written only
            // after all jars are extracted, so an interrupted run redoes that AAR.
            if (Files.exists(dir.resolve(".done"))) continue;
            unzip(Paths.get(aar), dir);
            try (Stream<Path> jars = Files.walk(dir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(jar, classes);
            }
            Files.writeString(dir.resolve(".done"), "");
        }
        return dirs;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directory entries are skipped because parents are created on demand; manifests,
                // multi-release trees and module descriptors are kept out of the shared class
                // directory, where later entries overwrite earlier ones.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/") || n.endsWith("module-info.class")) continue;
                Path out = to.resolve(n).normalize();
                // Entries whose normalized path leaves the destination, such as "../x", are
                // dropped.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns the latest modification time of p or anything under it, or 0 when p is missing, so
     * an absent input never forces a relink.
     */
    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static void link(List<Path> aars) throws Exception {
        Path res = base.resolve("src/main/res"), manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_"), out = target.resolve("aapt");
        Path rDir = target.resolve("generated-sources/r");
        long inputs = Math.max(Math.max(newest(res), newest(manifest)), Math.max(newest(base.resolve("src/main/assets")), newest(base.resolve("stubs/res"))));
        // Skips only when the package and R directory both exist and neither the inputs nor any
        // unpacked AAR is newer; editing a layout at t=200 after a package built at t=100 relinks.
        if (Files.exists(apk) && Files.exists(rDir) && apk.toFile().lastModified() >= inputs && newest(target.resolve("aars")) <= apk.toFile().lastModified()) {
            System.out.println("AndroidRes: resources up to date");
            return;
        }
        Files.createDirectories(out);
        // -m with -J writes R.java into out, and --output-text-symbols writes the R.txt parsed
        // below; --auto-add-overlay lets resources found only in later -S directories be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", FRAMEWORK, "-J", out.toString(), "--output-text-symbols", out.toString(), "-F", apk.toString()));
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        Path stubRes = base.resolve("stubs/res");
        if (Files.isDirectory(stubRes)) cmd.addAll(List.of("-S", stubRes.toString()));
        for (Path a : aars) if (Files.isDirectory(a.resolve("res"))) cmd.addAll(List.of("-S", a.resolve("res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        for (Path a : aars) if (Files.isDirectory(a.resolve("assets"))) cmd.addAll(List.of("-A", a.resolve("assets").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes straight to this console; a non-zero exit aborts before any R source
        // is touched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The merged table holds the final id of every resource from all inputs.
        Symbols merged = Symbols.parse(out.resolve("R.txt"));
        // Cleared first so that R classes for packages no longer present do not linger.
        deleteTree(rDir);
        String app = packageOf(manifest);
        writeR(rDir, app, merged, merged);
        Set<String> done = new HashSet<>(Set.of(app));
        // A library's R lists only the names in its own R.txt (all merged names if it has none)
        // but with merged ids; a package seen before, including the app's, is written once, and
        // manifests without a package are skipped.
        for (Path a : aars) {
            String pkg = packageOf(a.resolve("AndroidManifest.xml"));
            if (pkg == null || !done.add(pkg)) continue;
            Path txt = a.resolve("R.txt");
            writeR(rDir, pkg, Files.exists(txt) ? Symbols.parse(txt) : merged, merged);
        }
        // The PDF SDK stand-in (stubs/) has no AAR: its R carries every symbol, as the app's.
        if (done.add("com.pspdfkit")) writeR(rDir, "com.pspdfkit", merged, merged);
    }

    /**
     * Takes the first package="..." match from the raw manifest text; returns null for a missing
     * file or no match.
     */
    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /** The symbols of one R.txt: plain values by type, styleables as their attributes in order. */
    static class Symbols {
        /**
         * Resource type (such as "layout" or "attr") to name to id; TreeMaps keep the generated
         * output in a stable name order.
         */
        final Map<String, Map<String, Long>> values = new TreeMap<>();
        final Map<String, List<String>> styleables = new TreeMap<>();
        /**
         * Ids from each styleable's int[] line, in file order.
         */
        final Map<String, List<Long>> styleableIds = new HashMap<>();

        static Symbols parse(Path file) throws IOException {
            Symbols s = new Symbols();
            Map<String, Map<Integer, String>> children = new HashMap<>();
            for (String line : Files.readAllLines(file)) {
                // R.txt lines have the form "<java type> <resource type> <name> <value>", for
                // example "int attr colorAccent 0x7f010001"; shorter lines are ignored.
                String[] f = line.trim().split("\\s+", 4);
                if (f.length < 4) continue;
                if (f[0].equals("int[]")) {
                    List<Long> ids = new ArrayList<>();
                    // Braces and spaces are stripped, so "{ 0x7f010002, 0x7f010001 }" becomes
                    // [0x7f010002, 0x7f010001]; Long.decode accepts the 0x prefix.
                    for (String v : f[3].replaceAll("[{}\\s]", " ").trim().split("[ ,]+")) if (!v.isEmpty()) ids.add(Long.decode(v));
                    s.styleableIds.put(f[2], ids);
                    // Registers the parent so that later index lines can find it, so an int[] line
                    // must come before its index lines.
                    children.put(f[2], new TreeMap<>());
                } else if (f[1].equals("styleable")) {
                    String name = f[2];
                    int cut = name.lastIndexOf('_');
                    while (cut > 0 && !children.containsKey(name.substring(0, cut))) cut = name.lastIndexOf('_', cut - 1);
                    // Index lines with no known parent are dropped; the TreeMap keeps children in
                    // index order.
                    if (cut > 0) children.get(name.substring(0, cut)).put(Integer.decode(f[3]), name.substring(cut + 1));
                } else {
                    s.values.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], Long.decode(f[3]));
                }
            }
            // Each styleable's children become a list ordered by index.
            children.forEach((k, v) -> s.styleables.put(k, new ArrayList<>(v.values())));
            return s;
        }
    }

    /**
     * Names come from own and values from merged; a name with no merged value is written as 0, for
     * example "layout foo" merged as 0x7f0b0012 is written as 0x7f0b0012.
     */
    static void writeR(Path dir, String pkg, Symbols own, Symbols merged) throws IOException {
        StringBuilder b = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        Map<String, Long> attrs = merged.values.getOrDefault("attr", Map.of());
        for (Map.Entry<String, Map<String, Long>> t : own.values.entrySet()) {
            b.append("  public static final class ").append(t.getKey()).append(" {\n");
            Map<String, Long> values = merged.values.getOrDefault(t.getKey(), Map.of());
            for (String name : t.getValue().keySet())
                b.append("    public static final int ").append(name).append(" = 0x").append(Long.toHexString(values.getOrDefault(name, 0L))).append(";\n");
            b.append("  }\n");
        }
        if (!own.styleables.isEmpty()) {
            b.append("  public static final class styleable {\n");
            for (Map.Entry<String, List<String>> s : own.styleables.entrySet()) {
                List<Long> ownIds = own.styleableIds.get(s.getKey());
                // Each attribute with its id in the merged table (android ones keep the framework id), sorted by id
                // as obtainStyledAttributes needs; the indices follow that order.
                List<Map.Entry<String, Long>> list = new ArrayList<>();
                for (int i = 0; i < s.getValue().size(); i++) {
                    String child = s.getValue().get(i);
                    // Children prefixed android_ take the id at the same position in their own
                    // int[] line; the others take the merged attr id, or 0 when it is missing.
                    long id = child.startsWith("android_") ? (i < ownIds.size() ? ownIds.get(i) : 0) : attrs.getOrDefault(child, 0L);
                    list.add(Map.entry(child, id));
                }
                list.sort(Map.Entry.comparingByValue());
                b.append("    public static final int[] ").append(s.getKey()).append(" = {");
                b.append(list.stream().map(e -> "0x" + Long.toHexString(e.getValue())).collect(Collectors.joining(","))).append("};\n");
                for (int i = 0; i < list.size(); i++)
                    b.append("    public static final int ").append(s.getKey()).append('_').append(list.get(i).getKey()).append(" = ").append(i).append(";\n");
            }
            b.append("  }\n");
        }
        b.append("}\n");
        // The path follows the package, for example com.example.app becomes
        // com/example/app/R.java.
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, b);
    }

    /** SQLCipher's .so is built for Android's libc: drop its symbol versions and give it small libc/liblog shims (tools/native). */
    static void nativeLibs() throws Exception {
        String arch = System.getProperty("os.arch");
        // Any architecture other than aarch64 uses the x86_64 directory.
        String abi = arch.equals("aarch64") ? "arm64-v8a" : "x86_64";
        Path so;
        try (Stream<Path> s = Files.walk(target.resolve("aars"))) {
            so = s.filter(p -> p.endsWith(Paths.get("jni", abi, "libsqlcipher.so"))).findFirst().orElse(null);
        }
        Path dir = target.resolve("native"), lib = dir.resolve("libsqlcipher.so");
        // Nothing is done when no AAR ships the library or the patched copy already exists.
        if (so == null || Files.exists(lib)) return;
        Files.createDirectories(dir);
        // All patching happens on the temporary copy; lib appears only through the final move, so
        // a failed run is retried next time.
        Path tmp = dir.resolve("libsqlcipher.tmp");
        Files.copy(so, tmp, StandardCopyOption.REPLACE_EXISTING);
        // nm prints undefined dynamic symbols as lines such as "U name@LIBC"; each matched name
        // has its version requirement cleared.
        for (String line : run("nm", "-D", "--undefined-only", tmp.toString()).split("\n")) {
            Matcher m = Pattern.compile("U (\\S+)@LIBC").matcher(line);
            if (m.find()) run("patchelf", "--clear-symbol-version", m.group(1), tmp.toString());
        }
        // $ORIGIN makes the loader look in the library's own directory, where the shims below are
        // built.
        run("patchelf", "--set-rpath", "$ORIGIN", tmp.toString());
        // Calls whose structures differ from glibc's go to the shim under a name of the same length.
        byte[] b = Files.readAllBytes(tmp);
        // ISO-8859-1 maps each byte to one char and back, so every other byte survives the round
        // trip.
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        for (String n : List.of("sigaction", "sigfillset", "sigdelset"))
            s = s.replace("\0" + n + "\0", "\0" + Character.toUpperCase(n.charAt(0)) + n.substring(1) + "\0");
        Files.write(tmp, s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        Path map = dir.resolve("libc.map"), src = base.resolve("tools/native");
        // The version script puts every exported symbol of the shims under the LIBC version node.
        Files.writeString(map, "LIBC { global: *; };\n");
        run("gcc", "-shared", "-fPIC", "-Wl,--version-script=" + map, "-o", dir.resolve("libc.so").toString(), src.resolve("libc.c").toString());
        // libm and libdl are built from empty sources with --no-as-needed, so their only content
        // is a dependency on the system library.
        run("gcc", "-shared", "-fPIC", "-Wl,--version-script=" + map, "-o", dir.resolve("libm.so").toString(), "-x", "c", "/dev/null", "-Wl,--no-as-needed", "-lm");
        run("gcc", "-shared", "-fPIC", "-Wl,--version-script=" + map, "-o", dir.resolve("libdl.so").toString(), "-x", "c", "/dev/null", "-Wl,--no-as-needed", "-ldl");
        run("gcc", "-shared", "-fPIC", "-o", dir.resolve("liblog.so").toString(), src.resolve("liblog.c").toString());
        // The move comes last, so the presence of lib marks a finished run.
        Files.move(tmp, lib);
    }

    /**
     * stderr is merged into stdout and read fully before waiting, so the child cannot stall on a
     * full pipe; a non-zero exit throws with the command and its output.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        return out;
    }
}
