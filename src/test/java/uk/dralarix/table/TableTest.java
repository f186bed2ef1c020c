/*
 * Checks the table's rules by calling Table.request directly with an explicit clock value instead
 * of over a socket. Each player polls or acts through as(), and the clock only moves when a test
 * adds to now. start seats players and has the host "a" start the game. until advances time in
 * one-second steps with every seat polling, so timed phases move on. round plays a full deal and
 * pick. The tests then read both the JSON replies and the table's fields.
 */
package uk.dralarix.table;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The rules, through request as Link calls it, with the clock passed in. Each player's name is its token. */
public class TableTest {
	final Table t = new Table("a", "1234");
	long now = 1000;

	/**
	 * Sends a move as who, using who as both token and name and the PIN 1234, at the current test
	 * time.
	 */
	JSONObject as(String who, String move) throws Exception { return new JSONObject(t.request(who, "1234", who, move, now)); }

	/**
	 * A join attempt; returns the refusal text, or empty if the seat was granted.
	 */
	String refusal(String who, String pin, String name) throws Exception { return new JSONObject(t.request(who, pin, name, "", now)).optString("error"); }

	String at(int seat) { return t.seats.get(seat).id; }

	String dealer() { return at(t.dealer); }

	void start(String... players) throws Exception {
		for (String p : players) as(p, "");
		as("a", "start");
		assertEquals("ready", t.phase);
	}

	/** Lets time pass in one-second steps, every seat polling, until the table reaches the phase. */
	void until(String phase) throws Exception {
		// Stops after 70 simulated seconds. Each seat polls every step, so none of them goes away
		// while time passes.
		for (int k = 0; k < 70 && !t.phase.equals(phase); ++k) {
			now += 1000;
			for (Table.Seat x : t.seats) as(x.id, "");
		}
		assertEquals(phase, t.phase);
	}

	/** Deals and lets the dealer guess right (or wrong); returns the holder. */
	int round(boolean right) throws Exception {
		as(dealer(), "deal");
		until("pick");
		int holder = t.red, guess = holder;
		// For a wrong guess, the last eligible seat other than the holder wins out, because later
		// seats overwrite earlier ones.
		for (int k = 0; k < t.seats.size(); ++k) if (!right && t.eligible(k) && k != holder) guess = k;
		as(dealer(), "pick/" + guess);
		// In the finale a pick ends the match ("won") instead of the round.
		until(t.finale ? "won" : "result");
		return holder;
	}

	@Test public void joiningChecksThePinTheHostTheNameTheRoomAndThePhase() throws Exception {
		assertEquals("Check the table PIN.", refusal("a", "9999", "a"));
		// Until the host's own token has polled, others are turned away.
		assertEquals("Host is starting. Try again.", refusal("b", "1234", "b"));
		as("a", "");
		assertEquals("Use a name of 1–18 characters.", refusal("b", "1234", "  "));
		// "nineteen characters" is 19 characters long, one over the limit.
		assertEquals("Use a name of 1–18 characters.", refusal("b", "1234", "nineteen characters"));
		// " A " collides with "a" after trimming and ignoring case.
		assertEquals("That name is taken.", refusal("b", "1234", " A "));
		// The host plus p1 to p19 make 20 seats, which fills the table.
		for (int k = 1; k < 20; ++k) as("p" + k, "");
		assertEquals("Table full.", refusal("x", "1234", "x"));
		as("a", "start");
		assertEquals("This game has already started.", refusal("y", "1234", "y"));
		// After the start a seated token still gets its seat back: p4 joined fifth, so it has seat
		// 4.
		assertEquals(4, as("p4", "").getInt("me"));
	}

	@Test public void onlyTheHostStartsAndOnlyWithThreeSeatsAllPresent() throws Exception {
		as("a", "");
		as("b", "");
		// With only two seats, the start is ignored.
		as("a", "start");
		as("c", "");
		// 2300 ms without a poll leaves c away, so the host's next start is refused too. c's own
		// "start" only marks it present, since c isn't the host.
		now += 2300;
		as("b", "");
		as("a", "start");
		as("c", "start");
		assertEquals("lobby", t.phase);
		as("a", "start");
		assertEquals("ready", t.phase);
		assertEquals(1, t.match);
	}

