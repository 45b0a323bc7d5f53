/*
 * Handles one TCP connection of the word-grid game server on its own thread. The first line read
 * decides the path: a PING gets an answer and the connection closes, while a NEW_PLAYER line leads
 * to the password check, a snapshot of the other players, joining the shared client list and a
 * loop that dispatches each colon-prefixed packet. The handlers share the static game state and
 * client list from Main with every other Client, and broadcast each change of name, readiness,
 * pause, reset request and progress. getFound and getPoints turn the words a player found in a
 * round into points.
 */
package dalrador;

import static dalrador.Main.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class Client extends Thread {

    private String player_name = "";
    private String player_avatar = "0";
    private int total_score = 0;
    private int score = 0;

    private boolean is_ready = false;
    private boolean wants_to_reset = false;
    private boolean is_active = true;

    // liste des mots trouvés par le joueur
    private ArrayList<String> words_found = new ArrayList<>();

    // pour communiquer avec le client.
    private PrintWriter out;
    private BufferedReader in;
    private Socket socket;

    private int nb_request = 0;
    private int time_of_inactivity = 0;

    /**
     * If the server is already full, the refusal is sent and the socket closed here, so the thread
     * started afterwards fails at its first read and goes straight to the cleanup in run.
     */
    public Client(Socket s) throws IOException {
        out = new PrintWriter(s.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        socket = s;

        try {
            m.P(false);
            if (clients.size() >= MAX_NUMBER_OF_CLIENTS) {
                // Le serveur est complet.
                this.send(Key.SERVER_FULL + ":" + MAX_NUMBER_OF_CLIENTS);
                out.close();
                in.close();
                s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
    }

    /**
     * Close errors are ignored because the connection is being torn down anyway.
     */
    void closeStreams() {
        try {
            // la socket d'abord: elle débloque le readLine du thread du client.
            socket.close();
            in.close();
            out.close();
        } catch (IOException ex) {
        }
    }

    public void send(String s) {
        // Envoi des données au client
        out.println(s);
    }

    // Gestion de la connection
    @Override
    public void run() {
        // Thread de réception des messages d'un client
        printLogIfVerbose("Connection created.");
        String paquet;

        try {
            // Only this first line is read here; for a player it has the form
            // NEW_PLAYER:name:avatar, and the prefix test ignores case.
            paquet = in.readLine();
            if (paquet != null) {
                if (paquet.toUpperCase().startsWith("PING")) {
                    pingRoutine();
                } else if (paquet.toUpperCase().startsWith("STATUS")) {
                    // comparer version client et server.
                }

                if (paquet.toUpperCase().startsWith(Key.NEW_PLAYER.toString())) {
                    // Everything after the first colon is passed on, so "NEW_PLAYER:Ana:3" becomes
                    // "Ana:3".
                    playerRoutine(paquet.substring(paquet.indexOf(":") + 1));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Une erreur est survenue.
            send(Key.DISCONNECTED + ":");
            closeStreams();
            printLogIfVerbose("Connection lost");
        }

    }

    private void playerRoutine(String paquet) {

        // The password is expected on the line after NEW_PLAYER and is only asked for when one is
        // configured; a wrong one ends the routine before the player joins the list.
        if (PASSWORD.length() > 0) {
            try {
                String password = in.readLine();
                if (password != null) {
                    if (!password.equals(PASSWORD)) {
                        // MAUVAIS MOT DE PASSE
                        send(Key.WRONG_PASSWORD + ":");
                        return;
                    } else {
                        // good password
                        send(Key.GOOD_PASSWORD + ":");
                    }
                }
            } catch (IOException ex) {
                closeStreams();
            }
        }

        // routine pour rejoindre le serveur
        // envois des données de tout les joueurs connectés
        try {
            m.P(false);
            // The newcomer receives the others' names, avatars, totals, readiness and pauses
            // before it is added to the list, so it is not sent its own entry here.
            for (Client c : clients) {
                // envois de son nom et de son avatar
                send(Key.NEW_PLAYER + ":" + c.player_name + ":" + c.player_avatar);
                // envois des scores totaux
                send(Key.TOTAL_SCORE + ":" + c.player_name + ":" + c.total_score);
                // envois de son etat si le jeu n'est pas en cours
                if (STATE != ServerState.PLAYING && c.is_ready) {
                    send(Key.READY + ":" + c.player_name);
                }
                // envoie de son activité
                if (!c.is_active) {
                    send(Key.STATE + ":" + c.player_name + ":PAUSE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
        send(Key.INFO + ":" + WELCOME_MESSAGE);

        try {
            m.P(true);
            if (clients.size() >= MAX_NUMBER_OF_CLIENTS) {
                // Le serveur s'est rempli depuis la connexion.
                send(Key.SERVER_FULL + ":" + MAX_NUMBER_OF_CLIENTS);
                return;
            }
            clients.add(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }

        // Naming happens after joining the list; new_player skips this client when it looks for
        // name clashes.
        new_player(paquet);

        if (STATE == ServerState.PLAYING) {
            // comme les joueurs serons notifiés que le premier a validé avec
            // succès un mot après qu'un jeu soit terminé ,
            // je force la synchronization..
            this.resetClient();
            // A player joining mid-round gets the current grid and START at once, then each
            // player's share of the words found so far, floored: 3 of 12 words gives 25.
            send(Key.GRID + ":" + plateau.toString());
            send(Key.START + ":");
            try {
                m.P(false);
                for (Client c : clients) {
                    // retransmission des avancées des autres joueurs
                    int percent_int;
                    if (total_number_of_words_found > 0) {
                        double percent = (double) c.words_found.size() / total_number_of_words_found * 100;
                        percent_int = (int) Math.floor(percent);
                    } else {
                        percent_int = 0;
                    }
                    send(Key.NUMBER + ":" + c.player_name + ":" + percent_int);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                m.V();
            }
        }

        if (REGISTER && keep_registering) {
            RegisterThread.register();
        }

        try {
            while ((paquet = in.readLine()) != null) {
                // le joueur a envoyé un paquet, c'est parfait !
                if (paquet.equals(Key.DISCONNECTED + ":")) {
                    break;
                }
                // The request count and the inactivity time are updated for every packet, even one
                // that is then ignored.
                nb_request++;
                time_of_inactivity = 0;
                // A packet needs a colon and must be shorter than MAX_PAQUET_LENGTH; the text
                // before the first colon must match a Key name exactly, as valueOf is
                // case-sensitive, or the packet is dropped.
                if (paquet.contains(":") && (paquet.length() < MAX_PAQUET_LENGTH)) {
                    Key key;
                    try {
                        String s_key = paquet.substring(0, paquet.indexOf(':'));
                        key = Key.valueOf(s_key);

                    } catch (Exception ex) {
                        key = null;
                    }
                    if (key != null) {
                        // si paquet est conforme
                        String message = paquet.substring( paquet.indexOf(':') + 1 ).trim();
                        switch (key) {
                            case STATE:
                                statusChange(message);
                                break;
                            case PLAYER_STATUS:
                                statusChange(message);
                                break;
                            case READY:
                                ready();
                                break;
                            case RESET:
                                reset();
                                break;
                            case WORD:
                                if (STATE != ServerState.PLAYING) {
                                    // permettre au joueur d'envoyer des messages
                                    // lorsqu'il est entrain de chercher les mots dans la liste.
                                    chat(message);
                                }
                                // Words are upper-cased before the check, so "loup" and "LOUP"
                                // count as the same word.
                                word(message.toUpperCase());
                                break;
                            case CHAT:
                                chat(message);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            printLogIfVerbose("Brutal deconnection of client " + player_name);
        } finally {
            // Reached on a DISCONNECTED packet, end of stream or a read error alike.
            disconnectPlayer();
        }
    }
    
    public void disconnectPlayer() {
        // Notifie que c'est fini:
        broadcast(Key.DISCONNECTED + ":" + player_name);
        if (player_name.length() > 0) {
            broadcast(Key.INFO + ":" + player_name + " a quitte la partie.");
        }
        try {
            m.P(false);
            // A size of one means this client is the last in the list, as it has not been removed
            // yet, so the round is stopped and the server goes idle.
            if (clients.size() == 1) {
                // plus aucun autre joueur: on arrête la partie
                T.stopChrono();
                STATE = ServerState.IDLE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
        removeClient(this);

        if (words_found != null) {
            synchronized (Main.class) {
                // Taking this player's words out of the shared total keeps the other players'
                // percentages relative to the words still counted.
                total_number_of_words_found -= words_found.size();
            }
        }
        printLog("Client " + player_name + " disconnected");
        if (STATE == ServerState.IDLE) {
            // With this player gone, the remaining ready players may now be enough to start.
            startGameIfEnoughReadyPlayers();
        } else if (STATE == ServerState.PLAYING) {
            // During a round, the leaving player may have been the only active one not asking for
            // a reset; if every remaining active player wants one, a new grid is computed.
            boolean everybody = true;
            try {
                m.P(false);
                for (Client c : clients) {
                    if (c.is_active && !c.wants_to_reset) {
                        everybody = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                m.V();
            }
            if (everybody) {
                broadcast(Key.RESET + ":");
                T.stopChrono();
                new ComputingThread().start();
            }
        }

        closeStreams();
        if (REGISTER && keep_registering) {
            RegisterThread.register();
        }
    }

    public static void removeClient(Client c) {
        try {
            m.P(true);
            clients.remove(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
    }

    private void pingRoutine() {
        printLogIfVerbose("Answering to PING request");
        send("PING");
        keep_registering = true;
    }

    /**
     * The text before the first colon is the name and the rest is the avatar; with no colon the
     * whole text is the name and the avatar is "0".
     */
    private void new_player(String paquet) {

        int separator = paquet.indexOf(":");
        String name = (separator >= 0) ? paquet.substring(0, separator) : paquet;

        if (name.length() == 0) {
            name = "sans_nom";
        }

        String original_name = name;

        // Desambiguisation des noms !
        int k = 2;
        try {
            m.P(false);
            String tried;
            // A single pass can miss a suffixed name listed earlier: with clients [Ana_2, Ana],
            // the pass turns "Ana" into "Ana_2" after Ana_2 was already checked, so a second pass
            // yields "Ana_3" and a third pass confirms it.
            do {
                // un nom suffixé peut précéder le nom pris: on repasse jusqu'à ce qu'il soit libre.
                tried = name;
                for (Client c : clients) {
                    if (!c.equals(this)) {
                        if (c.player_name.equals(name)) {
                            name = original_name + "_" + k;
                            k++;
                        }
                    }
                }
            } while (!name.equals(tried));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
        player_name = name;

        // Anything that is not an integer from 0 to 8 falls back to "0", so "3:x" becomes "0".
        player_avatar = (separator >= 0) ? paquet.substring(separator + 1) : "0";
        // dans le doute je force la valeur entre 0 et 8.
        try {
            int avatar = Integer.parseInt(player_avatar);
            if (avatar < 0 || avatar > 8) {
                player_avatar = "0";
            }
        } catch (Exception e) {
            player_avatar = "0";
        }

        broadcast(Key.NEW_PLAYER + ":" + player_name + ":" + player_avatar);
        broadcast(Key.TOTAL_SCORE + ":" + player_name + ":0");

        broadcast(Key.INFO + ":" + name + " a rejoint la partie.");

        printLog("New player: " + player_name);
    }

    // fonction qui met a jour l'état du joueur et de ceux sur son écran
    private void ready() {
        // met en route le jeu si le nombre de joueur atteint une certaine valeur
        if (STATE == ServerState.IDLE) {
            if (!is_active) {
                setActive();
                broadcast(Key.STATE + ":" + player_name + ":PLAY");
            }
            // setReady also marks the player active and as wanting a reset.
            setReady();
            broadcast(Key.READY + ":" + player_name); // notifie les autres que ce client est pret à jouer
            printLogIfVerbose(player_name + " is ready.");
            startGameIfEnoughReadyPlayers();
        }
    }

    private void statusChange(String message) {
        int separator = message.indexOf(":");
        // Only the part before any colon is read; values other than PAUSE and PLAY are ignored.
        String status = (separator >= 0) ? message.substring(0, separator) : message;
        if (status.equals("PAUSE")) {
            setInactive();
            broadcast(Key.STATE + ":" + player_name + ":PAUSE");
            printLogIfVerbose(player_name + " is having a break.");
            // Pausing changes who is active, so the start condition is checked again while idle.
            if (STATE == ServerState.IDLE) {
                startGameIfEnoughReadyPlayers();
            }
        } else if (status.equals("PLAY")) {
            setActive();
            broadcast(Key.STATE + ":" + player_name + ":PLAY");
            printLogIfVerbose(player_name + " is back in the game !");
        }
    }

    private void reset() {
        /* Ce que j'attends de cette fonction:
        - L'envoie du Key pour informer les autres joueurs du souhait
        - reinitialise la variable wants_to_reset du joueur (ne sert que si c'est le seul joueur connecté)
        - Controle de la validité des conditions pour faire un recomputing
        */

        if (is_active && (STATE == ServerState.PLAYING)) {
            setReset();
            broadcast(Key.RESET + ":" + player_name);
            printLogIfVerbose(player_name + " wants to reset the grid.");
            boolean everybody = true;
            try {
                m.P(false);
                // Paused players are skipped, so the vote needs only the active ones, and one
                // active player without the flag stops the loop.
                for (Client c : clients) {
                    if (c.is_active && !c.wants_to_reset) {
                        everybody = false;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                m.V();
            }

            if (everybody) {
                // IL FANT RELANCER UNE PARTIE.
                broadcast(Key.RESET + ":");
                try {
                    m.P(false);
                    for (Client c : clients) {
                        // Every player's progress is shown as zero for the coming grid.
                        broadcast(Key.NUMBER + ":" + c.player_name + ":0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    m.V();
                }
                T.stopChrono();
                new ComputingThread().start();
            }
        }
    }

    private void word(String word) {

        if (STATE == ServerState.PLAYING) {
            // A duplicate of a word already found by this player gets no reply at all; an invalid
            // word gets BAD.
            if (isValid(word)) {
                // renvoye au client validé le mot
                if (!words_found.contains(word)) {
                    this.send(Key.GOOD + ":" + word);
                    printLogIfVerbose(player_name + " found the word \"" + word + "\".");
                    words_found.add(word);
                    synchronized (Main.class) {
                        // The shared total is changed under the Main class lock, as in
                        // disconnectPlayer.
                        total_number_of_words_found++;
                    }

                    // si le joueur etait inactif, il passe en mode jeu
                    if (!is_active) {
                        setActive();
                        broadcast(Key.STATE + ":" + player_name + ":PLAY");
                        this.send(Key.STATE + ":GO_TO_PLAY");
                        printLogIfVerbose(player_name + " is back in the game !");
                    }

                    // retransmission de l'avancée en pourcentage.
                    try {
                        m.P(false);
                        for (Client c : clients) {
                            // The total was just incremented, so it is at least one here; each
                            // player's share is floored, for example 2 of 8 words gives 25.
                            double percent = (double) c.words_found.size() / total_number_of_words_found * 100;
                            int percent_int = (int) Math.floor(percent);
                            broadcast(Key.NUMBER + ":" + c.player_name + ":" + percent_int);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        m.V();
                    }
                }
            } else {
                this.send(Key.BAD + ":" + word);
                printLogIfVerbose(player_name + " found \"" + word + "\" but it's false.");
            }
        }

    }

    /**
     * Messages that are empty after trimming are not broadcast.
     */
    private void chat(String message) {
        message = message.trim();
        if (message.length() > 0) {
            broadcast(Key.CHAT + ":" + player_name + ":" + message);
            printLogIfVerbose(player_name + " says: " + message);
        }
    }

    public boolean isReady() {
        return this.is_ready;
    }

    public boolean isActive() {
        return this.is_active;
    }

    /**
     * The four setters below each set the whole trio of flags, so a player is always in one of
     * four combinations: paused, playing, asking for a reset, or ready, which also counts as
     * asking for a reset.
     */
    public void setInactive() {
        is_active = false;
        wants_to_reset = false;
        is_ready = false;
    }

    public void setActive() {
        is_active = true;
        wants_to_reset = false;
        is_ready = false;
    }

    public void setReset() {
        is_active = true;
        wants_to_reset = true;
        is_ready = false;
    }

    public void setReady() {
        is_active = true;
        wants_to_reset = true;
        is_ready = true;
    }

    /**
     * Clears the round's words and flags but keeps the pause state.
     */
    public void resetClient() {
        words_found.clear();
        is_ready = false;
        wants_to_reset = false;
    }

    /**
     * Returns the list itself, the same one getResults returns, so changes made by a caller are
     * seen by this client.
     */
    public ArrayList<String> getWordsFound() {
        return words_found;
    }

    /**
     * Collects the words found by all other players without duplicates, then splits this player's
     * words against them; the results are colon-prefixed strings such as ":CHAT:LOUP".
     */
    public String[] getFound() {
        ArrayList<String> all = new ArrayList<>();
        try {
            m.P(false);
            for (Client c : clients) {
                if (!c.equals(this)) {
                    for (String s : c.getResults()) {
                        if (!all.contains(s)) {
                            all.add(s);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }

        String found_alone = "";
        String found_other = "";
        int points = 0;

        // Without COUNT_ALL_WORDS only words no one else found score points; shared words are
        // listed in the second string for nothing.
        if (!COUNT_ALL_WORDS) {
            for (String a : this.words_found) {
                if (!all.contains(a)) {
                    found_alone += ":" + a;
                    points += getPoints(a);
                } else {
                    found_other += ":" + a;
                }
            }
        } else {
            // Words of length 3 to 9 go to slots 6 down to 0, so the joined string lists the
            // longest words first; other lengths fall outside the seven slots.
            String[] sorted = {"", "", "", "", "", "", ""};
            for (String a : this.words_found) {
                sorted[9 - a.length()] += ":" + a;
                points += getPoints(a);
            }
            for (String a : sorted) {
                found_alone += a;
            }
        }
        // Each call adds the round's points to the running total, so it is meant to be called once
        // per player per round.
        score = points;
        total_score += score;

        return new String[] {found_alone, found_other};
    }

    public ArrayList<String> getResults() {
        return words_found;
    }

    public String getPlayerName() {
        return player_name;
    }

    public int getScore() {
        return score;
    }

    public int getTotalScore() {
        return total_score;
    }

    /**
     * Points depend only on length: 3 or 4 letters give 1, 5 give 2, 6 give 3, 7 give 5, 8 or 9
     * give 11, any other length 0.
     */
    public static int getPoints(String a) {
        switch (a.length()) {
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 5;
            case 8:
                return 11;
            case 9:
                return 11;
            default:
                return 0;
        }
    }

    public int getNumberOfRequest() {
        return nb_request;
    }

    public void resetNumberOfRequest() {
        nb_request = 0;
    }

    /**
     * Each call adds 5, and any packet received sets the count back to zero.
     */
    public void incrementTimeOfInactivity() {
        time_of_inactivity += 5;
    }

    public int getTimeOfInactivity() {
        return time_of_inactivity;
    }

}
