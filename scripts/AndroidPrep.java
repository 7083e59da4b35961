// Run by exec-maven-plugin as a JEP 330 single-file program:  java scripts/AndroidPrep.java <basedir> <builddir>
// 1. explodes each AAR copied to target/aar-files (main) / target/aar-files-test (test only):
//      classes.jar (+ libs/*.jar) -> target/classes or target/test-classes,
//      res/, AndroidManifest.xml, R.txt -> target/aar/<group.artifact>/
// 2. runs Debian's aapt (v1): R.java for the app and every library package -> target/generated-sources/aapt,
//    binary resources -> target/aapt/resources.ap_
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs once per build from main alone, with no shared state but the static frameworkAttrs set and
 * fixed paths under the base and build directories.
 */
public class AndroidPrep {
  /**
   * Used twice: as the -I include for aapt package, and as the file whose attributes
   * frameworkAttrs() dumps. main stops before touching any output if it is absent.
   */
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] a) throws Exception {
    // a[0] is the project directory holding src/main, and a[1] is the build directory that every
    // output path is resolved against.
    Path base = Paths.get(a[0]), build = Paths.get(a[1]);
    Path aarDir = build.resolve("aar");
    if (!Files.exists(Paths.get(FRAMEWORK)))
      throw new IllegalStateException(FRAMEWORK + " missing: apt-get install aapt android-framework-res");
    // Has to run before the AAR loop, because patchForAaptV1 reads this static set; if it were
    // left null, contains() would throw.
    frameworkAttrs = frameworkAttrs();
    // Clears earlier unpacked AARs so that res directories from AARs no longer in aar-files are
    // not passed to aapt again.
    deleteTree(aarDir);
    List<String> sArgs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
    List<String> pkgs = new ArrayList<>();
    for (Path aar : list(build.resolve("aar-files"))) {
      // For example, "foo-1.0.aar" becomes the directory name "foo-1.0".
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path out = aarDir.resolve(name);
      explode(aar, out, build.resolve("classes"));
      patchForAaptV1(out.resolve("res"));
      if (Files.isDirectory(out.resolve("res"))) sArgs.addAll(List.of("-S", out.resolve("res").toString()));
      Path rtxt = out.resolve("R.txt");
      // A package is only added for libraries with a non-empty R.txt, so aapt writes an R class
      // for each of them; manifestPackage throws if the manifest lacks a package attribute.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) pkgs.add(manifestPackage(out.resolve("AndroidManifest.xml")));
    }
    // Test AARs only feed test-classes: their resources go under aar-test, keep the .aar suffix in
    // the directory name, are not patched and never reach aapt.
    for (Path aar : list(build.resolve("aar-files-test"))) {
      explode(aar, build.resolve("aar-test").resolve(aar.getFileName().toString()), build.resolve("test-classes"));
    }
    Path rDir = build.resolve("generated-sources/aapt");
    // Removes R.java files left over from packages that are no longer listed.
    deleteTree(rDir);
    Files.createDirectories(rDir);
    Files.createDirectories(build.resolve("aapt"));
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "--min-sdk-version", "24", "--target-sdk-version", "35",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
    cmd.addAll(sArgs);
    cmd.addAll(List.of("-I", FRAMEWORK,
        "--extra-packages", String.join(":", pkgs),
        "-J", rDir.toString(),
        "-F", build.resolve("aapt/resources.ap_").toString()));
    // The arguments are joined with plain spaces and no quoting, so paths that contain spaces will
    // not split back the same way.
    Files.write(build.resolve("aapt/command.txt"), List.of(String.join(" ", cmd)));
    System.out.println("[aapt] " + (sArgs.size() / 2) + " res dirs, extra packages: " + pkgs);
    // inheritIO sends aapt's output straight to the build log.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
  }

  /**
   * A missing directory gives an empty list; sorting by path keeps the explode and -S order stable
   * from run to run.
   */
  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  static String manifestPackage(Path manifest) throws IOException {
    // DOTALL lets the manifest tag span several lines, and the lazy [^>]*? keeps the match inside
    // that first tag: for <manifest xmlns:android="..." package="a.b">, group 1 is "a.b".
    Matcher m = Pattern.compile("<manifest[^>]*?package\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
        .matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  /** AAR: res/**, AndroidManifest.xml, R.txt, assets/** -> out; classes.jar and libs/*.jar exploded into classesDir. */
  static void explode(Path aar, Path out, Path classesDir) throws IOException {
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
              String cn = c.getName();
              // Each jar carries its own MANIFEST.MF and possibly a module-info.class, and copies
              // of these would overwrite one another in the shared classesDir.
              if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.endsWith("module-info.class")) continue;
              // copy replaces existing files, so when two jars hold the same entry, the jar read
              // last wins.
              copy(in, classesDir.resolve(cn));
            }
          }
        } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
          // Any other AAR entry is skipped.
          try (InputStream in = z.getInputStream(e)) { copy(in, out.resolve(n)); }
        }
      }
    }
  }

  static Set<String> frameworkAttrs;

  /** names of the android:attr/* that Debian's framework-res.apk (API 29) defines */
  static Set<String> frameworkAttrs() throws Exception {
    // stderr is merged into the output so a failure message shows it, and the output is read in
    // full before waitFor so that a full pipe cannot stall aapt.
    Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException("aapt dump resources failed:\n" + out);
    Set<String> s = new HashSet<>();
    // For example, "android:attr/colorPrimary" adds colorPrimary; a repeated name is stored once.
    Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(out);
    while (m.find()) s.add(m.group(1));
    return s;
  }

  /** AGP-built AARs use XML that Debian's aapt v1 (Android 10) rejects: rewrite it in the unpacked copy. */
  static void patchForAaptV1(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) {
      // Only .xml files whose direct parent directory name starts with "values" are kept, so
      // values and values-v21 match but layout does not.
      xmls = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
          .collect(Collectors.toList());
    }
    for (Path x : xmls) {
      String t = Files.readString(x), o = t;
      // <id name="x"/>  ->  <item type="id" name="x"/>
      t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      // <attr name="android:lStar"/> (API 31+) is unknown to the API 29 framework-res.apk: declare a local
      // attr "android_lStar" instead, so R.styleable.X_android_lStar still exists for the library code
      Matcher m = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(t);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        // A self-closing <attr name="android:lStar"/> whose name is not in frameworkAttrs becomes
        // <attr name="android_lStar" format="..."/>; known names and non-self-closing tags are
        // left as they are.
        String rep = frameworkAttrs.contains(m.group(1)) ? m.group() : "<attr name=\"android_" + m.group(1) + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>";
        if (!rep.equals(m.group())) System.out.println("[aapt] " + x + ": android:" + m.group(1) + " -> android_" + m.group(1));
        // quoteReplacement makes any $ or \ in rep literal rather than a group reference.
        m.appendReplacement(sb, Matcher.quoteReplacement(rep));
      }
      m.appendTail(sb);
      t = sb.toString();
      // Writes back only the files that changed, so untouched files keep their timestamps.
      if (!t.equals(o)) Files.writeString(x, t);
    }
  }

  static void copy(InputStream in, Path to) throws IOException {
    // Creates any missing parent directories first, because zip entries such as
    // res/values/values.xml nest.
    Files.createDirectories(to.getParent());
    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse path order visits children before their parents, since Files.delete fails on a
      // directory that is not empty.
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
