package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks to remove the coupon with the given code; for coupons that cannot be combined it carries
 * how many discount coupons are allowed.
 */
public class CouponRecommendation extends Recommendation {
	private static final Pattern NUMBER = Pattern.compile("(\\d+)");

	private final String mCouponCode;
	private final Integer mMaxAllowedDiscountCoupons;

	public CouponRecommendation(RecommendationType type, String couponCode, Integer maxAllowedDiscountCoupons) {
		super(type);
		mCouponCode = couponCode;
		mMaxAllowedDiscountCoupons = maxAllowedDiscountCoupons;
	}

	public String getCouponCode() {
		return mCouponCode;
	}

	public Integer getMaxAllowedDiscountCoupons() {
		return mMaxAllowedDiscountCoupons;
	}

	/**
	 * The number of allowed discount coupons XTCI names in its message (the first number in it),
	 * null when the message holds none.
	 */
	public static Integer getMaxAllowedDiscountCoupons(String message) {
		if (message == null) {
			return null;
		}
		Matcher m = NUMBER.matcher(message);
		return m.find() ? Integer.valueOf(m.group(1)) : null;
	}
}
