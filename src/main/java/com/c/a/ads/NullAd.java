package com.c.a.ads;

/**
 * Workflow "null", with no content: getAdContent returns null.
 */
public class NullAd extends BaseAd {

	public NullAd(AdRequestInfo zone) {
		super(zone, "null");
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
