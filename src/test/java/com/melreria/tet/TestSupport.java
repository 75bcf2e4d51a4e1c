package com.melreria.tet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.server.ServerReplacement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's process start, the server replacement and waiting for the network. */
public final class TestSupport {
    private TestSupport() {}

    /** The steps Android takes at process start: the manifest's providers, then the app's database. */
    public static void startProcess() {
        // Library singletons outlive a test in Robolectric's shared class loader; a new process has none.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melreria.tet.androidx-startup");
        LitePal.initialize(RuntimeEnvironment.getApplication());
    }

    /** Writes a file of the server replacement's data folder. */
    public static File write(File dataDir, String path, String content) throws IOException {
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static ServerReplacement startServer(File dataDir) throws Exception {
        return ServerReplacement.start(dataDir);
    }

    /** Runs the main looper until the condition holds, as answers come back from the network. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met within 30 s");
    }
}
