/*
 * Runs the Android build steps from the command line in two stages that share one directory
 * layout. The unpack stage pulls classes and res/ out of the listed AARs and rewrites their XML
 * for aapt v1. It also writes each library's manifest package to packages.txt and keeps a stamp
 * file so an unchanged list is skipped. The resources stage runs aapt over the app and the
 * unpacked libraries, building framework-extra.apk first if it is missing. It then swaps the anim
 * and attr type ids in R.java and in the packaged binary resources, and writes an R class for each
 * library.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android steps of the Maven build, JDK only (run as {@code java AndroidBuild.java MODE ...}).
 *
 * <ul>
 *   <li>{@code unpack LIST CLASSES [RES_ROOT]}: every AAR listed in LIST gives its classes to CLASSES and its
 *       res/ to RES_ROOT, rewritten where Debian's aapt v1 cannot read it.</li>
 *   <li>{@code resources APP_TARGET LIBS_TARGET SRC_MAIN ANDROID_ALL_JAR FRAMEWORK_RES}: aapt compiles the app's
 *       res/ with the AARs' into resources.ap_ and R.java, the libraries get R classes that extend the app's,
 *       and Robolectric's test_config.properties points at the result.</li>
 * </ul>
 */
public class AndroidBuild {
    /**
     * aapt writes R.java under this package, the generated library R classes extend its nested
     * classes, and resources skips it when reading packages.txt.
     */
    static final String APP_PACKAGE = "com.oblavel.bitbak2024";

