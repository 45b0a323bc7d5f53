/*
 * Accepts incoming connections on PORT and gives each one its own Client thread until EXIT is set.
 * Before the loop it starts registration, when enabled, and the activity monitor once; if the port
 * cannot be bound, nothing is started and the thread ends.
 */
package dalrador;

import static dalrador.Main.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class ListenningThread extends Thread {

    @Override
    public void run() {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            printLog("Error: couldn't create listenning socket on port "
                    + PORT + ".\nMaybe another instance of the server is already running.");
            return;
        }
        
        
        if (REGISTER) {
            RegisterThread.register();
            new RegisterThread().start();
        }
        new ActivityMonitoringThread().start();

        printLog("Listenning for new connections on port " + PORT + "...");

        // EXIT is only checked between connections, so the loop can stay waiting in accept after
        // it is set.
        while (!EXIT) {
            Socket newConnection;
            try {
                newConnection = serverSocket.accept();
            } catch (IOException ioe) {
                printLog("Error: stopped listenning for new connections: " + ioe);
                // Any failure of accept ends listening for good; the connections already open keep
                // their threads.
                return;
            } catch (Exception e) {
                printLog("Error: stopped listenning for new connections: " + e);
                return;
            }
            try {
                // A Client that fails to build its streams only skips that connection, and the
                // loop goes on accepting others.
                new Client(newConnection).start();
            } catch (IOException ex) {
                printLogIfVerbose("Error: couldn't create client with the new connection.");
            }
        }

    }

}
