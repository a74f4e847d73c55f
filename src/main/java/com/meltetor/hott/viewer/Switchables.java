/*
 * ArrayList of strings with synchronized contains and remove. These match entries by prefix.
 */
package com.meltetor.hott.viewer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * list of switchable entries, compared by the part before the first ';'
 */
public class Switchables extends ArrayList<String>
{
	private static final long serialVersionUID = 1L;

	/**
	 * These overload the Object versions, so only calls with a String argument use the prefix
	 * rule.
	 */
	public synchronized boolean contains(String str)
	{
		Iterator<String> iterator = this.iterator();
		while (iterator.hasNext())
		{
			// A match is any entry starting with the key, so "a;b" matches "a;x" and also "ab;c".
			// An argument without ';' uses its whole text as the key.
			if (iterator.next().startsWith(str.split(";")[0])) return true;
		}
		return false;
	}

	public synchronized boolean remove(String str)
	{
		Iterator<String> iterator = this.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().startsWith(str.split(";")[0]))
			{
				// Only the first matching entry is removed.
				iterator.remove();
				return true;
			}
		}
		return false;
	}
}
