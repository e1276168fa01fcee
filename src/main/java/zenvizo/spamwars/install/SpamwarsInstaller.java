/*
 * Bootstraps an installer: main reads an optional -home argument into a system property and stops
 * early on an old Java specification version. buildClassLoader then expands Pack200 archives under
 * the home directory into jars and gathers jars from two lib directories into a new
 * URLClassLoader. The wizard's main is loaded and invoked reflectively through that loader, so it
 * must run after buildClassLoader. If anything escapes the wizard, the text installer's main is
 * tried with the same arguments. The home property is shared state: main may set it,
 * buildClassLoader defaults it, and every path is built from it.
 */
package zenvizo.spamwars.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

/**
 * Installation class.
 * 
 * Unpacks the packed libraries and launches the graphical installer,
 * falling back to the text installer on failure.
 *
 */
public class SpamwarsInstaller {

	/**
	 * Arguments: [ -home pathname ]
	 */
	public static final void main(String[] args) throws Exception {
		
		// A -home with no value after it is ignored, and a repeated -home keeps the last value;
		// the whole array, -home included, is still passed on to the installer's main.
		for (int i = 0; i < args.length; i++) {
			if ("-home".equals(args[i])) {
				if (i < args.length-1) {
					i++;
					System.setProperty("zenvizo.home", args[i]);
				}
				
			}
		}
		
		
		// This must come before class loading, because on a too-old Java checkJavaVersion waits
		// for Enter and then exits the process.
		checkJavaVersion();
		ClassLoader cl = buildClassLoader();


		// The match ignores case and accepts any OS name containing windows, for example "Windows
		// 10".
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows") != -1) {
			System.setProperty("install.exe", "true");
		}
		
