/*
 * Runs shell commands through Shell.exec with a timeout in milliseconds: stdout and stderr lines
 * both reach the listener in order, a non-zero exit throws IOException and an overrun throws
 * TimeoutException.
 */
package com.braritro.searchbox.util;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;

public class ShellTest {

    @Test
    public void eachOutputLineReachesTheListener() throws Exception {
        final List<String> lines = new ArrayList<>();
        Shell.exec("echo one; echo two >&2", false, 5000, new Shell.OutputListener() {
            @Override
            public void onOutput(String line) {
                lines.add(line);
            }
        });
        assertEquals(Arrays.asList("one", "two"), lines);
    }

    @Test(expected = IOException.class)
    public void aFailingCommandThrows() throws Exception {
        Shell.exec("exit 3", false, 5000, null);
    }

    @Test(expected = TimeoutException.class)
    public void aCommandPastItsTimeThrows() throws Exception {
        // A 5 second sleep against a 200 ms limit.
        Shell.exec("sleep 5", false, 200, null);
    }
}
