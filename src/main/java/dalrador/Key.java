package dalrador;

// liste des clées possible pour la communication
// entre le serveur et les clients.
enum Key {

    // a faire suivre de :nom_du_joueur:avatar(entre 0 et 8 compris)
    NEW_PLAYER,
    AVATAR,
    // a faire suivre de: :nom du joueur.
    DISCONNECTED,
    // a faire suivre par le (le statut du joueur);
    PLAYER_STATUS,
    // a faire suivre de: nom_du_joueur: contenu du message.
    CHAT,
    // a faire suivre du message informatif
    INFO,
    // a faire suivre de: :nom du joueur.
    READY,
    // a faire suivre de: :nom du joueur.
    RESET,
    // a faire suivre de: :mot
    WORD,
    // a faire suivre de: :mot recu
    GOOD,
    // a faire suivre de: :mot recu
    BAD,
    FOUND,
    // a faire suivre de: :nom du joueur:pourcentage
    NUMBER,
    SCORE,
    // a faire suivre de: :nom du joueur:total des points depuis le début de la partie.
    TOTAL_SCORE,
    // a faire suivre de la chaine de caractère correspondant au nouveau plateau.
    GRID,
    // Paquet pour démarrer une partie.
    START,
    TIMEOUT,
    IS_THE_BEST,
    FOUND_ALONE,
    FOUND_OTHER,
    END_OF_RESULTS,
    PROGRESS,
    STATE,

    // a mettre fin à la connection s'il y a trop de joueurs.
    SERVER_FULL,

    KICK,
    
    WRONG_PASSWORD,
    GOOD_PASSWORD,
}
