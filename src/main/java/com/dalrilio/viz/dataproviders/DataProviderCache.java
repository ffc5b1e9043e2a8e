/*
 * Holds the result of one provider lookup; the constructor used decides which getter carries data,
 * and the expression that produced the result is kept alongside it.
 */
package com.dalrilio.viz.dataproviders;

/**
 * One cached lookup of a data provider: a row count, a scalar value or a vector of values, with the
 * expression that gave it.
 */
public class DataProviderCache {
	protected int mLength;
	protected String mValue;
	protected String[] mVector;
	protected String mXPathExpr;

	public DataProviderCache(int length, String xpathExpr) {
		mLength = length;
		mXPathExpr = xpathExpr;
	}

	public DataProviderCache(String value, String xpathExpr) {
		mValue = value;
		mXPathExpr = xpathExpr;
	}

	public DataProviderCache(String[] vector, String xpathExpr) {
		mVector = vector;
		// Only the vector form sets the length from its data; the scalar form leaves getLength at
		// 0.
		mLength = vector.length;
		mXPathExpr = xpathExpr;
	}

	public int getLength() {
		return mLength;
	}

	/** The cached vector, or null for a length or scalar entry. */
	public String[] getVector() {
		return mVector;
	}

	/** The cached scalar, or null for a length or vector entry. */
	public String getValue() {
		return mValue;
	}
}
