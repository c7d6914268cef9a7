package com.braritro.searchbox.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a shell command, through su when root is asked for.
 */
public abstract class Shell {

    public interface OutputListener {
        void onOutput(String line);
    }

    /**
     * Hands each line of the command's output (standard error included) to the listener and waits
     * at most timeoutMillis. A command that can't start, runs too long or exits non-zero throws.
     */
    public static void exec(String command, boolean root, long timeoutMillis, final OutputListener listener) throws IOException, InterruptedException, TimeoutException {
        String[] argv = root ? new String[]{"su", "-c", command} : new String[]{"sh", "-c", command};
        final Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (listener != null) {
                            listener.onOutput(line);
                        }
                    }
                } catch (IOException ignored) {
                    // The stream closes when the process is destroyed.
                }
            }
        });
        reader.start();
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroy();
            throw new TimeoutException("'" + command + "' ran longer than " + timeoutMillis + " ms");
        }
        reader.join();
        if (process.exitValue() != 0) {
            throw new IOException("'" + command + "' exited with " + process.exitValue());
        }
    }
}
