package ai.traceable.agent.java.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

// Runs the packaged agent jar as a user does: java -jar <jar> [args].
public class TraceableAgentIT {

    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    static String runJar(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-jar", System.getProperty("agent.jar")));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output.toString("UTF-8");
    }

    @Test
    public void printsVersionWithoutArguments() throws Exception {
        assertEquals(System.getProperty("agent.version"), runJar().trim());
    }

    @Test
    public void reportsUnknownTarget() throws Exception {
        assertTrue(runJar("no-such-jvm").contains("ERROR: Could not find target jvm with name or id: no-such-jvm"));
    }
}
