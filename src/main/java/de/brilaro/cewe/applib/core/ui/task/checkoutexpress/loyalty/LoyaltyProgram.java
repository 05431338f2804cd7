package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import de.brilaro.cewe.applib.core.R;

/**
 * The loyalty programs the app knows, by XTCI's partner id and name, with their texts and how a
 * member id is checked.
 */
public enum LoyaltyProgram {
	PAYBACK(1, "PAYBACK", R.string.loyalty_payback, R.string.loyalty_payback_id, R.string.loyalty_payback_enter_id,
			R.string.loyalty_payback_prefix) {
		@Override
		public boolean verifyLoyaltyId(String loyaltyId) throws ViewLoyalty.InvalidPaybackId {
			ViewLoyalty.performPayBackLuhnCheck(loyaltyId);
			return true;
		}
	};

	private final int mId;
	private final String mXtciName;
	final int nameRes;
	private final int mLoyaltyIdRes;
	private final int mEnterLoyaltyIdRes;
	private final int mLoyaltyIdPrefix;

	LoyaltyProgram(int id, String xtciName, int nameRes, int loyaltyIdRes, int enterLoyaltyIdRes, int loyaltyIdPrefix) {
		mId = id;
		mXtciName = xtciName;
		this.nameRes = nameRes;
		mLoyaltyIdRes = loyaltyIdRes;
		mEnterLoyaltyIdRes = enterLoyaltyIdRes;
		mLoyaltyIdPrefix = loyaltyIdPrefix;
	}

	/**
	 * The program with the partner id, or (id 0) with the XTCI name; null when none fits.
	 */
	public static LoyaltyProgram findProgram(int id, String xtciName) {
		for (LoyaltyProgram p : values()) {
			if (id != 0 ? p.mId == id : p.mXtciName.equals(xtciName)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * @throws ViewLoyalty.InvalidPaybackId when the id can't be a member id of the program
	 */
	public abstract boolean verifyLoyaltyId(String loyaltyId) throws ViewLoyalty.InvalidPaybackId;

	public String getXtciName() {
		return mXtciName;
	}

	public int getNameRes() {
		return nameRes;
	}

	public int getLoyaltyIdRes() {
		return mLoyaltyIdRes;
	}

	public int getEnterLoyaltyIdRes() {
		return mEnterLoyaltyIdRes;
	}

	/**
	 * String resource of the fixed start of member ids, 0 for none.
	 */
	public int getLoyaltyIdPrefix() {
		return mLoyaltyIdPrefix;
	}

	/**
	 * String resource shown for taking part in no program.
	 */
	public int getNoLoyaltyProgramStr() {
		return R.string.no_loyalty_program;
	}
}
