/*
 * Runs the real server once in this JVM on a free port and plays it through loopback sockets, one
 * Player per connection, reading back the lines it sends. Every test shares that running server,
 * so tests change Main's static settings only inside try and restore them in finally. After each
 * test, everybodyLeaves closes every player and waits until the server has no clients and is IDLE
 * again. sayAndWait, deal and waitForTheDeal put the players' lines in a known order, so a test
 * can read a fixed sequence.
 */
package dalrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The server runs in this JVM as Main.main starts it; players are plain sockets.
public class ServerTest {

    /**
     * Every Player adds itself here, so the cleanup also closes players a test never kept in a
     * variable.
     */
    static final List<Player> players = new ArrayList<>();

    static class Player {
        final String name;
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Player(String name, String first) throws IOException {
            this.name = name;
            socket = new Socket("127.0.0.1", Main.PORT);
            // A missing line fails the test after 10 seconds with a timeout instead of hanging;
            // out has autoflush, so each println leaves at once.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            players.add(this);
            send(first);
        }

        void send(String line) {
            out.println(line);
        }

        String next() throws IOException {
            return in.readLine();
        }

        // skips lines up to the first one that starts with the pattern, and returns it
        String waitFor(String start) throws IOException {
            for (String l = next(); l != null; l = next()) {
                // The pattern is a regex anchored only at the line start, so "GOOD:|BAD:" stops at
                // whichever of the two comes first.
                if (Pattern.compile(start).matcher(l).lookingAt()) {
                    return l;
                }
            }
            throw new AssertionError(name + ": connection closed before " + start);
        }
    }

    static Player join(String name) throws IOException {
        Player p = new Player(name, "NEW_PLAYER:" + name + ":1");
        p.waitFor("INFO:" + name + " a rejoint");
        return p;
    }

    // says the line, then a chat line, and waits for the chat: the server is through with the line then.
    // Another player's line can't race it: two READY or RESET checks at once would both deal.
    static void sayAndWait(Player p, String line) throws IOException {
        p.send(line);
        p.send("CHAT:ok");
        p.waitFor("CHAT:" + p.name + ":ok");
    }

    // each player says READY once the previous one's READY is through, then all wait for START, and the deal ends.
    // The tests need words of two lengths: a grid without them is voted away.
    static void deal(Player... ps) throws Exception {
        String vote = "READY:";
        do {
            for (Player p : ps) {
                sayAndWait(p, vote);
            }
            for (Player p : ps) {
                p.waitFor("START:");
            }
            waitForTheDeal();
            // Example: if every word in results has 3 letters, the distinct count is 1, so the
            // players vote RESET for another grid.
            vote = "RESET:";
        } while (Main.results.stream().map(String::length).distinct().count() < 2);
    }

    // runs Main.main with the standard output captured until a line holds the text
    static String start(String text) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // printLog writes to System.out, so the server's log lines land in log while the capture
        // is on.
        System.setOut(new PrintStream(log, true));
        try {
            Main.main(new String[0]);
            // Polls for at most 300 × 100 ms = 30 seconds; lines the server logs after stdout is
            // restored are not captured.
            for (int k = 0; k < 300 && !log.toString().contains(text); k++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        return log.toString();
    }

    // a deal goes on for a moment after START: a new grid vote or the last leave within it would stop
    // the previous round's chrono and leave this one's running
    static void waitForTheDeal() throws InterruptedException {
        // A deal is still running while any live thread is a ComputingThread.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ComputingThread)) {
            Thread.sleep(20);
        }
    }

    // the server's thread for the player, or null when he isn't in the game
    static Client client(String name) throws InterruptedException {
        // Reads clients under the same read lock the server threads use.
        Main.m.P(false);
        try {
            return Main.clients.stream().filter(c -> c.getPlayerName().equals(name)).findFirst().orElse(null);
        } finally {
            Main.m.V();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes before main runs, so the
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            Main.PORT = free.getLocalPort();
        }
        String listening = "Listenning for new connections on port " + Main.PORT + "...";
        assertTrue(start(listening).contains(listening));
    }

