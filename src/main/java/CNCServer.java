import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class CNCServer
{
    private Hashtable clients = new Hashtable();
    ServerSocket server;
    final int _DEBUG_ = 0;


    //
    // Constructor
    //

    public CNCServer(int port)
    {
        startServer(port);
    }

	
    private void startServer(int port)
    {
        try 
	{
            server = new ServerSocket(port);
	    
            // Until it dies execute this loop
            while (true)
	    {
                // Grab a connection and have client established
                Socket         socket = server.accept();
                CNCClient client = new CNCClient(this,socket);
                clients.put(client, client);
                client.start();

            broadcastMessage("<NUMCLIENTS>"+clients.size()+"</NUMCLIENTS>","0",CNCServer.BROADCAST_ALL);
	    }
	} 
        catch(IOException e)
        {
            killServer();
	}
    }




    //
    // Broadcasts message to clients on the server; the '\0' terminator
    // is appended here.
    // 
    // BROADCAST_ALL       - every client
    // BROADCAST_TO_GAME   - clients in the game named in the message
    // BROADCAST_TO_LINKED - clients in the game named in the message,
    //                       except the client with the given port
    //

    public static final int BROADCAST_ALL       = 1;
    public static final int BROADCAST_TO_GAME   = 2;
    public static final int BROADCAST_TO_LINKED = 3;

    public synchronized void broadcastMessage(String message, String port, int type)
    {
        message = message+'\0';
        String name        = "";
        int counter        = 0;

        // Parse the game name out of the message
        counter = message.indexOf("game=");
        if (counter > -1)
        {
            name = message.substring((counter+6),message.indexOf("\"",counter+6));
        }
        
        // Given a message, tell every matching client
        Enumeration elementEnum = clients.elements();
        while (elementEnum.hasMoreElements())
	{
            CNCClient client = (CNCClient)elementEnum.nextElement();
	    
            if (type == BROADCAST_ALL)
            {
                client.send(message);
            }
            else 
            if (type == BROADCAST_TO_GAME)
            {
                if (client.game.equals(name))
                    client.send(message);
            }
            else
            if ((type == BROADCAST_TO_LINKED) && 
                (client.game.equals(name)) && !client.port.equals(port))
            {
                client.send(message);
	    }
	}
    }


    // Remove client from hashtable and notify the others
    public void removeClient(CNCClient client)
    {
      // Announce a client once: one whose send failed is killed again
      // when its reader stops
      if (clients.remove(client) == null)
          return;

      // Unlink the game partner, so it sends no more to this client
      if ((client.linked != null) && (client.linked.linked == client))
          client.linked.linked = null;

      // Update total user count before broadcasting
      broadcastMessage("<NUMCLIENTS>"+clients.size()+"</NUMCLIENTS>","0",CNCServer.BROADCAST_ALL);

      // Remove user from names list
      broadcastMessage("<remplayer nickname=\""+client.nickname+"\" />", 
                           client.port, CNCServer.BROADCAST_TO_LINKED);

      // Remove game from game list, if applicable
      if (client.game.length() > 0)
      {
          broadcastMessage("<remgame game=\""+client.game+"\" />", 
                            client.port, CNCServer.BROADCAST_TO_LINKED);
      }
    }
    


    // Provides activity output
    public void writeActivity(String str)
    {
        Calendar d = Calendar.getInstance();   
        String txt="[" +
            (d.get(Calendar.MONTH) + 1) + "/" +
            d.get(Calendar.DATE) + "/" +
            d.get(Calendar.YEAR) + " " +
            d.get(Calendar.HOUR_OF_DAY) + ":" +
            d.get(Calendar.MINUTE) + ":" +
            d.get(Calendar.SECOND) +
            "] " + str +"\n";
        System.out.print(txt);
    }

    private void killServer()
    {
        try
        {
            server.close();
        }
        catch( IOException e1)
        { }
    }

    public static void main(String args[])
    {
        if (args.length == 1) 
            new CNCServer(Integer.parseInt(args[0])); 
	else 
	    System.out.println("Usage: java CNCServer [port]"); 
    }



    //
    // Utility
    //

    public synchronized void getPlayersList(CNCClient client)
    {
        // Now send the current user a list of all of the current users
        Enumeration elementEnum;
        elementEnum = clients.elements();
        while (elementEnum.hasMoreElements())
        {
            CNCClient mc = (CNCClient)elementEnum.nextElement();
            client.send("<addplayer nickname=\""+mc.nickname+"\" />\0");
        }
        // Announce the new player to the other clients in the same game
        broadcastMessage("<addplayer nickname=\""+client.nickname+"\" />",
                         client.port, CNCServer.BROADCAST_TO_LINKED);
    }

    public synchronized void getGamesList(CNCClient client)
    {
        Enumeration elementEnum;
        elementEnum = clients.elements();
        while (elementEnum.hasMoreElements())
        {
            CNCClient mc = (CNCClient)elementEnum.nextElement();
            if ((mc.game.length()>0) && (mc.players>0))
                client.send("<addgame game=\""+mc.game+"\" startedby=\""+mc.nickname+"\" side=\""+mc.side+"\" players=\""+mc.players+"\" />\0");
        }
    }

    public synchronized void createGame(CNCClient client)
    {
        client.players++;
        broadcastMessage("<addgame game=\""+client.game+"\" startedby=\""+client.nickname+"\" side=\""+client.side+"\" players=\""+client.players+"\" />",
                         "0", CNCServer.BROADCAST_ALL);
    }

    public synchronized void removeGame(CNCClient client)
    {
        client.players--;
        broadcastMessage("<remgame game=\""+client.game+"\" startedby=\""+client.nickname+"\" side=\""+client.side+"\" players=\""+client.players+"\" />",
                         "0", CNCServer.BROADCAST_ALL);
    }


    public synchronized void joinGame(CNCClient client)
    {
        Enumeration elementEnum;
        elementEnum = clients.elements();
        while (elementEnum.hasMoreElements())
        {
            CNCClient mc = (CNCClient)elementEnum.nextElement();
            if (mc.game.equals(client.game) && (mc.players==1))
            {
                mc.players++;

                // we can now have a linked communication channel
                mc.linked = client;
                client.linked = mc;

                // update the game list to mark a game in progress
                broadcastMessage("<updategame game=\""+mc.game+"\" startedby=\""+mc.nickname+"\" joinedby=\""+client.nickname+"\" side=\""+mc.side+"\" players=\""+mc.players+"\" />",
                                 "0", CNCServer.BROADCAST_ALL);

                // Send game start message to build up game
                mc.send("<start game=\""+mc.game+"\" startedby=\""+mc.nickname+"\" joinedby=\""+client.nickname+"\" side=\""+mc.side+"\" players=\""+mc.players+"\" />\0");
                client.send("<start game=\""+mc.game+"\" startedby=\""+mc.nickname+"\" joinedby=\""+client.nickname+"\" side=\""+mc.side+"\" players=\""+mc.players+"\" />\0");

                return;
            }
        }

        // This game is expired, alert them so they can try again
        client.send("<msg text=\"This game is full\" />\0");
    }
}
