/*
 * Stand-in for the weather server, which can't be had here. It is not the real service: it works
 * out a plausible forecast from the request's position, the date and the hour.
 *
 * GET /weather?lat=..&lon=..  answers a JSON array of items with the fields of the widget's
 * WeatherItem (date, time 0 to 2100 in steps of 300, weatherCode, sigHeight_m, swellDir,
 * swellHeight_m, tempC, winddirDegree, windspeedKmph) for today and the next two days.
 *
 * Start: java stubs/WeatherServer.java [port]   (port 8765 by default, as in R.string.weather_url)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    /** Weather codes the widget has icons for, from clear to stormy. */
    private static final String[] CODES = {
            "113", "116", "119", "122", "143", "176", "266", "296", "302", "308", "389"
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weather", WeatherServer::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Weather stand-in on http://localhost:" + port + "/weather");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], kv[1]);
            }
        }
        int status = 200;
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("GET only");
            body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), LocalDate.now());
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"lat and lon are needed\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String forecast(double lat, double lon, LocalDate today) {
        StringBuilder json = new StringBuilder("[");
        for (int day = 0; day < 3; day++) {
            LocalDate date = today.plusDays(day);
            // Warmer in summer and near the equator, the season turned over south of it
            double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.0) * Math.signum(lat);
            for (int time = 0; time <= 2100; time += 300) {
                int hour = time / 100;
                double t = date.toEpochDay() * 24 + hour;
                double weather = Math.sin(t / 17.0 + lat) * Math.cos(t / 29.0 + lon);
                int code = (int) Math.floor((weather + 1) / 2 * (CODES.length - 0.001));
                int temp = (int) Math.round(31 - 0.4 * Math.abs(lat) + 8 * season
                        + 4 * Math.sin(2 * Math.PI * (hour - 9) / 24.0) - 3 * Math.max(0, weather));
                int windSpeed = (int) Math.round(8 + 14 * Math.abs(Math.sin(t / 11.0 + lon)));
                int windDir = (int) (((lon * 7 + t * 5) % 360 + 360) % 360);
                double swellHeight = 0.4 + 1.2 * Math.abs(Math.sin(t / 23.0 + lat));
                double swellDir = ((lat * 11 + t * 2) % 360 + 360) % 360;
                double sigHeight = swellHeight + windSpeed / 40.0;
                if (json.length() > 1) json.append(',');
                json.append(String.format(Locale.US,
                        "{\"date\":\"%s\",\"time\":%d,\"weatherCode\":\"%s\",\"sigHeight_m\":%.1f,"
                                + "\"swellDir\":%.0f,\"swellHeight_m\":%.1f,\"tempC\":%d,"
                                + "\"winddirDegree\":%d,\"windspeedKmph\":%d}",
                        date, time, CODES[code], sigHeight, swellDir, swellHeight, temp, windDir, windSpeed));
            }
        }
        return json.append(']').toString();
    }
}
