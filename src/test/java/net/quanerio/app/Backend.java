/*
 * Starts a JDK HttpServer on a free loopback port before each test. It points the app there
 * through the quanerio.server property, which AppController reads when it first builds its queue.
 * The server's thread records requests and looks up answers under the Backend's lock. Tests read
 * those requests through request, count and await, which run Robolectric's main looper so that
 * Volley can deliver its responses. Static helpers read ListView rows and let queued work finish.
 */
package net.quanerio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * A server inside the test, pointed at by quanerio.server: it answers each request with the JSON
 * a test gave for the last pattern that finds it in "METHOD /path?query", or 404, and keeps every
 * request (decoded, with its form body) for the test to read. A test holds it as its @Rule.
 */
public class Backend extends ExternalResource {

    private HttpServer server;
    /**
     * Entries stay in the order they were registered, and the handler keeps the last match, so an
     * answer registered later overrides an earlier, broader one.
     */
    private final Map<Pattern, String> answers = new LinkedHashMap<>();
    /**
     * Tests can read this list directly, but the server thread adds to it. Reads should hold the
     * Backend's lock, as request and count do.
     */
    public final List<String> sent = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // Port 0 takes any free port; the actual port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded as "METHOD URI BODY", for example "POST /q?t=1
            // question[title]=Hi" once decoded. Patterns search this text.
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Decoding the whole line lets patterns match literal brackets instead of %5B. A "+"
            // in the body becomes a space.
            request = URLDecoder.decode(request, StandardCharsets.UTF_8);
            String answer = null;
            // Inside the lambda, this is the Backend, so the handler uses the same lock as answer,
            // request and count.
            synchronized (this) {
                sent.add(request);
                for (Map.Entry<Pattern, String> entry : answers.entrySet())
                    if (entry.getKey().matcher(request).find()) answer = entry.getValue();
            }
            // A null answer stands for a server error.
            byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, because the JDK server treats 0 as chunked.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // This is set after start so that the real port is known. The app's queue must be built
        // after this for the rewrite to apply.
        System.setProperty("quanerio.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Answers requests that the regex finds with json, or with a server error where json is null. */
    public synchronized Backend answer(String regex, String json) {
        answers.remove(Pattern.compile(regex));
        answers.put(Pattern.compile(regex), json);
        return this;
    }

    /** Waits for the request that the regex finds, running the main looper meanwhile, and returns it. */
    public String request(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Returns the first matching request, including ones from earlier in the test, so the
        // pattern must single out the request being waited for.
        return await(() -> {
            synchronized (this) {
                for (String request : sent) if (pattern.matcher(request).find()) return request;
            }
            return null;
        });
    }

    public synchronized int count(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // count does not wait; it sees only the requests already received.
        return (int) sent.stream().filter(request -> pattern.matcher(request).find()).count();
    }

    @Override
    protected void after() {
        // Stops the server with no grace delay.
        server.stop(0);
    }

    /** Runs the main looper, where Volley answers, until the condition gives a value that is not null or false. */
    public static <T> T await(Callable<T> condition) {
        try {
            // Runs 500 rounds, each advancing the looper clock 10 ms and sleeping 10 ms, so it
            // waits about five seconds of real time before failing.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                T value = condition.call();
                // A Boolean condition ends on true; any other condition ends on a non-null value.
                // Boolean.FALSE keeps waiting.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition ends the wait at once as a test failure.
            throw new AssertionError(e);
        }
        fail("timed out");
        // fail always throws, so this return only completes the method.
        return null;
    }

    /** The rows a list shows, less its header and footer. */
    public static int rows(ListView list) {
        // The adapter a ListView returns counts header and footer views when there are any, hence
        // the subtraction.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text of a view in the row at a position of the list, as its adapter makes the row. */
    public static String text(ListView list, int position, int id) {
        // Builds a fresh row with no recycled view, so it checks what the adapter puts in, not
        // what is on screen. Positions count headers too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its last row, so that its footer is on screen too. */
    public static void scrollToEnd(ListView list) {
        // With one footer, getCount minus 2 is the last data row.
        list.setSelection(list.getCount() - 2);
        settle();
    }

    /** Lets whatever is under way land: the main looper runs for a while. */
    public static void settle() {
        // Runs a fixed 30 rounds, about 300 ms of looper time, with no condition. Use await when a
        // result can be checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
