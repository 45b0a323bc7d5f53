package dalrador;

// états possibles du serveur.
enum ServerState {
    // en attente des joueurs prêts.
    IDLE,
    // calcul de la grille et de ses solutions.
    COMPUTING,
    // manche en cours.
    PLAYING,
    // envoi des résultats de la manche.
    SOLUTIONS,
}
