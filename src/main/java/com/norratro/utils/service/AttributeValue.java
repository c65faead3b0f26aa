/*
 * Turns a number into its bucket label once, at construction, through TimeBucket.labelOf.
 */
package com.norratro.utils.service;

/**
 * 数値の属性値です。トラッカーには範囲の表示名で渡ります。
 */
public final class AttributeValue {
	private final String label;

	AttributeValue(long value, TimeBucket[] buckets) {
		this.label = TimeBucket.labelOf(buckets, value);
	}

	public String getLabel() {
		return label;
	}
}