	@Test public void clearRemovesAwaySeatsButNeverTheOwner() throws Exception {
		start("a", "b", "c", "d");
		as("a", "reset");
		now += 2300;
		as("c", "");
		// c is not the host, so clear does nothing.
		as("c", "clear");
		assertEquals(4, t.seats.size());
		// b and d were silent for 2300 ms and are removed. The host, silent just as long, stays,
		// and c moves up to seat 1.
		as("a", "clear");
		assertEquals("a", at(0));
		assertEquals("c", at(1));
		assertEquals(2, t.seats.size());
	}

	@Test public void aRoundDealsASecretChipAndAHitEliminatesTheHolder() throws Exception {
		start("a", "b", "c", "d");
		int first = t.dealer;
		// Only the dealer can deal; the others' "deal" leaves the phase at ready.
		for (int k = 0; k < 4; ++k) if (k != first) as(at(k), "deal");
		assertEquals("ready", t.phase);
		as(dealer(), "deal");
		int red = 0;
		for (int k = 0; k < 4; ++k) {
			JSONObject s = as(at(k), "");
			// Until the result, the holder is hidden from every seat.
			assertEquals(-1, s.getInt("holder"));
			if (k == first) assertEquals("", s.getString("chip"));
			else if (s.getString("chip").equals("red")) { ++red; assertEquals(t.red, k); }
			else assertEquals("black", s.getString("chip"));
		}
		assertEquals(1, red);
		until("pick");
		// Picking their own seat is refused. The pick clock stays at 30 seconds and the phase
		// stays at pick.
		assertEquals(30, as(dealer(), "pick/" + first).getInt("seconds"));
		assertEquals("pick", t.phase);
		int holder = t.red;
		as(dealer(), "pick/" + holder);
		// The dealer's guess is hidden until the result.
		assertEquals(-1, as(dealer(), "").getInt("guess"));
		until("result");
		JSONObject result = as(dealer(), "");
		assertEquals(holder, result.getInt("holder"));
		assertEquals(holder, result.getInt("guess"));
		assertTrue(result.getJSONArray("players").getJSONObject(holder).getBoolean("out"));
		assertFalse(result.getBoolean("owed"));
		as(dealer(), "next");
		assertEquals("ready", t.phase);
		assertEquals(2, t.round);
		assertNotEquals(first, t.dealer);
		assertFalse(t.seats.get(t.dealer).out);
	}

	@Test public void aPickTimeoutEliminatesNobodyAndVotesShowOnlyInTheResult() throws Exception {
		start("a", "b", "c", "d");
		// round(true) eliminates the holder. Here that seat becomes the voter, since only
		// eliminated seats may vote.
		int voter = round(true);
		as(dealer(), "next");
		as(dealer(), "deal");
		until("pick");
		int active = t.next(t.dealer);
		as(at(active), "vote/" + t.red);
		// A seat still in play can't vote.
		assertEquals(-1, t.seats.get(active).vote);
		JSONObject voted = as(at(voter), "vote/" + t.red);
		// A second vote doesn't replace the first.
		as(at(voter), "vote/" + t.next(t.red));
		assertEquals(t.red, voted.getInt("vote"));
		assertEquals(t.red, t.seats.get(voter).vote);
		// While the pick is running the count shows 0. The result shows the real tally.
		assertEquals(0, voted.getInt("votes"));
		// No pick is made, so the clock runs out. The guess stays -1, the dealer is charged a
		// timeout, and all three active seats remain.
		until("result");
		JSONObject result = as(at(voter), "");
		assertEquals(-1, result.getInt("guess"));
		assertEquals(1, result.getInt("votes"));
		assertEquals(1, result.getInt("correct"));
		assertEquals(1, t.seats.get(t.dealer).timeouts);
		assertEquals(3, t.active());
		assertFalse(result.getBoolean("owed"));
	}

