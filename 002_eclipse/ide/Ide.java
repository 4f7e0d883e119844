/*
 * Command-line tool with two modes. assemble clears the output directory and copies each bundle
 * jar from the dependency directory into plugins, renamed by symbolic name and version. It merges
 * the selected plain Batik-related jars into one new bundle, adds a facade bundle, and writes
 * config.ini listing the STARTS bundles first with start levels, then the rest. test finds the
 * equinox launcher jar among those plugins and starts the IDE with fresh workspace and
 * configuration directories. It waits for the result file and turns its text into the exit code.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Assembles an Eclipse IDE from the bundles under a directory, or runs the tests inside it.
 * <pre>
 * java Ide.java assemble DEPS ECLIPSE   plugins/BSN_VERSION.jar for each bundle, configuration/config.ini
 * java Ide.java test ECLIPSE TARGET     starts it with -Dwelderix.test.result=TARGET/test-result.txt;
 *                                       exits 1 unless the result reads "N passed, 0 failed"
 * </pre>
 */
public class Ide {

    /** Plain jars that are bundled together as org.apache.batik.css, with the versions of their packages. */
    private static final String[][] BATIK = {
            { "org.apache.batik", "1.17.0" }, { "org.apache.xmlgraphics", "2.9.0" },
            { "org.w3c.css.sac", "1.3.0" }, { "org.w3c.dom.smil", "1.0.0" }, { "org.w3c.dom.svg", "1.1.0" } };

    /** Started early, with their start levels. */
    private static final String[][] STARTS = {
            { "org.apache.felix.scr", "1" }, { "org.eclipse.equinox.common", "2" },
            { "org.eclipse.equinox.event", "2" }, { "org.eclipse.core.runtime", "4" } };

    /**
     * Any first argument other than "assemble" runs test; both modes read two more path arguments.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("assemble")) {
            assemble(Path.of(args[1]), Path.of(args[2]));
        } else {
            System.exit(test(Path.of(args[1]), Path.of(args[2])));
        }
    }

    /**
     * Names are collected in sorted file order, and that order decides which STARTS match is
     * chosen and the order of config.ini.
     */
    static void assemble(Path deps, Path eclipse) throws IOException {
        delete(eclipse);
        Path plugins = Files.createDirectories(eclipse.resolve("plugins"));
        List<Path> batik = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(deps)) {
            for (Path jar : (Iterable<Path>) files.sorted()::iterator) {
                String file = jar.getFileName().toString();
                // Jars for other platforms are skipped by file name: a file containing ".win32."
                // or ".cocoa-", for example, never reaches the manifest check.
                if (file.matches(".*\\.(macosx|win32|cocoa)[.-].*")) {
                    continue;
                }
                Attributes main;
                try (JarFile in = new JarFile(jar.toFile())) {
                    // A jar without a manifest gets empty attributes and is treated as a plain
                    // jar.
                    main = in.getManifest() == null ? new Attributes() : in.getManifest().getMainAttributes();
                }
                String bsn = main.getValue("Bundle-SymbolicName");
                // Plain jars are kept only when their file name starts with batik-,
                // xmlgraphics-commons or xml-apis-ext; matches needs the whole name to match, so
                // the trailing .* makes this a prefix test. Other plain jars are dropped.
                if (bsn == null) {
                    if (file.matches("(batik-|xmlgraphics-commons|xml-apis-ext).*")) {
                        batik.add(jar);
                    }
                    continue;
                }
                // Only the part of the header before the first ';' is used, so directives are
                // dropped: "a.b;singleton:=true" with version "1.2.3" becomes "a.b_1.2.3.jar".
                String name = bsn.split(";")[0].trim() + "_" + main.getValue("Bundle-Version").trim() + ".jar";
                // Files.copy throws FileAlreadyExistsException if two dependency jars resolve to
                // the same name.
                Files.copy(jar, plugins.resolve(name));
                names.add(name);
            }
        }
        // The generated bundles join names after the scan, so config.ini lists them like any
        // copied bundle.
        names.add(writeBatik(plugins, batik));
        names.add(writeFacade(plugins));

