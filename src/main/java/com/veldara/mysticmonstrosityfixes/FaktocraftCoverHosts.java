package com.veldara.mysticmonstrosityfixes;

import java.util.Map;

public final class FaktocraftCoverHosts {

	public static volatile Map<String, Boolean> HOSTS;

	private FaktocraftCoverHosts() {
	}

	/** Flag stored for the given location, or null when no hosts are set or the location is not among them. */
	public static Boolean drilledFlag(String namespace, String path) {
		// Keys are "namespace:path". HOSTS is read once, so a concurrent swap can't split the
		// check from the lookup.
		Map<String, Boolean> hosts = HOSTS;
		return hosts == null ? null : hosts.get(namespace + ':' + path);
	}
}
