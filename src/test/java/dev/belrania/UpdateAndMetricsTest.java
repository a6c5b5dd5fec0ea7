package dev.belrania;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthApi;

/** Jobs 10 and 11: the update check against the Modrinth stand-in, and bStats metrics. */
class UpdateAndMetricsTest {

    @TempDir
    Path dir;

    @Test
    void updateCheckLogsOnlyANewerRelease() throws Exception {
        Path project = dir.resolve("modrinth/belrania.txt");
        Files.createDirectories(project.getParent());
        // Each line holds a version, a loader and a date; the expected notice names 2.1.0, the
        // newest listed.
        Files.writeString(project, "1.0.0 paper 2026-08-01\n2.1.0 paper 2026-11-02\n");
        HttpsServer api = ModrinthApi.start(project.getParent());
        try {
            // The server waits 80 ticks before its input ends, the time in which the notice must
            // appear; each run uses its own folder.
            assertTrue(StandIn.run(dir.resolve("newer"), "wait 80").contains("A newer release is available on Modrinth (2.1.0 vs "
                    + BuildProps.VERSION + "). Downloads: https://modrinth.com/plugin/belrania\n"));

            // With only the build's own version listed, nothing is newer and no notice is logged.
            Files.writeString(project, BuildProps.VERSION + " paper 2026-08-01\n");
            assertFalse(StandIn.run(dir.resolve("equal"), "wait 80").contains("newer release"));
        } finally {
            api.stop(0);
        }
    }

    /**
     * The build's bStats id is 0, so in this JVM metrics stay off; a server JVM that finds a
     * belrania.properties with an id first starts them unless config.yml turns them off.
     */
    @Test
    void metricsStartWithABstatsIdUnlessTurnedOff() throws Exception {
        StandIn.run(dir.resolve("id0"));
        assertFalse(Files.exists(dir.resolve("id0/plugins/bStats")));

        // The properties file goes in dir, which startServerJvm puts first on the child's class
        // path, ahead of the build's own copy.
        Files.writeString(dir.resolve("belrania.properties"), "plugin.version=" + BuildProps.VERSION + "\nbstats.plugin.id=4242\n");
        assertTrue(Files.isRegularFile(startServerJvm("on").resolve("plugins/bStats/config.yml")));

        Path off = dir.resolve("off/plugins/BelraNia/config.yml");
        Files.createDirectories(off.getParent());
        Files.writeString(off, "metrics:\n  enabled: false\n");
        assertFalse(Files.exists(startServerJvm("off").resolve("plugins/bStats")));
    }

    private Path startServerJvm(String name) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(name));
        // Runs ConsoleServer's main in a new JVM with the folder as working directory and all its
        // output in console.txt.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
                "standin.ConsoleServer", Path.of("target/classes").toAbsolutePath().toString())
                .directory(folder.toFile())
                .redirectOutput(folder.resolve("console.txt").toFile())
                .redirectErrorStream(true)
                .start();
        // Closing stdin gives the console an immediate end of input so the server stops; the test
        // fails if that takes over 60 seconds.
        server.getOutputStream().close();
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        return folder;
    }
}
