package boggle;

import dalrador.Main;

import java.util.Random;

public class Plateau
{
	De[][] emplacements = new De[Main.taille][Main.taille];
	public static De[] liste_des_4x4 = new De[16]; // voir liste_des_4x4 dans Main.java

	public void melangerPlateau()
	{
		// déplacer des dés voisins créerait une distribution inégale sur le plateau. Il faut redistribuer aléatoirement dans à chaque fois.
		// réinitialise le plateau
		for (int i = 0; i < Main.taille; i++)
		{
			for (int j = 0; j < Main.taille; j++)
			{
				emplacements[i][j] = null;
			}
		}

		Random r = new Random();
		int x;
		int y;

		// distribue les dés au hasard sur le plateau
		for (De d : Main.liste_des_4x4)
		{
			d.melangerDe();
			// Retries random cells until a free one appears, relying on the nulls set above. With
			// more dice than Main.taille squared cells this never ends, and with fewer some cells
			// stay null and getDe throws.
			do
			{
				x = r.nextInt(Main.taille);
				y = r.nextInt(Main.taille);
			}
			while (emplacements[x][y] != null);
			emplacements[x][y] = d;
		}
	}

	public String getDe(int i, int j)
	{
		return this.emplacements[i][j].getFaceAffichee();
	}

	@Override
	public String toString()
	{
		String s = "";
		for (int i = 0; i < Main.taille; i++)
		{
			for (int j = 0; j < Main.taille; j++)
			{
				s += this.emplacements[i][j].getFaceAffichee();
			}
		}
		return s;
	}
}
