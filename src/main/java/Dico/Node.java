/*
 * Stores dictionary words as a letter tree in first-child/next-sibling form: left points to a
 * node's first child and right to its next sibling. A "fin" node among the children marks that the
 * letters on the path so far spell a whole word.
 */
package Dico;

import java.util.LinkedList;

public class Node
{
	String lettre;

	Node left;
	Node right;

	Node(String lettre, Node left, Node right)
	{
		this.lettre = lettre;
		this.left = left;
		this.right = right;
	}

	Node(String lettre, Node left)
	{
		this.lettre = lettre;
		this.left = left;
		this.right = null;
	}

	Node(String lettre)
	{
		this.lettre = lettre;
	}

	
	Node()
	{
		this.lettre = "fin";
	}

	/**
	 * Returns this node's child for letter s. When no child matches, it appends a new node at the
	 * end of the sibling chain, so each letter appears at most once per level.
	 */
	private Node addLetter(String s)
	{
		if (this.left == null)
		{
			this.left = new Node(s);
			return this.left;
		}

		else if (this.left.lettre.equals(s))
		{
			return this.left;
		}

		else
		{
			Node cur = this.left;

			if (cur.right == null)
			{
				cur.right = new Node(s);
				return cur.right;
			}

			while (!cur.right.lettre.equals(s))
			{
				cur = cur.right;

				if (cur.right == null)
				{
					cur.right = new Node(s);
					return cur.right;
				}
			}
			return cur.right;
		}
	}

	public void addWord(String m)
	{
		LinkedList<String> list = new LinkedList<>();
		String s;

		for (int k = 0; k < m.length(); k++)
		{
			s = "" + m.charAt(k);
			list.addLast(s);
		}

		Node N = this;
		 
		for (String k : list)
		{
			N = N.addLetter(k);
		}

		// Puts the end mark first among the children, where contient looks right after the last
		// letter. Adding "ab" after "abc" turns b's children from c into fin then c; a repeated
		// word finds fin already first and changes nothing.
		if (N.left == null)
		{
			N.left = new Node();
			return;
		}

		else if (N.left.lettre.equals("fin"))
		{
			return;
		}

		else
		{
			N.left = new Node("fin", null, N.left);
		}
	}
}
