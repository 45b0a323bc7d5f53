/*
 * Finds the dictionary words that can be traced on the board through neighbouring letters.
 * updateLetters rebuilds the Letter list and each letter's neighbours from a Plateau, and trouver
 * then walks paths of up to nine letters, checking paths of three letters or more against the
 * static dictionary, which creerDictionnaire must load first. Found words gather in trouves
 * without repeats.
 */
package Dico;

import boggle.Plateau;

import dalrador.Main;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

public class Solutions
{
	/**
	 * Shared by all instances; left null when the file is missing, since createDictionnary returns
	 * null then.
	 */
	static Dico_2 dico;
	ArrayList<String> trouves = new ArrayList<>();
	ArrayList<Letter> lettres = new ArrayList<>();

	public void creerDictionnaire()
	{
		try
		{
			URL f = this.getClass().getResource("/Dico/dico.txt");
			Solutions.dico = Dico_2.createDictionnary(f);
		}

		catch (IOException ex)
		{
			System.out.println("Error while importing dictionnary.");
		}
	}

	/**
	 * Returns the letters of a that are not in test, built with addFirst so they come out in
	 * reverse order.
	 */
	public static LinkedList<Letter> purge(LinkedList<Letter> a, LinkedList<Letter> test)
	{
		LinkedList<Letter> ret = new LinkedList<>();

		for (Letter k : a)
		{
			if (!(test.contains(k)))
			{
				ret.addFirst(k);
			}
		}
		return ret;
	}

	public void trouve(String a)
	{
		if (!(trouves.contains(a)))
		{
			trouves.add(a);
		}
	}

	public ArrayList<String> trouver()
	{
		// Cleared so each call returns only the current board's words; the same list object is
		// returned every time.
		trouves.clear();

		String K2 = "";
		String K3 = "";
		String K4 = "";
		String K5 = "";
		String K6 = "";
		String K7 = "";
		String K8 = "";
		String K9 = "";

		// Used as a stack of the letters on the current path: each level pushes before going
		// deeper and pops after its inner loop, so purge keeps a die from being reused.
		LinkedList<Letter> dejavu = new LinkedList<>();
		LinkedList<Letter> reste = new LinkedList<>();

		for (Letter k1 : lettres)
		{
			dejavu.addFirst(k1);
			reste = k1.voisins;

			for (Letter k2 : reste)
			{
				K2 = k1.name + k2.name;
				// Each for-each keeps iterating the list it started with, so reassigning reste
				// only sets the candidates for the next deeper loop.
				reste = purge(k2.voisins, dejavu);
				dejavu.addFirst(k2);

				for (Letter k3 : reste)
				{
					K3 = K2 + k3.name;

					if (dico.contient(K3))
					{
						this.trouve(K3);
					}

					reste = purge(k3.voisins, dejavu);
					dejavu.addFirst(k3);

					for (Letter k4 : reste)
					{
						K4 = K3 + k4.name;
						if (dico.contient(K4))
						{
							this.trouve(K4);
						}
						reste = purge(k4.voisins, dejavu);
						dejavu.addFirst(k4);

						for (Letter k5 : reste)
						{
							K5 = K4 + k5.name;
							if (dico.contient(K5))
							{
								this.trouve(K5);
							}
							reste = purge(k5.voisins, dejavu);
							dejavu.addFirst(k5);

							for (Letter k6 : reste)
							{
								K6 = K5 + k6.name;
								if (dico.contient(K6))
								{
									this.trouve(K6);
								}
								reste = purge(k6.voisins, dejavu);
								dejavu.addFirst(k6);

								for (Letter k7 : reste)
								{
									K7 = K6 + k7.name;
									if (dico.contient(K7))
									{
										this.trouve(K7);
									}
									reste = purge(k7.voisins, dejavu);
									dejavu.addFirst(k7);

									for (Letter k8 : reste)
									{
										K8 = K7 + k8.name;
										if (dico.contient(K8))
										{
											this.trouve(K8);
										}
										reste = purge(k8.voisins, dejavu);
										dejavu.addFirst(k8);

										for (Letter k9 : reste)
										{
											K9 = K8 + k9.name;
											if (dico.contient(K9))
											{
												this.trouve(K9);
											}
										}
										dejavu.removeFirst(); // k8
									}
									dejavu.removeFirst(); // k7
								}
								dejavu.removeFirst(); // k6
							}
							dejavu.removeFirst(); // k5
						}
						dejavu.removeFirst(); // k4
					}
					dejavu.removeFirst(); // k3
				}
				dejavu.removeFirst(); // k2
			}
			dejavu.removeFirst(); // k1
		}

		return trouves;
	}
	
	public void updateLetters(Plateau plateau)
	{
		lettres.clear();
		for (int i = 0; i < Main.taille; i++)
		{
			for (int j = 0; j < Main.taille; j++)
			{
				lettres.add(new Letter(plateau.getDe(i, j), i, j));
			}
		}
		// Neighbours are looked up only after every letter exists, because findNear searches the
		// full list.
		for (Letter l : lettres)
		{
			l.voisins.clear();
			l.findNear(lettres);
		}
	}
}
