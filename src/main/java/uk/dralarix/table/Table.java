/*
 * Runs one game table as a phase machine (lobby, ready, play, pick, reveal, result, won) whose
 * clock only advances when a request arrives. request checks the PIN, runs tick to apply elapsed
 * time, finds or seats the caller by token, applies at most the moves the current phase allows,
 * then returns a JSON snapshot tailored to that caller. All state sits on the Table instance and
 * request is synchronized, so ticks and moves never interleave. Seats are addressed by list
 * position, so dealer, red, guess, winner, lastOut and votes are all seat indexes.
 */
package uk.dralarix.table;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class Table {
    static final int CARDS = 24;

    final String owner;
    final String pin;
    /**
     * Seat 0 is always the owner, because the first seat can only be taken with the owner token
     * and clear never removes index 0.
     */
    final ArrayList<Seat> seats = new ArrayList<>();
    final Random rng = new SecureRandom();

    /**
     * Phases are plain strings compared with equals everywhere, so a misspelt phase silently
     * matches no branch.
     */
    String phase = "lobby";
    int dealer = -1;
    int red = -1;
    int guess = -1;
    int lastOut = -1;
    int round = 0;
    int winner = -1;
    boolean finale = false;
    boolean party = false;
    String penalty = "";
    int card = -1;
    /**
     * cardLast survives reset and rounds, so the reshuffle guard in draw also spans matches.
     */
    int cardLast = -1;
    int match = 0;
    /**
     * remaining is the countdown in milliseconds for play, pick and reveal; swap is the
     * milliseconds until the chip next moves.
     */
    long remaining;
    long swap;
    long lastTick;
    final ArrayList<Integer> deck = new ArrayList<>();

    Table(String owner, String pin) {
        this.owner = owner;
        this.pin = pin;
    }

    void draw() {
        // Draw from the shuffled deck, refilling and reshuffling it once it runs out.
        if (deck.isEmpty()) {
            for (int k = 0; k < CARDS; k += 1) deck.add(k);
            Collections.shuffle(deck, rng);
            // Never draw the same card twice in a row across a reshuffle.
            if (deck.get(0) == cardLast) Collections.swap(deck, 0, 1);
        }
        card = cardLast = deck.remove(0);
    }

    boolean owed() {
        // A timeout counts as wrong here too, since guess -1 never equals red; the debt clears
        // once the dealer sets a penalty, and prepare clears penalty for the next round.
        return party && (phase.equals("result") || phase.equals("won")) && guess != red && penalty.isEmpty();
    }

    /**
     * Must run before guess or red change, since every tally reads them; a timeout (guess -1) adds
     * only a timeout, with no accusation or escape.
     */
    void record() {
        Seat chief = seats.get(dealer);
        if (guess < 0) chief.timeouts += 1;
        else {
            seats.get(guess).accused += 1;
            if (guess == red) chief.hits += 1;
            else {
                chief.misses += 1;
                seats.get(red).escapes += 1;
            }
        }
        // Only eliminated seats ever vote, so reads counts eliminated seats whose vote named the
        // chip holder.
        for (Seat x : seats) if (x.vote == red) x.reads += 1;
    }

    boolean allHere(long now) {
        // 2200 ms without a request marks a seat as away; the same window is used in paused, clear
        // and the snapshot.
        for (Seat x : seats) if (now - x.seen > 2200) return false;
        return true;
    }

    void begin() {
        reset();
        match += 1;
        prepare();
    }

    int active() {
        int count = 0;
        for (Seat x : seats) if (!x.out) count += 1;
        return count;
    }

    /**
     * Walks forward circularly, skipping eliminated seats, and needs at least one active seat;
     * with four seats and seat 0 out, next(3) wraps to 0, skips it and returns 1.
     */
    int next(int n) {
        do {
            n += 1;
            n %= seats.size();
        } while (seats.get(n).out);
        return n;
    }

    boolean eligible(int n) {
        return n >= 0 && n < seats.size() && !seats.get(n).out && n != dealer;
    }

    void move() {
        // Hand the red chip to another eligible seat and schedule the next swap in 0.6 to 6 seconds.
        ArrayList<Integer> free = new ArrayList<>();
        for (int k = 0; k < seats.size(); k += 1) {
            // Excluding the current holder forces the chip to change hands; in a finale the dealer
            // is out, so it alternates between the two remaining players.
            if (eligible(k) && k != red) free.add(k);
        }
        red = free.get(rng.nextInt(free.size()));
        swap = 600 + rng.nextInt(5401);
    }

    void prepare() {
        penalty = "";
        card = -1;
        for (Seat x : seats) x.vote = -1;
        round += 1;
        guess = -1;
        red = -1;
        phase = "ready";
        finale = active() == 2;
        // Round 1 picks any seat at random, since all are active then; later rounds pass the deal
        // to the next active seat, and the finale goes to the last seat eliminated.
        dealer = finale ? lastOut : (round == 1 ? rng.nextInt(seats.size()) : next(dealer));
    }

    void reset() {
        // fresh keeps wins, so win counts carry across rematches, as do party and match.
        for (Seat x : seats) x.fresh();
        penalty = "";
        card = -1;
        phase = "lobby";
        winner = -1;
        lastOut = -1;
        guess = -1;
        red = -1;
        dealer = -1;
        round = 0;
        finale = false;
        remaining = 0;
    }

    boolean needed(int n) {
        // Seat 0 (the owner), the dealer and every active seat must be present for the clock to
        // run.
        if (n == 0 || n == dealer || !seats.get(n).out) return true;
        // The player just eliminated deals the coming finale, so stays needed until it starts.
        if (!finale && active() == 2 && n == lastOut) return true;
        return false;
    }

    boolean paused(long now) {
        // lobby and won have no timers, so absences there never pause.
        if (phase.equals("lobby") || phase.equals("won")) return false;
        for (int n = 0; n < seats.size(); n += 1) {
            if (needed(n) && now - seats.get(n).seen > 2200) return true;
        }
        return false;
    }

    void tick(long now) {
        // A clock running backwards yields dt 0, and lastTick advances even while paused, so
        // paused time is never charged later.
        long dt = Math.max(0, now - lastTick);
        lastTick = Math.max(lastTick, now);
        if (paused(now)) return;
        if (phase.equals("play")) {
            remaining -= dt;
            swap -= dt;
            if (remaining <= 0) {
                remaining = 30000;
                phase = "pick";
            } else if (swap <= 0 && remaining > 550) {
                move();
            }
        } else if (phase.equals("pick")) {
            remaining -= dt;
            // Running out the 30 s pick window records a timeout with no elimination.
            if (remaining <= 0) {
                remaining = 0;
                guess = -1;
                record();
                phase = "result";
            }
        } else if (phase.equals("reveal")) {
            remaining -= dt;
            if (remaining <= 0) {
                remaining = 0;
                record();
                if (finale) {
                    // In the finale a correct guess makes the other active player win via
                    // next(red); e.g. active seats 1 and 3 with red 3 gives next(3) = 1, otherwise
                    // the holder wins.
                    winner = guess == red ? next(red) : red;
                    seats.get(winner).wins += 1;
                    phase = "won";
                } else {
                    if (guess == red) {
                        // lastOut remembers this seat so it can deal the finale once two remain.
                        seats.get(red).out = true;
                        lastOut = red;
                    }
                    phase = "result";
                }
            }
        }
    }

    synchronized String request(String token, String givenPin, String callsign, String move, long now)
            throws Exception {
        if (!pin.equals(givenPin)) return error("Check the table PIN.");
        tick(now);
        int n = -1;
        // The token picks the caller's seat; an unknown token may join only while in the lobby.
        for (int k = 0; k < seats.size(); k += 1) if (seats.get(k).id.equals(token)) n = k;
        if (n < 0) {
            if (!phase.equals("lobby")) return error("This game has already started.");
            if (seats.isEmpty() && !owner.equals(token)) return error("Host is starting. Try again.");
            if (seats.size() >= 20) return error("Table full.");
            String name = callsign.trim();
            if (name.length() < 1 || name.length() > 18) return error("Use a name of 1–18 characters.");
            for (Seat x : seats) if (x.name.equalsIgnoreCase(name)) return error("That name is taken.");
            n = seats.size();
            seats.add(new Seat(token, name));
        }
        seats.get(n).seen = now;
        boolean host = owner.equals(token);
        // Reset works in any phase and runs before the lobby branch, returning everyone to the
        // lobby.
        if (host && move.equals("reset")) reset();
        if (phase.equals("lobby") && host) {
            if (move.equals("party")) party = true;
            if (move.equals("fun")) party = false;
            if (move.equals("clear")) {
                // Iterating downwards keeps unvisited indexes stable as seats are removed, and
                // stopping above 0 spares the owner.
                for (int k = seats.size() - 1; k > 0; k -= 1) {
                    if (now - seats.get(k).seen > 2200) seats.remove(k);
                }
            }
            // A match needs at least three seats, all currently present.
            if (move.equals("start") && active() >= 3 && allHere(now)) begin();
        } else if (!paused(now)) {
            if (owed() && n == dealer &&
                    (move.equals("sip") || move.equals("forfeit") || move.equals("pass"))) {
                penalty = move;
                // Only the dealer settles a debt; forfeit also draws a card for the snapshot.
                if (move.equals("forfeit")) draw();
            }
            if (phase.equals("won") && host && move.equals("rematch") && !owed() && allHere(now)) begin();
            if ((phase.equals("pick") || phase.equals("reveal")) &&
                    n != dealer && seats.get(n).out && seats.get(n).vote < 0 && move.startsWith("vote/")) {
                int v = Integer.parseInt(move.substring(5));
                if (eligible(v)) seats.get(n).vote = v;
            }
            if (phase.equals("ready") && n == dealer && move.equals("deal")) {
                phase = "play";
                // Play lasts 5000 to 30000 ms; capping swap at remaining minus 800 makes the first
                // move land before the end, e.g. remaining 5200 with swap 6000 becomes 4400.
                remaining = 5000 + rng.nextInt(25001);
                move();
                swap = Math.min(swap, remaining - 800);
            } else if (phase.equals("pick") && n == dealer && move.startsWith("pick/")) {
                int g = Integer.parseInt(move.substring(5));
                if (eligible(g)) {
                    guess = g;
                    phase = "reveal";
                }
            } else if (phase.equals("result") && !owed() && (host || n == dealer) && move.equals("next")) {
                prepare();
            }
        }
        JSONArray ps = new JSONArray();
        // Votes, the guess and the holder are only revealed in result or won, keeping the chip
        // hidden during play.
        boolean revealed = phase.equals("result") || phase.equals("won");
        int voted = 0;
        int correct = 0;
        for (Seat x : seats) {
            JSONObject o = new JSONObject()
                    .put("name", x.name)
                    .put("out", x.out)
                    .put("away", now - x.seen > 2200)
                    .put("wins", x.wins);
            if (phase.equals("won")) o.put("hits", x.hits)
                    .put("misses", x.misses)
                    .put("accused", x.accused)
                    .put("escapes", x.escapes)
                    .put("timeouts", x.timeouts)
                    .put("reads", x.reads);
            if (revealed && x.vote >= 0) {
                voted += 1;
                if (x.vote == red) correct += 1;
            }
            ps.put(o);
        }
        return new JSONObject()
                .put("players", ps)
                .put("me", n)
                .put("phase", phase)
                .put("dealer", dealer)
                .put("round", round)
                .put("finale", finale)
                .put("party", party)
                .put("match", match)
                .put("penalty", penalty)
                .put("card", card)
                .put("owed", owed())
                .put("vote", seats.get(n).vote)
                .put("votes", voted)
                .put("correct", correct)
                .put("paused", paused(now))
                .put("seconds", phase.equals("play") ? 0 : (remaining + 999) / 1000)
                .put("guess", revealed ? guess : -1)
                .put("winner", winner)
                .put("holder", revealed ? red : -1)
                .put("chip", phase.equals("play") || phase.equals("pick") || phase.equals("reveal")
                        ? (eligible(n) ? (red == n ? "red" : "black") : "") : "")
                .toString();
    }

    static String error(String text) throws Exception {
        return new JSONObject().put("error", text).toString();
    }

    /**
     * Per-player record; fresh clears match stats and votes but keeps id, name, seen and wins.
     */
    static final class Seat {
        String id;
        String name;
        boolean out;
        long seen;
        int reads;
        int timeouts;
        int escapes;
        int accused;
        int misses;
        int hits;
        int wins;
        int vote = -1;

        Seat(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void fresh() {
            out = false;
            reads = 0;
            timeouts = 0;
            escapes = 0;
            accused = 0;
            misses = 0;
            hits = 0;
            vote = -1;
        }
    }
}
