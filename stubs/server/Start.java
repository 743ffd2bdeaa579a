package server;

import java.io.File;

/**
 * Starts the stand-in game server (GameServer) on a free loopback port, points the JVM's HTTP
 * proxy at it, then starts MicroEmulator with the given arguments.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(0, new File("stubs/users.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        System.out.println("Stand-in game server for " + GameServer.HOST + " on 127.0.0.1:" + server.port());
        org.microemu.app.Main.main(args);
    }
}
