/*
 * Applies every replacement in the order added, then every case operation in order. The locale
 * fixed at construction is used for the case changes.
 */
package com.c.a.ads;

import java.util.ArrayList;
import java.util.Locale;

public class RuleTransformer implements TextTransformer {
	final ArrayList<Replacement> replacements = new ArrayList<Replacement>();
	final ArrayList<TextCase> operations = new ArrayList<TextCase>();
	final Locale locale;

	public RuleTransformer(Locale l) {
		locale = l;
	}

	@Override
	public void addReplacement(String from, String to) {
		replacements.add(new Replacement(from, to));
	}

	@Override
	public void addOperation(TextCase caseType) {
		operations.add(caseType);
	}

	@Override
	public String transform(String src) {
		for (Replacement r : replacements) {
			// Each replacement sees the output of the one before it, so replacing "a" with "b" and
			// then "b" with "c" turns "a" into "c".
			src = src.replace(r.from, r.to);
		}
		for (TextCase t : operations) {
			src = t.apply(src, locale);
		}
		return src;
	}

}
