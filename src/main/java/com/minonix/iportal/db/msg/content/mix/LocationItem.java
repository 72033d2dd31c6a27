/*
 * Holds a map position in mixed content: x as longitude, y as latitude, an address text and a map
 * zoom level.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 位置：x为经度，y为纬度，scale为地图缩放级别
 */
public class LocationItem extends Item {
	private static final long serialVersionUID = 1L;

	private float x;
	private float y;
	private String address;
	/**
	 * Unset float fields stay 0, so an item built without setters sits at 0,0 with zoom 0.
	 */
	private float scale;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
}
