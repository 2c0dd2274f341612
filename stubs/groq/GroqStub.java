// Stand-in for Groq's chat completions server, which can't be had here: a small
// HTTP server on 127.0.0.1 that answers POST /openai/v1/chat/completions in the
// shape GroqClient reads. It accepts only the keys it was started with (401 for
// any other) and writes its one line from the request's ACTIVITY SUMMARY.
// Start: java stubs/groq/GroqStub.java PORT KEY[,KEY...]
package groq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GroqStub {

    private static final Pattern FAVOURITE =
            Pattern.compile("(?:Most-viewed tab|Sabse zyada dekha gaya tab): ([^\\\\\"]+)");

    public static HttpServer start(int port, List<String> keys) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openai/v1/chat/completions", exchange -> answer(exchange, keys));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String> keys) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":{\"message\":\"POST only\"}}");
        } else if (auth == null || !auth.startsWith("Bearer ") || !keys.contains(auth.substring(7))) {
            send(exchange, 401, "{\"error\":{\"message\":\"Invalid API Key\"}}");
        } else {
            // The reply text is built from the request by a fixed pattern instead of generated by
            // a model, and the model and messages fields are never checked, so a body Groq would
            // reject with 400 still gets 200 here.
            String line = escape(lineFor(request));
            // The body holds only "choices", while Groq's replies also carry fields such as id,
            // model and usage.
            send(exchange, 200, "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\""
                    + line + "\"},\"finish_reason\":\"stop\"}]}");
        }
    }

    // One line grounded in the summary: its most-viewed tab, in the prompt's language.
    private static String lineFor(String request) {
        boolean hinglish = request.contains("Hinglish");
        Matcher m = FAVOURITE.matcher(request);
        if (!m.find() || m.group(1).isBlank() || m.group(1).equals("none") || m.group(1).equals("koi nahi")) {
            return hinglish ? "Velrix Studio mein aapka swagat hai, ek nazar daal lo."
                    : "Welcome to Velrix Studio, have a look around.";
        }
        String tab = m.group(1).trim();
        return hinglish ? tab + " mein kuch naya aaya hai, dekh lo."
                : "Your " + tab + " tab has something new waiting for you.";
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Arrays.asList(args[1].split(",")));
        System.out.println("Groq stand-in on http://127.0.0.1:" + port + "/openai/v1/chat/completions");
    }
}