        StringBuilder bundles = new StringBuilder();
        for (String[] start : STARTS) {
            // Each STARTS entry must match a collected name by its "bsn_" prefix; otherwise
            // orElseThrow ends assembly with NoSuchElementException. The entry becomes, for
            // example, "reference:file:org.apache.felix.scr_X.jar@1:start," followed by a
            // backslash line continuation.
            String name = names.stream().filter(n -> n.startsWith(start[0] + "_")).findFirst().orElseThrow();
            bundles.append("reference:file:").append(name).append("@").append(start[1]).append(":start,\\\n  ");
            // Removing the name keeps the bundle from being listed a second time, without its
            // start level.
            names.remove(name);
        }
        // The framework and launcher jars stay in plugins, where test looks for the launcher, but
        // they are not installed as bundles.
        names.removeIf(n -> n.startsWith("org.eclipse.osgi_") || n.startsWith("org.eclipse.equinox.launcher_"));
        // The last start entry already ends with a comma and a continuation, so the remaining
        // names follow it directly, each as reference:file:NAME.
        bundles.append(String.join(",\\\n  ", names.stream().map(n -> "reference:file:" + n).toList()));
        Path config = Files.createDirectories(eclipse.resolve("configuration"));
        Files.writeString(config.resolve("config.ini"), "osgi.bundles=" + bundles + "\n"
                + "osgi.bundles.defaultStartLevel=4\n"
                + "osgi.compatibility.bootdelegation=true\n"
                + "eclipse.application=org.eclipse.ui.ide.workbench\n");
        // The count is the remaining names plus the start bundles; the framework and launcher jars
        // are not counted.
        System.out.println("Eclipse IDE with " + (names.size() + STARTS.length) + " bundles in " + eclipse);
    }

    /** batik-css and the plain jars it needs, in one bundle named org.apache.batik.css. */
    static String writeBatik(Path plugins, List<Path> jars) throws IOException {
        // TreeMap writes entries in sorted path order. putIfAbsent keeps the first copy of a
        // duplicate path, so the earlier jar in the sorted list wins.
        Map<String, byte[]> entries = new TreeMap<>();
        for (Path jar : jars) {
            try (JarFile in = new JarFile(jar.toFile())) {
                for (JarEntry entry : (Iterable<JarEntry>) in.stream()::iterator) {
                    // META-INF entries of the plain jars are left out, so their manifests and
                    // signature files cannot conflict with the new manifest.
                    if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                        entries.putIfAbsent(entry.getName(), in.getInputStream(entry).readAllBytes());
                    }
                }
            }
        }
        Set<String> exports = new TreeSet<>();
        for (String path : entries.keySet()) {
            // The package comes from the entry's directory: "org/apache/batik/css/X.class" gives
            // "org.apache.batik.css", and an entry at the root gives "".
            String p = path.contains("/") ? path.substring(0, path.lastIndexOf('/')).replace('/', '.') : "";
            for (String[] b : BATIK) {
                // Only packages holding classes under a BATIK prefix are exported, at that
                // prefix's version: "org.w3c.css.sac" gives org.w3c.css.sac;version="1.3.0". The
                // added "." stops a package like "org.apache.batikx" from matching.
                if (path.endsWith(".class") && (p.equals(b[0]) || p.startsWith(b[0] + "."))) {
                    exports.add(p + ";version=\"" + b[1] + "\"");
                }
            }
        }
        String name = "org.apache.batik.css_1.17.0.jar";
        Manifest manifest = manifest("org.apache.batik.css", "1.17.0");
        manifest.getMainAttributes().putValue("Export-Package", String.join(",", exports));
        // DynamicImport-Package "*" lets the merged classes load packages from other bundles at
        // run time without listing imports.
        manifest.getMainAttributes().putValue("DynamicImport-Package", "*");
        // Only file entries are written, with no directory entries, in the TreeMap's path order.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(plugins.resolve(name).toFile()), manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return name;
    }

    /** org.eclipse.jdt.core.manipulation requires this name; Central's jar is org.commonmark.ext-gfm-tables. */
    static String writeFacade(Path plugins) throws IOException {
        // The jar is empty apart from its manifest, which requires the real bundle with
        // visibility:=reexport, so a bundle requiring this name sees its packages.
        String name = "org.commonmark-gfm-tables_0.25.0.jar";
        Manifest manifest = manifest("org.commonmark-gfm-tables", "0.25.0");
        manifest.getMainAttributes().putValue("Require-Bundle",
                "org.commonmark.ext-gfm-tables;bundle-version=\"0.25.0\";visibility:=reexport");
        // The stream is closed at once, which writes a jar holding only the manifest.
        new JarOutputStream(new FileOutputStream(plugins.resolve(name).toFile()), manifest).close();
        return name;
    }

    /**
     * Every generated bundle starts from this header set: manifest version 2 with a symbolic name
     * and version. Callers add any exports or requirements.
     */
    static Manifest manifest(String bsn, String version) {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", bsn);
        main.putValue("Bundle-Version", version);
        return manifest;
    }

    static int test(Path eclipse, Path target) throws Exception {
        // The old result, workspace and configuration are removed first, so a result left from an
        // earlier run cannot be read as this one's.
        Path result = target.resolve("test-result.txt");
        Files.deleteIfExists(result);
        delete(target.resolve("test-workspace"));
        delete(target.resolve("test-configuration"));
        Path launcher;
        try (Stream<Path> files = Files.list(eclipse.resolve("plugins"))) {
            launcher = files.filter(p -> p.getFileName().toString().startsWith("org.eclipse.equinox.launcher_"))
                    .findFirst().orElseThrow();
        }
        // the fresh configuration area reads config.ini from the installation
        Process process = new ProcessBuilder("java", "-Dwelderix.test.result=" + result.toAbsolutePath(),
                "-jar", launcher.toString(), "-install", eclipse.toString(),
                "-configuration", target.resolve("test-configuration").toString(),
                "-data", target.resolve("test-workspace").toString(), "-consoleLog").inheritIO().start();
        // a dialog left open by a failed test can keep the workbench from closing
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
        // Checks once a second until the process exits, the result file appears, or 30 minutes
        // pass.
        while (process.isAlive() && !Files.exists(result) && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        // The IDE then gets up to 60 more seconds to exit on its own before it is killed.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            System.out.println("the IDE did not end by itself; stopped");
        }
        // A missing result file counts as failure, whether the process crashed or timed out.
        if (!Files.exists(result)) {
            System.out.println("no test result: " + result);
            return 1;
        }
        String text = Files.readString(result);
        System.out.println(text);
        // Without the MULTILINE flag, ^ and $ match only at the ends of the text, so exit code 0
        // needs the whole text to be one line such as "12 passed, 0 failed", optionally followed
        // by a final line break.
        return text.matches("(?s).*^\\d+ passed, 0 failed$.*") ? 0 : 1;
    }

    /**
     * Reverse path order puts children before their parents, so each directory is already empty
     * when its turn comes. A File.delete that fails returns false and is not reported.
     */
    static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
