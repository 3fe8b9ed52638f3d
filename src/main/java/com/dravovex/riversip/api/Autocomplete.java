package com.dravovex.riversip.api;

import java.util.List;

public final class Autocomplete {

	/**
	 * A list of possible completions for the query.
	 */
	private List<String> answers;
	
	/**
	 * May return null if constructed with null.
	 */
	public List<String> getAnswers() {
		return answers;
	}

	public Autocomplete(List<String> answers) {
		this.answers = answers;
	}

}
