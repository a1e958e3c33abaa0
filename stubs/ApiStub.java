/*
 * Stand-in for the web APIs that Lifenest calls and that can't be reached here, not the real
 * services: chat completions at https://api.deepseek.com/v1/chat/completions and
 * https://dashscope-intl.aliyuncs.com/compatible-mode/v1/chat/completions, and text to image at
 * https://clipdrop-api.co/text-to-image/v1. Its replies are computed from each request.
 *
 * Usage: java stubs/ApiStub.java PORT [KEYSTORE]   (default stubs/stub.p12, password changeit)
 * It listens on 127.0.0.1:PORT as an HTTPS proxy: it accepts CONNECT, ends TLS with the
 * keystore's certificate (names the three hosts) and answers the requests itself.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ApiStub {
    /** ClipDrop's limit on the prompt's length. */
    static final int MAX_PROMPT_CHARS = 1000;
    static final Pattern HEADING = Pattern.compile("\"([^\"\\n]{1,40}):\"|^[ \\t]*([^-\\s\"\\[][^\\n\"]{0,40}):[ \\t]*$", Pattern.MULTILINE);
    static final Pattern QUOTED = Pattern.compile("\"([^\"\\n]*)\"");
    static final Pattern DETAIL_LINE = Pattern.compile("^\\s*- [^:\\n]+: *(.+)$", Pattern.MULTILINE);

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/stub.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ApiStub listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, tls.getSocketFactory())).start();
        }
    }

    static void serve(Socket raw, SSLSocketFactory factory) {
        try (raw) {
            InputStream rawIn = raw.getInputStream();
            String connect = readLine(rawIn);
            while (connect != null && !readLine(rawIn).isEmpty()) { }
            if (connect == null || !connect.startsWith("CONNECT ")) {
                raw.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            try (SSLSocket socket = (SSLSocket) factory.createSocket(raw, null, raw.getPort(), false)) {
                socket.setUseClientMode(false);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (exchange(in, out)) out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Reads one request and answers it; false once the client has closed the connection. */
    static boolean exchange(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return false;
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String[] parts = requestLine.split(" ");
        String path = parts[1];
        System.out.println(headers.get("host") + " " + parts[0] + " " + path);
        if (parts[0].equals("POST") && (path.equals("/v1/chat/completions") || path.equals("/compatible-mode/v1/chat/completions"))) {
            chat(headers, new String(body, StandardCharsets.UTF_8), out);
        } else if (parts[0].equals("POST") && path.equals("/text-to-image/v1")) {
            image(headers, body, out);
        } else {
            send(out, 404, "application/json", error("No such endpoint: " + path));
        }
        return true;
    }

    static void chat(Map<String, String> headers, String body, OutputStream out) throws IOException {
        String auth = headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(out, 401, "application/json", error("Missing API key"));
            return;
        }
        Map<?, ?> request;
        try {
            request = (Map<?, ?>) new Json(body).value();
        } catch (RuntimeException e) {
            send(out, 400, "application/json", error("Invalid JSON body"));
            return;
        }
        String model = String.valueOf(request.get("model"));
        boolean served = headers.getOrDefault("host", "").startsWith("api.deepseek.com") ? model.startsWith("deepseek-") : model.startsWith("qwen");
        if (!served) {
            send(out, 400, "application/json", error("Model Not Exist: " + model));
            return;
        }
        List<?> messages = request.get("messages") instanceof List ? (List<?>) request.get("messages") : List.of();
        String system = null, lastUser = "";
        for (Object item : messages) {
            Map<?, ?> message = (Map<?, ?>) item;
            String content = String.valueOf(message.get("content"));
            if ("system".equals(message.get("role")) && system == null) system = content;
            if ("user".equals(message.get("role"))) lastUser = content;
        }
        // In this stub, reply() builds the answer from the request's own text rather than a
        // language model generating it, so identical requests always get identical replies.
        String reply = reply(model, messages.size(), system, lastUser);
        if (!Boolean.TRUE.equals(request.get("stream"))) {
            // This stub's reply body holds only model and choices. Real chat-completions responses
            // also carry fields such as id, created and usage.
            send(out, 200, "application/json", "{\"model\":\"" + esc(model) + "\",\"choices\":[{\"index\":0,\"message\":"
                    + "{\"role\":\"assistant\",\"content\":\"" + esc(reply) + "\"},\"finish_reason\":\"stop\"}]}");
            return;
        }
        StringBuilder events = new StringBuilder();
        // The stream splits the reply after each space, one word per event, whereas real streams
        // split on the model's tokens.
        for (String piece : reply.split("(?<= )")) {
            events.append("data: {\"model\":\"").append(esc(model)).append("\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"")
                    .append(esc(piece)).append("\"}}]}\n\n");
        }
        send(out, 200, "text/event-stream", events.append("data: [DONE]\n\n").toString());
    }

    /** The headings that the message asks for, each with a few lines on its details; else a sentence. */
    static String reply(String model, int count, String system, String message) {
        List<String> details = new ArrayList<>();
        for (Matcher m = DETAIL_LINE.matcher(message); m.find(); ) details.add(m.group(1).trim());
        for (Matcher m = QUOTED.matcher(message); m.find(); ) {
            if (!m.group(1).contains(":") && !m.group(1).isBlank()) details.add(m.group(1).trim());
        }
        String firstLine = message.strip().split("\n")[0];
        String subject = details.isEmpty() ? clip(firstLine) : String.join(", ", details);
        String lower = message.toLowerCase(Locale.ROOT);
        StringBuilder reply = new StringBuilder();
        for (Matcher m = HEADING.matcher(message); m.find(); ) {
            String heading = m.group(1) != null ? m.group(1) : m.group(2).trim();
            reply.append(heading).append(":\n");
            for (int i = 1; i <= 3; i++) {
                String mark = lower.contains("numbered lists for " + heading.toLowerCase(Locale.ROOT)) ? i + ". "
                        : lower.contains("list") ? "- " : "";
                reply.append(mark).append(heading).append(' ').append(i).append(" for ").append(subject).append('\n');
            }
            reply.append('\n');
        }
        if (reply.length() > 0) return reply.toString().trim();
        return (system == null ? "" : "Following \"" + clip(system) + "\", ") + model + " answers \"" + subject + "\" ("
                + count + (count == 1 ? " message" : " messages") + " in the request).";
    }

    static void image(Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        if (headers.getOrDefault("x-api-key", "").isBlank()) {
            send(out, 401, "application/json", error("Missing x-api-key"));
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("(?s)name=\"prompt\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--").matcher(text);
        String prompt = m.find() ? m.group(1) : "";
        if (prompt.isBlank() || prompt.length() > MAX_PROMPT_CHARS) {
            send(out, 400, "application/json", error("prompt must have 1 to " + MAX_PROMPT_CHARS + " characters"));
            return;
        }
        // In this stub, the image is a 128 by 128 square with one oval, its colours and position
        // taken from the prompt's hash. A real text-to-image service returns a picture generated
        // from the prompt.
        int hash = prompt.hashCode();
        BufferedImage picture = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(hash & 0xFFFFFF));
        g.fillRect(0, 0, 128, 128);
        g.setColor(new Color(~hash & 0xFFFFFF));
        g.fillOval(16 + (hash >>> 24) % 32, 16 + (hash >>> 16 & 0xFF) % 32, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(out, 200, "image/png", png.toByteArray());
    }

    static void send(OutputStream out, int code, String type, String body) throws IOException {
        send(out, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
    }

    static String error(String message) {
        return "{\"error\":{\"message\":\"" + esc(message) + "\"}}";
    }

    static String clip(String text) {
        return text.length() <= 80 ? text : text.substring(0, 77) + "...";
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static String esc(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                for (skip(); s.charAt(i) != '}'; skip()) {
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                    skip();
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                for (skip(); s.charAt(i) != ']'; skip()) {
                    list.add(value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
