package dalrador;

import java.util.ArrayList;

class Chrono extends Thread
{
	private boolean stopThread = false;
	
	@Override
	public void run()
	{
		try
		{
			int total_time = Main.GAME_TIME;
			for (int k = total_time; k > 0; k--) //total_time représente le temps total de la partie en secondes.
			{
				// A stop request is seen only after this sleep, so stopChrono takes effect within
				// one second.
				sleep(1000); //attend 1 seconde
				this.testFin(); //interrompt le thread si la boucle doit se terminer.
					// Une section critique devrait être ajoutée afin d'éviter un risque de disparition de l'affichage.
				
				if (k % 2 == 0) //envoi une trame toutes les 2 secondes seulement.
				{
					// Multiplying before dividing keeps the integer result; e.g. GAME_TIME 180 and
					// k 90 give 9000/180 = 50, the share of time left.
					int progress = ((100 * k) / total_time);
					Main.broadcast(Key.PROGRESS+":"+progress);
					
					if (progress % 10 == 0) //loggue un message toutes les 10% pour ne pas remplir les logs
					{
						System.out.println(progress);
					}
				}
			}
		}
		catch (InterruptedException ex)
		{
			Main.printLog("Chronometer stopped."); //log le stop du thread
			// Returning here skips the TIMEOUT broadcast, the results and every STATE change.
			return;
		}
		
		Main.printLog("End of time."); // fin du temps de partie
		Main.broadcast(Key.TIMEOUT+":"); //envoyer message de fin de partie à chaque client
		Main.STATE = ServerState.SOLUTIONS;

		//send each found words to all players
		ArrayList<String> all = new ArrayList<>();

		try
		{
			Main.m.P(false);
			for (Client c : Main.clients)
			{
				if (c.isActive())
				{
					String[] r = c.getFound();
					Main.broadcast(Key.FOUND_ALONE+":"+c.getPlayerName()+r[0]); //envoyer la liste de tout les mots trouvés seuls
					Main.broadcast(Key.FOUND_OTHER+":"+c.getPlayerName()+r[1]); //envoyer la liste de tout les mots trouvés à plusieurs
					Main.broadcast(Key.SCORE+":"+c.getPlayerName()+":"+c.getScore()); //envoyer le score de la manche
					Main.broadcast(Key.TOTAL_SCORE+":"+c.getPlayerName()+":"+c.getTotalScore()); //envoyer le score total du joueur
					Main.printLog(c.getPlayerName()+" found "+c.getResults());
					all.addAll(c.getWordsFound());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Main.m.V();
		}
		
		Main.broadcast(Key.END_OF_RESULTS+":"); //fin de l'envoi de résultats
		
		//search for words of 7 letters or more that nobody found
		ArrayList<String> not_found = new ArrayList<>();
		int nb_long_words = 0; // nombre de mots (min. 7 lettres) parmi les solutions.
		
		for (String w : Main.results)
		{
			if (w.length() >= 7)
			{
				if (!all.contains(w))
				{
					not_found.add(w);
				}
				nb_long_words++;
			}
		}
		
		//----------------------------------------------------------------
		if (not_found.size() > 0)
		{
			//write a sentence that contains 6(max value) words that nobody found .
			String sentence = "";
			int k = 0;
			for (String w : not_found)
			{
				sentence += " "+w+",";
				k++;
				
				if (k >= 6) //limite la valeur de "k" à 6.
				{
					break;
				}
			}
			// substring drops the trailing comma, so " w1, w2," becomes " w1, w2".
			Main.broadcast(Key.INFO+":Il y avait aussi:"+sentence.substring(0, sentence.length()-1)); //envoie à tout les joeurs "k" mots min.7lettres non trouvés.
		}
		else if (nb_long_words > 0)
		{
			// Reached only when at least one solution of 7 or more letters existed and every one
			// was found.
			Main.broadcast(Key.INFO+":Bravo, tout les mots de plus de 7 lettres ou plus ont ete trouves !"); // envoie le message si TOUT les mots (min.7lettres) ont été trouves.
		}
		//----------------------------------------------------------------
		
		//search for the player(s) who has the highest score
		int best_score = 0;
		
		ArrayList<Client> winners = new ArrayList<>();
		
		try
		{
			Main.m.P(false);
			for (Client c : Main.clients)
			{
				if (c.isActive())
				{
					// This is tested before the update below. Reversed, a client setting a new
					// best would match its own score and be added twice. best_score starts at 0,
					// so all-zero players tie and negative scores never win.
					if (c.getScore() == best_score)
					{
						winners.add(c);
					}
					
					if (c.getScore() > best_score)
					{
						winners.clear();
						winners.add(c);
						best_score = c.getScore();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Main.m.V();
		}
		
		String message = "";
		
		// With no active client the state goes back to IDLE and no winner message is sent.
		if (winners.size() == 0)
		{
			Main.STATE = ServerState.IDLE;
			return;
		}
		
		if (winners.size() > 1) //cas où il y à des ex-aequo.
		{
			// Three winners A, B, C give "A, B et C remportent ".
			for (int k = 0; k < winners.size()-1; k++)
			{
				message = message+winners.get(k).getPlayerName();
				
				if (k < winners.size()-2) //dernier indice = size - 1
				{
					message += ", ";
				}
			}
			message += " et "+winners.get(winners.size()-1).getPlayerName();
			
			message += " remportent ";
		}
		else if (winners.size() == 1) //cas où 1 gagnant.
		{
			message = message+winners.get(0).getPlayerName()+" remporte ";
		}
		
		message = message+"la manche avec "+best_score+" points.";
		
		Main.broadcast(Key.INFO+":"+message); //envoie le gagnant de la manche à tout les joueurs.
		
		Main.STATE = ServerState.IDLE; //le serveur n'attend plus de solutions de la part des clients.
	}
	
	public synchronized void testFin() throws InterruptedException
	{
		if (this.stopThread)
		{
			throw new InterruptedException();
		}
	}
	
	public synchronized void stopChrono()
	{
		this.stopThread = true;
	}
}
