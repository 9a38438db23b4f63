/*
 * Runs the resource and class preparation for a build whose project and build directories land in
 * the static base and target fields, which main must set before any helper runs. Sources are
 * mirrored for kotlinc, then every main and test AAR is unpacked onto a class directory; each main
 * AAR also yields its package, its R.txt lines and a rewritten res/ tree. Those trees feed a stub
 * framework APK, then a single aapt link of app and AAR resources. The symbol table from that link
 * finally supplies the ids for each distinct AAR package's R class.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step that stands in for the Android Gradle plugin: unpacks the AARs' classes onto the
 * class path, rewrites their res/ so that Debian's aapt v1 takes it, links all resources with
 * aapt into R and a resource APK for Robolectric, and writes each AAR package's R class.
 *
 * Arguments: project dir, build dir, framework-res.apk, android-all jar.
 */
public class AndroidPrepare {
    /**
     * Project directory and build directory, assigned only at the start of main and read by nearly
     * every helper.
     */
    private static Path base;
    private static Path target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]);
        target = Path.of(args[1]);
        Path frameworkRes = Path.of(args[2]);
        Path androidAll = Path.of(args[3]);

        mirrorSources();
        List<Aar> aars = new ArrayList<>();
        // list returns the AARs sorted by path, so the order of the later -S arguments is the same
        // on every run.
        for (Path aar : list(target.resolve("aars/main"))) {
            aars.add(unpack(aar, target.resolve("classes"), true));
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Test AARs contribute only classes, so their result is dropped.
            unpack(aar, target.resolve("test-classes"), false);
        }
        Path stub = frameworkStub(aars, frameworkRes, androidAll);
        Path rDir = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-txt");
        // Clearing the directory first means no R source from an earlier run survives.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Files.createDirectories(symbols);
        // --non-constant-id keeps aapt from writing the ids as compile-time constants;
        // --auto-add-overlay lets the extra -S trees add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Aar aar : aars) {
            if (aar.res != null) {
                cmd.add("-S");
                cmd.add(aar.res.toString());
            }
        }
        cmd.addAll(List.of("-I", frameworkRes.toString(), "-I", stub.toString(), "-J", rDir.toString(),
                "--output-text-symbols", symbols.toString(), "-F", target.resolve("resources.ap_").toString()));
        // The stub links against ids beyond framework-res's tables, so quiet mode hides the
        // warnings this produces.
        run(cmd, true);
        Map<String, String> merged = readSymbols(symbols.resolve("R.txt"));
        Set<String> done = new LinkedHashSet<>();
        for (Aar aar : aars) {
            // done.add returns false for a package already written, so when two AARs share a
            // package only the first one's R.txt is used.
            if (aar.rTxt != null && aar.pkg != null && done.add(aar.pkg)) {
                writeR(aar.pkg, aar.rTxt, merged, rDir);
            }
        }
    }

    /** Copies the sources, and the stand-ins in stubs/, into the directory kotlinc reads. */
    private static void mirrorSources() throws IOException {
        Path out = target.resolve("kotlin-src");
        deleteTree(out);
        mirror(base.resolve("src/main/java"), out);
        mirror(base.resolve("stubs"), out);
    }

    /**
     * A missing source directory is skipped. Files.copy without REPLACE_EXISTING fails if stubs/
     * holds a path that src/main/java also holds; the output tree is deleted beforehand, so only
     * such clashes can trigger this.
     */
    private static void mirror(Path src, Path out) throws IOException {
        if (!Files.isDirectory(src)) {
            return;
        }
        try (Stream<Path> files = Files.walk(src)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(file);
                Path dest = out.resolve(rel.toString());
                Files.createDirectories(dest.getParent());
                Files.copy(file, dest);
            }
        }
    }

    /**
     * pkg is null when the manifest has no package attribute, and rTxt is null when R.txt is
     * missing or blank. res is set only for a main AAR that has res/ files. A null pkg or rTxt
     * makes main skip writeR.
     */
    static final class Aar {
        String pkg;
        Path res;
        List<String> rTxt;
    }

    private static Aar unpack(Path aarFile, Path classes, boolean withResources) throws IOException {
        Aar aar = new Aar();
        // For example, core-1.0.aar gives core-1.0, so its resources go to aar-res/core-1.0/res
        // under the build directory.
        String name = aarFile.getFileName().toString().replaceFirst("\\.aar$", "");
        Path resOut = target.resolve("aar-res").resolve(name).resolve("res");
        if (withResources) {
            deleteTree(resOut.getParent());
        }
        // The TreeMap keeps resource paths sorted, so macros are collected and files written in a
        // fixed order.
        Map<String, byte[]> resFiles = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aarFile))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(zip.readAllBytes(), classes);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    aar.pkg = m.find() ? m.group(1) : null;
                } else if (n.equals("R.txt")) {
                    String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    aar.rTxt = text.isBlank() ? null : text.lines().toList();
                } else if (withResources && n.startsWith("res/") && !e.isDirectory()) {
                    // substring(4) strips the leading "res/", leaving paths such as
                    // values/values.xml.
                    resFiles.put(n.substring(4), zip.readAllBytes());
                }
            }
        }
        // If nothing was written, res stays null, and the AAR gets no -S argument and no scan in
        // frameworkStub.
        if (withResources && !resFiles.isEmpty()) {
            writeResources(resFiles, resOut);
            aar.res = resOut;
        }
        return aar;
    }

    private static void unzipJar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // endsWith also catches versioned module-info entries under META-INF/versions.
                if (e.isDirectory() || n.endsWith("module-info.class")) {
                    continue;
                }
                boolean meta = n.startsWith("META-INF/");
                // Of META-INF, only .kotlin_module files and service registrations are kept.
                if (meta && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/")) {
                    continue;
                }
                Path dest = out.resolve(n);
                Files.createDirectories(dest.getParent());
                byte[] data = zip.readAllBytes();
                // Service files from several jars are merged. The new text, trimmed, is appended
                // after a newline unless the existing file already contains it.
                if (n.startsWith("META-INF/services/") && Files.exists(dest)) {
                    String old = Files.readString(dest);
                    if (!old.contains(new String(data, StandardCharsets.UTF_8).trim())) {
                        Files.write(dest, ("\n" + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    }
                } else {
                    Files.write(dest, data);
                }
            }
        }
    }

    /** Writes an AAR's res/ with the rewrites that aapt v1 needs. */
    private static void writeResources(Map<String, byte[]> files, Path out) throws IOException {
        // Macros are gathered from every values* file before any file is rewritten, so a macro
        // defined in one file resolves in another. A repeated name keeps its last value.
        Map<String, String> macros = new LinkedHashMap<>();
        // The leading \s* lets the later replaceAll remove a definition's indentation together
        // with it.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (f.getKey().startsWith("values")) {
                Matcher m = macro.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
                while (m.find()) {
                    macros.put(m.group(1), m.group(2));
                }
            }
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String path = f.getKey();
            Path dest = out.resolve(path);
            Files.createDirectories(dest.getParent());
            if (!path.endsWith(".xml")) {
                Files.write(dest, f.getValue());
                continue;
            }
            String text = new String(f.getValue(), StandardCharsets.UTF_8);
            text = macro.matcher(text).replaceAll("");
            // A reference is replaced only when a quote or '<' follows it. For example, the macro
            // "a" changes "@macro/a\"" but leaves "@macro/ab\"" alone.
            for (Map.Entry<String, String> m : macros.entrySet()) {
                text = text.replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"")
                        .replace("@macro/" + m.getKey() + "<", m.getValue() + "<");
            }
            if (path.startsWith("values")) {
                // For example, <dimen name="x">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="x">50%</item>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                text = fixStyleables(text);
            } else {
                // Outside values files, every @id/ reference becomes @+id/, so aapt creates the id
                // instead of requiring a declaration.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(dest, text);
        }
    }

    /** Drops format= on android: attrs and repeated attrs inside each declare-styleable. */
    private static String fixStyleables(String text) {
        // Each block is matched lazily up to its own closing tag. The seen set is per block, so an
        // attr repeated in another block is kept. Using quoteReplacement makes any $ or \ in the
        // XML copy literally.
        Matcher block = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(text);
        StringBuilder result = new StringBuilder();
        while (block.find()) {
            String styleable = block.group();
            Set<String> seen = new TreeSet<>();
            Matcher attr = Pattern.compile("(?s)\\s*<attr\\b([^>]*?)(/>|>.*?</attr>)").matcher(styleable);
            StringBuilder rewritten = new StringBuilder();
            while (attr.find()) {
                Matcher nameMatcher = Pattern.compile("name=\"([^\"]+)\"").matcher(attr.group(1));
                String name = nameMatcher.find() ? nameMatcher.group(1) : "";
                String replacement;
                // An attr without a name gets the name "", so the second nameless attr in a block
                // is dropped.
                if (!seen.add(name)) {
                    replacement = "";
                } else if (name.startsWith("android:")) {
                    // For example, <attr name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>.
                    replacement = attr.group().replaceAll("\\s*format=\"[^\"]*\"", "");
                } else {
                    replacement = attr.group();
                }
                attr.appendReplacement(rewritten, Matcher.quoteReplacement(replacement));
            }
            attr.appendTail(rewritten);
            block.appendReplacement(result, Matcher.quoteReplacement(rewritten.toString()));
        }
        block.appendTail(result);
        return result.toString();
    }

    /**
     * Builds a small "android" package with the framework attrs and colours that the resources use
     * but the API 29 framework-res lacks, at their real ids (from android-all's android.R).
     */
    private static Path frameworkStub(List<Aar> aars, Path frameworkRes, Path androidAll) throws Exception {
        Set<String> known = new TreeSet<>();
        // Each "spec resource" line of aapt's dump marks a type/name that framework-res already
        // defines, such as attr/textColor.
        Matcher spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\w+)").matcher(output(List.of("aapt", "dump", "resources", frameworkRes.toString())));
        while (spec.find()) {
            known.add(spec.group(1) + "/" + spec.group(2));
        }
        Set<String> wanted = new TreeSet<>();
        // The first alternative turns any android:NAME (attribute names and name="android:..."
        // values) into attr/NAME. The other two alternatives take typed references and
        // ?android:attr references.
        Pattern ref = Pattern.compile("android:(\\w+)|@android:(color|attr|dimen|style|drawable)/(\\w+)|\\?android:attr/(\\w+)");
        List<Path> roots = new ArrayList<>();
        roots.add(base.resolve("src/main/res"));
        for (Aar aar : aars) {
            if (aar.res != null) {
                roots.add(aar.res);
            }
        }
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                    Matcher m = ref.matcher(Files.readString(f));
                    while (m.find()) {
                        String key = m.group(1) != null ? "attr/" + m.group(1)
                                : m.group(2) != null ? m.group(2) + "/" + m.group(3) : "attr/" + m.group(4);
                        if (!known.contains(key)) {
                            wanted.add(key);
                        }
                    }
                }
            }
        }
        Path dir = target.resolve("android-stub");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder values = new StringBuilder("<resources>\n");
        // The null parent means android.R is resolved from android-all alone.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String key : wanted) {
                String type = key.substring(0, key.indexOf('/'));
                String name = key.substring(key.indexOf('/') + 1);
                Integer id = rId(loader, type, name);
                if (id == null) {
                    continue;
                }
                switch (type) {
                    // The attr accepts every format, so any use links. Colours and dimens get
                    // placeholder values. For other types such as style or drawable, continue
                    // skips to the next key, so they get no public entry.
                    case "attr" -> values.append("  <attr name=\"").append(name).append("\" format=\"reference|color|float|dimension|integer|boolean|string|enum|flags\"/>\n");
                    case "color" -> values.append("  <color name=\"").append(name).append("\">#ff000000</color>\n");
                    case "dimen" -> values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n");
                    default -> {
                        continue;
                    }
                }
                // The public tag pins the stub resource to android.R's id; for example, 16843009
                // is written as 0x1010101.
                values.append("  <public type=\"").append(type).append("\" name=\"").append(name)
                        .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
            }
        }
        values.append("</resources>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), values.toString());
        Path apk = dir.resolve("android-stub.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    private static Integer rId(ClassLoader loader, String type, String name) {
        try {
            Field f = Class.forName("android.R$" + type, false, loader).getField(name);
            // Returns null for a non-static field or when the class or field cannot be found or
            // linked.
            return Modifier.isStatic(f.getModifiers()) ? f.getInt(null) : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * The limit of 4 keeps a styleable array such as "int[] styleable Foo { 0x1, 0x2 }" whole in
     * p[3]. Keys are "type name", and shorter lines are ignored.
     */
    private static Map<String, String> readSymbols(Path file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) {
                map.put(p[1] + " " + p[2], p[3]);
            }
        }
        return map;
    }

    /** Writes an AAR package's R from its R.txt names with the merged ids, as AGP does. */
    private static void writeR(String pkg, List<String> rTxt, Map<String, String> merged, Path rDir) throws IOException {
        // Nested classes come out sorted by resource type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) {
                continue;
            }
            String value = merged.get(p[1] + " " + p[2]);
            if (value == null) {
                continue;
            }
            // An "int[]" line's "{ ... }" becomes "new int[] { ... }". Names missing from the
            // merged table are left out of the R class.
            String javaValue = p[0].equals("int[]") ? "new int[] " + value : value;
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(javaValue).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            java.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        }
        java.append("}\n");
        // For example, package com.example.lib is written to com/example/lib/R.java under rDir.
        Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.toString());
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Only .aar files are listed, sorted by path, and a missing directory gives an empty
            // list.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order visits children before their parent directories, so each directory
                // is empty when it is deleted.
                for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    private static String output(List<String> cmd) throws IOException, InterruptedException {
        // Standard error is merged into standard output, which is drained fully before waitFor,
        // and the exit code is ignored.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        p.waitFor();
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void run(List<String> cmd) throws IOException, InterruptedException {
        run(cmd, false);
    }

    /** Runs a command; quiet drops aapt's warnings about the stub's ids beyond API 29's tables. */
    private static void run(List<String> cmd, boolean quiet) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Only aapt's ResourceType warnings and its package-not-found warnings are
                // suppressed; every other line is printed.
                if (!quiet || !(line.contains("ResourceType W") || line.startsWith("warning: Package not found"))) {
                    System.out.println(line);
                }
            }
        }
        // A non-zero exit stops the build with the full command line in the message.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", cmd));
        }
    }
}
