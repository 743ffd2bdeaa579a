package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's server at g.games.example, which can't be reached here. It keeps its
 * own user list (stubs/users.txt: a name and a password a line), checks name and password on
 * log-in and issues a token, checks that token on every later call, records uploaded stats and
 * scores, makes ad images of the size asked for and serves a level pack of its own.
 *
 * It listens on loopback; the game reaches it through the JVM's HTTP proxy setting
 * (http.proxyHost, http.proxyPort), so the URLs in the game stay as they are and arrive here
 * whole. Answers are in the game's format: a status digit (0 = done), then '|'-separated items;
 * level packs are raw bytes with their Content-Length, images raw bytes that end where the
 * connection closes, with no length given. A plain socket server, because
 * the stats upload sends unescaped '|' in its URL, which com.sun.net.httpserver refuses.
 */
public final class GameServer implements Runnable {
    public static final String HOST = "g.games.example";
    /** The level pack's owner, shown by the game's download screen. */
    public static final String OWNER = "SERVER";
    /** Its levels (tile codes as in the game's default.txt): width = row length, then type. */
    private static final int[][][] LEVELS = {
        {{9, 9, 9, 7, 8, 9}, {9, 1, 1, 1, 1, 9}, {9, 4, 3, 1, 2, 9}, {9, 1, 1, 1, 1, 9}, {9, 9, 9, 9, 9, 9}},
        {{9, 9, 7, 8, 9, 9, 9}, {9, 1, 1, 1, 1, 1, 9}, {9, 1, 3, 1, 2, 1, 9}, {9, 4, 1, 11, 1, 1, 9},
            {9, 1, 3, 1, 2, 1, 9}, {9, 1, 1, 1, 1, 1, 9}, {9, 9, 9, 9, 9, 9, 9}},
        {{9, 9, 9, 9, 9, 7, 8, 9}, {9, 1, 1, 1, 1, 1, 1, 9}, {9, 4, 3, 1, 1, 1, 2, 9},
            {9, 1, 1, 12, 1, 1, 1, 9}, {9, 1, 1, 1, 1, 1, 1, 9}, {9, 9, 9, 9, 9, 9, 9, 9}},
    };
    private static final int[] TYPES = {1, 0, 2};

    private final ServerSocket socket;
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** Per user: the sums of the seven uploaded counters, then the best uploaded score. */
    private final Map<String, int[]> records = new HashMap<String, int[]>();
    private int adCount;

    /** Reads the user list and listens on the loopback port (0: a free one). */
    public GameServer(int port, File users) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(users), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                passwords.put(parts[0].toUpperCase(), parts[1]);
            }
        }
        in.close();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "game server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    /** What a user has uploaded: seven counter sums and the best score; null before any upload. */
    public synchronized int[] record(String name) {
        int[] record = records.get(name);
        return record == null ? null : record.clone();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "game server client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(10000);
            InputStream in = client.getInputStream();
            String[] request = readLine(in).split(" ");
            while (readLine(in).length() > 0) {
                // headers: none needed
            }
            String target = request.length > 1 ? request[1] : "";
            String status = "200 OK";
            Object body;
            if (target.startsWith("http://" + HOST + "/")) {
                target = target.substring(("http://" + HOST).length());
            }
            if (!target.startsWith("/")) {
                status = "502 Bad Gateway";
                body = "This proxy serves " + HOST + " only";
            } else {
                int mark = target.indexOf('?');
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : (mark < 0 ? "" : target.substring(mark + 1)).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                body = answer(mark < 0 ? target : target.substring(0, mark), query);
            }
            byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes("UTF-8");
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: "
                    + (body instanceof byte[] ? "application/octet-stream" : "text/plain")
                    + (target.startsWith("/im/") ? "" : "\r\nContent-Length: " + bytes.length)
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n';) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private synchronized Object answer(String path, Map<String, String> query) throws IOException {
        if (path.equals("/ar/l/")) {
            // Without name and password this is the game's first ask; it is refused.
            String name = query.get("sn");
            if (name == null || query.get("pw") == null) {
                return "1|PLEASE LOG IN";
            }
            name = name.toUpperCase();
            if (!query.get("pw").equals(passwords.get(name))) {
                return "2|WRONG NAME OR PASSWORD";
            }
            return "0|" + name + "|" + token(name);
        }
        String token = query.get("ut");
        String user = userOf(token);
        if (user == null) {
            return "3|UNKNOWN USER TOKEN. LOG IN AGAIN";
        }
        if (path.equals("/ar/md/")) {
            return "0|" + OWNER + "|" + LEVELS.length + "|http://" + HOST + "/lp/?ut=" + token;
        }
        if (path.equals("/lp/")) {
            return pack();
        }
        int width = number(query.get("x"));
        int height = number(query.get("y"));
        if (path.equals("/cs/ad/") || path.equals("/im/")) {
            if (width < 1 || height < 1 || width > 240 || height > 320) {
                return "4|BAD AD SIZE";
            }
            if (path.equals("/cs/ad/")) {
                adCount++;
                return "0|http://" + HOST + "/im/?ut=" + token + "&x=" + width + "&y=" + height + "&n=" + adCount;
            }
            return adImage(width, height, number(query.get("n")));
        }
        if (path.equals("/cs/st/")) {
            // Seven counters, then the score (0 for a plain stats upload).
            String[] fields = String.valueOf(query.get("st")).split("\\|");
            int[] record = records.containsKey(user) ? records.get(user) : new int[8];
            if (fields.length != 8) {
                return "4|BAD STATS";
            }
            for (int i = 0; i < 8; i++) {
                if (number(fields[i]) < 0) {
                    return "4|BAD STATS";
                }
            }
            for (int i = 0; i < 7; i++) {
                record[i] += number(fields[i]);
            }
            record[7] = Math.max(record[7], number(fields[7]));
            records.put(user, record);
            System.out.println("Stand-in server: " + user + " uploaded " + query.get("st"));
            return number(fields[7]) == 0 ? "0|STATS SAVED" : "0|SCORE SAVED";
        }
        return "9|UNKNOWN REQUEST";
    }

    /** A user's token: the name and a digest of name and password, so it lasts across restarts. */
    private String token(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((name + ":" + passwords.get(name)).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder(name).append('.');
            for (int i = 0; i < 8; i++) {
                token.append(String.format("%02x", digest[i] & 0xff));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String userOf(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        String name = dot < 0 ? "" : token.substring(0, dot);
        return passwords.containsKey(name) && token.equals(token(name)) ? name : null;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The pack in the game's format: level count, two header bytes, then per level width, height, type, rows. */
    private static byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(LEVELS.length);
        out.write(0);
        out.write(0);
        for (int level = 0; level < LEVELS.length; level++) {
            out.write(LEVELS[level][0].length);
            out.write(LEVELS[level].length);
            out.write(TYPES[level]);
            for (int[] row : LEVELS[level]) {
                for (int tile : row) {
                    out.write(tile);
                }
            }
        }
        return out.toByteArray();
    }

    /** A PNG ad: a coloured panel, its colour changing with each ad, a border and a white middle. */
    private static byte[] adImage(int width, int height, int number) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((number % 12) / 12f, 0.7f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(Color.WHITE);
        g.fillRect(width / 3, height / 3, width / 3, height / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
