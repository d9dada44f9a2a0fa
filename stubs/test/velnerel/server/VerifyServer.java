package velnerel.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the purchase-verify server (daemon.example:17470), which cannot be had here. It
 * speaks velnerel.lib.NetworkResponse's protocol: an 8-byte signature, LE command and length, the
 * URL ciphered; the answer is LE command 1, LE length and the ciphered text. The opening request
 * is answered "ready"; a purchase to verify is answered "false" unless a test's own call sets
 * {@link #answerTrue}.
 *
 * Run: java stubs/test/velnerel/server/VerifyServer.java (listens on 127.0.0.1:17470).
 */
public class VerifyServer {
	public static final int PORT = 17470;
	/** Set by a test's own call only: purchases are then verified. */
	public static volatile boolean answerTrue = false;
	static final int[] CRC = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			CRC[n] = c;
		}
	}
	final ServerSocket server;

	public VerifyServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread t = new Thread(() -> {
			try {
				for (;;) {
					Socket s = server.accept();
					new Thread(() -> answer(s)).start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
	}

	static void cipher(byte[] b, int sign) {
		byte[] k = "KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);
		for (int i = 0, p = 0; i < b.length; i++) {
			p += k[i % k.length];
			b[i] += sign * CRC[p & 0xff];
		}
	}

	void answer(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readFully(new byte[8]);
			ByteBuffer h = ByteBuffer.wrap(in.readNBytes(8)).order(ByteOrder.LITTLE_ENDIAN);
			h.getInt();
			byte[] url = in.readNBytes(h.getInt());
			cipher(url, -1);
			String link = new String(url, StandardCharsets.UTF_8);
			byte[] text = (!link.contains("?") ? "ready" : answerTrue ? "true" : "false").getBytes(StandardCharsets.UTF_8);
			cipher(text, 1);
			OutputStream out = s.getOutputStream();
			out.write(ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(text.length).put(text).array());
			out.flush();
			in.read(); // the client closes when it has the answer
		} catch (IOException e) {
			// the client went away
		}
	}

	public static void main(String[] args) throws Exception {
		new VerifyServer(PORT);
		System.out.println("verify server stand-in on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
