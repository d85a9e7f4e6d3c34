// Stand-in host machinery: the start command; each line of standard input is a chat command.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    /** Starts the host in the folder given (default "run"), then runs commands until end of input. */
    public static void main(String[] args) throws IOException {
        Host host = Host.start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Hematic loaded: " + host.loader + "; type commands, one a line (e.g. hematic status).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            for (String reply : host.command(line.strip())) System.out.println(reply);
            host.tick(1);
            host.loopback.sentToClient.clear();
            host.loopback.sentToServer.clear();
        }
        host.stopServer();
    }
}
