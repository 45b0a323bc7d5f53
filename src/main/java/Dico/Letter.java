package Dico;

import java.util.ArrayList;
import java.util.LinkedList;

public class Letter
{
	String name;
	int i;
	int j;
	LinkedList<Letter> voisins = new LinkedList<>();

	public Letter(String name, int i, int j)
	{
		this.name = name;
		this.i = i;
		this.j = j;
	}

	/**
	 * Adds every other letter of the board at most one row and one column away.
	 */
	public void findNear(ArrayList<Letter> lettres)
	{
		for (Letter l : lettres)
		{
			if (l != this && Math.abs(l.i - i) <= 1 && Math.abs(l.j - j) <= 1)
			{
				voisins.add(l);
			}
		}
	}
}
