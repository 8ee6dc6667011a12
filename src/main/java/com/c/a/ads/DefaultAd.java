/*
 * An ad for the "default" workflow that has no content: getAdContent returns null.
 */
package com.c.a.ads;

public class DefaultAd extends BaseAd {

	public DefaultAd(AdRequestInfo zone) {
		super(zone, "default");
	}

	@Override
	public String getAdContent() {
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
