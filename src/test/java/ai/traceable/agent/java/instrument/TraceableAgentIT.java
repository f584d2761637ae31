/*
 * Integration tests run the packaged agent jar in a child JVM and check what it prints. runJar
 * builds the java -jar command, waits for the process to exit, then reads its whole log.
 * attachToTracedApp first starts TracedApp in another JVM and reads its pid from the first output
 * line. It then runs the jar against that target and waits for the target's own log to show span
 * export. start sends stdout and stderr into one temp file, which await polls.
 */
package ai.traceable.agent.java.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

// Runs the packaged agent jar as a user does: java -jar <jar> [args].
public class TraceableAgentIT {

    /**
     * Uses the java launcher of the JVM running the tests, so child processes run on the same
     * runtime.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    static final String AGENT_ARGS =
            "otel.service.name=shop;otel.traces.exporter=logging;otel.metrics.exporter=none;otel.logs.exporter=none";

    /**
     * stderr is merged into stdout, so the ERROR lines the tests look for land in the same file.
     */
    static Process start(File output, String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    // Reads the output until it holds the text or the seconds run out.
    static String await(File output, String text, int seconds) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        String content;
        // The whole file is reread every 100 ms; if the deadline passes first, the content without
        // the text is returned and the caller's assertion fails.
        while (!(content = new String(Files.readAllBytes(output.toPath()), "UTF-8")).contains(text)
                && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        return content;
    }

    static String runJar(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-jar", System.getProperty("agent.jar")));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("agent", ".log");
        // The agent process must exit within 60 seconds; only then does the log hold its full
        // output.
        assertTrue(start(output, command.toArray(new String[0])).waitFor(60, TimeUnit.SECONDS));
        // Every string contains the empty text, so this reads the log once without waiting.
        return await(output, "", 0);
    }

    // Attaches to a running TracedApp by its name, or by its pid when byName is false.
    static void attachToTracedApp(boolean byName) throws Exception {
        File output = File.createTempFile("target", ".log");
        String classes = new File(TracedApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process target = start(output, JAVA, "-cp", classes, TracedApp.class.getName());
        try {
            // Waits for the first newline, which TracedApp prints right after its pid; trim drops
            // the line end.
            String pid = await(output, "\n", 30).trim();
            String targetId = byName ? TracedApp.class.getName() : pid;
            // A name that only starts the target's name does not pick it.
            if (byName) assertTrue(runJar("ai.traceable.agent.java.instrument.Traced").contains("Could not find target jvm"));
            // AGENT_ARGS selects the logging trace exporter, which is why the target's own log is
            // checked next.
            assertTrue(runJar(targetId, AGENT_ARGS).contains("Attached javaagent dynamically to java process: " + targetId));
            assertTrue(await(output, "LoggingSpanExporter", 60).contains("LoggingSpanExporter"));
        } finally {
            // Kills the endlessly looping TracedApp even when an assertion fails, so no JVM
            // outlives the test.
            target.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void printsVersionWithoutArguments() throws Exception {
        // With no arguments the jar must print nothing but the version given in the agent.version
        // property.
        assertEquals(System.getProperty("agent.version"), runJar().trim());
    }

    @Test
    public void reportsUnknownTarget() throws Exception {
        assertTrue(runJar("no-such-jvm").contains("ERROR: Could not find target jvm with name or id: no-such-jvm"));
    }

    @Test
    public void attachesByNameAndTargetLogsSpans() throws Exception {
        attachToTracedApp(true);
    }

    @Test
    public void attachesByPid() throws Exception {
        attachToTracedApp(false);
    }
}
