/*
 * Contract for text transformers built from literal replacements and case operations. TextCase
 * supplies the operations, each with its own apply method, and Replacement holds one from-to pair.
 */
package com.c.a.ads;

import java.util.Locale;

public interface TextTransformer {
	public void addOperation(TextCase caseType);

	public void addReplacement(String from, String to);

	public String transform(String src);

	public enum TextCase {
		ToLower {
			@Override
			public String apply(String text, Locale l) {

				return text.toLowerCase(l);
			}
		},
		ToUpper {
			@Override
			public String apply(String text, Locale l) {

				return text.toUpperCase(l);
			}
		},
		Trim {
			@Override
			public String apply(String text, Locale l) {
				// Trim ignores the locale.
				return text.trim();
			}
		};

		public abstract String apply(String text, Locale l);
	}

	public static class Replacement {
		public final String from;
		public final String to;

		public Replacement(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}
}
