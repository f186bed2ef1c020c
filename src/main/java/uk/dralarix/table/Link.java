/*
 * Runs the game's LAN transport on one fixed port: a UDP probe and reply for discovery, and a TCP
 * request/response channel to a Table. find sends a probe to every broadcast address it can see
 * and takes the sender of the first matching reply as the host. Server runs an accept thread that
 * hands each connection to a pool of 24 workers, plus a beacon thread that answers probes. A
 * connection starts with three UTF strings (session, prefixed PIN, name); after that, each action
 * the client writes gets exactly one reply string. close sets the closed flag before closing
 * sockets, so threads blocked on them exit through the resulting exception.
 */
package uk.dralarix.table;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Link {
	static final int PORT = 38672;
	/**
	 * Monotonic milliseconds from nanoTime, passed to Table.request as its clock, so changes to
	 * the wall clock do not affect it.
	 */
	static long now() { return System.nanoTime() / 1000000L; }
	static String find() { return find("255.255.255.255"); }
	// Broadcasts a discovery probe on every interface and returns the first host that answers, or "".
	static String find(String manual) {
		// The socket takes an ephemeral port, so replies come back to it. The 650 ms timeout
		// bounds each of the three attempts, so an unanswered search gives up after about two
		// seconds.
		try (DatagramSocket s = new DatagramSocket()) {
			s.setBroadcast(true); s.setSoTimeout(650);
			byte[] m = "DRALARIX1?".getBytes("UTF-8");
			// The set drops duplicates when the manual address equals an interface broadcast. If
			// interfaces cannot be listed, only the manual target is probed.
			Set<InetAddress> targets = new HashSet<>(); targets.add(InetAddress.getByName(manual));
			try { for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) for (InterfaceAddress a : ni.getInterfaceAddresses()) if (a.getBroadcast() != null) targets.add(a.getBroadcast()); } catch (Exception ignored) {}
			for (int attempt = 0; attempt < 3; ++attempt) {
				// A failed send to one target is ignored so the other interfaces are still probed.
				for (InetAddress target : targets) try { s.send(new DatagramPacket(m, m.length, target, PORT)); } catch (Exception ignored) {}
				try {
					// Only one datagram is read per attempt. The host is taken from the reply's
					// source address, not from its payload.
					DatagramPacket p = new DatagramPacket(new byte[64], 64); s.receive(p);
					if (new String(p.getData(), 0, p.getLength(), "UTF-8").equals("DRALARIX1!")) return p.getAddress().getHostAddress();
				} catch (SocketTimeoutException ignored) {}
			}
		} catch (Exception ignored) {}
		// Any socket error or three unanswered attempts both give "", which callers test with
		// isEmpty.
		return "";
	}
	static class Server {
		final Table table;
		volatile boolean closed;
		final ServerSocket ss;
		DatagramSocket beacon;
		final ExecutorService workers = Executors.newFixedThreadPool(24);
		Server(Table table) throws Exception {
			// The TCP bind must succeed or the constructor closes the socket and throws. A failed UDP beacon bind is
			// tolerated, which leaves discovery dead but direct connection by IP still working.
			this.table = table; ss = new ServerSocket(); try { ss.setReuseAddress(true); ss.bind(new InetSocketAddress(PORT)); } catch (IOException e) { ss.close(); throw e; }
			try { beacon = new DatagramSocket(PORT); } catch (IOException ignored) {}
			new Thread(() -> { while (!closed) try { final Socket s = ss.accept(); workers.execute(() -> serve(s)); } catch (Exception e) { break; } }).start();
			// Answers discovery probes sent by Link.find.
			if (beacon != null) new Thread(() -> { while (!closed) try { DatagramPacket p = new DatagramPacket(new byte[80], 80); beacon.receive(p); if (new String(p.getData(), 0, p.getLength(), "UTF-8").equals("DRALARIX1?")) { byte[] m = reply(); beacon.send(new DatagramPacket(m, m.length, p.getAddress(), p.getPort())); } } catch (Exception e) { break; } }).start();
		}
		byte[] reply() { return "DRALARIX1!".getBytes(StandardCharsets.UTF_8); }
		void serve(Socket s) {
			try (Socket socket = s) {
				// The 4000 ms read timeout closes a connection whose client stops sending actions;
				// the client polls about every 100 ms.
				socket.setSoTimeout(4000); socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// Handshake: session id, protocol-prefixed PIN, player name.
				String session = in.readUTF(), versionedPin = in.readUTF(), name = in.readUTF();
				// The prefix is checked only when the first action arrives, so the client sees the
				// error as the reply to its first poll. substring(4) strips the four-character
				// "rc7/" prefix before the PIN reaches the table.
				while (!closed) { String action = in.readUTF(); if (!versionedPin.startsWith("rc7/")) { out.writeUTF(Table.error("Update every phone to Red Chip 0.7 before joining.")); return; } out.writeUTF(table.request(session, versionedPin.substring(4), name, action, now())); }
			} catch (Exception ignored) {}
		}
		/**
		 * shutdownNow interrupts the workers still serving connections.
		 */
		void close() { closed = true; try { ss.close(); } catch (Exception ignored) {} if (beacon != null) beacon.close(); workers.shutdownNow(); }
	}
	static class Client implements Closeable {
		final Socket s = new Socket();
		DataOutputStream out; DataInputStream in;
		Client(String host, String session, String pin, String name) throws Exception {
			// Connect waits up to 1800 ms and reads up to 2500 ms. The three handshake strings are
			// written at once, in the order serve reads them.
			try { s.connect(new InetSocketAddress(host, PORT), 1800); s.setTcpNoDelay(true); s.setSoTimeout(2500); out = new DataOutputStream(s.getOutputStream()); in = new DataInputStream(s.getInputStream()); out.writeUTF(session); out.writeUTF("rc7/" + pin); out.writeUTF(name); }
			catch (Exception e) { close(); throw e; }
		}
		/**
		 * One write and one read per call, so calls must not overlap on one client.
		 */
		String poll(String action) throws Exception { out.writeUTF(action); return in.readUTF(); }
		@Override public void close() { try { s.close(); } catch (Exception ignored) {} }
	}
}
