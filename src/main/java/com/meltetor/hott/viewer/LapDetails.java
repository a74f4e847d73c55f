/*
 * Keeps one list of lap detail strings for the whole process, created on the first getInstance
 * call; the private constructor stops other instances.
 */
package com.meltetor.hott.viewer;

import java.util.ArrayList;

public class LapDetails extends ArrayList<String> {
	
	private static final long	serialVersionUID	= -1893199902805168425L;

	private static LapDetails lapDetailInstance;
	
	private LapDetails() {
	}

	static public LapDetails getInstance() {
		if (lapDetailInstance == null) {
			 lapDetailInstance = new LapDetails();
		}
		return lapDetailInstance;
	}
}
