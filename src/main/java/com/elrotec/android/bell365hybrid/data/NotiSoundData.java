/*
 * Serializable record of one notification sound: item and genre ids, name, billing and purchase
 * flags, price, billing code, content URL, purchase date, gift id, remaining count and an order
 * number. The two package-private constructors fill the catalogue fields in one call and differ
 * only in whether purchasedDate is given. giftId, remainCount and the order number can be set only
 * through setters.
 */
package com.elrotec.android.bell365hybrid.data;

import java.io.Serializable;

public class NotiSoundData implements Serializable {

	private String itemId;
	private String genreId;
	private String name;
	private String billingYn;
	private String purchasedYn;
	private String price;
	private String billingCode;
	private String contentUrl;
	private String purchasedDate;
	private String giftId;
	private String remainCount;
	/**
	 * This is a primitive int, so it reads 0 until setPayNotiSoundOrderNumber is called.
	 */
	private int payNotiSoundOrderNumber;

	public NotiSoundData() {
	}

	/**
	 * This overload puts purchasedDate before price; the other has price right after purchasedYn.
	 * All parameters are Strings, so swapped arguments still compile.
	 */
	NotiSoundData(String itemId, String genreId, String name,
			String billingYn, String purchasedYn, String purchasedDate,
			String price, String billingCode, String contentUrl) {
		this.itemId = itemId;
		this.genreId = genreId;
		this.name = name;
		this.billingYn = billingYn;
		this.purchasedYn = purchasedYn;
		this.purchasedDate = purchasedDate;
		this.price = price;
		this.billingCode = billingCode;
		this.contentUrl = contentUrl;
	}

	NotiSoundData(String itemId, String genreId, String name,
			String billingYn, String purchasedYn, String price,
			String billingCode, String contentUrl) {
		super();
		this.itemId = itemId;
		this.genreId = genreId;
		this.name = name;
		this.billingYn = billingYn;
		this.purchasedYn = purchasedYn;
		this.price = price;
		this.billingCode = billingCode;
		this.contentUrl = contentUrl;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("itemId=" + itemId).append("\n");
		buf.append("genreId=" + genreId).append("\n");
		buf.append("name=" + name).append("\n");
		buf.append("billingYn=" + billingYn).append("\n");
		buf.append("purchasedYn=" + purchasedYn).append("\n");
		buf.append("purchasedDate=" + purchasedDate).append("\n");
		buf.append("price=" + price).append("\n");
		buf.append("billingCode=" + billingCode).append("\n");
		buf.append("contentUrl=" + contentUrl).append("\n");
		return buf.toString();
	}

	public String getBillingCode() {
		return billingCode;
	}

	public String getBillingYn() {
		return billingYn;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getGenreId() {
		return genreId;
	}

	public String getGiftId() {
		return giftId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public int getPayNotiSoundOrderNumber() {
		return payNotiSoundOrderNumber;
	}

	public String getPrice() {
		return price;
	}

	public String getPurchasedDate() {
		return purchasedDate;
	}

	public String getPurchasedYn() {
		return purchasedYn;
	}

	public String getRemainCount() {
		return remainCount;
	}

	public void setBillingCode(String billingCode) {
		this.billingCode = billingCode;
	}

	public void setBillingYn(String billingYn) {
		this.billingYn = billingYn;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

	public void setGiftId(String giftId) {
		// A null argument leaves the earlier giftId in place rather than clearing it. Any other
		// value is stored trimmed, so " g1 " becomes "g1".
		if (giftId != null) {
			this.giftId = giftId.trim();
		}
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPayNotiSoundOrderNumber(int payNotiSoundOrderNumber) {
		this.payNotiSoundOrderNumber = payNotiSoundOrderNumber;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPurchasedDate(String purchasedDate) {
		this.purchasedDate = purchasedDate;
	}

	public void setPurchasedYn(String purchasedYn) {
		this.purchasedYn = purchasedYn;
	}

	public void setRemainCount(String remainCount) {
		this.remainCount = remainCount;
	}
}
