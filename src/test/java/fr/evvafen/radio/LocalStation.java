package fr.evvafen.radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.session.MediaLibraryService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Answers for the station's outside servers on 127.0.0.1: every https URL of this JVM is sent to
 * the last server started, by path. Each path answers with the status and body a test set.
 * startService() creates EvvaFenMediaService and lets bindService reach it, as Android does.
 */
final class LocalStation implements AutoCloseable {
    private static final String PORT = "fr.evvafen.radio.test.port";
    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    LocalStation() throws IOException {
        // The factory can be set once per JVM, and each Robolectric sandbox loads this class anew,
        // so the guard and the port live in system properties.
        if (System.getProperties().putIfAbsent(PORT + ".routed", "yes") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            Object[] answer = answers.getOrDefault(path, new Object[] {404, ""});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        answer("/stream/evvafen.mp3", 200, "ID3 stream bytes");
    }

    EvvaFenMediaService startService() {
        Application app = RuntimeEnvironment.getApplication();
        EvvaFenMediaService service = Robolectric.setupService(EvvaFenMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EvvaFenMediaService.class),
                service.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        return service;
    }

    void answer(String path, int status, String body) {
        answers.put(path, new Object[] {status, body});
    }

    int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** Runs the main looper until what a background thread posted has made the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override public void close() {
        server.stop(0);
    }
}
