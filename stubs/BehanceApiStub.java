/*
 * Stand-in for the Behance API (https://api.behance.net/v2/users/), which these machines can't
 * reach. It answers the two requests of UserStatsUpdateTask, GET /v2/users/<username>/stats and
 * GET /v2/users/<username>/user, and serves each user's photo at /photos/<username>.png, all from
 * a users data file (stubs/users.properties unless another is given). An unknown user gets 404.
 *
 * Run: java stubs/BehanceApiStub.java [port] [users file]
 */
package ru.dravalin.behancewidget.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.imageio.ImageIO;

public class BehanceApiStub {
    private static final String API_PATH = "/v2/users/";
    private static final String PHOTO_PATH = "/photos/";
    private static final String[] COUNTERS = {"project_views", "project_appreciations", "project_comments", "profile_views"};
    private static final int PHOTO_SIZE = 100;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path usersFile = Paths.get(args.length > 1 ? args[1] : "stubs/users.properties");
        HttpServer server = start(port, usersFile);
        System.out.println("Behance API stand-in: http://localhost:" + server.getAddress().getPort() + API_PATH);
    }

    /**
     * Starts the stand-in on localhost; port 0 takes a free one, which getAddress() then tells.
     */
    public static HttpServer start(int port, Path usersFile) throws IOException {
        final Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, exchange -> answerApi(exchange, users));
        server.createContext(PHOTO_PATH, exchange -> answerPhoto(exchange, users));
        server.start();
        return server;
    }

    private static void answerApi(HttpExchange exchange, Properties users) throws IOException {
        // <username>/<stats|user>
        String[] parts = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
        String username = parts[0];
        String json = null;
        if (parts.length == 2 && users.containsKey(username + ".first_name")) {
            if (parts[1].equals("stats")) {
                json = "{\"http_code\":200,\"stats\":{\"today\":" + counters(users, username + ".today.")
                        + ",\"all_time\":" + counters(users, username + ".all_time.") + "}}";
            } else if (parts[1].equals("user")) {
                String photoUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + PHOTO_PATH + username + ".png";
                json = "{\"http_code\":200,\"user\":{\"username\":" + quote(username)
                        + ",\"first_name\":" + quote(users.getProperty(username + ".first_name"))
                        + ",\"last_name\":" + quote(users.getProperty(username + ".last_name", ""))
                        + ",\"images\":{\"100\":" + quote(photoUrl) + "}}}";
            }
        }
        if (json == null) {
            send(exchange, 404, "application/json", "{\"http_code\":404}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String counters(Properties users, String prefix) {
        StringBuilder json = new StringBuilder("{");
        for (String counter : COUNTERS) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(quote(counter)).append(':').append(Integer.parseInt(users.getProperty(prefix + counter, "0").trim()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The photo is a square of the user's photo_color, drawn as a PNG.
     */
    private static void answerPhoto(HttpExchange exchange, Properties users) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PHOTO_PATH.length());
        String color = name.endsWith(".png") ? users.getProperty(name.substring(0, name.length() - 4) + ".photo_color") : null;
        if (color == null) {
            send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(PHOTO_SIZE, PHOTO_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Integer.parseInt(color.trim(), 16)));
        graphics.fillRect(0, 0, PHOTO_SIZE, PHOTO_SIZE);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
