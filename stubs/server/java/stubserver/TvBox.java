/*
 * Stand-in for the TV box that the remote control (RemoteActivity) drives, which cannot be had
 * here: it announces its name on UDP port 3333 to the given address every 200 ms, as the box's
 * discovery broadcast, and takes remotes on TCP port 8080 at that address. A remote sends its own
 * name as the first line, then one key name per line; each key is printed and kept in order.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TvBox {
    public static final int DISCOVERY_PORT = 3333;
    public static final int KEY_PORT = 8080;

    private final String name;
    private final InetAddress address;
    private final List<String> keys = new ArrayList<String>();
    private final List<String> remotes = new ArrayList<String>();
    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket announcer;

    public TvBox(String name, String address) throws IOException {
        this.name = name;
        this.address = InetAddress.getByName(address);
    }

    public void start() throws IOException {
        running = true;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, KEY_PORT));
        announcer = new DatagramSocket();
        announcer.setBroadcast(true);
        thread(new Runnable() {
            @Override
            public void run() {
                announce();
            }
        });
        thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        announcer.close();
    }

    /** The key names received so far, in order. */
    public synchronized List<String> keys() {
        return new ArrayList<String>(keys);
    }

    /** The names the connected remotes gave. */
    public synchronized List<String> remotes() {
        return new ArrayList<String>(remotes);
    }

    private void announce() {
        byte[] payload = name.getBytes(StandardCharsets.UTF_8);
        while (running) {
            try {
                announcer.send(new DatagramPacket(payload, payload.length, address, DISCOVERY_PORT));
                Thread.sleep(200);
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                final Socket client = server.accept();
                thread(new Runnable() {
                    @Override
                    public void run() {
                        read(client);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    private void read(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String remote = in.readLine();
            synchronized (this) {
                remotes.add(remote);
            }
            System.out.println("TvBox: remote " + remote + " connected");
            String key;
            while ((key = in.readLine()) != null) {
                System.out.println("TvBox: key " + key);
                synchronized (this) {
                    keys.add(key);
                }
            }
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        TvBox box = new TvBox(args.length > 0 ? args[0] : "TV Box", args.length > 1 ? args[1] : "127.0.0.1");
        box.start();
        System.out.println("TV box announcing on UDP " + DISCOVERY_PORT + ", keys on TCP " + KEY_PORT);
    }
}
