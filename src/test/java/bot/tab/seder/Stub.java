/*
 * Starts a program from stubs/ with the running JDK's java launcher, reads its first output line
 * "port N" to learn where it listens, and kills it on close.
 */
package bot.tab.seder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Runs one of the stand-ins in stubs/ as its own process on loopback, as the README starts it. */
final class Stub implements AutoCloseable {
    final Process proc;
    final int port;

    Stub(String file, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "stubs/" + file;
        System.arraycopy(args, 0, cmd, 2, args.length);
        proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(proc.getInputStream())).readLine();
        // Errors are merged into the output, so a program that fails early shows its message here.
        if (line == null || !line.startsWith("port ")) throw new IllegalStateException(file + " did not start: " + line);
        port = Integer.parseInt(line.substring(5).trim());
    }

    String base() { return "http://127.0.0.1:" + port; }

    @Override public void close() { proc.destroy(); }
}
