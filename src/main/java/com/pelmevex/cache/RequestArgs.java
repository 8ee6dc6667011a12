package com.pelmevex.cache;

import com.c.a.ads.TextTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered request arguments rendered as prefix, then key assign value pairs joined by the
 * separator. Keys pass through the transformer when they are put.
 */
public class RequestArgs {

	protected final TextTransformer transformer;
	private final String prefix;
	private final String separator;
	private final String assign;
	private final Map<String, String> args = new LinkedHashMap<String, String>();
	private String source = "";

	public RequestArgs(String prefix, String separator, String assign, TextTransformer transformer) {
		this.prefix = prefix;
		this.separator = separator;
		this.assign = assign;
		this.transformer = transformer;
	}

	public void put(String key, String value) {
		args.put(transformer.transform(key), value);
	}

	public void addAll(Map<String, String> values) {
		addAll(values, true);
	}

	/**
	 * Without overwrite, a key already present keeps its value.
	 */
	public void addAll(Map<String, String> values, boolean overwrite) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String key = transformer.transform(entry.getKey());
			if (overwrite || !args.containsKey(key)) {
				args.put(key, entry.getValue());
			}
		}
	}

	public void setSource(String base) {
		this.source = base;
	}

	@Override
	public String toString() {
		return render(false);
	}

	/**
	 * The source followed by the arguments, with values URL-encoded.
	 */
	public URI getUri() throws URISyntaxException {
		return new URI(source + render(true));
	}

	private String render(boolean encode) {
		StringBuilder sb = new StringBuilder();
		String before = prefix;
		for (Map.Entry<String, String> entry : args.entrySet()) {
			sb.append(before).append(entry.getKey()).append(assign)
					.append(encode ? encode(entry.getValue()) : entry.getValue());
			before = separator;
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
