/*
 * Turns a directory of Android library archives into plain class files and resource folders that
 * aapt can read, then runs aapt over the app's and the libraries' resources so that tests get
 * generated R classes and a packaged resource file. main picks the mode from the first argument.
 * merge must run before aapt, because aapt only takes library folders in which merge wrote a
 * package file. The file layout under RES_OUT is the only thing the two modes share: merge writes
 * one folder per archive, and aapt reads each folder's res directory and package file.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by Maven as `java AarTool.java ...`: Maven puts no AAR on a class path and
 * links no Android resources.
 *
 * merge AARS_DIR CLASSES_OUT [RES_OUT]: unzips each AAR's classes.jar and libs/*.jar into
 * CLASSES_OUT, and copies its res into RES_OUT/NAME/res with the three rewrites that Debian's aapt
 * (v1) needs, beside a file naming its package.
 *
 * aapt MANIFEST APP_RES LIB_RES GEN_SRC OUT_DIR TEST_CONFIG_DIR: links the app's res with the
 * libraries' res against framework-res into OUT_DIR/resources.ap_, writes R for the app and every
 * library package into GEN_SRC, and writes the test_config.properties through which Robolectric
 * finds the compiled resources.
 */
public class AarTool {

    /**
     * Matches a self-closing id element; group 1 is the id name, which rewrite reuses to build an
     * item element of type id.
     */
    private static final Pattern ID_ITEM = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches a format attribute that comes before an android: name in the same attr tag. Group 1
     * is the text before format and group 2 runs up to the end of the name, so joining them drops
     * only the format attribute.
     */
    private static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("(<attr\\b[^>]*?)\\s+format=\"[^\"]*\"([^>]*?name=\"android:[^\"]*\")");
    /**
     * The mirror case, where format comes after the android: name; with both patterns, either
     * attribute order is covered.
     */
    private static final Pattern ANDROID_ATTR_FORMAT_AFTER =
            Pattern.compile("(<attr\\b[^>]*?name=\"android:[^\"]*\"[^>]*?)\\s+format=\"[^\"]*\"");
    /**
     * Takes the first package="..." found anywhere in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Any first argument other than merge runs aapt. Missing arguments fail with an array index
     * exception, not a usage message.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("merge")) {
            // RES_OUT is optional: when it is null, merge extracts classes only and skips every
            // res entry.
            merge(Paths.get(args[1]), Paths.get(args[2]), args.length > 3 ? Paths.get(args[3]) : null);
        } else {
            aapt(args[1], args[2], Paths.get(args[3]), args[4], Paths.get(args[5]), Paths.get(args[6]));
        }
    }

    /**
     * Archives are handled in sorted file name order. Files.write overwrites by default, so when
     * two jars hold the same class path, the copy from the later archive is the one left on disk.
     */
    private static void merge(Path aars, Path classesOut, Path resOut) throws IOException {
        Files.createDirectories(classesOut);
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) {
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : files) {
            // The archive name without .aar names its resource folder, so lib-a.aar becomes
            // RES_OUT/lib-a.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                // These two values are tracked per archive; the package file is written only when
                // the archive has both a manifest package and at least one res entry.
                String pkg = null;
                boolean hasRes = false;
                for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                    String n = e.getName();
                    if (e.isDirectory()) {
                        continue;
                    }
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classesOut);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The manifest is scanned with the regex as UTF-8 text, not parsed as XML;
                        // with no match, pkg stays null and no package file is written.
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        pkg = m.find() ? m.group(1) : null;
                    } else if (resOut != null && n.startsWith("res/")) {
                        hasRes = true;
                        // n keeps its res/ prefix, so res/values/values.xml lands at
                        // RES_OUT/NAME/res/values/values.xml, which is the folder that aapt later
                        // passes with -S.
                        Path out = resOut.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten; images and other binary entries are copied byte
                        // for byte.
                        if (n.endsWith(".xml")) {
                            data = rewrite(n, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    }
                }
                if (hasRes && pkg != null) {
                    Files.writeString(resOut.resolve(name).resolve("package"), pkg);
                }
            }
        }
    }

    private static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                // Every jar has a manifest at the same path, so keeping them would only leave
                // whichever jar came last; module-info files are dropped for the same reason.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) {
                    continue;
                }
                Path target = out.resolve(n);
                Files.createDirectories(target.getParent());
                // On a ZipInputStream, readAllBytes reads only the data of the current entry.
                Files.write(target, jar.readAllBytes());
            }
        }
    }

    /** The three forms in library res that aapt v1 rejects. */
    private static String rewrite(String entry, String xml) {
        if (entry.startsWith("res/values")) {
            // For example, <id name="foo"/> becomes <item type="id" name="foo"/>.
            xml = ID_ITEM.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
            // For example, <attr format="color" name="android:textColor"/> becomes <attr
            // name="android:textColor"/>; the whitespace before format is consumed, so no double
            // space is left.
            xml = ANDROID_ATTR_FORMAT.matcher(xml).replaceAll("$1$2");
            // For example, <attr name="android:textColor" format="color"/> becomes <attr
            // name="android:textColor"/>; attrs whose name has no android: prefix keep their
            // format.
            xml = ANDROID_ATTR_FORMAT_AFTER.matcher(xml).replaceAll("$1");
        } else if (entry.startsWith("res/layout")) {
            // Each "@id/ reference becomes "@+id/, so aapt declares the id even when no values
            // file does.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /**
     * Builds a single aapt command, runs it, and writes the test properties only after aapt exits
     * with status 0.
     */
    private static void aapt(String manifest, String appRes, Path libRes, String genSrc, Path outDir, Path testConfig)
            throws IOException, InterruptedException {
        List<Path> libs;
        try (Stream<Path> s = Files.list(libRes)) {
            // First -S wins: the app, then material, then appcompat, then the rest.
            libs = s.filter(p -> Files.exists(p.resolve("package"))).sorted((a, b) -> {
                // Libraries of the same rank fall back to path order, so the -S order is the same
                // on every run.
                int ra = rank(a), rb = rank(b);
                return ra != rb ? Integer.compare(ra, rb) : a.compareTo(b);
            }).collect(Collectors.toList());
        }
        // Distinct library packages in -S order; two folders that declare the same package add it
        // only once.
        List<String> packages = new ArrayList<>();
        // -m with -J writes R sources into genSrc, -F writes the packaged resources and -I links
        // against the framework. --auto-add-overlay lets later -S folders add resources that
        // earlier folders lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", manifest, "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", genSrc,
                "-F", outDir.resolve("resources.ap_").toString(), "-S", appRes));
        for (Path lib : libs) {
            cmd.add("-S");
            cmd.add(lib.resolve("res").toString());
            String pkg = Files.readString(lib.resolve("package")).trim();
            if (!packages.contains(pkg)) {
                packages.add(pkg);
            }
        }
        cmd.add("--extra-packages");
        // Colon-joined, for example a.b:c.d; aapt writes an R class for each listed package next
        // to the app's own.
        cmd.add(String.join(":", packages));
        Files.createDirectories(Paths.get(genSrc));
        Files.createDirectories(outDir);
        // inheritIO sends aapt's output and errors to this process's console, and only the exit
        // code is checked here.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        Path props = testConfig.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Path assets = outDir.resolve("assets");
        // An empty assets folder is created so that the assets path written below exists.
        Files.createDirectories(assets);
        // Paths are made absolute so the properties stay valid whatever the tests' working
        // directory. merged_resources points only at the app's res, while the library resources
        // reach tests through resources.ap_.
        Files.writeString(props, "android_custom_package=com.sydatro.app\n"
                + "android_merged_manifest=" + Paths.get(manifest).toAbsolutePath() + "\n"
                + "android_merged_resources=" + Paths.get(appRes).toAbsolutePath() + "\n"
                + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
                + "android_resource_apk=" + outDir.resolve("resources.ap_").toAbsolutePath() + "\n");
    }

    /**
     * Gives rank 0 to material- and rank 1 to appcompat-, except appcompat-resources, which shares
     * rank 2 with all others; so appcompat-resources-x sorts after appcompat-x.
     */
    private static int rank(Path lib) {
        String n = lib.getFileName().toString();
        return n.startsWith("material-") ? 0 : n.startsWith("appcompat-") && !n.startsWith("appcompat-resources") ? 1 : 2;
    }
}
