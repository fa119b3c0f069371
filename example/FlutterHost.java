/*
 * Runs the two plug-ins off a device. main cannot hand the calls path to the test directly,
 * because JUnitCore builds its own instance of the class, so it passes the path through a system
 * property. The test sends one MethodCall per usable line, in file order. Answers that are byte
 * arrays go into numbered files under target/answers, and other answers are printed. Both plug-ins
 * are detached after the last line.
 */
import com.example.image_mirror.ImageMirrorPlugin;
import com.example.pdfz.PdfzPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Flutter engine's part. It attaches both plug-ins, reads a calls file with
 * one call a line, "channel method key=value ...", hands each call to its channel as Dart would,
 * and prints the answers. Android here is Robolectric, so the work runs in its sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    public static void main(String[] args) {
        // With no argument, args[0] throws before any test runs.
        System.setProperty("flutterhost.calls", args[0]);
        // JUnitCore honours @RunWith, so run() executes inside Robolectric's sandbox.
        org.junit.runner.Result run = new JUnitCore().run(FlutterHost.class);
        run.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only if run() finished without a failure, and each failure's trace is
        // printed first.
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Path calls = Path.of(System.getProperty("flutterhost.calls"));
        // The path is relative to the working directory, and an existing folder is kept.
        Path answers = Files.createDirectories(Path.of("target", "answers"));
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPluginBinding binding = new FlutterPluginBinding(messenger);
        // Attach order follows this list, and both plug-ins register on the same messenger, each
        // under its own channel name.
        List<FlutterPlugin> plugins = List.of(new ImageMirrorPlugin(), new PdfzPlugin());
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
        List<String> lines = Files.readAllLines(calls);
        // n counts from 1, so answer file names carry the line's number in the calls file.
        for (int n = 1; n <= lines.size(); n++) {
            // A blank line trims and splits to a single empty word, and a line with only a channel
            // name has one word, so both are skipped.
            String[] words = lines.get(n - 1).trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                // The limit of 2 keeps later "=" signs in the value, so "path=a=b.pdf" gives key
                // path and value "a=b.pdf". A word with no "=" makes pair[1] throw here, outside
                // the try, and that ends the whole run.
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], value(pair[1]));
            }
            Path file = answers.resolve(n + "-" + words[0] + "-" + words[1] + ".jpg");
            System.out.print(words[0] + " " + words[1] + ": ");
            try {
                // The messenger calls the handler directly. An unknown channel throws
                // IllegalStateException, which the catch below reports.
                messenger.send(words[0], new MethodCall(words[1], arguments), new Result() {
                    @Override
                    public void success(Object answer) {
                        if (answer instanceof byte[]) {
                            // A failed write rethrows as RuntimeException and is printed by the
                            // catch below as an error for this line.
                            write(file, (byte[]) answer);
                            System.out.println(file + " (" + ((byte[]) answer).length + " bytes)");
                        } else {
                            System.out.println(answer);
                        }
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("not implemented");
                    }
                });
            } catch (RuntimeException e) {
                // Catching here keeps one bad call from stopping the later lines; the text follows
                // the "channel method: " already printed.
                System.out.println("error: " + e);
            }
        }
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
    }

    /** Types a value as Flutter's codec delivers it; @path gives the bytes of that file. */
    private static Object value(String text) throws Exception {
        // "12" becomes an Integer, "-0.5" and ".5" become Doubles, and "2." or "1e3" stay Strings.
        // A digit run too big for an int, such as "99999999999", matches the integer pattern and
        // makes Integer.valueOf throw.
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        } else if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        } else if (text.matches("-?\\d*\\.\\d+")) {
            return Double.valueOf(text);
        } else if (text.startsWith("@")) {
            // "@in.jpg" reads in.jpg relative to the working directory, and a missing file throws
            // out of run().
            return Files.readAllBytes(Path.of(text.substring(1)));
        }
        return text;
    }

    private static void write(Path file, byte[] bytes) {
        try {
            // The file is created, or truncated if it exists.
            Files.write(file, bytes);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
