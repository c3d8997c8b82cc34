/*
 * Keeps one key store in each output folder and reuses it for every jar written there. Jar entries
 * mirror the folder's relative paths. Either tool exiting with a nonzero status stops the build
 * with an IOException.
 */
package xlets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Makes a jar of a folder and signs it with the JDK's keytool and jarsigner, run as programs.
 */
public class SignedJar {

    public static File make(File dir, File jar) throws Exception {
        // Jars written to the same folder share this store, whose key alias is test and whose
        // passwords are secret.
        File keys = new File(jar.getParentFile(), "test.keystore");
        if (!keys.exists()) {
            run(new String[] { "keytool", "-genkeypair", "-keystore", keys.getPath(),
                               "-storepass", "secret", "-keypass", "secret", "-alias", "test",
                               "-keyalg", "RSA", "-dname", "CN=Test Signer", "-validity", "30" });
        }
        // The unsigned jar goes to a second file named after the target; jarsigner reads it and
        // writes the signed copy to jar.
        File unsigned = new File(jar.getPath() + ".unsigned");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned));
        // An empty prefix puts the folder's own files at the jar's root.
        add(out, dir, "");
        out.close();
        run(new String[] { "jarsigner", "-keystore", keys.getPath(), "-storepass", "secret",
                           "-signedjar", jar.getPath(), unsigned.getPath(), "test" });
        return jar;
    }

    private static void add(JarOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // A subfolder adds its name and a / to the prefix, so entry names use / whatever
                // the platform.
                add(out, files[i], prefix + files[i].getName() + "/");
            } else {
                out.putNextEntry(new JarEntry(prefix + files[i].getName()));
                out.write(Files.readAllBytes(files[i].toPath()));
            }
        }
    }

    private static void run(String[] command) throws Exception {
        // The tool is taken from the running JDK's bin folder rather than from the PATH.
        command[0] = System.getProperty("java.home") + "/bin/" + command[0];
        // inheritIO sends the tool's output to this process's console.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException(command[0] + " failed");
        }
    }
}