		try {
			// The wizard is found only through the new loader, so its classes must come from the
			// gathered jars; the Class object passed to invoke is ignored as the receiver of a
			// static main.
			Class wizClass = cl.loadClass("zenvizo.spamwars.install.Sp4mwarsWizard");
			Method mt = wizClass.getDeclaredMethod("main", new Class[] {args.getClass() } );
			mt.invoke(wizClass, new Object[] {args});
		} catch(Throwable t) {
			// Catching Throwable covers load failures and also the InvocationTargetException that
			// wraps anything the wizard's main throws.
			System.err.println("Error during Graphical installation:");
			t.printStackTrace();
			System.err.println("=========================================");
			try {
				System.out.println("Launch Zenvizo text installer...");
				Class instClass = cl.loadClass("zenvizo.install.ZenvizoInstall");
				Method mt = instClass.getDeclaredMethod("main", new Class[] {args.getClass() } );
				mt.invoke(instClass, new Object[] {args});
			} catch(Throwable e) {
				// A failure of the text installer as well propagates out of main.
				throw e;
			}
		}
	}

    /**
     * Check that Java is at least 1.5 (1.6 when the SP4MWARS property is set)
     */
    public static void checkJavaVersion() {
        String version = "1.5";
		if (System.getProperty("SP4MWARS") != null) {
			version = "1.6";
		}

        String jv = System.getProperty("java.specification.version");

        // The versions are compared as strings, so "1.4" is below "1.5" and "1.8" is not below
        // "1.6".
        if (jv.compareTo(version) < 0) {
            // French text is shown only when the default locale equals fr or fr_FR; other French
            // locales such as fr_CA get English.
            if (Locale.FRENCH.equals(Locale.getDefault()) || Locale.FRANCE.equals(Locale.getDefault())) {
                System.out.println("La version actuelle de Java est la " + jv);
                System.out.println("Une version Java " + version + " ou superieure est necessaire a l'installation de SpamWars.");
                System.out.println("Reportez-vous au site java.sun.com");
                System.out.println();
                System.out.println("Appuyez sur la touche "+"<ENTER>"+" pour quitter.");
            } else {
                System.out.println("The actual Java version is " + jv);
                System.out.println("You need a Java " + version + " or above to install SpamWars.");
                System.out.println("Download latest Java version at java.sun.com");
                System.out.println();
                System.out.println("Press <ENTER> key to exit.");
            }

            // The wait keeps the message visible until Enter is pressed, and any read error is
            // ignored so that exit still happens.
            try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				in.readLine();
            } catch (Exception ee) {};

			// The exit status is 0 even though the install is refused.
			System.exit(0);
        }
    }

    
	/*
     * Build the classloader to Zenvizo
     */ 
	static ClassLoader buildClassLoader() throws Exception {
		// zenvizo.home may already have been set by "-home". Otherwise the current directory is the
		// root.
		if (System.getProperty("zenvizo.home") == null) {
			// no home defined, set to user.dir
			System.setProperty("zenvizo.home", System.getProperty("user.dir"));
		}

		// first, uncompress all necessary packages
		Pack200.Unpacker unpacker = Pack200.newUnpacker();

		// Three directories under home are expanded in turn (common/lib, lib and the embedded
		// server's lib), all with the same unpacker.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("common");
		sb.append(File.separatorChar).append("lib");
		File dir = new File(sb.toString());
		System.err.println("=> unpacking files in "+dir.getAbsolutePath());
		
		// listFiles returns null for a missing or unreadable directory, which the loop guard
		// treats as empty.
		File[] gz = dir.listFiles();
		for (int i = 0; gz != null && i < gz.length; i++) {
			if (gz[i].isFile() && gz[i].getName().endsWith(".gz")) {
				
				try {
					// Stripping ".gz" and forcing a .jar suffix turns "mail.jar.gz" into
					// "mail.jar" and "mail.gz" into "mail.jar"; an existing file with that name is
					// overwritten.
					String n = gz[i].getName().substring(0, gz[i].getName().length()-3);
					if (!n.endsWith(".jar")) {
						n+=".jar";
					}
					File dest = new File(dir, n);
					try (InputStream in = java.nio.file.Files.newInputStream(gz[i].toPath()); // the unpacker reads the gzip itself (a GZIPInputStream here fails on JDK 17)
					FileOutputStream fostream = new FileOutputStream(dest);
					JarOutputStream out = new JarOutputStream(fostream)) {
			
					unpacker.unpack(in, out);			
					out.flush();
					out.close();
					in.close();
					
					}
					// The archive is deleted only after a successful unpack; on an exception it
					// stays, the error is printed, and the loop moves on to the next file.
					gz[i].delete();
				} catch(Exception e) {
					System.err.println("error unpacking "+gz[i].getAbsolutePath());
					e.printStackTrace();
				}
				
			}
		}
		

		
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("lib");
		dir = new File(sb.toString());
		System.err.println("=> unpacking files in "+dir.getAbsolutePath());
		
		gz = dir.listFiles();
		for (int i = 0; gz != null && i < gz.length; i++) {
			if (gz[i].isFile() && gz[i].getName().endsWith(".gz")) {
				try {
					String n = gz[i].getName().substring(0, gz[i].getName().length()-3);
					if (!n.endsWith(".jar")) {
						n+=".jar";
					}
					File dest = new File(dir, n);
					InputStream in = java.nio.file.Files.newInputStream(gz[i].toPath());
					FileOutputStream fostream = new FileOutputStream(dest);
					JarOutputStream out = new JarOutputStream(fostream);
			
					unpacker.unpack(in, out);			
					out.flush();
					out.close();
					in.close();
					
					gz[i].delete();
				} catch(Exception e) {
					System.err.println("error unpacking "+gz[i].getAbsolutePath());
					e.printStackTrace();
				}
			}
		}

		

		// This directory is expanded like the others, but its jars are not added to the loader
		// below.
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("3rd");
		sb.append(File.separatorChar).append("apache-tomcat-5.5.17-embed");
		sb.append(File.separatorChar).append("lib");
		dir = new File(sb.toString());
		System.err.println("=> unpacking files in "+dir.getAbsolutePath());
		
		gz = dir.listFiles();
		for (int i = 0; gz != null && i < gz.length; i++) {
			if (gz[i].isFile() && gz[i].getName().endsWith(".gz")) {
				try {
					String n = gz[i].getName().substring(0, gz[i].getName().length()-3);
					if (!n.endsWith(".jar")) {
						n+=".jar";
					}
					File dest = new File(dir, n);
					InputStream in = java.nio.file.Files.newInputStream(gz[i].toPath());
					FileOutputStream fostream = new FileOutputStream(dest);
					JarOutputStream out = new JarOutputStream(fostream);
			
					unpacker.unpack(in, out);			
					out.flush();
					out.close();
					in.close();
					
					gz[i].delete();
				} catch(Exception e) {
					System.err.println("error unpacking "+gz[i].getAbsolutePath());
					e.printStackTrace();
				}
			}
		}

		
		// Unlike the loops, this handles one fixed archive name; if it is missing, opening it
		// throws before the destination is created, and the error is only printed.
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("repository");
		sb.append(File.separatorChar).append("apps");
		sb.append(File.separatorChar).append("system");
		dir = new File(sb.toString());
		File sw = new File(dir, "SpamWars.gz");
		try {
			String n = "SpamWars.jar";
			File dest = new File(dir, n);
			System.err.println("creating jar file "+dest.getAbsolutePath());

			try (InputStream in = java.nio.file.Files.newInputStream(sw.toPath());
			FileOutputStream fostream = new FileOutputStream(dest);
			JarOutputStream out = new JarOutputStream(fostream)) {
			unpacker.unpack(in, out);	
					
			out.flush();
			out.close();
			in.close();
			
			}
			// Deletion happens only when unpacking completed without an exception.
			sw.delete();
		} catch(Exception e) {
			System.err.println("error unpacking "+sw.getAbsolutePath());
			e.printStackTrace();
		}
		
		// Second phase, build the classloader
		
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		// Only jars in common/lib and lib go on the class path, common/lib first, so a class
		// present in both resolves from common/lib.
		sb.append(File.separatorChar).append("common");
		sb.append(File.separatorChar).append("lib");
		dir = new File(sb.toString());
		File[] jars = dir.listFiles();
		ArrayList<URL> list = new ArrayList<URL>();
		for (int i = 0; jars != null && i < jars.length; i++) {
			if (jars[i].isFile() && jars[i].getName().endsWith(".jar")) {
				// Going through toURI escapes spaces and other special characters in the path
				// before it becomes a URL.
				list.add(jars[i].toURI().toURL());
			}
		}
		
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("lib");
		dir = new File(sb.toString());
		jars = dir.listFiles();
		for (int i = 0; jars != null && i < jars.length; i++) {
			if (jars[i].isFile() && jars[i].getName().endsWith(".jar")) {
				list.add(jars[i].toURI().toURL());
			}
		}
		
		
		URL[] urls = (URL[]) list.toArray(new URL[list.size()]);
		// newInstance with only URLs delegates to the system class loader first, so classes on the
		// launcher's own class path win over these jars.
		URLClassLoader cl = URLClassLoader.newInstance(urls);
		return cl;
	}
	
}
