package thibault.SNCollect;

/*
 * Oracle: plays the arms named in NameOtpArmToPlay, the best ones in hindsight
 * (CollectBaseOptStat finds them in a first pass).
 */
class OptimalStationnaire extends PolicyBase {

	public void updateScores() {
		for (Arm a : arms) {
			a.score = NameOtpArmToPlay.contains(a.getName()) ? 1 : 0;
		}
	}

	public String toString() {
		return "OptimalStationnaire";
	}

}
