package dev.belrania;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.ConsoleServer;

/** The stand-in server with the plug-in built into target/classes, loaded as the server loads its jar. */
public final class StandIn {
    public final ConsoleServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public StandIn(Path folder) throws Exception {
        server = new ConsoleServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(Path.of("target/classes"));
    }

    /** Feeds the console lines until their end, then returns all the server printed. */
    public String run(String... lines) throws InterruptedException {
        server.run(new StringReader(String.join("\n", lines)));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Starts the server in that folder and runs the lines; colour codes are left out of the result. */
    public static String run(Path folder, String... lines) throws Exception {
        return new StandIn(folder).run(lines).replaceAll("§.", "");
    }
}
