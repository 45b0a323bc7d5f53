/*
 * Reports the port and current client count to REGISTER_URL as a query string, every
 * REGISTER_PERIOD until EXIT is set.
 */
package dalrador;

import static dalrador.Main.*;

import java.net.HttpURLConnection;
import java.net.URL;

// Inscrit le serveur (port et nombre de joueurs) sur la liste publique des serveurs.
class RegisterThread extends Thread {

    // toutes les 5 minutes.
    static final int REGISTER_PERIOD = 5 * 60 * 1000;

    static void register() {
        try {
            URL url = new URL(REGISTER_URL + "?port=" + PORT + "&players=" + clients.size());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Sends the GET and waits, bounded by both 5-second timeouts; any status counts as
            // registered, while any exception is logged as unreachable.
            int code = connection.getResponseCode();
            connection.disconnect();
            printLogIfVerbose("Registered on the server list (" + code + ").");
        } catch (Exception e) {
            printLog("Error: couldn't reach the server list at " + REGISTER_URL + ".");
        }
    }

    @Override
    public void run() {
        while (!EXIT) {
            try {
                // Sleeping first puts the loop's first report one period, 300000 ms, after start;
                // an interrupt ends the thread.
                sleep(REGISTER_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            register();
        }
    }
}
