/*
 * Stand-in for the desktop host: the remote computer behind the relay. It listens on a loopback
 * port for viewers that give its connection code (the protocol of stubs/vz_mobile.c), draws a
 * screen of its own from the input it gets (cursor, pressed button, typed text), streams it as
 * JPEG frames (tag byte 1) and prints every input event.
 *
 * Run: java stubs/DesktopHost.java PORT CODE [TITLE] [DIRECT 0|1]   (PORT 0 takes a free port)
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.imageio.ImageIO;

public class DesktopHost {
    static final int W = 800, H = 500;
    static String title;
    static double cursorX = 0.5, cursorY = 0.5;
    static boolean pressed;
    static final StringBuilder typed = new StringBuilder();

    public static void main(String[] args) throws Exception {
        String code = args[1];
        title = args.length > 2 ? args[2] : "Desktop host";
        String direct = args.length > 3 ? args[3] : "0";
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getLoopbackAddress());
        System.out.println("desktop host listening on port " + server.getLocalPort() + ", code " + code);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s, code, direct)).start();
        }
    }

    static void serve(Socket s, String code, String direct) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            if (!("HELLO " + code).equals(in.readLine())) {
                System.out.println("refused: wrong code");
                return;
            }
            out.write(("OK " + W + " " + H + " " + direct + " " + title + "\n").getBytes(StandardCharsets.UTF_8));
            System.out.println("viewer connected");
            Thread ticker = new Thread(() -> {   // a frame a second, as a screen that keeps changing would
                try { while (true) { sendFrame(out); Thread.sleep(1000); } } catch (Exception e) { }
            });
            ticker.start();
            try {   // input the viewer sent before it closed is still read, though no frame reaches it
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("input: " + event(line));
                    try { sendFrame(out); } catch (java.io.IOException e) { }
                }
            } catch (java.io.IOException e) { }
            ticker.interrupt();
            System.out.println("viewer disconnected");
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    /** Applies one input line to the screen and tells it in words. */
    static synchronized String event(String line) {
        String[] p = line.split(" ", 2);
        String arg = p.length > 1 ? p[1] : "";
        String[] n = arg.split(" ");
        switch (p[0]) {
            case "move": case "down": case "up": case "right": case "scroll": {
                cursorX = Integer.parseInt(n[0]) / 10000.0;
                cursorY = Integer.parseInt(n[1]) / 10000.0;
                String at = String.format(Locale.ROOT, "%s %.3f %.3f", p[0], cursorX, cursorY);
                if (p[0].equals("move")) pressed = n[2].equals("1");
                if (p[0].equals("down")) pressed = true;
                if (p[0].equals("up")) pressed = false;
                if (p[0].equals("scroll")) return at + String.format(Locale.ROOT, " by %.2f", Integer.parseInt(n[2]) / 10000.0);
                return p[0].equals("move") ? at + (pressed ? " pressed" : "") : at;
            }
            case "text":
                typed.append(arg);
                return "text " + arg;
            case "key": {
                int key = Integer.parseInt(arg);
                if (key == 40) typed.append('\n');
                if (key == 42 && typed.length() > 0) typed.setLength(typed.length() - 1);
                return "key " + key + (key == 40 ? " Enter" : key == 42 ? " Backspace" : "");
            }
            default:
                return "unknown " + line;
        }
    }

    static synchronized byte[] draw() throws Exception {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E3A5F));
        g.fillRect(0, 0, W, H);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(40, 40, W - 80, H - 80);
        g.setColor(new Color(0x202020));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(title, 60, 80);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
        int y = 120;
        for (String row : (typed + "_").split("\n", -1)) { g.drawString(row, 60, y); y += 24; }
        g.setColor(pressed ? new Color(0xD03030) : new Color(0x30A040));
        int cx = (int) (cursorX * W), cy = (int) (cursorY * H);
        g.fillOval(cx - 9, cy - 9, 18, 18);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(1);
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static void sendFrame(DataOutputStream out) throws Exception {
        byte[] frame = draw();
        synchronized (out) {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
    }
}
