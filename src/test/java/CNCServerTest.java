/*
 * Runs a CNCServer on a new loopback port before each test and drives it through socket clients
 * that exchange NUL-ended text messages. Each test then asserts which clients receive which
 * messages: client counts, player and game lists, game creation and removal, joining, relayed
 * moves, chat, disconnects, and the usage text. Peer does the raw input and output, connect waits
 * until a client has seen the expected count, and startGame builds a two-player game with a third
 * client left in the lobby.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Before;
import org.junit.Test;

public class CNCServerTest
{
    /**
     * Set anew by startServer before each test and read by every Peer it connects.
     */
    private int port;


    //
    // Each test gets a server of its own on a free loopback port
    //

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system choose a free port; the socket is closed right after so that
        // CNCServer can bind that port.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // The server is built on its own thread, so the test goes on even if the constructor never
        // returns.
        Thread thread = new Thread(() -> new CNCServer(port));
        // As a daemon thread it does not keep the JVM running after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }


    //
    // A game client that sends and reads '\0'-ended messages
    //

    private class Peer
    {
        Socket socket;

        Peer() throws Exception
        {
            // The server thread may not be listening yet, so a refused connection is retried. That
            // gives 52 attempts with 100 ms between them (tries 0 to 51), about 5 seconds.
            for (int tries = 0; socket == null; tries++)
            {
                try
                {
                    socket = new Socket("127.0.0.1", port);
                }
                catch (IOException e)
                {
                    if (tries > 50) throw e;
                    Thread.sleep(100);
                }
            }
            // A blocked read fails after 5 seconds with a timeout, so a message that never arrives
            // fails the test instead of hanging it.
            socket.setSoTimeout(5000);
        }

        void send(String message) throws IOException
        {
            // The NUL byte marks the end of the message, and getBytes uses the platform's default
            // charset.
            socket.getOutputStream().write((message+'\0').getBytes());
        }

        // Reads messages up to the first that holds text; returns them all
        String readUntil(String text) throws IOException
        {
            StringBuilder all = new StringBuilder();
            InputStream in = socket.getInputStream();
            while (true)
            {
                StringBuilder message = new StringBuilder();
                int c;
                // read returns 0 for the NUL that ends a message and -1 at end of stream, and both
                // stop the loop. Each byte becomes one char, so only single-byte text comes
                // through intact.
                while ((c = in.read()) > 0)
                    message.append((char)c);
                // The exception text carries every message read before the stream closed.
                if (c < 0)
                    throw new EOFException(all.toString());
                all.append(message).append('\n');
                // The match is checked within one message, never across message boundaries.
                if (message.indexOf(text) > -1)
                    return all.toString();
            }
        }
    }

    // Connects a client and waits until it is told the new count
    private Peer connect(int count) throws Exception
    {
        Peer peer = new Peer();
        // Clients connect in turn, so the third client to arrive returns once it sees
        // <NUMCLIENTS>3</NUMCLIENTS>, and the counts stay in a fixed order.
        peer.readUntil("<NUMCLIENTS>"+count+"</NUMCLIENTS>");
        return peer;
    }

    // ann creates game g1 and bob joins it; a third client waits in the lobby
    private Peer[] startGame() throws Exception
    {
        Peer ann = connect(1), bob = connect(2), lobby = connect(3);
        ann.send("<login nickname=\"ann\" />");
        ann.send("<creategame game=\"g1\" side=\"red\" />");
        // Waiting for addgame ensures g1 exists before bob tries to join it. Bob's replies are
        // left unread for the calling test.
        ann.readUntil("<addgame");
        bob.send("<login nickname=\"bob\" />");
        bob.send("<joingame game=\"g1\" side=\"blue\" />");
        return new Peer[] { ann, bob, lobby };
    }


    //
    // Jobs
    //

    @Test
    public void everyClientIsToldTheCountOnConnect() throws Exception
    {
        Peer first = connect(1);
        connect(2);
        first.readUntil("<NUMCLIENTS>2</NUMCLIENTS>");
    }

    @Test
    public void loginListsPlayersAndGamesAndTellsTheLobbyOnly() throws Exception
    {
        Peer ann = connect(1), lobby = connect(2);
        ann.send("<login nickname=\"ann\" />");
        ann.send("<creategame game=\"g1\" side=\"red\" />");
        // The lobby client has not logged in, yet it still sees the new game.
        lobby.readUntil("<addgame");

        Peer bob = connect(3);
        bob.send("<login nickname=\"bob\" />");
        String lists = bob.readUntil("<addgame");
        assertTrue(lists.contains("<addplayer nickname=\"ann\" />"));
        assertTrue(lists.contains("<addplayer nickname=\"bob\" />"));
        assertTrue(lists.contains("<addgame game=\"g1\" startedby=\"ann\" side=\"red\" players=\"1\" />"));
        lobby.readUntil("<addplayer nickname=\"bob\" />");

        bob.send("USER bob: hi");
        // Bob's chat line is sent last and comes in order, so everything ann read before it shows
        // she never got bob's addplayer.
        assertFalse(ann.readUntil("USER bob").contains("<addplayer nickname=\"bob\" />"));
    }

    @Test
    public void createdAndRemovedGamesAreAnnouncedToAll() throws Exception
    {
        Peer ann = connect(1), other = connect(2);
        ann.send("<login nickname=\"ann\" />");
        ann.send("<creategame game=\"g1\" side=\"red\" />");
        String added = "<addgame game=\"g1\" startedby=\"ann\" side=\"red\" players=\"1\" />";
        ann.readUntil(added);
        other.readUntil(added);

        ann.send("<removegame game=\"g1\" />");
        // After removal the announcement reports players="0".
        String removed = "<remgame game=\"g1\" startedby=\"ann\" side=\"red\" players=\"0\" />";
        ann.readUntil(removed);
        other.readUntil(removed);

        Peer late = connect(3);
        late.send("<login nickname=\"cid\" />");
        late.send("USER cid: hi");
        // Because g1 is gone, a later login lists no games.
        assertFalse(late.readUntil("USER cid").contains("addgame"));
    }

    @Test
    public void joiningStartsTheGameForBothAndAThirdIsTurnedAway() throws Exception
    {
        Peer[] peers = startGame();
        // The side stays red, the creator's, even though bob asked for blue.
        String update = "<updategame game=\"g1\" startedby=\"ann\" joinedby=\"bob\" side=\"red\" players=\"2\" />";
        String start = "<start game=\"g1\" startedby=\"ann\" joinedby=\"bob\" side=\"red\" players=\"2\" />";
        assertTrue(peers[0].readUntil(start).contains(update));
        assertTrue(peers[1].readUntil(start).contains(update));

        peers[2].send("<joingame game=\"g1\" side=\"red\" />");
        String answer = peers[2].readUntil("<msg text=\"This game is full\" />");
        // The lobby client sees the update but not the start, and is told the game is full.
        assertTrue(answer.contains(update));
        assertFalse(answer.contains("<start"));
    }

    @Test
    public void otherMessagesReachTheSenderAndItsPartnerOnly() throws Exception
    {
        Peer[] peers = startGame();
        peers[0].readUntil("<start");
        peers[0].send("<move x=\"1\" />");
        peers[0].readUntil("<move x=\"1\" />");
        peers[1].readUntil("<move x=\"1\" />");

        peers[2].send("<move x=\"2\" />");
        peers[2].send("USER cid: hi");
        String lobby = peers[2].readUntil("USER cid");
        // A move from a client outside any game comes back only to that client.
        assertTrue(lobby.contains("<move x=\"2\" />"));
        assertFalse(lobby.contains("x=\"1\""));
        assertFalse(peers[1].readUntil("USER cid").contains("x=\"2\""));
    }

    @Test
    public void chatReachesEveryClient() throws Exception
    {
        Peer ann = connect(1), bob = connect(2);
        // Chat reaches bob even though neither client logged in.
        ann.send("<chat text=\"hi\" USER=\"ann\" />");
        ann.readUntil("USER=\"ann\"");
        bob.readUntil("USER=\"ann\"");
    }

    @Test
    public void leavingIsToldToTheOthers() throws Exception
    {
        Peer[] peers = startGame();
        peers[0].readUntil("<start");
        peers[1].readUntil("<start");
        // Closing ann's socket stands in for a client leaving.
        peers[0].socket.close();
        peers[1].readUntil("<NUMCLIENTS>2</NUMCLIENTS>");
        peers[1].readUntil("<remgame game=\"g1\" />");
        peers[2].readUntil("<NUMCLIENTS>2</NUMCLIENTS>");
        peers[2].readUntil("<remplayer nickname=\"ann\" />");

        // bob plays on; ann is not removed and announced once more
        peers[1].send("<move x=\"1\" />");
        peers[1].send("USER bob: hi");
        // An exact match shows that nothing else, such as another remplayer for ann, arrives
        // before the marker.
        assertEquals("<move x=\"1\" />\nUSER bob: hi\n", peers[1].readUntil("USER bob"));
        assertEquals("USER bob: hi\n", peers[2].readUntil("USER bob"));
    }

    @Test
    public void startWithoutAPortPrintsTheUsage()
    {
        // Output is captured and then restored in finally, so later tests print normally even if
        // main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            CNCServer.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
        }
        // trim removes the line separator that follows the printed text.
        assertEquals("Usage: java CNCServer [port]", printed.toString().trim());
    }
}
