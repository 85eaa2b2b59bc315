// Build step for the Maven build, run as a single-file program: Maven puts no AAR on a class path
// and has no Android resource tools, so this unpacks AARs and drives Debian's aapt.
//   unpack <aarDir> <classesOut> <unpackDir>: unzips each AAR, merges its classes.jar and libs/*.jar
//     into classesOut, fixes its res/ for aapt1 and lists res dirs and packages in unpackDir.
//   aapt <manifest> <resDir> <unpackDir> <rOut> <apkOut> <testConfigOut>: makes R for the app and
//     every library package, the resource apk, and Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The two modes pass data only through files: unpack writes resdirs.txt and packages.txt into
 * unpackDir and aapt reads them back, so unpack must run first with the same unpackDir.
 */
public class Android {
    public static void main(String[] args) throws Exception {
        // Any first argument other than unpack selects the aapt mode, which then reads its own
        // arguments from index 1 onward.
        if (args[0].equals("unpack")) unpack(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        else aapt(args);
    }

    static void unpack(Path aars, Path classes, Path out) throws Exception {
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        List<Path> files;
        // Sorting keeps the AAR order stable, so the output lists keep their order between runs,
        // and when two AARs hold the same class the later AAR's copy is the one left in
        // classesOut.
        try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : files) {
            // Each AAR gets its own folder named after the file without .aar, e.g. core.aar
            // unpacks to unpackDir/core.
            Path dir = out.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(Files.newInputStream(aar), dir, null);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // All jars merge into one tree. With the META-INF/ prefix, entries like
            // META-INF/MANIFEST.MF are dropped, while META-INF/services/ files and .kotlin_module
            // files are kept.
            for (Path jar : jars) unzip(Files.newInputStream(jar), classes, "META-INF/");
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            Path res = dir.resolve("res");
            // An AAR is listed only if its manifest has a package attribute and its res folder
            // holds at least one regular file, so resdirs.txt and packages.txt stay in step line
            // by line; other AARs contribute classes only.
            if (m.find() && Files.isDirectory(res) && hasFiles(res)) {
                fixRes(res);
                resDirs.add(res.toString());
                packages.add(m.group(1));
            }
        }
        Files.write(out.resolve("resdirs.txt"), resDirs);
        Files.write(out.resolve("packages.txt"), packages);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (skipPrefix != null && name.startsWith(skipPrefix) && !name.startsWith("META-INF/services/")
                        && !name.endsWith(".kotlin_module")) continue;
                Path target = dir.resolve(name).normalize();
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                // Files.copy reads just the current zip entry and leaves the stream open for the
                // next getNextEntry call; a later entry with the same path overwrites the earlier
                // file.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt1 knows neither aapt2's id shorthand nor android:lStar (API 31). */
    static void fixRes(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
        for (Path p : xmls) {
            String t = Files.readString(p);
            // For example <id name="x"/> becomes <item type="id" name="x"/>, and each lStar attr
            // declaration, style item and inline attribute is removed together with its leading
            // whitespace.
            String f = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("\\s*<item name=\"android:lStar\">[^<]*</item>", "")
                    .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            if (!f.equals(t)) Files.writeString(p, f);
        }
    }

    static void aapt(String[] a) throws Exception {
        Path unpacked = Path.of(a[3]), rOut = Path.of(a[4]), apk = Path.of(a[5]), testConfig = Path.of(a[6]);
        Files.createDirectories(rOut);
        Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", a[1], "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", a[2]));
        // The app's resource folder is the first -S, followed by each library folder in
        // resdirs.txt order.
        for (String res : Files.readAllLines(unpacked.resolve("resdirs.txt"))) { cmd.add("-S"); cmd.add(res); }
        // Package lines are joined with colons, e.g. a.b and c.d give a.b:c.d, so aapt also writes
        // an R class for each library package.
        cmd.addAll(List.of("--extra-packages", String.join(":", Files.readAllLines(unpacked.resolve("packages.txt"))),
                "-J", rOut.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output in the build log; a nonzero exit stops here before the
        // test config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.createDirectories(testConfig.getParent());
        Files.writeString(testConfig, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + Path.of(a[1]).toAbsolutePath() + "\n"
                + "android_custom_package=com.lorsaza.app\n");
    }
}
