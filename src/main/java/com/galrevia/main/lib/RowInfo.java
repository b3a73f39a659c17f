/*
 * Plain data shared by the lists, the adapters and the notifications code.
 */
package com.galrevia.main.lib;

/**
 * One item of a list: a reward ("row") or a letter or header ("section").
 */
public class RowInfo {
	public String type;
	public int id;
	public String title;
	public String thumbnail;
	public String link;
	public boolean read;

	/**
	 * The title stands for the row as text, and is null when no title is set.
	 */
	@Override
	public String toString() {
		return title;
	}
}
