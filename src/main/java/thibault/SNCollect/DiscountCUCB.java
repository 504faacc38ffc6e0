package thibault.SNCollect;

/**
 * CUCB policy with discounted rewards and discounted play counts.
 *
 */
class DiscountCUCB extends PolicyBase {

	/**
	 * rho scales the exploration term and gamma is the per-round decay applied to every arm's
	 * discounted sums; the default constructor uses 2 and 0.8.
	 */
	public double rho;
	public double gamma;

	public DiscountCUCB() {
		super();
		rho = 2;
		gamma = 0.8;

	}

	public DiscountCUCB(double rho, double gamma) {
		super();
		this.rho = rho;
		this.gamma = gamma;
	}

	@Override
	public void updateScores() {
		double nt = 0;
		// Compute scores from the discounted empirical mean of the past rewards
		for (Arm a : arms) {
			// Arms never played get MAX_SCORE so they are tried first, and the division by
			// numberPlayedDisc below never sees zero.
			if (a.numberPlayed == 0) {// initialize score
				a.score = GlobVar.MAX_SCORE;
			} else {
				double empAverageDisc = a.sumRewardsDisc / (1.0 * a.numberPlayedDisc);
				// Unplayed rounds shrink numberPlayedDisc, so the bonus grows and idle arms get
				// revisited: with gamma 0.8, one play followed by three idle rounds leaves 0.512.
				a.score = empAverageDisc + Math.sqrt(rho * Math.log(1.0 * nbIt) / (1.0 * a.numberPlayedDisc));
			}
		}
	}

	@Override
	public void updateParameters() {
		// Discount all arms, adding the last reward to the selected ones
		for (Arm a : arms) {
			if (lastSelected.contains(a)) {
				// past rewards and number of time played
				a.sumRewards += a.lastReward;
				a.sumProdRewards += a.lastReward * a.lastReward;
				a.numberPlayed += 1;
				// An arm played every round approaches 1 / (1 - gamma), which is 5 for gamma 0.8.
				a.numberPlayedDisc = (gamma) * a.numberPlayedDisc + 1;
				a.sumRewardsDisc = (gamma) * a.sumRewardsDisc + a.lastReward;
			} else {
				a.sumRewardsDisc = (gamma) * a.sumRewardsDisc;
				a.numberPlayedDisc = (gamma) * a.numberPlayedDisc;
			}

		}

		nbIt++;

	}

	@Override
	public String toString() {
		return "DiscountCUCBCUCB";
	}

}
