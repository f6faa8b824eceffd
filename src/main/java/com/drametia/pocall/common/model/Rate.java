package com.drametia.pocall.common.model;

/**
 * One rating: rater gives point to beingRated. Nothing here limits the range of point.
 */
public class Rate {

	private String beingRated;
	private String rater;
	private int point;

	/**
	 * @return the beingRated
	 */
	public String getBeingRated() {
		return beingRated;
	}
	/**
	 * @param beingRated the beingRated to set
	*/ 
	public void setBeingRated(String beingRated) {
		this.beingRated = beingRated;
	}
	/**
	 * @return the rater
	 */
	public String getRater() {
		return rater;
	}
	/**
	 * @param rater the rater to set
	*/ 
	public void setRater(String rater) {
		this.rater = rater;
	}
	/**
	 * @return the point
	 */
	public int getPoint() {
		return point;
	}
	/**
	 * @param point the point to set
	*/ 
	public void setPoint(int point) {
		this.point = point;
	}

}
