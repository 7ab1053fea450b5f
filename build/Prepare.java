import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by the pom (maven-antrun-plugin) before javac: Maven puts no AAR on a class path, so this
 * jetifies the AARs built on the old support library, unpacks every AAR's classes into target/classes,
 * runs Debian's aapt over the app's and the libraries' res/ to make R (app and library packages) and the
 * resource package that Robolectric loads, writes BuildConfig and Robolectric's test_config.properties,
 * and packs the OCR language data asset from Debian's tesseract-ocr-pol.
 * Arguments: project directory, build directory, framework-res.apk.
 */
public class Prepare {
    static final List<String> JETIFY = List.of("ch.acra.", "com.afollestad.", "me.zhanghai.");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        String frameworkRes = args[2];
        Path aarDir = target.resolve("aar");
        Path unpacked = target.resolve("aar-unpacked");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
            ds.forEach(aars::add);
        }
        Collections.sort(aars);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = unpacked.resolve(name);
            Path stamp = out.resolve(".done");
            if (!Files.exists(stamp)) {
                deleteTree(out);
                Path source = aar;
                if (JETIFY.stream().anyMatch(name::startsWith)) {
                    source = target.resolve("aar-jetified").resolve(aar.getFileName());
                    Files.createDirectories(source.getParent());
                    jetify(aar, source);
                }
                unzip(source, out);
                fixValues(out.resolve("res"));
                Path jar = out.resolve("classes.jar");
                if (Files.exists(jar)) unzipClasses(jar, classes);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path j : ds) unzipClasses(j, classes);
                    }
                }
                Files.createFile(stamp);
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                try (var list = Files.list(res)) {
                    if (list.findAny().isPresent()) resDirs.add(res.toString());
                }
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        packages.remove("com.pl.kstelm.gramwlotka");

        Path main = base.resolve("src/main");
        Path assets = main.resolve("assets");
        Files.createDirectories(target.resolve("assets"));
        packOcrData(target.resolve("assets"));

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", main.resolve("res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("-A");
        cmd.add(target.resolve("assets").toString());
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        String manifest = Files.readString(main.resolve("AndroidManifest.xml"));
        String versionCode = attr(manifest, "versionCode", "1");
        String versionName = attr(manifest, "versionName", "1.0");
        Path buildConfig = gen.resolve("com/pl/kstelm/gramwlotka/BuildConfig.java");
        Files.createDirectories(buildConfig.getParent());
        Files.writeString(buildConfig, "package com.pl.kstelm.gramwlotka;\n\n"
                + "public final class BuildConfig {\n"
                + "  public static final boolean DEBUG = false;\n"
                + "  public static final String APPLICATION_ID = \"com.pl.kstelm.gramwlotka\";\n"
                + "  public static final String BUILD_TYPE = \"release\";\n"
                + "  public static final String FLAVOR = \"\";\n"
                + "  public static final int VERSION_CODE = " + versionCode + ";\n"
                + "  public static final String VERSION_NAME = \"" + versionName + "\";\n"
                + "}\n");

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", main.resolve("AndroidManifest.xml").toString());
        props.setProperty("android_merged_assets", target.resolve("assets").toString());
        props.setProperty("android_resource_apk", target.resolve("resources.ap_").toString());
        props.setProperty("android_custom_package", "com.pl.kstelm.gramwlotka");
        try (Writer w = Files.newBufferedWriter(config)) {
            props.store(w, null);
        }
    }

    static String attr(String manifest, String name, String def) {
        Matcher m = Pattern.compile("android:" + name + "=\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : def;
    }

    /** OcrInitAsyncTask installs tessdata/pol.traineddata from the asset pol.traineddata.zip. */
    static void packOcrData(Path assetsOut) throws IOException {
        Path data = Paths.get("/usr/share/tesseract-ocr/5/tessdata/pol.traineddata");
        if (!Files.exists(data)) data = Paths.get("/usr/share/tesseract-ocr/4.00/tessdata/pol.traineddata");
        Path zip = assetsOut.resolve("pol.traineddata.zip");
        if (!Files.exists(data) || Files.exists(zip)) return;
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("pol.traineddata"));
            Files.copy(data, zos);
            zos.closeEntry();
        }
    }

    /**
     * aapt 1 reads no {@code <id name=..>} tag, no format on an android: attribute, no attribute twice in one
     * declare-styleable, and no {@code @id/} reference to an id that a later layout line declares.
     */
    static void fixValues(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (var walk = Files.walk(res)) {
            for (Path f : (Iterable<Path>) walk.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(f);
                if (!f.getParent().getFileName().toString().startsWith("values")) {
                    String fixed = xml.replace("\"@id/", "\"@+id/");
                    if (!fixed.equals(xml)) Files.writeString(f, fixed);
                    continue;
                }
                String fixed = xml.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(fixed);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    Set<String> seen = new HashSet<>();
                    StringBuilder block = new StringBuilder();
                    Matcher a = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(m.group());
                    while (a.find()) a.appendReplacement(block, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
                    a.appendTail(block);
                    m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
                }
                m.appendTail(sb);
                if (!sb.toString().equals(xml)) Files.writeString(f, sb.toString());
            }
        }
    }

    static void jetify(Path from, Path to) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(from.toFile(), to.toFile())), true, false);
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                Path p = out.resolve(e.getName()).normalize();
                if (!p.startsWith(out)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.copy(zis, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unzipClasses(Path jar, Path out) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                Path p = out.resolve(n).normalize();
                if (!p.startsWith(out)) continue;
                if (n.startsWith("META-INF/services/") && Files.exists(p)) {
                    // Several libraries register providers of one service (ACRA's dialog and http
                    // plugins): the lists are merged, not overwritten.
                    Set<String> lines = new LinkedHashSet<>(Files.readAllLines(p));
                    lines.addAll(Arrays.asList(new String(zis.readAllBytes(), "UTF-8").split("\\R")));
                    lines.remove("");
                    Files.write(p, lines);
                    continue;
                }
                Files.createDirectories(p.getParent());
                Files.copy(zis, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            walk.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
