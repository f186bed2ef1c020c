/*
 * Tests the socket transport end to end. Each test gets a fresh Link.Server for a table with host
 * "host" and PIN 1234, and talks to it through Link.Client or a raw socket. Afterwards the server
 * is closed and the test waits until the fixed port can be bound again.
 */
package uk.dralarix.table;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The transport, on the test JVM's own LAN (wlan0, 10.77.0.1). */
public class LinkTest {
	final Link.Server server;

	public LinkTest() throws Exception { server = new Link.Server(new Table("host", "1234")); }

	@After public void close() throws Exception { server.close(); awaitPortFree(); }

	/** The JVM closes a socket only once a thread blocked on it returns, so the next table waits for the port. */
	static void awaitPortFree() throws Exception {
		// Makes up to 300 tries, 10 ms apart, to bind both TCP and UDP on the port. The first
		// success closes both probes and returns; after about 3 s it gives up without failing the
		// test.
		for (int k = 0; k < 300; ++k) try (ServerSocket tcp = new ServerSocket(); DatagramSocket udp = new DatagramSocket(Link.PORT)) {
			tcp.setReuseAddress(true);
			tcp.bind(new InetSocketAddress(Link.PORT));
			return;
		} catch (IOException busy) { Thread.sleep(10); }
	}

	@Test public void aClientHandshakesAndGetsOneReplyPerAction() throws Exception {
		try (Link.Client client = new Link.Client("127.0.0.1", "host", "1234", "Ann")) {
			// An empty action only polls. The host's first client is seated at 0.
			assertEquals(0, new JSONObject(client.poll("")).getInt("me"));
			// Each poll sends one action and gets back the state after it: "party" turns the flag
			// on, and the reply to "fun" shows it off again.
			assertTrue(new JSONObject(client.poll("party")).getBoolean("party"));
			assertFalse(new JSONObject(client.poll("fun")).getBoolean("party"));
		}
	}

	@Test public void aClientWithoutTheVersionPrefixIsToldToUpdate() throws Exception {
		try (Socket old = new Socket("127.0.0.1", Link.PORT)) {
			DataOutputStream out = new DataOutputStream(old.getOutputStream());
			// Sends host, PIN, name and move with nothing ahead of them. The server answers with
			// an update error instead of a seat.
			for (String s : new String[] { "host", "1234", "Ann", "" }) out.writeUTF(s);
			assertEquals(Table.error("Update every phone to Red Chip 0.7 before joining."), new DataInputStream(old.getInputStream()).readUTF());
		}
	}

	@Test public void findAnswersWithTheHostsAddress() {
		assertEquals("10.77.0.1", Link.find());
	}
}
