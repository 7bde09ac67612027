/*
 * STAND-IN for the dispatch server, which can't be had here. It serves the app's websocket on
 * 127.0.0.1 (Java-WebSocket does the protocol), sends the trips of a text file to each app that
 * connects (after "LIST", the whole list), prints every message the app sends, answers a trip
 * response by sending the trip back in its new state, and can withdraw a trip.
 * Run alone: DispatchServer <port> <trips file>.
 */
package dispatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DispatchServer extends WebSocketServer
{
    /** One map a line of the trips file: "field=value^field=value...". */
    public final List<Map<String, String>> trips = new ArrayList<>();
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public DispatchServer(int port, Path tripsFile) throws Exception
    {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        for (String line : Files.readAllLines(tripsFile)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            Map<String, String> trip = new LinkedHashMap<>();
            for (String pair : line.split("\\^")) {
                int eq = pair.indexOf('=');
                trip.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            trips.add(trip);
        }
    }

    public static String frame(Map<String, String> trip)
    {
        StringBuilder b = new StringBuilder("TRIP");
        trip.forEach((k, v) -> b.append('^').append(k).append('=').append(v));
        return b.toString();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        System.out.println("[dispatch] app connected from " + conn.getRemoteSocketAddress());
        conn.send("LIST");
        for (Map<String, String> trip : trips)
            conn.send(frame(trip));
    }

    /** Withdraws a trip from the driver: "REMOVE^tripNumber=..." to each app connected. */
    public void withdraw(String tripNumber)
    {
        trips.removeIf(trip -> tripNumber.equals(trip.get("tripNumber")));
        broadcast("REMOVE^tripNumber=" + tripNumber);
    }

    /**
     * SDTR^lat^lon^tripNumber^nodeType^STATE sets a trip's state; SDHS^lat^lon^manifest^REJECTED-P
     * rejects the manifest's rows. Each changed row goes back to the app.
     */
    @Override
    public void onMessage(WebSocket conn, String message)
    {
        System.out.println("[dispatch] << " + message);
        received.add(message);
        String[] f = message.split("\\^");
        String now = new SimpleDateFormat("HHmmss ddMMyyyy", Locale.US).format(new Date());
        for (Map<String, String> trip : trips) {
            if (f[0].equals("SDTR") && f.length > 5 && f[3].equals(trip.get("tripNumber")) && f[4].equals(trip.getOrDefault("nodeType", ""))) {
                trip.put("state", f[5]);
                if (f[5].equals("PICKEDUP"))
                    trip.put("ActualPickTime", now);
                if (f[5].equals("DROPPED"))
                    trip.put("ActualDropTime", now);
            } else if (f[0].equals("SDHS") && f.length > 4 && f[4].equals("REJECTED-P") && f[3].equals(trip.get("manifestNum"))) {
                trip.put("state", "REJECTED");
                trip.put("allowReject", "false");
            } else {
                continue;
            }
            conn.send(frame(trip));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote)
    {
        System.out.println("[dispatch] app disconnected: " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex)
    {
        System.out.println("[dispatch] error: " + ex);
    }

    @Override
    public void onStart()
    {
        System.out.println("[dispatch] serving " + trips.size() + " rows on " + getAddress());
    }

    public static void main(String[] args) throws Exception
    {
        new DispatchServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
    }
}
