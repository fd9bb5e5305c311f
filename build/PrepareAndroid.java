import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling (java's single-file launcher, with the compile class path):
 * unpacks the classes of every AAR onto the class paths, collects their resources and runs Debian's aapt,
 * which makes R for the app and for each library and the resource package Robolectric loads (target/app.ap_).
 */
public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path aarMain = target.resolve("aar/main"), aarAll = target.resolve("aar/all");
        Set<String> mainNames = names(aarMain);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(aarAll)) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path classesOut = target.resolve(mainNames.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
            Path res = target.resolve("aar/res/" + name + "/res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                Path stamp = target.resolve("aar/unpacked/" + name);
                if (!Files.exists(stamp)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, classesOut); }
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = res.resolve(n.substring(4));
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            if (n.startsWith("res/values") && n.endsWith(".xml")) {
                                // aapt (v1) takes <item type="id"> where AAPT2 also takes <id>.
                                bytes = new String(bytes, "UTF-8").replaceAll("<id name=", "<item type=\"id\" name=")
                                        .replaceAll("<id\\s+name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                        .getBytes("UTF-8");
                            }
                            Files.write(out, bytes);
                        }
                    }
                    Files.createDirectories(stamp.getParent());
                    Files.write(stamp, new byte[0]);
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (manifest != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8"));
                    if (m.find()) packages.add(m.group(1));
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res.toString());
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK));
        Path ext = target.resolve("aapt-android-ext/android-ext.apk");
        String out = aapt(cmd, ext, base, resDirs, packages, gen, target);
        Set<String> attrs = new TreeSet<>();
        Matcher m2 = Pattern.compile("(?:unable to find attribute|No resource identifier found for attribute) '?(?:android:)?([A-Za-z]+)'?").matcher(out);
        while (m2.find()) attrs.add(m2.group(1));
        if (!attrs.isEmpty()) {
            buildExtension(ext, attrs);
            out = aapt(cmd, ext, base, resDirs, packages, gen, target);
        }
        if (!out.isBlank() && out.contains("ERROR")) {
            System.err.println(out);
            System.exit(1);
        }
    }

    static String aapt(List<String> head, Path ext, Path base, List<String> resDirs, Set<String> packages, Path gen, Path target) throws Exception {
        List<String> cmd = new ArrayList<>(head);
        if (Files.exists(ext)) { cmd.add("-I"); cmd.add(ext.toString()); }
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("app.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        return run(cmd).lines().filter(l -> !l.contains("beyond type entryCount")).collect(Collectors.joining("\n"));
    }

    /** An "android" package holding framework attributes newer than Debian's API 29 framework-res, at their real ids. */
    static void buildExtension(Path apk, Set<String> attrs) throws Exception {
        Path dir = apk.getParent();
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        StringBuilder sb = new StringBuilder("<resources>\n");
        for (String a : attrs) {
            int id = Class.forName("android.R$attr").getField(a).getInt(null);
            sb.append("  <attr name=\"").append(a).append("\"/><public type=\"attr\" name=\"").append(a)
              .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), sb.append("</resources>\n"));
        String out = run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        if (out.contains("ERROR")) throw new IllegalStateException(out);
    }

    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        if (p.waitFor() != 0 && !out.contains("ERROR")) out += "\nERROR: aapt exited " + p.exitValue();
        return out;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }
}
