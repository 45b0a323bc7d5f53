/*
 * Holds the game server's shared static state and the helpers that server threads call on it. main
 * fills the dictionary in S, then starts the listening thread. Readers of clients hold the shared
 * read side of m. broadcast sends one line to each client. startGameIfEnoughReadyPlayers starts a
 * ComputingThread from IDLE once every active client is ready.
 */
package dalrador;

import boggle.De;
import boggle.Plateau;

import Dico.Solutions;

import java.util.ArrayList;

public class Main {

    /**
     * Side of the square grid; liste_des_4x4 holds taille × taille = 16 dice.
     */
    public static final int taille = 4;

    // les 16 dés du jeu français en 4x4, une lettre par face.
    public static De[] liste_des_4x4 = {
        new De("E", "T", "U", "K", "N", "O"), new De("E", "V", "G", "T", "I", "N"),
        new De("D", "E", "C", "A", "M", "P"), new De("I", "E", "L", "R", "U", "W"),
        new De("E", "H", "I", "F", "S", "E"), new De("R", "E", "C", "A", "L", "S"),
        new De("E", "N", "T", "D", "O", "S"), new De("O", "F", "X", "R", "I", "A"),
        new De("N", "A", "V", "E", "D", "Z"), new De("E", "I", "O", "A", "T", "A"),
        new De("G", "L", "E", "N", "Y", "U"), new De("B", "M", "A", "Q", "J", "O"),
        new De("T", "L", "I", "B", "R", "A"), new De("S", "P", "U", "L", "T", "E"),
        new De("A", "I", "M", "S", "O", "R"), new De("E", "N", "H", "R", "I", "S")
    };

    // paramètres, lus dans les propriétés système de même nom (java -DPORT=4001 ...).
    static int PORT = Integer.getInteger("PORT", 4001);
    static String PASSWORD = System.getProperty("PASSWORD", "");
    static String WELCOME_MESSAGE = System.getProperty("WELCOME_MESSAGE", "Bienvenue sur le serveur !");
    /**
     * Integer.getInteger falls back to the default when the property is absent or not a number;
     * Boolean.getBoolean is true only for the text "true", in any case.
     */
    static int GAME_TIME = Integer.getInteger("GAME_TIME", 180);
    static int MAX_NUMBER_OF_CLIENTS = Integer.getInteger("MAX_NUMBER_OF_CLIENTS", 10);
    static int MAX_TIME_OF_INACTIVITY = Integer.getInteger("MAX_TIME_OF_INACTIVITY", 300);
    static boolean COUNT_ALL_WORDS = Boolean.getBoolean("COUNT_ALL_WORDS");
    static boolean REGISTER = Boolean.getBoolean("REGISTER");
    static String REGISTER_URL = System.getProperty("REGISTER_URL", "http://localhost:8090/register");
    static boolean VERBOSE = Boolean.getBoolean("VERBOSE");

    // nombre de requêtes permises en 5 secondes.
    static final int MAX_NUMBER_OF_REQUEST = 50;
    static final int MAX_PAQUET_LENGTH = 256;

    /**
     * Guards clients: readers take P(false) and release with V() in a finally.
     */
    static ReadersWriterLock m = new ReadersWriterLock();
    static ArrayList<Client> clients = new ArrayList<>();
    static ServerState STATE = ServerState.IDLE;
    static Plateau plateau = new Plateau();
    static Solutions S = new Solutions();
    static Chrono T = new Chrono();
    /**
     * Words accepted for the current grid; isValid does a linear, exact and case-sensitive
     * contains on it.
     */
    static ArrayList<String> results = new ArrayList<>();
    static int total_number_of_words_found = 0;
    static boolean EXIT = false;
    static boolean keep_registering = false;

    static void printLog(String s) {
        System.out.println(s);
    }

    static void printLogIfVerbose(String s) {
        if (VERBOSE) {
            printLog(s);
        }
    }

    static void broadcast(String s) {
        try {
            m.P(false);
            // Sends happen while the read lock is held, so a thread taking P(true) on m waits
            // until the loop ends; an exception stops the loop at that client and is only printed.
            for (Client c : clients) {
                c.send(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
    }

    static boolean isValid(String word) {
        return results.contains(word);
    }

    static void startGameIfEnoughReadyPlayers() {
        if (STATE != ServerState.IDLE) {
            return;
        }
        // With no active client, active stays false and no round starts even though all_ready
        // stays true; inactive clients never block a start.
        boolean active = false;
        boolean all_ready = true;
        try {
            m.P(false);
            for (Client c : clients) {
                if (c.isActive()) {
                    active = true;
                    all_ready = all_ready && c.isReady();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.V();
        }
        if (active && all_ready) {
            new ComputingThread().start();
        }
    }

    public static void main(String[] args) {
        S.creerDictionnaire();
        new ListenningThread().start();
    }
}