    @After
    public void everybodyLeaves() throws Exception {
        waitForTheDeal();
        // one at a time: the last two leaving at once would each see the other one still there
        for (Player p : players) {
            // The Client is looked up while its player is still connected; after the socket
            // closes, join waits up to 5 seconds for that server thread to end.
            Client c = client(p.name);
            p.socket.close();
            if (c != null) {
                c.join(5000);
            }
        }
        players.clear();
        // Waits at most 100 × 50 ms = 5 seconds for the server to settle before asserting.
        for (int k = 0; k < 100 && !(Main.clients.isEmpty() && Main.STATE == ServerState.IDLE); k++) {
            Thread.sleep(50);
        }
        assertTrue(Main.clients.isEmpty() && Main.STATE == ServerState.IDLE);
    }

    @Test
    public void startOnATakenPortLogsTheError() throws Exception {
        // The server from startServer already holds Main.PORT, so this second main fails to bind
        // and logs the error; it also runs S.creerDictionnaire again.
        String error = "Error: couldn't create listenning socket on port " + Main.PORT + ".";
        assertTrue(start(error).contains(error));
    }

    @Test
    public void joinTellsEveryoneAndRenamesTakenOrEmptyNames() throws Exception {
        Player a = join("tom");
        // Pausing first makes tom's state part of what a newcomer receives.
        a.send("STATE:PAUSE");
        a.waitFor("STATE:tom:PAUSE");
        // Asks for the taken name tom; the server names this player tom_2.
        Player b = new Player("tom_2", "NEW_PLAYER:tom:12");
        // A newcomer first gets each present player's NEW_PLAYER, TOTAL_SCORE and STATE lines,
        // then the welcome text.
        assertEquals("NEW_PLAYER:tom:1", b.next());
        assertEquals("TOTAL_SCORE:tom:0", b.next());
        assertEquals("STATE:tom:PAUSE", b.next());
        assertEquals("INFO:" + Main.WELCOME_MESSAGE, b.next());
        assertEquals("NEW_PLAYER:tom_2:0", a.waitFor("NEW_PLAYER:"));
        assertEquals("TOTAL_SCORE:tom_2:0", a.next());
        assertEquals("INFO:tom_2 a rejoint la partie.", a.next());
        // An empty name comes back as sans_nom.
        new Player("sans_nom", "NEW_PLAYER::5");
        assertEquals("NEW_PLAYER:sans_nom:5", a.waitFor("NEW_PLAYER:"));
    }

    @Test
    public void passwordIsAskedAfterNewPlayer() throws Exception {
        Main.PASSWORD = "secret";
        try {
            // With PASSWORD set, the line after NEW_PLAYER is taken as the password; a wrong one
            // gets WRONG_PASSWORD, then DISCONNECTED, then a closed connection.
            Player wrong = new Player("eve", "NEW_PLAYER:eve:1");
            wrong.send("guess");
            assertEquals("WRONG_PASSWORD:", wrong.next());
            assertEquals("DISCONNECTED:", wrong.next());
            assertNull(wrong.next());
            Player right = new Player("ann", "NEW_PLAYER:ann:1");
            right.send("secret");
            assertEquals("GOOD_PASSWORD:", right.next());
            assertEquals("INFO:" + Main.WELCOME_MESSAGE, right.next());
        } finally {
            Main.PASSWORD = "";
        }
    }

    @Test
    public void serverFullClosesTheNewConnection() throws Exception {
        int limit = Main.MAX_NUMBER_OF_CLIENTS;
        // With room for one player, a second connection gets SERVER_FULL with the limit and is
        // closed.
        Main.MAX_NUMBER_OF_CLIENTS = 1;
        try {
            join("ann");
            Player b = new Player("bob", "NEW_PLAYER:bob:1");
            assertEquals("SERVER_FULL:1", b.next());
            assertNull(b.next());
        } finally {
            Main.MAX_NUMBER_OF_CLIENTS = limit;
        }
    }

