package com.norratro.utils.service;

/**
 * 数値の範囲とその表示名です。limit 未満の値が入ります。-1 は上限なしです。
 */
final class TimeBucket {
	final int limit;
	final String label;

	TimeBucket(int limit, String label) {
		this.limit = limit;
		this.label = label;
	}

	/** The label of the first bucket the value falls in. */
	static String labelOf(TimeBucket[] buckets, long value) {
		for (TimeBucket bucket : buckets) {
			if (bucket.limit == -1 || value < bucket.limit) {
				return bucket.label;
			}
		}
		return buckets[buckets.length - 1].label;
	}
}
