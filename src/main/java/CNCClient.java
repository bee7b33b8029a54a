/*
 * Serves one connected socket on its own thread. run reads '\0'-terminated text messages one char
 * at a time, takes the tag name after '<' as the action and pulls quoted attributes from it.
 * login, creategame, removegame and joingame store values in the public fields and call the
 * CNCServer, which reads those fields to build and filter broadcasts. Messages containing USER go
 * to every client, and others echo to this client and its linked partner. killClient asks the
 * server to drop this client and closes the streams and socket.
 */
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class CNCClient extends Thread
{
    private Thread      thrThis;
    private Socket      socket;
    private CNCServer   server;
    private String      ip;
    protected BufferedReader in;
    protected PrintWriter    out;
    /**
     * nickname, game and side hold the last values parsed from this client's messages; the server
     * compares game with the game named in a broadcast to pick recipients.
     */
    public String       nickname = "";
    public String       game     = "";
    public String       side     = "";
    /**
     * BROADCAST_TO_LINKED compares this remote port, as text, to leave the sending client out.
     */
    public String       port     = "";
    /**
     * Set on both clients by the server's joinGame; while non-null, ordinary messages also go to
     * the partner, and removeClient clears the partner's link back.
     */
    public CNCClient    linked   = null;
    /**
     * createGame raises it, removeGame lowers it, and joinGame raises it from 1 to 2; the games
     * list shows only games above 0.
     */
    public int          players  = 0;
    final int _DEBUG_            = 0;



    //
    // Constructor
    //

    public CNCClient(CNCServer server, Socket socket) 
    {
        this.server = server;
        this.socket = socket;
        this.ip     = socket.getInetAddress().getHostAddress();
        this.port   = Integer.toString(socket.getPort());

        try
        {
            in  = new BufferedReader(
                  new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
        } 
        catch (IOException e)
        {   
          killClient();
        }
    }



    //
    // Pseudo-thread -- Listen for messages from this client 
    //

    public void run()
    {
        try
        {
        char[] charBuf = new char[1];

        // Each outer pass starts with a message's first char already in charBuf; -1 between
        // messages ends the loop, while -1 mid-message throws EOFException.
        while (in.read(charBuf,0,1) != -1) 
        {
              // Read one '\0'-terminated message
              StringBuffer buffer = new StringBuffer(8192);
              while (charBuf[0] != 0x0000)
              {
                  buffer.append(charBuf[0]);
                  if (in.read(charBuf,0,1) == -1)
                      throw new EOFException();
              }

              String action    = "";
              String message    = buffer.toString();
              int val           = -1;
              int i             = -1;

              // The action is the tag name between '<' and the first space
              val = message.indexOf("<");
              if (val > -1)
              {
                  i = message.indexOf(" ",val+1);
                  if (i > -1)
                      action = message.substring(val+1,i);
              }

              if (action.equals("login"))
              {
                  i = message.indexOf("nickname=");
                  if (i > -1)
                      nickname = message.substring((i+10),message.indexOf("\"",i+10));

                  //
                  // Get list of all players
                  //

                  server.getPlayersList(this);

                  //
                  // Get list of all games
                  //

                  server.getGamesList(this);
              }
              else
              if (action.equals("creategame"))
              {
                  i = message.indexOf("game=");
                  if (i > -1)
                      game = message.substring((i+6),message.indexOf("\"",i+6));
                  i = message.indexOf("side=");
                  if (i > -1)
                      side = message.substring((i+6),message.indexOf("\"",i+6));


                  //
                  // Put this game out as available
                  // 

                  server.createGame(this);
              }
              else
              if (action.equals("removegame"))
              {
                  i = message.indexOf("game=");
                  if (i > -1)
                      game = message.substring((i+6),message.indexOf("\"",i+6));


                  // 
                  // Tell the server to broadcast to the appropriate clients
                  // 

                  server.removeGame(this);
              }
              else
              if (action.equals("joingame"))
              {
                  i = message.indexOf("game=");
                  if (i > -1)
                      game = message.substring((i+6),message.indexOf("\"",i+6));
                  i = message.indexOf("side=");
                  if (i > -1)
                      side = message.substring((i+6),message.indexOf("\"",i+6));


                  // 
                  // Tell the server to broadcast to the appropriate clients
                  // 

                  server.joinGame(this);
              }
              else
              if (message.indexOf("USER") > -1)
              {
                  server.broadcastMessage(message,"0",CNCServer.BROADCAST_ALL);
              }
              else
              {
                  //
                  // Otherwise just respond to this client or a connected client
                  //

                  send(message+'\0');
                  if (linked != null)
                      linked.send(message+'\0');
                  }

          } // end while
        } 
	catch (IOException e)
        {  
            // The stream was closed 
        } 
        finally 
        {
	    // Runs whatever ends the loop, including a clean end of stream or a runtime error while
	    // parsing.
	    killClient();
        }
    }



    /**********************************************************************
     * Utility
     **********************************************************************/

    public String getIP()
    {
        return ip;
    }

    public void send(String message)
    {
        out.print(message);
        // checkError flushes the writer, whose auto-flush covers only println, so it both pushes
        // the text out and detects a broken connection.
        if (out.checkError()) killClient();
    }


    private void killClient()
    {
      // A client killed by a failed send is killed again when its reader stops; the server's
      // removeClient returns early once the client is gone from its table.
      server.removeClient(this);          // Remove client and close stream
      try
      {
          in.close();
          out.close();
          socket.close();
          thrThis = null;
      }
      catch (IOException e2)
      { }
    }
}
