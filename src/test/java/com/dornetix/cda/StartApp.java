/*
 * Runs the app once under Robolectric to show its first screen. It copies the stub data tree into
 * a temp directory and starts the stub server on that copy. It then installs the device keystore
 * provider and builds the launcher activity through its lifecycle. Finally it prints the visible
 * texts and renders the decor view to a PNG before stopping the server.
 */
package com.dornetix.cda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetix.cda.Activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import devicekeystore.AndroidKeyStoreProvider;
import stubserver.StubServer;

/**
 * The start command's example (README): the backend stand-in with its data set, then the app as Android starts it,
 * the App class from the manifest and the launcher activity; prints the screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is pointed at this copy, not at stubs/server/data itself.
        Path data = Files.createTempDirectory("stubserver");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
            // The cast turns the stream's iterator method into an Iterable so a for loop can walk
            // it; the try block closes the stream.
            for (Path p : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(p)) {
                    // Relativizing against the source root keeps the sub-folder layout, e.g.
                    // stubs/server/data/files/agenda.pdf lands at <temp>/files/agenda.pdf.
                    Path to = data.resolve(Paths.get("stubs/server/data").relativize(p));
                    // Files.copy creates no parent folders, so they are made first.
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
        }
        // With 0 as the port argument, the address to reach is read back through baseUrl below.
        StubServer server = StubServer.start(0, data.resolve("data.json"));
        AndroidKeyStoreProvider.install();
        System.out.println("Server stand-in: " + server.baseUrl());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the tasks the activity posted during setup, so the printed texts and the picture
        // show the settled screen.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero width or
        // height, as when the decor view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /**
     * Walks the view tree depth first in child order; a view that is not VISIBLE is skipped with
     * its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with empty text print nothing; the others print their text indented by two spaces
        // under the Screen line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