    @Test
    public void chatSkipsBlankTextsAndWordIsChatOutsideARound() throws Exception {
        Player a = join("ann");
        Player b = join("bob");
        // The blank chat produces no line, so bob's first chat line is the trimmed salut.
        a.send("CHAT:   ");
        a.send("CHAT: salut ");
        assertEquals("CHAT:ann:salut", b.waitFor("CHAT:"));
        // With no round running, a WORD line is relayed as chat.
        a.send("WORD:coucou");
        assertEquals("CHAT:ann:coucou", b.waitFor("CHAT:"));
    }

    @Test
    public void gridIsDealtWhenEveryActivePlayerIsReady() throws Exception {
        Player a = join("ann");
        Player b = join("bob");
        sayAndWait(a, "READY:");
        assertEquals("READY:ann", b.waitFor("READY:"));
        b.waitFor("CHAT:ann:ok");
        // ann's READY is already through, so bob's READY completes the set: his READY echo, a
        // 16-letter GRID and START follow in that order.
        b.send("READY:");
        assertEquals("READY:bob", b.next());
        String grid = b.next();
        assertTrue(grid, grid.matches("GRID:[A-Z]{16}"));
        assertEquals("START:", b.next());
        assertEquals(grid, a.waitFor("GRID:"));
        assertEquals("START:", a.next());
    }

    @Test
    public void wordsAreGoodOnceAndBringAPausedPlayerBack() throws Exception {
        Player a = join("ann");
        deal(a);
        String word = Main.results.get(0);
        a.send("STATE:PAUSE");
        a.waitFor("STATE:ann:PAUSE");
        // A lowercase word still earns GOOD in uppercase, and a paused player who finds a word is
        // told to go back to play.
        a.send("WORD:" + word.toLowerCase());
        assertEquals("GOOD:" + word, a.waitFor("GOOD:"));
        a.waitFor("STATE:GO_TO_PLAY");
        assertEquals("NUMBER:ann:100", a.waitFor("NUMBER:"));
        // A word already found gives no GOOD, so the next GOOD or BAD line is the BAD for the
        // nonsense word.
        a.send("WORD:" + word);
        a.send("WORD:zzqx");
        assertEquals("BAD:ZZQX", a.waitFor("GOOD:|BAD:"));
    }

    @Test
    public void pausingTheLastPlayerNotReadyDeals() throws Exception {
        Player a = join("ann");
        Player b = join("bob");
        sayAndWait(a, "READY:");
        // Pausing bob leaves ann as the only active player, and she is ready, so the grid is dealt
        // without bob's READY.
        b.send("STATE:PAUSE");
        assertEquals("STATE:bob:PAUSE", a.waitFor("STATE:"));
        a.waitFor("GRID:");
        assertEquals("START:", a.next());
        b.send("PLAYER_STATUS:PLAY");
        assertEquals("STATE:bob:PLAY", a.waitFor("STATE:"));
    }

    @Test
    public void newGridWhenEveryActivePlayerAsks() throws Exception {
        Player a = join("ann");
        Player b = join("bob");
        deal(a, b);
        sayAndWait(a, "RESET:");
        assertEquals("RESET:ann", b.waitFor("RESET:"));
        // Once every active player has asked, the server sends RESET:, sets each player's NUMBER
        // to 0 and deals a new grid.
        b.send("RESET:");
        a.waitFor("RESET:bob");
        assertEquals("RESET:", a.waitFor("RESET:"));
        assertEquals("NUMBER:ann:0", a.waitFor("NUMBER:"));
        assertEquals("NUMBER:bob:0", a.waitFor("NUMBER:"));
        a.waitFor("GRID:");
        a.waitFor("START:");
    }

