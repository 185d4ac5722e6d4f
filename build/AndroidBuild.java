/*
 * Prepares the Android inputs for compiling and for Robolectric in a fixed order: unpack each AAR
 * and copy its jars' classes into target/classes or target/test-classes, merge the main libraries'
 * manifests into the app's, run aapt on the merged manifest, then write the test properties and
 * the keystore. The names map is the shared state: index fills it from the app manifest and merge
 * grows it as copies are added. It is what lets merge find an element that is already present.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The Android part of the Maven build, run by exec-maven-plugin as `java AndroidBuild.java BASEDIR KEYSTORE`:
 * unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the class paths,
 * merges the library manifests into the app's, runs aapt for R and the resource APK, writes Robolectric's
 * test_config.properties and makes the stand-in server's keystore.
 */
public class AndroidBuild {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(base, "target");
        // Both aar directories must exist, since list() gives null for a missing one.
        Set<String> mainAars = new HashSet<>(Arrays.asList(new File(target, "aar/main").list()));
        List<File> libraries = new ArrayList<>();
        // Only AARs under aar/test are unpacked. One also named under aar/main is a main library:
        // its classes go to target/classes and its manifest and res are merged.
        for (String aar : new File(target, "aar/test").list()) {
            // E.g. lib-1.0.aar unpacks to aar/unpacked/lib-1.0.
            File dir = new File(target, "aar/unpacked/" + aar.replace(".aar", ""));
            unzip(new File(target, "aar/test/" + aar), dir);
            File classes = new File(target, mainAars.contains(aar) ? "classes" : "test-classes");
            // classes.jar plus every file in libs/; the filter below drops non-jar files and a
            // missing classes.jar. Since unzip replaces existing files, the last jar holding a
            // class wins.
            List<File> jars = new ArrayList<>(List.of(new File(dir, "classes.jar")));
            File[] libs = new File(dir, "libs").listFiles();
            if (libs != null) jars.addAll(Arrays.asList(libs));
            for (File jar : jars) {
                if (jar.getName().endsWith(".jar") && jar.exists()) unzip(jar, classes);
            }
            if (mainAars.contains(aar)) libraries.add(dir);
        }

        var builder = DocumentBuilderFactory.newInstance();
        builder.setNamespaceAware(true);
        Document app = builder.newDocumentBuilder().parse(new File(base, "src/main/AndroidManifest.xml"));
        Element root = app.getDocumentElement();
        String appPackage = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Map<String, Element> names = new HashMap<>();
        // Keys are tag plus android:name, e.g. service:com.x.Y, so a library element the app
        // already has is merged into it rather than added twice.
        index(root, names);
        List<String> resDirs = new ArrayList<>(List.of(new File(base, "src/main/res").getPath()));
        List<String> packages = new ArrayList<>();
        for (File library : libraries) {
            Document lib = builder.newDocumentBuilder().parse(new File(library, "AndroidManifest.xml"));
            File res = new File(library, "res");
            String[] resFiles = res.list();
            // A library's res and package count only when res has entries. The package goes to
            // --extra-packages so that aapt also writes an R class in that package.
            if (resFiles != null && resFiles.length > 0) {
                resDirs.add(res.getPath());
                packages.add(lib.getDocumentElement().getAttribute("package"));
            }
            // Only top-level uses-permission and permission elements and the children of
            // <application> are taken; other top-level elements and the library's <application>
            // attributes are dropped.
            for (Node node = lib.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeName().equals("uses-permission") || node.getNodeName().equals("permission")) {
                    merge(app, root, (Element) node, appPackage, names);
                } else if (node.getNodeName().equals("application")) {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element) merge(app, application, (Element) child, appPackage, names);
                    }
                }
            }
        }
        File manifest = new File(target, "AndroidManifest.xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(manifest));

        File generated = new File(target, "generated-sources/r");
        generated.mkdirs();
        File resourceApk = new File(target, "resources.ap_");
        // -f overwrites outputs, -m puts R.java in package directories under -J, and
        // --auto-add-overlay lets a resource present only in a library's -S directory be added.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.getPath(), "-I", FRAMEWORK));
        for (String dir : resDirs) aapt.addAll(List.of("-S", dir));
        aapt.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", generated.getPath(), "-F", resourceApk.getPath()));
        run(aapt);

        // Absolute paths keep the properties valid whatever directory the tests run from.
        File config = new File(target, "test-classes/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "android_merged_manifest=" + manifest.getAbsolutePath()
                + "\nandroid_resource_apk=" + resourceApk.getAbsolutePath()
                + "\nandroid_custom_package=" + appPackage + "\n");

        File keystore = new File(args[1]);
        // The keystore is made only when absent, so later builds reuse one certificate. keytool
        // comes from the JDK running this build, and the two DNS names in the subject alternative
        // names let the certificate match both hosts.
        if (!keystore.exists()) {
            run(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-alias", "stubs",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=push.example",
                    "-ext", "SAN=dns:push.example,dns:www.ligainsider.de"));
        }
    }

    /**
     * Adds a copy of a library manifest element with placeholders and tools: attributes resolved; an element
     * whose android:name is already there gets only the children it lacks (the meta-data of ComponentDiscoveryService).
     */
    static void merge(Document app, Element parent, Element element, String appPackage, Map<String, Element> names) {
        // ${applicationId} is replaced before the lookup because index only sees copies after
        // clean has replaced it.
        String name = element.getNodeName() + ":" + element.getAttributeNS(ANDROID, "name").replace("${applicationId}", appPackage);
        Element existing = names.get(name);
        // The lookup spans the whole manifest, not just parent. A match keeps its own attributes
        // and merges each child by the same rule, e.g. a service holding meta-data A gains only a
        // library's meta-data B.
        if (existing != null) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) merge(app, existing, (Element) child, appPackage, names);
            }
            return;
        }
        Element copy = (Element) app.importNode(element, true);
        clean(copy, appPackage);
        parent.appendChild(copy);
        index(copy, names);
    }

    static void index(Element element, Map<String, Element> names) {
        // Elements without android:name are never stored, so merge always copies them whole. A
        // later element with an equal key replaces the earlier entry.
        if (element.hasAttributeNS(ANDROID, "name")) names.put(element.getNodeName() + ":" + element.getAttributeNS(ANDROID, "name"), element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) index((Element) child, names);
        }
    }

    static void clean(Element element, String appPackage) {
        NamedNodeMap attributes = element.getAttributes();
        // Backwards, because removing an attribute shifts the indices of those after it.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Node attribute = attributes.item(i);
            if ("http://schemas.android.com/tools".equals(attribute.getNamespaceURI())) {
                element.removeAttributeNode((Attr) attribute);
            } else {
                // E.g. ${applicationId}.provider becomes <package>.provider.
                attribute.setNodeValue(attribute.getNodeValue().replace("${applicationId}", appPackage));
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) clean((Element) child, appPackage);
        }
    }

    static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dir, entry.getName());
                // Directories are skipped since parent directories are made on demand.
                // module-info.class is never copied, so the shared class directory never gains
                // one.
                if (entry.isDirectory() || entry.getName().equals("module-info.class")) continue;
                out.getParentFile().mkdirs();
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
