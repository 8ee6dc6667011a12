package com.sdk.android.core.render;

/**
 * Names the workflow registry knows renderers by.
 */
public final class RendererTypes {

	/** The step that builds a VAST ad's request url before the vast workflow runs. */
	public static final String VAST_WORKFLOW = "vast_url";

	private RendererTypes() {
	}
}
