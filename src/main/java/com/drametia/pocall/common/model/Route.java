/*
 * Serializable route record filled through setters: the endpoints, the corners of its bounds, the
 * path as a list of points, and the distance, duration and price figures with their display texts.
 * Nothing is computed here, and each figure is kept as set.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A route between two points: its path, bounds, length in metres, duration in seconds and price.
 */
public class Route implements Serializable {

	private static final long serialVersionUID = 1L;
	private DrametiaLocation start;
	private DrametiaLocation end;
	private DrametiaLocation northEast;
	private DrametiaLocation southWest;
	/**
	 * Made once in the constructor and never replaced, since there is no setter. getPoints
	 * therefore never returns null, and callers build the path in place.
	 */
	private List<DrametiaLocation> points;
	private double distance;
	private int duration;
	private String distanceText;
	private String durationText;
	private double price;
	private double desiredPrice;

	/**
	 * Starting with an empty list lets callers add points at once, without a null check.
	 */
	public Route() {
		points = new ArrayList<DrametiaLocation>();
	}

	public DrametiaLocation getStart() {
		return start;
	}

	public void setStart(DrametiaLocation start) {
		this.start = start;
	}

	public DrametiaLocation getEnd() {
		return end;
	}

	public void setEnd(DrametiaLocation end) {
		this.end = end;
	}

	/**
	 * The live list: callers add the path's points to it.
	 */
	public List<DrametiaLocation> getPoints() {
		return points;
	}

	public void setNorthEast(DrametiaLocation northEast) {
		this.northEast = northEast;
	}

	public void setSouthWest(DrametiaLocation southWest) {
		this.southWest = southWest;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getDistanceText() {
		return distanceText;
	}

	public void setDistanceText(String distanceText) {
		this.distanceText = distanceText;
	}

	public String getDurationText() {
		return durationText;
	}

	public void setDurationText(String durationText) {
		this.durationText = durationText;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getDesiredPrice() {
		return desiredPrice;
	}

	public void setDesiredPrice(double desiredPrice) {
		this.desiredPrice = desiredPrice;
	}

	@Override
	public String toString() {
		// With start 41.0,29.0, end 41.1,29.1 and distance 1500, this gives "41.0,29.0->41.1,29.1
		// 1500.0m". An unset endpoint prints as "null".
		return start + "->" + end + " " + distance + "m";
	}
}
