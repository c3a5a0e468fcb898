/*
 * Runs a small UDP protocol between a phone, which runs Client, and the game, which runs Host,
 * with one daemon thread per side. The client sends a type 1 hello encrypted with the code key
 * until the host answers with a type 2 accept that echoes both nonces, and both sides then derive
 * the same session key. Every 20 ms the client sends a type 3 sequenced control frame, and the
 * host decodes it into a Sample and answers with a type 4 ack that carries the current State. Type
 * 5 ends a session and type 6 reports a rejection. Results reach other threads only through
 * volatile public fields.
 */
package ir.valvaro.ar;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class PhoneLink {

	/**
	 * Generation counter shared by every Host; each empty or resumed sample takes the next value,
	 * so a reader can tell that a sample belongs to a different stream from one it saw earlier.
	 */
	private static final AtomicInteger EPOCH = new AtomicInteger();

	/**
	 * Monotonic milliseconds; only differences between two calls mean anything, and every timeout
	 * here is such a difference.
	 */
	public static long now() { return System.nanoTime() / 1_000_000L; }

	/**
	 * Immutable game status that the host sends back inside every ack.
	 */
	public static final class State {
		public final boolean cowboy;
		public final boolean ar;
		public final int phase;
		public final int tool;
		public final boolean centered;
		public final int damage;
		public final int level;
		public final long kills;
		public final long target;
		public final long score;

		public State(int phase, int tool, boolean centered, int damage, int level, long kills,
		      long target, long score) {
			this(phase, tool, centered, damage, level, kills, target, score, false);
		}
		public State(int phase, int tool, boolean centered, int damage, int level, long kills,
		      long target, long score, boolean ar) {
			this(phase, tool, centered, damage, level, kills, target, score, ar, false);
		}
		public State(int phase, int tool, boolean centered, int damage, int level, long kills,
		      long target, long score, boolean ar, boolean cowboy) {
			this.cowboy = cowboy;
			this.ar = ar;
			this.phase = phase;
			this.tool = tool;
			this.centered = centered;
			this.damage = damage;
			this.level = level;
			this.kills = kills;
			this.target = target;
			this.score = score;
		}

		/**
		 * Phase 0, level 1, target 20, cowboy set, everything else zero or false; used at startup
		 * and whenever a session starts.
		 */
		public static State setup() { return new State(0, 0, false, 0, 1, 0, 20, 0, false, true); }

		// Layout: sequence, phase, tool, flag bits (centered, ar, cowboy), damage, level, kills, target, score.
		byte[] bytes(long sequence) {
			// Field sizes 4+1+1+1+1+4+8+8+8 give exactly 36 bytes; the sequence is cut to its low
			// 32 bits.
			return ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
				.putInt((int) sequence).put((byte) phase).put((byte) tool)
				.put((byte) ((centered ? 1 : 0) | (ar ? 2 : 0) | (cowboy ? 4 : 0))).put((byte) damage)
				.putInt(level).putLong(kills).putLong(target).putLong(score).array();
		}

		/**
		 * Skips the sequence, which the client has already checked, and returns null when any
		 * field is out of range, such as kills above target. Flags 5 decode as centered and cowboy
		 * set with ar clear.
		 */
		static State read(byte[] data) {
			ByteBuffer buffer = PhoneProtocol.buffer(data);
			buffer.getInt();
			int phase = Byte.toUnsignedInt(buffer.get());
			int tool = Byte.toUnsignedInt(buffer.get());
			int flags = Byte.toUnsignedInt(buffer.get());
			int damage = Byte.toUnsignedInt(buffer.get());
			int level = buffer.getInt();
			long kills = buffer.getLong();
			long target = buffer.getLong();
			long score = buffer.getLong();
			if (phase > 5 || tool > 1 || flags > 7 || damage > 100 || level < 1 || kills < 0
			    || target < 1 || kills > target) return null;
			return new State(phase, tool, (flags & 1) != 0, damage, level, kills, target,
				score, (flags & 2) != 0, (flags & 4) != 0);
		}
	}

	/**
	 * The latest decoded control packet, its receive time on the host clock, a stream generation,
	 * and the two bytes that follow the packet in the frame.
	 */
	public static final class Sample {
		public final ControllerPacket packet;
		public final long received;
		public final int generation;
		public final int start;
		public final int pause;

		Sample(ControllerPacket packet, long received, int generation, int start, int pause) {
			this.packet = packet;
			this.received = received;
			this.generation = generation;
			this.start = start;
			this.pause = pause;
		}

		/**
		 * Empty samples have a null packet, so they are never fresh.
		 */
		public boolean fresh() { return packet != null && now() - received < 400; }
	}

	/**
	 * Called on the network thread once per 20 ms send and must return exactly 22 bytes.
	 */
	public interface Input { byte[] frame(); }
	/**
	 * Optional hook run once on the network thread, before the socket connects to the server.
	 */
	public interface SocketRoute { void bind(DatagramSocket socket, InetAddress server) throws IOException; }

	public static final class Client implements AutoCloseable {
		private final InetSocketAddress host;
		private final byte[] pinKey;
		private final DatagramSocket socket;
		private final Input input;
		private final SocketRoute route;
		/**
		 * Fixed for the client's lifetime; the host uses it to recognise the same phone when it
		 * says hello again.
		 */
		private final byte[] nonce = PhoneProtocol.random(16);
		private byte[] serverNonce;
		private byte[] key;
		/**
		 * -1 means no ack has been accepted in this session.
		 */
		private long lastAckSequence = -1;
		private long sequence;
		/**
		 * Send times in a ring indexed by the low 7 bits of the sequence; sentSequence records
		 * which sequence owns each slot, so an ack whose slot has since been reused 128 sends
		 * later is dropped.
		 */
		private final long[] sent = new long[128];
		private final long[] sentSequence = new long[128];
		private volatile boolean running = true;
		public volatile State state = State.setup();
		public volatile long lastAck;
		public volatile long rtt;
		public volatile String error = "";
		public volatile int rejection;
		public volatile long rejectionAt;
		public volatile long handshakeAt;

		public Client(String host, int port, String code, Input input) throws SocketException {
			this(host, port, code, input, null, null);
		}

		public Client(String host, int port, String code, Input input, SocketRoute route)
		    throws SocketException {
			this(host, port, code, input, route, null);
		}

		Client(String host, int port, String code, Input input, SocketRoute route,
		       DatagramSocket socket) throws SocketException {
			this.host = new InetSocketAddress(PhoneProtocol.localAddress(host), port);
			this.pinKey = PhoneProtocol.codeKey(code);
			this.input = input;
			this.route = route;
			this.socket = socket == null ? new DatagramSocket() : socket;
			// The 8 ms receive timeout keeps the loop turning, so hellos and the 20 ms input
			// cadence are served between receives.
			this.socket.setSoTimeout(8);
			// -1 matches no acked value, since acks are read as unsigned.
			Arrays.fill(sentSequence, -1L);
			// The thread starts in the constructor and runs until close or a setup error.
			Thread network = new Thread(this::loop, "Cowboys-phone-gun");
			network.setDaemon(true);
			network.start();
		}

		public boolean fresh() { return running && lastAck > 0 && now() - lastAck < 600; }
		public boolean running() { return running; }

		/**
		 * The hello uses pinKey; every other packet uses the session key.
		 */
		private void send(int type, byte[] payload, byte[] key) throws IOException {
			byte[] packet = PhoneProtocol.encode(type, payload, key);
			socket.send(new DatagramPacket(packet, packet.length, host));
		}

		private void loop() {
			byte[] buffer = new byte[128];
			try {
				// Binding must happen before connect, because the route may choose the interface.
				if (route != null) route.bind(socket, host.getAddress());
				// Connecting limits receives to datagrams from the host.
				socket.connect(host);
				long nextHello = 0;
				long nextInput = 0;
				while (running) {
					try {
						long now = now();
						// Say hello while there is no session or the acks have stopped.
						if ((key == null || now - lastAck > 1_000) && now >= nextHello) {
							// With acks silent for over 1 s, the old key is kept while hellos
							// resume; an accept with the same server nonce resumes that session.
							nextHello = now + 500;
							send(1, nonce, pinKey);
						}
						// The packet is the 4-byte sequence followed by the 22-byte frame, 26
						// bytes in all; the sequence wraps from 4294967295 to 0.
						if (key != null && now >= nextInput) {
							byte[] frame = input.frame();
							if (frame.length != 22)
								throw new IllegalStateException("Control frame length");
							byte[] packet = new byte[26];
							PhoneProtocol.buffer(packet).putInt((int) sequence);
							System.arraycopy(frame, 0, packet, 4, frame.length);
							// Sequence 130 uses slot 2, the slot sequence 2 used earlier.
							int slot = (int) (sequence & 127);
							sent[slot] = now;
							sentSequence[slot] = sequence;
							send(3, packet, key);
							sequence = (sequence + 1) & 0xffffffffL;
							nextInput = now + 20;
						}
						DatagramPacket received = new DatagramPacket(buffer, buffer.length);
						// Waits at most 8 ms; a timeout falls into the empty catch and the loop
						// repeats.
						socket.receive(received);
						byte[] packet = Arrays.copyOf(buffer, received.getLength());
						int type = PhoneProtocol.type(packet);
						// An accept counts only if it decrypts with pinKey and its first 16 bytes
						// echo this client's nonce.
						if (type == 2) {
							byte[] plain = PhoneProtocol.decode(packet, type, pinKey);
							if (plain != null && Arrays.equals(nonce, Arrays.copyOfRange(plain, 0, 16))) {
								handshakeAt = now();
								rejection = 0;
								error = "";
								byte[] server = Arrays.copyOfRange(plain, 16, 32);
								// A new server nonce starts a new session.
								if (!Arrays.equals(serverNonce, server)) {
									serverNonce = server;
									key = PhoneProtocol.sessionKey(pinKey, nonce, server);
									lastAck = 0L;
									lastAckSequence = -1;
									state = State.setup();
								}
							}
						} else if (type == 6) {
							// A zero reason is ignored; the host sends 1 for a wrong code and 2
							// when another phone holds the link.
							int reason = PhoneProtocol.rejection(packet, nonce, pinKey);
							if (reason != 0) {
								rejection = reason;
								rejectionAt = now();
							}
						} else if (type == 4) {
							byte[] plain = PhoneProtocol.decode(packet, type, key);
							if (plain == null) continue;
							// The first 4 bytes of the ack name the control frame it answers, read
							// as unsigned.
							long acked = PhoneProtocol.buffer(plain).getInt() & 0xffffffffL;
							int slot = (int) (acked & 127);
							// Drops the ack if the slot now belongs to a later send, or if
							// PhoneProtocol.newer does not rank it after the last accepted ack.
							if (acked != sentSequence[slot]
							    || lastAckSequence >= 0
							       && !PhoneProtocol.newer(acked, lastAckSequence))
								continue;
							// Round trip from the stored send time; sent at 1000 and acked at 1450
							// gives 450, which is dropped.
							long measured = now() - sent[slot];
							if (measured < 0 || measured > 400) continue;
							State parsed = State.read(plain);
							if (parsed == null) continue;
							// Fields change only after every check passes, so a rejected ack
							// leaves the state untouched.
							lastAckSequence = acked;
							rtt = measured;
							state = parsed;
							lastAck = now();
							error = "";
							rejection = 0;
						}
					} catch (SocketTimeoutException ignored) {
					} catch (IOException ex) {
						// Send and receive failures keep the loop alive with a retry message and a
						// 60 ms pause.
						if (running) {
							error = "پاسخی از بازی دریافت نشد؛ تلاش دوباره ادامه دارد.";
							Thread.sleep(60);
						}
					}
				}
			} catch (Exception ex) {
				// Setup failures end the loop with the exception message, or its class name when
				// the message is null.
				if (running) error = "اتصال شروع نشد: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
			} finally {
				// Clearing the flag first makes fresh() false; the empty type 5 goodbye lets the
				// host drop the session before the socket closes.
				running = false;
				try { if (key != null) send(5, new byte[0], key); }
				catch (Exception ignored) {}
				socket.close();
			}
		}

		/**
		 * Only clears the flag; the loop sees it within one 8 ms timeout, and its finally block
		 * sends the goodbye.
		 */
		@Override
		public void close() { running = false; }
	}

	/**
	 * Serves one phone at a time: accepts hellos, keeps a session per client nonce and endpoint,
	 * and acks each accepted frame with the current state.
	 */
	public static final class Host implements AutoCloseable {
		private final byte[] pinKey;
		private final DatagramSocket socket;
		private InetSocketAddress peer;
		private byte[] clientNonce;
		private byte[] serverNonce;
		private byte[] key;
		/**
		 * -1 means no frame has been accepted in this session; it also triggers the clock to
		 * start.
		 */
		private long sequence = -1;
		private long remoteClock;
		private long lastRemote;
		/**
		 * Smallest seen difference between host time and unwrapped phone time, used as the delay
		 * baseline.
		 */
		private long bestSkew = Long.MAX_VALUE;
		private long lastFrame;
		private long lastHelloWindow;
		private int helloBudget = 12;
		private volatile boolean running = true;
		public volatile Sample sample = new Sample(null, 0, EPOCH.incrementAndGet(), 0, 0);
		public volatile State state = State.setup();
		public volatile String error = "";
		public volatile String diagnostic = "";
		public volatile long diagnosticAt;

		public Host(String code, int port) throws SocketException {
			this.pinKey = PhoneProtocol.codeKey(code);
			// Listens on every interface; port() reports the port actually bound.
			this.socket = new DatagramSocket(new InetSocketAddress("0.0.0.0", port));
			// The 200 ms timeout lets the loop notice that running was cleared.
			this.socket.setSoTimeout(200);
			this.socket.setReceiveBufferSize(8 * 1024);
			Thread thread = new Thread(this::loop, "Arena-phone-host");
			thread.setDaemon(true);
			thread.start();
		}

		public int port() { return socket.getLocalPort(); }
		public boolean running() { return running; }

		private void send(int type, byte[] payload, byte[] key, InetSocketAddress peer)
		    throws IOException {
			byte[] packet = PhoneProtocol.encode(type, payload, key);
			socket.send(new DatagramPacket(packet, packet.length, peer));
		}

		private void reject(byte[] nonce, int reason, InetSocketAddress peer) throws IOException {
			byte[] payload = Arrays.copyOf(nonce, 17);
			payload[16] = (byte) reason;
			send(6, payload, pinKey, peer);
		}

		private void loop() {
			byte[] buffer = new byte[128];
			try {
				while (running) {
					try {
						try {
							DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
							socket.receive(datagram);
							InetSocketAddress from = (InetSocketAddress) datagram.getSocketAddress();
							// Datagrams from addresses that PhoneProtocol.isLocal refuses are
							// dropped before any parsing.
							if (!PhoneProtocol.isLocal(from.getAddress())) continue;
							byte[] packet = Arrays.copyOf(buffer, datagram.getLength());
							int type = PhoneProtocol.type(packet);
							long now = now();
							if (type == 1) {
								// At most 12 hellos are answered per second.
								if (now - lastHelloWindow >= 1_000) { helloBudget = 12; lastHelloWindow = now; }
								if (helloBudget-- <= 0) continue;
								byte[] nonce = PhoneProtocol.decode(packet, type, pinKey);
								// An undecodable hello gets reason 1, echoing the raw bytes 6 to
								// 22 as the nonce so the phone can match the rejection.
								if (nonce == null) {
									diagnostic = "درخواست اتصال رسید؛ کد واردشده در گوشی تفنگ درست نیست.";
									diagnosticAt = now;
									reject(Arrays.copyOfRange(packet, 6, 22), 1, from);
									continue;
								}
								// The same phone means the same IP and the same client nonce; the
								// port may differ.
								boolean same = peer != null && peer.getAddress().equals(from.getAddress())
									&& Arrays.equals(nonce, clientNonce);
								// Another phone is refused while the current one is still sending.
								if (peer != null && !same && now - lastFrame < 2_000) {
									// After 2 s without frames, a new phone may take over the
									// link.
									reject(nonce, 2, from);
									continue;
								}
								// A new phone, or the same phone on a new port, gets a new server
								// nonce, a new key, a reset order and clock, and a sample with a
								// new generation.
								if (!same || !peer.equals(from)) {
									peer = from;
									clientNonce = nonce;
									serverNonce = PhoneProtocol.random(16);
									key = PhoneProtocol.sessionKey(pinKey, clientNonce, serverNonce);
									sequence = -1;
									bestSkew = Long.MAX_VALUE;
									sample = new Sample(null, 0, EPOCH.incrementAndGet(), 0, 0);
									lastFrame = now;
								}
								// The accept is the client nonce followed by the server nonce,
								// sent under pinKey.
								byte[] accepted = new byte[32];
								System.arraycopy(clientNonce, 0, accepted, 0, 16);
								System.arraycopy(serverNonce, 0, accepted, 16, 16);
								send(2, accepted, pinKey, peer);
								continue;
							}
							// Only the current peer's exact endpoint may send frames or a goodbye.
							if (peer == null || !peer.equals(from)) continue;
							if (type != 3 && type != 5) continue;
							byte[] plain = PhoneProtocol.decode(packet, type, key);
							if (plain == null) continue;
							// A goodbye clears the peer and key but keeps the state.
							if (type == 5) {
								sample = new Sample(null, 0, EPOCH.incrementAndGet(), 0, 0);
								peer = null;
								key = null;
								continue;
							}
							// Frames not newer than the last accepted sequence are dropped.
							long incoming = PhoneProtocol.buffer(plain).getInt() & 0xffffffffL;
							if (sequence >= 0 && !PhoneProtocol.newer(incoming, sequence)) continue;
							// Bytes 4 to 24 hold the 20-byte controller packet, and bytes 24 and
							// 25 hold the start and pause values.
							ControllerPacket control = ControllerPacket.decode(
								Arrays.copyOfRange(plain, 4, 24));
							if (control == null) continue;
							// Unwrap the phone's 32-bit uptime into a running clock.
							if (sequence < 0) {
								// The first frame sets the clock; later frames add the 32-bit
								// difference, so lastRemote 4294967290 followed by 6 adds 12.
								remoteClock = control.uptime;
								lastRemote = control.uptime;
							} else {
								long delta = (control.uptime - lastRemote) & 0xffffffffL;
								// A difference of 2^31 or more means uptime went backwards, and
								// the frame is dropped.
								if (delta >= 0x80000000L) continue;
								remoteClock += delta;
								lastRemote = control.uptime;
							}
							// Frames delayed well beyond the best seen clock offset are dropped.
							long skew = now - remoteClock;
							// With bestSkew at 1000, a frame with skew 1300 is dropped as delayed.
							bestSkew = Math.min(bestSkew, skew);
							if (skew - bestSkew > 250) continue;
							int generation = sample.generation;
							// A gap of at least 400 ms after real input starts a new generation,
							// so the resumed input reads as a new stream.
							if (sample.packet != null && now - lastFrame >= 400) generation = EPOCH.incrementAndGet();
							sequence = incoming;
							lastFrame = now;
							sample = new Sample(control, now, generation, plain[24] & 0xFF, plain[25] & 0xFF);
							error = "";
							// The ack repeats the accepted sequence, which the client matches
							// against its ring.
							send(4, state.bytes(sequence), key, peer);
						} catch (SocketTimeoutException ignored) {
						} catch (IOException ex) {
							// Send failures leave a message, pause 30 ms and keep the loop
							// running.
							if (running) {
								error = "پاسخ شبکه ارسال نشد؛ در حال تلاش دوباره…";
								Thread.sleep(30);
							}
						}
					} catch (Exception ex) {
						// Any other exception stops the host.
						if (running) error = "ارتباط شبکه قطع شد: " + ex.getClass().getSimpleName();
						running = false;
					}
				}
			} finally {
				// An empty sample with a new generation tells readers that input has ended.
				running = false;
				socket.close();
				sample = new Sample(null, 0, EPOCH.incrementAndGet(), 0, 0);
			}
		}

		/**
		 * Closing the socket wakes a blocked receive at once, and the cleared flag then ends the
		 * loop.
		 */
		@Override
		public void close() { running = false; socket.close(); sample = new Sample(null, 0, EPOCH.incrementAndGet(), 0, 0); }
	}
}
