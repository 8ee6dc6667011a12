/*
 * Configures RequestArgs with the strings ";", ";" and "=" and a US-locale rule transformer for
 * the text it handles.
 */
package com.c.a.ads;

import com.pelmevex.cache.RequestArgs;

import java.util.Locale;

public class KeyNormalizer extends RequestArgs {

	public KeyNormalizer() {
		super(";", ";", "=", new RuleTransformer(Locale.US));

		// Separators are removed before spaces become underscores and the text is lowercased, so
		// "Ad Unit/1" becomes "ad_unit1".
		transformer.addReplacement("/", "");
		transformer.addReplacement("=", "");
		transformer.addReplacement(";", "");

		transformer.addReplacement(" ", "_");
		transformer.addOperation(TextTransformer.TextCase.ToLower);

	}

}