	@Test public void aPartyDebtBlocksNextUntilTheDealerSettlesIt() throws Exception {
		as("a", "");
		// Party mode is switched on in the lobby, before the start.
		as("a", "party");
		start("a", "b", "c");
		round(false);
		assertTrue(as(dealer(), "").getBoolean("owed"));
		// While the debt is owed, next is refused, and other seats' "sip" doesn't settle it.
		as(dealer(), "next");
		for (int k = 0; k < 3; ++k) if (k != t.dealer) as(at(k), "sip");
		assertEquals("result", t.phase);
		JSONObject settled = as(dealer(), "forfeit");
		assertEquals("forfeit", settled.getString("penalty"));
		// A forfeit draws a card in the range 0 to CARDS minus 1, and next clears it to -1.
		assertTrue(settled.getInt("card") >= 0 && settled.getInt("card") < Table.CARDS);
		assertFalse(settled.getBoolean("owed"));
		as(dealer(), "next");
		assertEquals(-1, as(dealer(), "").getInt("card"));
		as(dealer(), "deal");
		until("result");
		// After a timed-out round the dealer settles with "pass".
		as(dealer(), "pass");
		assertEquals("pass", t.penalty);
	}

	@Test public void forfeitCardsComeOnceADeckAndNeverTwiceInARow() {
		int last = -1;
		for (int deck = 0; deck < 200; ++deck) {
			Set<Integer> drawn = new HashSet<>();
			for (int k = 0; k < Table.CARDS; ++k) {
				t.draw();
				assertNotEquals(last, t.card);
				// Within each block of CARDS draws every card is new. last carries over across
				// blocks, so a new deck can't open with the card that closed the previous one.
				assertTrue(drawn.add(last = t.card));
			}
		}
	}

	@Test public void theLastEliminatedDealsTheFinaleAndWinsCarryIntoARematch() throws Exception {
		start("a", "b", "c");
		int out = round(true);
		as(dealer(), "next");
		assertTrue(as("a", "").getBoolean("finale"));
		// The seat just eliminated deals the two-player finale.
		assertEquals(out, t.dealer);
		// Seats 0, 1 and 2 sum to 3, so the winner is the seat left. For example, out 1 and holder
		// 2 make seat 0 the winner.
		int holder = round(true), winner = 3 - out - holder;
		JSONObject won = as("a", "");
		assertEquals("won", t.phase);
		assertEquals(winner, won.getInt("winner"));
		assertEquals(1, won.getJSONArray("players").getJSONObject(winner).getInt("wins"));
		int hits = 0;
		for (int k = 0; k < 3; ++k) hits += won.getJSONArray("players").getJSONObject(k).getInt("hits");
		// One hit per round, two rounds.
		assertEquals(2, hits);
		as("a", "rematch");
		assertEquals("ready", t.phase);
		assertEquals(2, t.match);
		assertEquals(3, t.active());
		assertEquals(1, t.seats.get(winner).wins);
		as("a", "reset");
		assertEquals("lobby", t.phase);
		// Neither a rematch nor a reset clears wins.
		assertEquals(1, t.seats.get(winner).wins);
	}

	@Test public void aNeededSeatAwayPausesTheClockWithoutChargingTheTime() throws Exception {
		start("a", "b", "c", "d");
		as(dealer(), "deal");
		long left = t.remaining;
		String away = "b";
		// b stays silent for 2300 ms, so every other seat sees the clock paused.
		now += 2300;
		for (Table.Seat x : t.seats) if (!x.id.equals(away)) assertTrue(as(x.id, "").getBoolean("paused"));
		now += 100;
		as(away, "");
		now += 100;
		assertFalse(as(away, "").getBoolean("paused"));
		// Of the 2500 ms that passed after the deal, only the 100 ms after b's return were taken
		// from the clock.
		assertEquals(left - 100, t.remaining);
	}
}
