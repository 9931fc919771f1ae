/*
 * Stand-in for a control box in pairing mode (a device, not part of the app). It listens on UDP for
 * the request of com.welvalix.smarthome.wifi.WifiAsyncTask (SSID, BSSID, password, each as
 * DataOutputStream.writeUTF), answers with its MAC as 12 ASCII hex digits and then reports itself
 * online to the cloud stand-in: HTTP GET <cloudUrl>online?mac=AA-BB-CC-DD-EE-FF.
 * Run: java standin.PairingBox mac [udpPort [cloudUrl]]
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class PairingBox {

    private final DatagramSocket socket;
    private final String mac;
    private final String cloudUrl;
    private final Thread thread;

    private PairingBox(int udpPort, String mac, String cloudUrl) throws Exception {
        this.socket = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress());
        this.mac = mac;
        this.cloudUrl = cloudUrl;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
        thread.setDaemon(true);
    }

    public static PairingBox start(int udpPort, String mac, String cloudUrl) throws Exception {
        PairingBox box = new PairingBox(udpPort, mac, cloudUrl);
        box.thread.start();
        return box;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
                String ssid = in.readUTF();
                in.readUTF();   // BSSID
                in.readUTF();   // password
                if (ssid.isEmpty())
                    continue;
                byte[] reply = mac.getBytes("US-ASCII");
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));

                String dashed = mac.toUpperCase().replaceAll("(..)(?!$)", "$1-");
                HttpURLConnection connection = (HttpURLConnection) new URL(cloudUrl + "online?mac=" + dashed).openConnection();
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                if (!socket.isClosed())
                    System.err.println("PairingBox: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18266;
        String cloudUrl = args.length > 2 ? args[2] : "http://127.0.0.1:18080/";
        PairingBox box = start(port, args[0], cloudUrl);
        System.out.println("PairingBox " + args[0] + " on UDP 127.0.0.1:" + port + ", cloud " + cloudUrl);
        box.thread.join();
    }
}
