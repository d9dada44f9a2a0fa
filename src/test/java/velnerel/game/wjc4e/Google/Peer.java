/*
 * Plays a second client over a raw socket. The constructor starts a daemon reader thread, then
 * sends an encrypted login and waits for the id in the reply. Each frame sent is a 16-byte header
 * followed by the body, and a lock on the output stream keeps frames from different threads apart.
 * The reader fills the thread-safe notes, chats, data and id fields, which await and the tests
 * poll; close ends the reader.
 */
package velnerel.game.wjc4e.Google;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import velnerel.lib.MSNetwork;

/** A second player that speaks the client's protocol to the game server stand-in itself. */
class Peer {
	final Socket socket;
	final DataInputStream in;
	final OutputStream out;
	final String phone;
	volatile int id;
	/** Notifications as {type, p1, p2}; chat lines; results of updates. */
	final List<int[]> notes = new CopyOnWriteArrayList<>();
	final List<String> chats = new CopyOnWriteArrayList<>();
	volatile byte[] data; // the last ACK 49
	velnerel.lib.Device device; // runs its frames while the peer waits

	/** Connects as the given phone and logs in to game 1 (janggi) or 2 (chess). */
	Peer(String phone, int game) throws Exception {
		this.phone = phone;
		socket = new Socket("gameserver.example", 17459);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		// The reader starts before the login goes out, so the reply cannot arrive unread.
		Thread t = new Thread(this::read);
		t.setDaemon(true);
		t.start();
		byte[] url = ("en-utf8\\Login.asp?T=" + game + "&MIN=" + phone).getBytes(StandardCharsets.UTF_8);
		MSNetwork.EncryptBuffer(url, 0, url.length);
		send(8, url);
		// Waits at most 100 × 20 ms = 2 s and returns even if id is still 0.
		for (int i = 0; i < 100 && id == 0; i++)
			Thread.sleep(20);
	}

	void send(int cmd, byte[] body) throws IOException {
		byte[] h = new byte[16];
		h[0] = (byte) (0x80 | cmd);
		byte[] p = phone.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(p, 0, h, 2, p.length);
		// Only bytes 2..13, the phone field, are encrypted; byte 1 stays 0 and the length goes
		// plain.
		MSNetwork.EncryptBuffer(h, 2, 12);
		// Little-endian length, so a 300-byte body gives 0x2C, 0x01.
		h[14] = (byte) body.length;
		h[15] = (byte) (body.length >> 8);
		synchronized (out) {
			out.write(h);
			out.write(body);
			out.flush();
		}
	}

	static ByteBuffer ints(int... v) {
		// Four little-endian bytes per value: ints(1, 2) gives 01 00 00 00 02 00 00 00.
		ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int i : v)
			b.putInt(i);
		return b;
	}

	void enter(int game, int room) throws IOException {
		send(40, ints(game, room).array());
	}

	void talkAll(String text) throws IOException {
		send(7, text.getBytes(StandardCharsets.UTF_8));
	}

	void talkTo(int target, int type, int p1, int p2) throws IOException {
		send(50, ints(target, type, p1, p2).array());
	}

	void update(int type, int p1, int p2) throws IOException {
		send(48, ints(type, p1, p2).array());
	}

	/** The first notification of this type (and p1, when given) to come, waited for in real time. */
	int[] await(int type, Integer p1) throws InterruptedException {
		// Up to 250 polls; a match is removed so it is returned only once, and null means time ran
		// out.
		for (int i = 0; i < 250; i++) {
			for (int[] n : notes)
				if (n[0] == type && (p1 == null || n[1] == p1)) {
					notes.remove(n);
					return n;
				}
			if (device != null)
				device.sleep(40);
			else
				Thread.sleep(20);
		}
		return null;
	}

	private void read() {
		try {
			for (;;) {
				int cmd = in.readUnsignedByte();
				// A lone 123 byte has no header or body after it.
				if (cmd == 123)
					continue;
				in.readUnsignedByte();
				int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
				if (cmd == 50) {
					// Command 50 carries 12 extra bytes before its body, kept as three ints.
					ByteBuffer b = ByteBuffer.wrap(in.readNBytes(12)).order(ByteOrder.LITTLE_ENDIAN);
					notes.add(new int[] {b.getInt(), b.getInt(), b.getInt()});
				}
				byte[] body = in.readNBytes(len);
				String s = new String(body, StandardCharsets.UTF_8);
				if (cmd == 1 && s.startsWith("<1+101+"))
					id = Integer.parseInt(s.substring(7, s.indexOf('+', 7)));
				if (cmd == 7)
					chats.add(s.substring(4, s.length() - 1));
				if (cmd == 49)
					data = body;
				if (cmd == 48)
					notes.add(new int[] {48, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(), 0});
			}
		} catch (IOException e) {
			// closed
		}
	}

	void close() throws IOException {
		// Closing the socket makes the reader's blocked read throw, which ends its loop.
		socket.close();
	}
}
