/*
 * Holds a reward's position together with its id, title, tag, thumbnail and link, which are set
 * after construction.
 */
package com.galrevia.main.map;

/**
 * A reward at a position, in degrees.
 */
public class RewardGeoPoint {
	private double latitude;
	private double longitude;
	private int id;
	private String title;
	private String tag;
	private String thumbnail;
	private String link;

	/**
	 * Only the position is fixed at construction; the other fields stay null or 0 until they are
	 * set.
	 */
	public RewardGeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Degrees scaled to integer millionths and truncated toward zero; 1.25 gives 1250000 and -1.25
	 * gives -1250000.
	 */
	public int getLatitude1E6() {
		return (int) (latitude * 1E6);
	}

	public int getLongitude1E6() {
		return (int) (longitude * 1E6);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