    @Test
    public void roundEndSendsResultsScoresAndTheWinner() throws Exception {
        // A 2-second round ends quickly; 180 is restored in finally.
        Main.GAME_TIME = 2;
        try {
            Player a = join("ann");
            Player b = join("bob");
            deal(a, b);
            // deal guarantees at least two words; alone is sent by ann only, shared by both
            // players.
            String alone = Main.results.get(0);
            String shared = Main.results.get(1);
            a.send("WORD:" + alone);
            a.send("WORD:" + shared);
            a.waitFor("GOOD:" + shared);
            b.send("WORD:" + shared);
            b.waitFor("GOOD:");
            a.waitFor("TIMEOUT:");
            int points = Client.getPoints(alone);
            // Results come player by player: words found alone, words others also found, the round
            // score and the total. Shared words score nothing here, so bob gets 0 and an empty
            // FOUND_ALONE.
            for (String line : new String[] {"FOUND_ALONE:ann:" + alone, "FOUND_OTHER:ann:" + shared,
                    "SCORE:ann:" + points, "TOTAL_SCORE:ann:" + points, "FOUND_ALONE:bob",
                    "FOUND_OTHER:bob:" + shared, "SCORE:bob:0", "TOTAL_SCORE:bob:0", "END_OF_RESULTS:"}) {
                assertEquals(line, a.next());
            }
            // Next come up to six unfound words of 7 letters or more, each with a leading space,
            // joined by commas; for example, ABANDON and ABANDONNE give "INFO:Il y avait aussi:
            // ABANDON, ABANDONNE".
            List<String> missed = Main.results.stream()
                    .filter(w -> w.length() >= 7 && !w.equals(alone) && !w.equals(shared))
                    .limit(6).map(w -> " " + w).collect(Collectors.toList());
            if (!missed.isEmpty()) {
                assertEquals("INFO:Il y avait aussi:" + String.join(",", missed), a.next());
            }
            assertEquals("INFO:ann remporte la manche avec " + points + " points.", a.waitFor("INFO:ann"));
        } finally {
            Main.GAME_TIME = 180;
        }
    }

    @Test
    public void countAllWordsScoresSharedWordsLongestFirstAndTiesNameAllWinners() throws Exception {
        Main.GAME_TIME = 2;
        Main.COUNT_ALL_WORDS = true;
        try {
            Player a = join("ann");
            Player b = join("bob");
            deal(a, b);
            // A shortest word and a longer one exist because deal insists on two word lengths.
            String shorter = Main.results.stream().min(Comparator.comparingInt(String::length)).get();
            String longer = Main.results.stream().filter(w -> w.length() > shorter.length()).findFirst().get();
            for (Player p : new Player[] {a, b}) {
                p.send("WORD:" + shorter);
                p.send("WORD:" + longer);
                p.waitFor("GOOD:" + longer);
            }
            a.waitFor("TIMEOUT:");
            int points = Client.getPoints(shorter) + Client.getPoints(longer);
            // With COUNT_ALL_WORDS, shared words are listed as found alone, longest first, and
            // both players score their sum, so the tie names both winners.
            assertEquals("FOUND_ALONE:ann:" + longer + ":" + shorter, a.next());
            assertEquals("FOUND_OTHER:ann", a.next());
            assertEquals("SCORE:ann:" + points, a.next());
            assertEquals("INFO:ann et bob remportent la manche avec " + points + " points.", a.waitFor("INFO:ann"));
        } finally {
            Main.GAME_TIME = 180;
            Main.COUNT_ALL_WORDS = false;
        }
    }

    @Test
    public void pointsGrowWithTheWordLength() {
        // Points for lengths 2 to 10: for example, a 7-letter word gives points[5] = 5, 8 and 9
        // letters give 11, and 2 and 10 letters give 0.
        int[] points = {0, 1, 1, 2, 3, 5, 11, 11, 0};
        for (int length = 2; length <= 10; length++) {
            assertEquals(points[length - 2], Client.getPoints("A".repeat(length)));
        }
    }

