package velnerel.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server (gameserver.example:17459), which cannot be had here. It speaks
 * the client's own protocol (velnerel.lib.MSNetwork): little-endian, 16-byte client headers whose
 * phone field (and URL payloads) are ciphered, 4-byte server headers. Each phone is a player with
 * a record kept in memory; it serves the login page and a plain page for any other URL, answers
 * data requests from those records, keeps rooms (a lobby per game and league, game rooms), relays
 * chat, invitations and game messages, keeps results, and lists a small shop. Charges are
 * answered unpaid unless a test's own call sets {@link #confirmCharges}.
 *
 * Run: java stubs/test/velnerel/server/GameServer.java (listens on 127.0.0.1:17459; each line
 * typed on its console goes to every client as a server message).
 */
public class GameServer {
	public static final int PORT = 17459;
	static final int ID_ROOM_GAME = 0x20000000, NTF_ROOMMATE = 65536, NTF_INVITED = 65537,
			NTF_SESSIONINFO = 65538, NTF_NEWGAMEROOM = 65539, NTF_PLAYERINFO_CHANGE = 65540,
			NTF_GAMEROOMINFO = 65542, NTF_IMAGE = 65543, NTF_SHOP = 65544, NTF_MMINFO = 65545,
			NTF_TAP = 65547, NTF_SERVERMSG = 629144;
	static final int[] CRC = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			CRC[n] = c;
		}
	}

	/** Set by a test's own call only: charges are then confirmed (FTCC) instead of failed (FTCF). */
	public static volatile boolean confirmCharges = false;

	static class Player {
		int id, rp = 1000, win, lose, draw, mana = 100, session, lc, geoLong, geoLat, game, room;
		String name;
		byte[] face;
		final Map<Integer, int[]> versus = new HashMap<>(); // opponent -> win, draw, lose
		final Map<Integer, Integer> licences = new HashMap<>(); // item -> expiry in minutes
		int paid; // confirmed charges not yet spent on an item
	}

	/** A shop item: what the client's NetItemInfo reads (price 0 = paid with mana). */
	static class Item {
		final int id, price, mana, days;
		final String code, name, file;
		final byte[] content;

		Item(int id, String code, String name, int price, int mana, int days, String file, byte[] content) {
			this.id = id;
			this.code = code;
			this.name = name;
			this.price = price;
			this.mana = mana;
			this.days = days;
			this.file = file;
			this.content = content;
		}
	}

	class Client extends Thread {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		Player player;
		int game, room = -1;

		Client(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		}

		@Override
		public void run() {
			try {
				for (;;) {
					int b = in.readUnsignedByte();
					if (b == 124) {
						write(new byte[] {123});
						continue;
					}
					if (b == 123 || b == 126)
						continue;
					byte[] h = new byte[16];
					h[0] = (byte) b;
					in.readFully(h, 1, 15);
					decrypt(h, 2, 12);
					String phone = new String(h, 2, 12, StandardCharsets.ISO_8859_1).replace("\0", "");
					byte[] body = new byte[(h[14] & 0xff) | (h[15] & 0xff) << 8];
					in.readFully(body);
					if (b == 0xfa)
						break;
					handle(this, b & 0x7f, h[1], phone, body);
				}
			} catch (IOException e) {
				// the client went away
			}
			leave(this);
			clients.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		synchronized void write(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		void send(int cmd, int key, byte[] body) {
			send(cmd, key, body, body.length);
		}

		/** A server packet: cmd, key, the length the client is told, the bytes. */
		void send(int cmd, int key, byte[] body, int len) {
			ByteBuffer bb = le(4 + body.length).put((byte) cmd).put((byte) key).putShort((short) len).put(body);
			try {
				write(bb.array());
			} catch (IOException e) {
				// the reader thread ends this client
			}
		}

		void notify(int type, int p1, int p2, byte[] body) {
			// the length counts the body only, not type and parameters
			send(50, 0, le(12 + body.length).putInt(type).putInt(p1).putInt(p2).put(body).array(), body.length);
		}
	}

	final ServerSocket server;
	final List<Client> clients = new CopyOnWriteArrayList<>();
	final Map<String, Player> players = new HashMap<>();
	final Map<Integer, int[]> gameRooms = new HashMap<>(); // room -> player ids
	final List<Item> shop = new ArrayList<>();
	int nextRoom = ID_ROOM_GAME;

	public GameServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		// pieces: the board (300x300), then the pieces of each side (dark, light)
		shop.add(new Item(11, "image/chess/set1", "Chess pieces", 0, -50, 30, "imgC1.msr", pack(52, 6)));
		shop.add(new Item(12, "image/janggi/set1", "Janggi pieces", 0, -50, 30, "imgJ1.msr", pack(40, 7)));
		// a tutor's code carries its AI parameters: level, attack, defence, bonus
		shop.add(new Item(13, "tutor/chess/master,40,50,50,0", "Chess tutor", 0, -40, 30, null, null));
		shop.add(new Item(14, "tutor/janggi/master,40,50,50,0", "Janggi tutor", 0, -40, 30, null, null));
		shop.add(new Item(15, "adfree", "No ads", 1, 0, 365, null, null));
		Thread t = new Thread(() -> {
			try {
				for (;;) {
					Client c = new Client(server.accept());
					clients.add(c);
					c.start();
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
		for (Client c : clients)
			c.socket.close();
	}

	/** Resets a player's connection, as a lost network does: the client's next write fails. */
	public void drop(int id) throws IOException {
		Socket s = client(id).socket;
		s.setSoLinger(true, 0);
		s.close();
	}

	/** The players connected now. */
	public synchronized int online() {
		int n = 0;
		for (Client c : clients)
			if (c.player != null)
				n++;
		return n;
	}

	static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void decrypt(byte[] b, int off, int n) {
		byte[] k = "ENCRYPTION_KEY".getBytes();
		for (int i = 0, p = 0; i < n; i++) {
			p += k[i % k.length];
			b[off + i] -= (byte) CRC[p & 0xff];
		}
	}

	/** A solid placeholder image: a square, or a disc when round. */
	static byte[] png(int size, int rgb, boolean round) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				int dx = 2 * x + 1 - size, dy = 2 * y + 1 - size;
				if (!round || dx * dx + dy * dy <= size * size)
					img.setRGB(x, y, 0xff000000 | rgb);
			}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** An image pack (LE count, LE offsets, PNG chunks): a gold board, then n dark and n light discs. */
	static byte[] pack(int size, int n) throws IOException {
		List<byte[]> chunks = new ArrayList<>();
		chunks.add(png(300, 0xc8a000, false));
		for (int i = 0; i < 2 * n; i++)
			chunks.add(png(size, i < n ? (0x50 + 0x10 * i) << 16 | 0x3000 : 0xff0000 | (0xe0 - 0x10 * (i - n)) << 8, true)); // a shade per kind
		int off = 4 + 4 * (chunks.size() + 1);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(le(4).putInt(chunks.size()).array());
		for (byte[] c : chunks) {
			o.writeBytes(le(4).putInt(off).array());
			off += c.length;
		}
		o.writeBytes(le(4).putInt(off).array());
		for (byte[] c : chunks)
			o.writeBytes(c);
		return o.toByteArray();
	}

	static byte[] text(String s, int size) {
		byte[] b = new byte[size];
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, b, 0, Math.min(size - 1, t.length));
		return b;
	}

	/** Name, mana, session flags, longitude and latitude bits: 48 bytes. */
	static byte[] userInfo(Player p) {
		return le(48).put(text(p.name, 32)).putInt(p.mana).putInt(p.session).putInt(p.geoLong).putInt(p.geoLat).array();
	}

	/** The record as m_player.store reads it, user info included: 140 bytes. */
	byte[] record(Player p, int game) {
		return le(140).putInt(p.id).putInt(game).putInt(0).putInt(p.rp).putInt(p.win).putInt(p.lose)
				.putInt(p.draw).putInt(p.lc).put(new byte[60]).put(userInfo(p)).array();
	}

	/** The player's newest connection. */
	Client client(int id) {
		Client found = null;
		for (Client c : clients)
			if (c.player != null && c.player.id == id)
				found = c;
		return found;
	}

	List<Client> room(int game, int room) {
		List<Client> l = new ArrayList<>();
		for (Client c : clients)
			if (c.player != null && c.game == game && c.room == room)
				l.add(c);
		return l;
	}

	/** Sends a server message to every client: p1 0 a brief note, else a box; p2 1 a forced quit. */
	public synchronized void notice(String text, int p1, int p2) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		for (Client c : clients)
			if (c.player != null)
				c.notify(NTF_SERVERMSG, p1, p2, t.length == 0 ? t : java.util.Arrays.copyOf(t, t.length + 1));
	}

	synchronized void handle(Client c, int cmd, int key, String phone, byte[] body) {
		Player p = players.get(phone);
		if (p == null) {
			p = new Player();
			p.id = players.size() + 2; // 1 is the system
			p.name = "Player" + p.id;
			players.put(phone, p);
		}
		c.player = p;
		ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		switch (cmd) {
		case 8: // a page
			decrypt(body, 0, body.length);
			c.send(1, key, page(c, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			break;
		case 10:
			decrypt(body, 0, body.length);
			p.lc = new String(body, StandardCharsets.UTF_8).equals("ko") ? 82 : 1; // the region code from the locale
			break;
		case 2:
			charge(c, new String(body, StandardCharsets.US_ASCII));
			break;
		case 125: // a reconnected socket goes back to the room of the lost one
			enter(c, p.game, p.room);
			break;
		case 40:
			enter(c, bb.getInt(), bb.getInt());
			break;
		case 7:
			List<Client> l = room(c.game, c.room);
			byte[] msg = le(4 + body.length + 1).putInt(l.size()).put(body).array();
			for (Client o : l)
				o.send(7, 0, msg);
			break;
		case 48:
			update(c, bb.getInt(), bb.getInt(), bb.getInt(), java.util.Arrays.copyOfRange(body, 12, body.length));
			break;
		case 49:
			data(c, bb.getInt(), bb.getInt(), bb.getInt());
			break;
		case 50:
			talkTo(c, bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(), java.util.Arrays.copyOfRange(body, 16, body.length));
			break;
		}
	}

	/** The page for a URL: "<lang>-utf8\\Name.asp?query&MIN=...". Lines end with ';'. */
	String page(Client c, String url) {
		String name = url.substring(url.indexOf('\\') + 1);
		String query = name.contains("?") ? name.substring(name.indexOf('?') + 1) : "";
		name = name.contains("?") ? name.substring(0, name.indexOf('?')) : name;
		Player p = c.player;
		if (name.equals("Login.asp")) {
			for (String kv : query.split("&"))
				if (kv.startsWith("T="))
					c.game = Integer.parseInt(kv.substring(2));
			// page 101 carries the id; scene 4 runs command -2 at once (user info, then the menu)
			return "<1+101+" + p.id + "+0+0+0>;Welcome;<4+-2>;<10+999>;Welcome, " + p.name + ".&n&&m0&Close;";
		}
		String title = name.replace(".asp", "").replace('_', ' ');
		if (name.equals("BR_list.asp")) // the Battle Royale lobby is entered by command -8
			return "<1+201+0+0+0+0>;" + title + ";<10+-8+999>;Battle royale&n&&m0&Enter&m1&Close;";
		if (name.equals("My_root.asp")) // the player's face: pick a picture (101), upload it (103)
			return "<1+100+0+0+0+0>;" + title + ";<10+101+103+999>;" + p.name + "&n&&X" + (200000000 + p.id)
					+ "&&n&&n&&n&&n&&m0&Pick a picture &m1&Upload &m2&Close;";
		StringBuilder b = new StringBuilder("<1+100+0+0+0+0>;" + title + ";<10+999>;");
		if (name.startsWith("Player_")) {
			List<Player> l = new ArrayList<>(players.values());
			l.sort((x, y) -> y.rp - x.rp);
			for (Player o : l)
				b.append(o.name).append(" ").append(o.rp).append("&n&");
		} else {
			b.append("Nothing here yet.&n&");
		}
		return b.append("&m0&Close;").toString();
	}

	/** EnterRoom: the old room hears of the leave, the new one of the join. */
	void enter(Client c, int game, int room) {
		leave(c);
		c.game = c.player.game = game;
		c.room = c.player.room = room;
		if (room != 0)
			for (Client o : room(game, room))
				if (o != c)
					o.notify(NTF_ROOMMATE, 1, c.player.id, record(c.player, game));
	}

	synchronized void leave(Client c) {
		if (c.player == null || c.room <= 0)
			return;
		int old = c.room;
		c.room = -1;
		for (Client o : room(c.game, old))
			o.notify(NTF_ROOMMATE, 0, c.player.id, new byte[0]);
		if (gameRooms.containsKey(old) && room(c.game, old).isEmpty()) {
			gameRooms.remove(old);
			toLobbies(c.game, 0, old, new byte[0]);
		}
	}

	/** Tells everyone in a lobby of this game that a game room came (p1 1) or went (p1 0). */
	void toLobbies(int game, int p1, int room, byte[] info) {
		for (Client o : clients)
			if (o.player != null && o.game == game && o.room >= 0x30000000)
				o.notify(NTF_GAMEROOMINFO, p1, room, info);
	}

	Player player(int id) {
		for (Player p : players.values())
			if (p.id == id)
				return p;
		return null;
	}

	void update(Client c, int type, int p1, int p2, byte[] data) {
		Player p = c.player;
		switch (type) {
		case 3: // face upload for p2 mana: the answer is the mana left, or -1
			if (p.mana < p2) {
				c.send(48, 0, le(4).putInt(-1).array());
				break;
			}
			p.face = data;
			p.mana -= p2;
			c.send(48, 0, le(4).putInt(p.mana).array());
			break;
		case 7: // session flags
			p.session = p2;
			for (Client o : room(c.game, c.room))
				o.notify(NTF_SESSIONINFO, p.id, p2, new byte[0]);
			break;
		case 8: { // a new game room for the asker and the opponent p1
			Client o = client(p1);
			if (o == null) {
				c.send(48, 0, le(4).putInt(-1).array());
				break;
			}
			int r = ++nextRoom;
			gameRooms.put(r, new int[] {p.id, p1});
			enter(c, c.game, r);
			enter(o, c.game, r);
			c.send(48, 0, le(4).putInt(0).array());
			c.notify(NTF_NEWGAMEROOM, p1, 0, new byte[0]);
			o.notify(NTF_NEWGAMEROOM, p.id, 0, new byte[0]);
			toLobbies(c.game, 1, r, roomInfo(r, c.game));
			break;
		}
		case 9: { // the sender's result against p1: p2 is the winner, 0 a draw
			int[] vs = p.versus.computeIfAbsent(p1, k -> new int[3]);
			if (p2 == p.id) {
				p.win++;
				p.rp += 10;
				vs[0]++;
			} else if (p2 == 0) {
				p.draw++;
				vs[1]++;
			} else {
				p.lose++;
				p.rp = Math.max(0, p.rp - 10);
				vs[2]++;
			}
			break;
		}
		case 11: // both sides are ready
			c.send(48, 0, le(4).putInt(0).array());
			break;
		case 16:
			p.geoLong = p1;
			p.geoLat = p2;
			break;
		}
	}

	/** Room info as m_room.store reads it: id, audience, then each player's id and 136 bytes. */
	byte[] roomInfo(int r, int game) {
		int[] ids = gameRooms.get(r);
		ByteBuffer b = le(288).putInt(r).putInt(Math.max(0, room(game, r).size() - 2));
		for (int id : ids)
			b.put(record(player(id), game));
		return b.array();
	}

	void data(Client c, int type, int p1, int p2) {
		Player p = c.player;
		switch (type) {
		case 1:
			c.send(49, 0, userInfo(player(p1)));
			break;
		case 2:
		case 6:
			c.send(49, 0, record(player(p1), c.game));
			break;
		case 12: // the game so far: the boards start from their openings
			c.send(49, 0, new byte[0]);
			break;
		case 3: {
			Player o = player(p1);
			c.notify(NTF_IMAGE, 0, p1, o == null || o.face == null ? new byte[0] : o.face);
			break;
		}
		case 4:
			c.notify(NTF_MMINFO, p.mana, 0, new byte[0]);
			break;
		case 5: { // the room's members, page p1 of p2
			List<Client> l = room(c.game, c.room);
			for (int i = p1 * p2; i < l.size() && i < (p1 + 1) * p2; i++)
				c.notify(NTF_ROOMMATE, 1, l.get(i).player.id, record(l.get(i).player, c.game));
			c.notify(NTF_ROOMMATE, 2, l.size() > (p1 + 1) * p2 ? 1 : 0, new byte[0]);
			break;
		}
		case 10:
			for (int r : gameRooms.keySet())
				if (!room(c.game, r).isEmpty())
					c.notify(NTF_GAMEROOMINFO, 1, r, roomInfo(r, c.game));
			c.notify(NTF_GAMEROOMINFO, 2, 0, new byte[0]);
			break;
		case 15:
			shop(c, p1, p2);
			break;
		case 18: {
			Player o = player(p2);
			int[] vs = p.versus.getOrDefault(p2, new int[3]);
			if (o != null)
				c.notify(NTF_TAP, 0, p2, le(20).putInt(vs[0]).putInt(vs[1]).putInt(vs[2]).putInt(o.win).putInt(o.win).array());
			break;
		}
		case 20: { // the champion: the best rank points of this game's players
			Player best = null;
			for (Player o : players.values())
				if (best == null || o.rp > best.rp)
					best = o;
			c.notify(NTF_PLAYERINFO_CHANGE, best.id, 1, record(best, c.game));
			break;
		}
		}
	}

	/** Invitations go to their target; game messages to the sender's room by the target value. */
	void talkTo(Client c, int target, int type, int p1, int p2, byte[] data) {
		if (type == NTF_INVITED || target > 0) {
			Client o = client(target);
			if (o != null)
				o.notify(type, p1, p2, data);
			return;
		}
		for (Client o : room(c.game, c.room))
			if (o != c || target == -3 || target == -1)
				o.notify(type, p1, p2, data);
	}

	static int minutes() {
		return (int) (System.currentTimeMillis() / 60000);
	}

	/** An item's details as NetItemInfo.store reads them, with this player's expiry and a thumbnail. */
	byte[] details(Item i, Player p) throws IOException {
		int owners = 0;
		for (Player o : players.values())
			if (o.licences.containsKey(i.id))
				owners++;
		byte[] file = i.file == null ? new byte[0] : i.file.getBytes(StandardCharsets.UTF_8);
		byte[] name = i.name.getBytes(StandardCharsets.UTF_8);
		byte[] info = ("Valid for " + i.days + " days." + (i.mana < 0 ? " Costs " + -i.mana + " mana." : ""))
				.getBytes(StandardCharsets.UTF_8);
		byte[] thumb = png(48, i.file != null ? 0xc8a000 : i.price > 0 ? 0x40c040 : 0x4080ff, true);
		return le(36 + file.length + name.length + info.length + thumb.length).putInt(owners).putInt(i.price)
				.putInt(i.mana).putInt(i.days).putInt(i.content == null ? 0 : i.content.length)
				.putInt(p.licences.getOrDefault(i.id, 0)).putShort((short) file.length).put(file)
				.putShort((short) name.length).put(name).putShort((short) info.length).put(info).put(thumb).array();
	}

	/** An item's file in chunks of 16384 bytes; a shorter chunk (maybe empty) ends it. */
	void send(Client c, int kind, Item i) {
		byte[] b = i.content == null ? new byte[0] : i.content;
		int off = 0;
		do {
			int n = Math.min(16384, b.length - off);
			c.notify(NTF_SHOP, kind, i.id, java.util.Arrays.copyOfRange(b, off, off + n));
			off += n;
			if (n < 16384)
				break;
		} while (true);
	}

	void shop(Client c, int kind, int id) {
		Player p = c.player;
		Item item = null;
		for (Item i : shop)
			if (i.id == id)
				item = i;
		switch (kind) {
		case 0: {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (Item i : shop) {
				byte[] code = i.code.getBytes(StandardCharsets.UTF_8);
				o.writeBytes(le(6 + code.length).putInt(i.id).putShort((short) code.length).put(code).array());
			}
			c.notify(NTF_SHOP, 0, shop.size(), o.toByteArray());
			break;
		}
		case 1:
		case 2:
			try {
				c.notify(NTF_SHOP, kind, id, details(item, p));
			} catch (IOException e) {
			}
			break;
		case 3: // bought: only after a confirmed charge
			if (p.paid == 0 || item.mana + p.mana < 0)
				break;
			p.paid--;
			p.mana += item.mana;
			p.licences.put(id, Math.max(minutes(), p.licences.getOrDefault(id, 0)) + item.days * 24 * 60);
			c.notify(NTF_MMINFO, p.mana, 0, new byte[0]);
			send(c, 3, item);
			break;
		case 4: // recovered: only while the licence lasts
			if (p.licences.getOrDefault(id, 0) > minutes())
				send(c, 4, item);
			break;
		case 8:
			c.notify(NTF_SHOP, 8, minutes(), new byte[0]);
			break;
		}
	}

	/** A charge "RECORD<price>@<game>@<product>": refused (FTCF) unless confirmCharges is set (FTCC). */
	void charge(Client c, String order) {
		if (confirmCharges)
			c.player.paid++;
		else
			c.notify(NTF_SERVERMSG, 0, 0, ("Not charged: " + order + "\0").getBytes(StandardCharsets.UTF_8));
		try {
			c.write((confirmCharges ? "FTCC" : "FTCF").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		GameServer s = new GameServer(PORT);
		System.out.println("game server stand-in on 127.0.0.1:" + PORT);
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = r.readLine()) != null;)
			s.notice(line, 1, 0);
		Thread.currentThread().join(); // serves on without a console
	}
}
