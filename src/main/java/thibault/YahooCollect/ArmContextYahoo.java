package thibault.YahooCollect;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/** Arm (an article) of the Yahoo! collects
 * thetaArm and AArm are the mean and covariance of the arm's weights, starting at 0 and prior*I
 * thetaArmStar holds the true weights when they are known (artificial data), else null
 */
public class ArmContextYahoo {

	private String name;
	
	public RealVector thetaArmStar;
	public RealVector thetaArm;
	public RealMatrix AArm;
	
	public double score;
	public double lastReward;
	public double sumRewards;
	public double sumProdRewards;
	public int numberPlayed;
	
	public ArmContextYahoo(String name, int sizeFeaturesInd, double prior) {
		this.name = name;
		thetaArm = new ArrayRealVector(sizeFeaturesInd);
		AArm = MatrixUtils.createRealIdentityMatrix(sizeFeaturesInd).scalarMultiply(prior);
	}
	
	public String getName() {
		return name;
	}
}
