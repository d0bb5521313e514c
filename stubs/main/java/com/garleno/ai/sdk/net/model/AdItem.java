// Stand-in for the GarleNo ad SDK's served campaign (ad service, not rebuilt here); its type comes
// from the product list it arrived in.
package com.garleno.ai.sdk.net.model;

import com.garleno.ai.sdk.AdType;

import java.util.concurrent.atomic.AtomicLong;

public class AdItem {
	/**
	 * Orders a PriorityQueue by arrival.
	 */
	public static class FIFOEntry<E extends AdItem> implements Comparable<FIFOEntry<E>> {
		private static final AtomicLong sequence = new AtomicLong();

		private final long sequenceNumber;
		private final E entry;

		public FIFOEntry(E entry) {
			this.sequenceNumber = sequence.getAndIncrement();
			this.entry = entry;
		}

		public E getEntry() {
			return entry;
		}

		@Override
		public int compareTo(FIFOEntry<E> other) {
			return Long.compare(sequenceNumber, other.sequenceNumber);
		}
	}

	private long campaignId;
	private String cardUrl;
	private String impressionUrl;
	private transient AdType adType;

	public long getCampaignId() {
		return campaignId;
	}

	public String getCardUrl() {
		return cardUrl;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}

	public AdType getAdType() {
		return adType;
	}

	void setAdType(AdType adType) {
		this.adType = adType;
	}
}