    public static void main(String[] args) throws Exception {
        // Any first argument other than "unpack" runs resources, which reads five more arguments;
        // too few arguments throw ArrayIndexOutOfBoundsException.
        if (args[0].equals("unpack")) unpack(Paths.get(args[1]), Paths.get(args[2]), args.length > 3 ? Paths.get(args[3]) : null);
        else resources(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]), args[4], args[5]);
    }

    // ---------------------------------------------------------------- unpack

    /** Unpacks the AARs of LIST: classes into CLASSES, res/ into RES_ROOT (when given). */
    static void unpack(Path listFile, Path classes, Path resRoot) throws IOException {
        // The stamp holds the exact trimmed list from the last completed run; an identical list
        // skips everything, including the res/ rewrite.
        String list = Files.readString(listFile).trim();
        Path stamp = classes.resolve(".aar-stamp");
        if (Files.exists(stamp) && Files.readString(stamp).equals(list)) return;
        if (resRoot != null) {
            // Cleared first so that res/ of AARs dropped from the list does not linger.
            deleteTree(resRoot);
            Files.createDirectories(resRoot);
        }
        StringBuilder packages = new StringBuilder();
        // The list is split on the platform path separator; an empty list unpacks nothing but
        // still writes an empty packages.txt and the stamp.
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            // Example: a path ending in foo-1.2.aar gives the folder foo-1.2 under RES_ROOT.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot == null ? null : resRoot.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ all land in the one CLASSES tree.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { extractJar(in, classes); }
                    } else if (n.startsWith("res/") && resRoot != null) {
                        // substring(4) drops the "res/" prefix, so res/values/values.xml lands at
                        // values/values.xml in this AAR's folder.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Only the first package="..." in the manifest text is taken; a manifest
                        // without one adds no line.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.append(m.group(1)).append('\n');
                    }
                }
            }
            // Patched once per AAR, so macros resolve only against that library's own files.
            if (res != null && Files.isDirectory(res)) fixResources(res);
        }
        if (resRoot != null) Files.writeString(resRoot.resolve("packages.txt"), packages);
        // Created in case no AAR supplied a jar, so that the stamp can be written.
        Files.createDirectories(classes);
        // Written last, so a run that throws part way is repeated in full next time.
        Files.writeString(stamp, list);
    }

    static void extractJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files and module-info.class are skipped; every other entry is copied, and
            // a later jar overwrites an earlier one at the same path.
            if (e.isDirectory() || n.matches("META-INF/.*\\.(SF|RSA|DSA)") || n.endsWith("module-info.class")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Copies from the stream's current entry until that entry ends.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites what aapt v1 rejects in today's AAR resources. */
    static void fixResources(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmls) {
            // All macro definitions are gathered before any file is rewritten, because the second
            // pass strips them from values files; a later definition of a name overwrites an
            // earlier one.
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path p : xmls) {
            String s = Files.readString(p), o = s;
            // Folders such as values or values-v21 count as values folders.
            boolean values = p.getParent().getFileName().toString().startsWith("values");
            if (values) {
                s = macro.matcher(s).replaceAll("");
                // Example: <id name="a"/> becomes <item type="id" name="a"/>.
                s = s.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
                // Example: <attr name="android:foo" format="color"/> loses its format attribute;
                // attributes outside the android namespace keep theirs.
                s = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(s)
                        .replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                // Example: <dimen name="w">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="w">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">\\s*([-0-9.]+%)\\s*</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Outside values folders, "@id/ becomes "@+id/, which lets aapt create an id that
                // a layout uses before any values file declares it.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // Up to five rounds, so macros that refer to other macros resolve five levels deep; an
            // unknown name keeps its reference, and the loop then ends only at the limit.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                s = macroRef.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            // Unchanged files are not rewritten, so their timestamps stay as extracted.
            if (!s.equals(o)) Files.writeString(p, s);
        }
    }

    // ---------------------------------------------------------------- resources

    static void resources(Path target, Path libs, Path main, String androidAll, String frameworkRes) throws Exception {
        Path apk = target.resolve("resources.ap_");
        Path gen = target.resolve("generated-sources/r");
        Path manifest = main.resolve("AndroidManifest.xml");
        Path res = main.resolve("res");
        long newest = Math.max(newest(res), Math.max(Files.getLastModifiedTime(manifest).toMillis(),
                Files.getLastModifiedTime(libs.resolve("aar-res/packages.txt")).toMillis()));
        // The APK must be strictly newer than all inputs, and a deleted generated-sources/r also
        // forces a rebuild.
        boolean upToDate = Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest && Files.isDirectory(gen);
        if (!upToDate) {
            Path extra = frameworkExtra(target.resolve("framework-extra"), androidAll, frameworkRes);
            deleteTree(gen);
            Files.createDirectories(gen);
            // -m with -J writes R.java into package folders under gen; the two -I options add the
            // framework APK and the extra framework package as includes.
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", manifest.toString(), "-I", frameworkRes, "-I", extra.toString(), "-S", res.toString()));
            try (Stream<Path> s = Files.list(libs.resolve("aar-res"))) {
                // The app's res/ stays first, then each library folder in sorted order, so the
                // command is the same from run to run.
                for (Path p : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) { cmd.add("-S"); cmd.add(p.toString()); }
            }
            cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
            run(cmd, true);
            Path rJava = gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
            String r = Files.readString(rJava);
            // Reads the type byte of the first id in class anim; example: 0x7f0c0000 gives "0c",
            // so animType is 12, while a first id of 0x7f01... means no swap.
            Matcher anim = Pattern.compile("class anim \\{\\s*public static final int \\w+=0x7f([0-9a-f]{2})").matcher(r);
            if (anim.find() && !anim.group(1).equals("01")) {
                int animType = Integer.parseInt(anim.group(1), 16);
                r = swapTypesInJava(r, animType);
                // R.java and the APK are swapped with the same animType, so the ids in code match
                // the binary tables.
                swapTypesInApk(apk, animType);
            }
            // Library code reads its own R: each library R class extends the app's nested classes.
            r = r.replace("public static final class ", "public static class ");
            Files.writeString(rJava, r);
            List<String> types = new ArrayList<>();
            // The outer R is declared public final class, so only the nested resource classes are
            // collected.
            Matcher t = Pattern.compile("public static class (\\w+) \\{").matcher(r);
            while (t.find()) types.add(t.group(1));
            // TreeSet drops duplicate packages and gives a stable order.
            for (String pkg : new TreeSet<>(Files.readAllLines(libs.resolve("aar-res/packages.txt")))) {
                // A library whose unpacked classes already hold its own R.class keeps that class
                // and gets no generated one.
                if (pkg.isBlank() || pkg.equals(APP_PACKAGE) || Files.exists(libs.resolve("classes/" + pkg.replace('.', '/') + "/R.class"))) continue;
                StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
                // Example: package p gets "public static final class string extends" the app's
                // R.string, so p.R.string.x reaches the app's field by inheritance.
                for (String type : types) sb.append("  public static final class ").append(type).append(" extends ").append(APP_PACKAGE).append(".R.").append(type).append(" {}\n");
                Path out = gen.resolve(pkg.replace('.', '/') + "/R.java");
                Files.createDirectories(out.getParent());
                Files.writeString(out, sb.append("}\n"));
            }
        }
        // Written on every run, up to date or not, with absolute paths.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\nandroid_resource_apk="
                + apk.toAbsolutePath() + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * API 30+ framework resources (android:lStar, @android:color/system_*) that the API-29 framework-res.apk lacks,
     * with their real ids from android-all's android.R and dummy values, as a second framework package.
     */
    static Path frameworkExtra(Path dir, String androidAll, String frameworkRes) throws Exception {
        Path apk = dir.resolve("framework-extra.apk");
        // Built only once; deleting framework-extra makes the next run build it again.
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        // check is false, so the dump output is parsed even after a non-zero exit; each spec line
        // gives a key such as attr/name that the framework APK already has.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+/\\S+?):").matcher(run(List.of("aapt", "dump", "resources", frameworkRes), false));
        while (m.find()) known.add(m.group(1));
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // These are the framework package's type ids for attr and color; a field whose id has
        // another type byte is skipped, while an id 0x0106xxxx has type byte 0x06 and counts as
        // color.
        Map<String, Integer> typeIds = Map.of("attr", 1, "color", 6);
        // With the platform loader as parent, classes resolve only from the JDK and the
        // android-all jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            for (Map.Entry<String, Integer> type : new TreeMap<>(typeIds).entrySet()) {
                // The class is loaded without being initialized; each public static field supplies
                // a name and its int id.
                for (java.lang.reflect.Field f : Class.forName("android.R$" + type.getKey(), false, loader).getFields()) {
                    int id = f.getInt(null);
                    if (known.contains(type.getKey() + "/" + f.getName()) || ((id >> 16) & 0xff) != type.getValue()) continue;
                    // lStar gets the float format, and every other attribute accepts the whole
                    // listed union of formats.
                    if (type.getKey().equals("attr")) values.append("<attr name=\"").append(f.getName()).append("\" format=\"")
                            .append(f.getName().equals("lStar") ? "float" : "reference|string|integer|boolean|color|float|dimension|fraction").append("\"/>\n");
                    else values.append("<color name=\"").append(f.getName()).append("\">#ff000000</color>\n");
                    // public.xml pins each resource to its id as eight hex digits.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type.getKey(), f.getName(), id));
                }
            }
        }
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
        // With the package name android, these resources are referenced as android:name.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x builds a non-application package, so the pinned ids with package byte 0x01 hold; a
        // failed build throws.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", apk.toString()), true);
        return apk;
    }

    // ---------------------------------------------------------------- anim <-> attr type ids

    /*
     * aapt v1 insists that type 0x01 is attr, but the app's anim ids are 0x7f01xxxx: anim is compiled at a free type
     * id and then swapped with attr in R.java, resources.arsc and every compiled XML.
     */
    static String swapTypesInJava(String r, int animType) {
        // Example: animType 12 gives "0c"; 0x7f0c0003 becomes 0x7f010003 and 0x7f010003 becomes
        // 0x7f0c0003, in a single pass, so nothing is swapped back.
        String other = String.format("%02x", animType);
        return Pattern.compile("0x7f(01|" + other + ")([0-9a-f]{4})").matcher(r)
                .replaceAll(x -> "0x7f" + (x.group(1).equals("01") ? other : "01") + x.group(2));
    }

    /**
     * Does the same swap on one 32-bit word: with animType 12, 0x7f010005 becomes 0x7f0c0005 and
     * back, and a word whose top 16 bits are neither is returned as is.
     */
    static int swapId(int w, int animType) {
        int hi = w >>> 16;
        if (hi == 0x7f01) return (0x7f00 | animType) << 16 | (w & 0xffff);
        if (hi == (0x7f00 | animType)) return 0x7f01 << 16 | (w & 0xffff);
        return w;
    }

    static void swapTypesInApk(Path apk, int animType) throws IOException {
        // Entries are written to a sibling temp file, which is moved over the APK only after every
        // entry is copied.
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                // resources.arsc and binary XML are little-endian; a binary XML starts with chunk
                // type 0x0003, so its first bytes are 3 and 0, which text XML never has.
                if (e.getName().equals("resources.arsc")) swapInTable(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), animType);
                else if (e.getName().endsWith(".xml") && data.length > 8 && data[0] == 3 && data[1] == 0) swapInXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), animType);
                ZipEntry o = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC before a STORED entry, so stored entries
                // keep that method; other entries are deflated by default.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static void swapWords(ByteBuffer b, int from, int to, int animType) {
        // Patches whole words from 'from' up to 'to'; a tail shorter than four bytes is left
        // alone.
        for (int i = from; i + 4 <= to; i += 4) b.putInt(i, swapId(b.getInt(i), animType));
    }

    static void swapInXml(ByteBuffer b, int animType) {
        // Chunks start after the file header, whose size is at offset 2, and the total size at
        // offset 4 bounds the walk.
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // Chunk type 0x0001 is a string pool and is skipped, so string data is never altered;
            // every word of the other chunk bodies, such as attribute values, goes through swapId.
            if (type != 0x0001) swapWords(b, pos + header, pos + size, animType);
            pos += size;
        }
    }

    static void swapInTable(ByteBuffer b, int animType) {
        // Walks the top-level chunks after the table header; the global string pool among them is
        // left unpatched.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // Only the package chunk with id 0x7f, the app's own, is patched.
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) {
                // The type-strings offset follows the 4-byte package id and the 256-byte name
                // field, and is counted from the chunk start.
                int typeStrings = pos + b.getInt(pos + 8 + 4 + 256);
                // The string offset array starts right after the string pool's header.
                int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
                // Type id n is named by string n-1, so swapping entries 0 and animType-1 swaps the
                // type names; with animType 12 that is entries 0 and 11.
                int first = b.getInt(offsets), other = b.getInt(offsets + 4 * (animType - 1));
                b.putInt(offsets, other);
                b.putInt(offsets + 4 * (animType - 1), first);
                int child = pos + header;
                while (child < pos + size) {
                    int ct = b.getShort(child) & 0xffff, ch = b.getShort(child + 2) & 0xffff, cs = b.getInt(child + 4);
                    // Type chunks (0x0201) and type spec chunks (0x0202) hold their type id in the
                    // byte at offset 8, and ids 1 and animType trade places.
                    if (ct == 0x0201 || ct == 0x0202) {
                        int id = b.get(child + 8) & 0xff;
                        if (id == 1) b.put(child + 8, (byte) animType);
                        else if (id == animType) b.put(child + 8, (byte) 1);
                        // Only type chunks hold entry values with references; the flags in the
                        // spec chunk are left untouched.
                        if (ct == 0x0201) swapWords(b, child + ch, child + cs, animType);
                    }
                    child += cs;
                }
            }
            pos += size;
        }
    }

    // ---------------------------------------------------------------- helpers

    static String run(List<String> cmd, boolean check) throws Exception {
        // stderr is merged into stdout, so one read drains both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // With check false, a failure only shows in the returned output.
        if (p.waitFor() != 0 && check) {
            System.err.println(out);
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
        return out;
    }

    static long newest(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Includes dir itself in the maximum; a missing dir throws.
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every child before its parent, so each folder is empty when it is
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
