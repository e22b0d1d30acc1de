package com.jalvilin.isynk;

/**
 * A Digikam album root, as read from the AlbumRoots table, with the path it resolves to on this
 * machine (or one of ISynk's not found / not mounted markers).
 */
public class AlbumRoot {

	private final int id;

	private final String label;

	private final String path;

	public AlbumRoot(int id, String label, String path) {
		this.id = id;
		this.label = label;
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
