/*
 * Starts a second JVM that runs xlets.CloseWindow with XletManager's command-line format for two
 * probe Xlets, A and B, then reads its merged output to the end. It expects two distinct loaders,
 * thread groups and contexts, two visible 200x100 containers, a destroyed line from each Xlet and
 * an exit code of 0.
 */
package com.sun.dvb.xlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

import xlets.Probe;

public class XletManagerTest {

    @Test
    public void runnerShowsEachXletInItsOwnContextAndClosingEndsAll() throws Exception {
        Vector command = new Vector();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The child gets this JVM's own options, so it runs under the same settings as the test.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("xlets.CloseWindow");
        String[] xlets = { "A", "B" };
        for (int i = 0; i < xlets.length; i++) {
            // For A this gives -name ProbeXlet -path <xlets> -orgid 1 -appid 1 -args A. Since
            // -args takes everything up to the next -name, B's spec starts a second Xlet.
            String[] spec = { "-name", "ProbeXlet", "-path", Probe.xlets(), "-orgid", "1",
                              "-appid", String.valueOf(i + 1), "-args", xlets[i] };
            for (int j = 0; j < spec.length; j++) {
                command.add(spec[j]);
            }
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Vector shown = new Vector();
        HashSet loaders = new HashSet(), groups = new HashSet(), contexts = new HashSet();
        HashSet destroyed = new HashSet();
        for (String line; (line = out.readLine()) != null; ) {
            // An xlet line carries its loader, thread group and context in words 2 to 4, and its
            // visibility and size in words 5 and 6.
            String[] w = line.split(" ");
            if (w[0].equals("xlet")) {
                loaders.add(w[2]);
                groups.add(w[3]);
                contexts.add(w[4]);
                shown.add(w[5] + " " + w[6]);
            } else if (line.endsWith(" destroyed")) {
                destroyed.add(w[0]);
            }
        }
        // An exit code of 0 shows the child ended normally; XletManager.main exits with 1 when no
        // Xlet is running.
        assertEquals(0, p.waitFor());
        assertEquals(2, loaders.size());
        assertEquals(2, groups.size());
        assertEquals(2, contexts.size());
        assertEquals("[true 200x100, true 200x100]", shown.toString());
        assertTrue(destroyed.contains("A") && destroyed.contains("B"));
    }
}
