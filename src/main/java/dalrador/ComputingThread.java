/*
 * Starts a new round on its own thread: it clears every client's words and flags, shuffles the
 * grid, sends it, computes the valid words, zeroes the shared count of found words, then sets
 * PLAYING, sends START and starts a fresh timer.
 */
package dalrador;

import static dalrador.Main.*;

class ComputingThread extends Thread {

    @Override
    public void run() {
        // A second trigger while one computation is running returns at once.
        if (STATE == ServerState.COMPUTING) {
            return;
        }
        STATE = ServerState.COMPUTING;
        printLog("Computing...");
        
        try {
            m.P(false);
            for (Client c : clients) {
                c.resetClient();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
        
        plateau.melangerPlateau();

        broadcast(Key.GRID + ":" + plateau.toString());

        S.updateLetters(plateau);
        results = S.trouver();
        printLogIfVerbose(results.toString());
        total_number_of_words_found = 0;

        STATE = ServerState.PLAYING;
        broadcast(Key.START + ":");
        printLog("Ready !");
        T = new Chrono();
        T.start();

    }
}
