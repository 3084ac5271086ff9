package com.syrilio.newalbum.host;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The start: launches the app in the host (Host) and takes the user's actions from standard input,
 * one a line, printing what show prints. The app's own storage is kept between runs as a phone
 * keeps it, its data folder (files, preferences) and its external files, in the folder of the
 * system property "data" (default target/start-data): what the app wrote stays, what it deleted
 * stays deleted.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws IOException {
            Path saved = new File(System.getProperty("data", "target/start-data")).toPath();
            Context context = RuntimeEnvironment.getApplication();
            Path data = context.getDataDir().toPath();
            Path external = context.getExternalFilesDir(null).toPath();
            copy(saved.resolve("data"), data);
            copy(saved.resolve("external"), external);
            Host host = Host.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    System.out.print(host.run(line));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
                System.out.flush();
            }
            host.close();
            delete(saved.resolve("data"));
            delete(saved.resolve("external"));
            copy(data, saved.resolve("data"));
            copy(external, saved.resolve("external"));
        }
    }

    private static void delete(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
