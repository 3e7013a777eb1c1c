/*
 * Stand-in for the host IDE of XPathPreferences: it does the IDE's part and no more. It starts Equinox with the
 * bundles in bundles/ next to this jar (the closure of org.eclipse.ui.workbench), wraps the plain jars among them
 * (batik and its helpers) in the bundle org.apache.batik.css that org.eclipse.e4.ui.css.core requires, installs a
 * bundle made of the project's compiled org.nordador.orqa.xpath classes and PageDialog, and runs PageDialog in it.
 *
 * Usage: java -jar eclipse-host.jar <project classes> <work dir> [--toggle-ok]
 * The work dir keeps the instance area (the saved preferences) across starts.
 */
package org.nordador.orqa.eclipsehost;

import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public final class EclipseHost {

	public static void main(String[] args) throws Exception {
		Path classes = Paths.get(args[0]).toAbsolutePath(), work = Paths.get(args[1]).toAbsolutePath();
		Path bundles = Paths.get(EclipseHost.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("bundles");
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.instance.area", work.resolve("instance").toUri().toString());
		properties.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
		properties.put("osgi.clean", "true");
		// jface requires an SVG rasterizer; its provider org.eclipse.swt.svg needs Java 21
		properties.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "eclipse.swt;image.format=svg");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		List<Bundle> installed = new ArrayList<>();
		List<Path> plain = new ArrayList<>();
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(bundles, "*.jar")) {
			for (Path jar : jars) {
				String name;
				try (JarFile file = new JarFile(jar.toFile())) {
					name = file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				}
				if (name == null) {
					plain.add(jar);
				} else if (!name.startsWith("org.eclipse.osgi;")) { // the framework itself
					installed.add(install(context, jar));
				}
			}
		}
		installed.add(install(context, batikBundle(plain, work.resolve("batik"))));
		Bundle page = install(context, pageBundle(classes, work.resolve("page")));
		installed.add(page);
		for (Bundle bundle : installed) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start(Bundle.START_ACTIVATION_POLICY);
			}
		}
		page.loadClass(PageDialog.class.getName()).getMethod("open", boolean.class)
				.invoke(null, args.length > 2 && args[2].equals("--toggle-ok"));
		EclipseStarter.shutdown();
	}

	private static Bundle install(BundleContext context, Path location) throws Exception {
		return context.installBundle("reference:" + location.toUri());
	}

	/** The plain jars, each exporting its packages at the version in its file name, in one directory bundle. */
	private static Path batikBundle(List<Path> jars, Path dir) throws Exception {
		StringBuilder classPath = new StringBuilder("."), exports = new StringBuilder();
		String version = null;
		Files.createDirectories(dir);
		for (Path jar : jars) {
			String file = jar.getFileName().toString(), jarVersion = file.replaceAll(".*-([0-9.]+)\\.jar$", "$1");
			if (file.startsWith("batik-css-")) {
				version = jarVersion;
			}
			Files.copy(jar, dir.resolve(file), StandardCopyOption.REPLACE_EXISTING);
			classPath.append(',').append(file);
			TreeSet<String> packages = new TreeSet<>();
			try (JarFile content = new JarFile(jar.toFile())) {
				content.stream().map(e -> e.getName())
						.filter(n -> n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF"))
						.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
			}
			for (String p : packages) {
				exports.append(exports.length() == 0 ? "" : ",").append(p).append(";version=").append(jarVersion);
			}
		}
		return writeManifest(dir, "org.apache.batik.css", version, Constants.BUNDLE_CLASSPATH, classPath.toString(),
				Constants.EXPORT_PACKAGE, exports.toString(), Constants.DYNAMICIMPORT_PACKAGE, "*");
	}

	/** The project's org.nordador.orqa.xpath classes and PageDialog, in one directory bundle. */
	private static Path pageBundle(Path classes, Path dir) throws Exception {
		Path xpath = classes.resolve("org/nordador/orqa/xpath");
		try (Stream<Path> files = Files.list(xpath)) {
			Path target = Files.createDirectories(dir.resolve("org/nordador/orqa/xpath"));
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, target.resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path dialog = Files.createDirectories(dir.resolve("org/nordador/orqa/eclipsehost")).resolve("PageDialog.class");
		Files.copy(EclipseHost.class.getResourceAsStream("PageDialog.class"), dialog, StandardCopyOption.REPLACE_EXISTING);
		return writeManifest(dir, "org.nordador.orqa.xpath", "1.0.0", Constants.REQUIRE_BUNDLE,
				"org.eclipse.ui.workbench,org.eclipse.jface,org.eclipse.swt,org.eclipse.equinox.preferences,"
						+ "org.eclipse.core.runtime,org.eclipse.equinox.common,org.eclipse.core.commands");
	}

	private static Path writeManifest(Path dir, String name, String version, String... headers) throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
		main.putValue(Constants.BUNDLE_VERSION, version);
		for (int i = 0; i < headers.length; i += 2) {
			main.putValue(headers[i], headers[i + 1]);
		}
		try (OutputStream out = Files.newOutputStream(Files.createDirectories(dir.resolve("META-INF")).resolve("MANIFEST.MF"))) {
			manifest.write(out);
		}
		return dir;
	}

}
