package com.sdk.core.engine.network;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The device's public address as the ad server saw it.
 */
public class IpInfo {

	public String publicIpAddress;

	public void setResponse(HttpResponse response) {
		Header header = response.getFirstHeader("X-Client-IP");
		publicIpAddress = header == null ? null : header.getValue();
	}
}