    @Test
    public void newcomerDuringARoundGetsTheGridAndProgress() throws Exception {
        Player a = join("ann");
        deal(a);
        Player b = join("bob");
        // A newcomer mid-round gets the current grid as Main.plateau prints it, then START, then
        // each player's NUMBER.
        assertEquals("GRID:" + Main.plateau, b.waitFor("GRID:"));
        b.waitFor("START:");
        assertEquals("NUMBER:ann:0", b.waitFor("NUMBER:"));
        assertEquals("NUMBER:bob:0", b.waitFor("NUMBER:"));
    }

    @Test
    public void watchKicksFloodThenStillPausesSilence() throws Exception {
        int limit = Main.MAX_TIME_OF_INACTIVITY;
        try {
            Player quiet = join("ann");
            Player flood = join("bob");
            // 2 × 50 + 1 = 101 chats, more than MAX_NUMBER_OF_REQUEST allows in 5 seconds, get bob
            // kicked and announced as disconnected.
            for (int k = 0; k <= 2 * Main.MAX_NUMBER_OF_REQUEST; k++) {
                flood.send("CHAT:x");
            }
            flood.waitFor("KICK:");
            assertEquals("DISCONNECTED:bob", quiet.waitFor("DISCONNECTED:"));
            // the kicked socket stays open on the player's side: the next watch must still run
            Main.MAX_TIME_OF_INACTIVITY = 0;
            // With no inactivity allowed, the next watch tells ann to pause and announces her
            // PAUSE.
            assertEquals("STATE:GO_TO_PAUSE", quiet.waitFor("STATE:GO"));
            assertEquals("STATE:ann:PAUSE", quiet.waitFor("STATE:ann"));
        } finally {
            Main.MAX_TIME_OF_INACTIVITY = limit;
        }
    }

    @Test
    public void leaverIsAnnouncedAndTheRestGoOnWithoutHim() throws Exception {
        Player a = join("ann");
        Player b = join("bob");
        deal(a, b);
        // bob's RESET vote stands, so once ann leaves he is the only active player and his vote
        // deals a new grid.
        sayAndWait(b, "RESET:");
        a.send("DISCONNECTED:");
        assertEquals("DISCONNECTED:ann", b.waitFor("DISCONNECTED:"));
        assertEquals("INFO:ann a quitte la partie.", b.waitFor("INFO:"));
        assertEquals("RESET:", b.waitFor("RESET:"));
        b.waitFor("START:");
        waitForTheDeal();
        // The last player leaving takes the server back to IDLE.
        b.send("DISCONNECTED:");
        for (int k = 0; k < 100 && Main.STATE != ServerState.IDLE; k++) {
            Thread.sleep(50);
        }
        assertEquals(ServerState.IDLE, Main.STATE);
    }

    @Test
    public void pingIsAnsweredAndAJoinIsRegistered() throws Exception {
        BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        HttpServer list = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The local HTTP list answers 200 and queues each query string it receives.
        list.createContext("/register", e -> {
            e.sendResponseHeaders(200, -1);
            e.close();
            queries.add(e.getRequestURI().getQuery());
        });
        list.start();
        Main.REGISTER_URL = "http://127.0.0.1:" + list.getAddress().getPort() + "/register";
        Main.REGISTER = true;
        try {
            assertEquals("PING", new Player("list", "PING").next());
            join("ann");
            // Joining with REGISTER on reports the port and one player; poll gives null if nothing
            // arrives within 5 seconds.
            assertEquals("port=" + Main.PORT + "&players=1", queries.poll(5, TimeUnit.SECONDS));
        } finally {
            Main.REGISTER = false;
            Main.keep_registering = false;
            list.stop(0);
        }
    }
}
