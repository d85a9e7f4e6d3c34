package dev.elrerel.hematic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import standin.Host;

/** The one host every test shares: mods load once per process, as in the game. */
final class TestHost {
    static final Host HOST = start();

    private static Host start() {
        try {
            return Host.start(Files.createTempDirectory("hematic-test"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestHost() {
    }
}
