/*
 * Holds the sample set for a Gaussian-mixture estimator and fills it in one of two ways. It can
 * read binary feature vectors from a text file, or draw points from a synthetic mixture and record
 * a ±1 label for each point. Subclasses implement EstimateModel on the loaded data; in
 * EstimatorGMMEM that step fills missingIndexes, dataObs and dataMiss and leaves its results in
 * the estim_ fields. A loader must run before EstimateModel, and both loaders append, so a second
 * call adds a further set of points to data.
 */
package thibault.YahooCollect;

import core.Env;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/** Abstract class of EstimatorGMM
 * contains ArrayList<RealVector> data (function to load data from text file or to generate it)
 * public abstract void EstimateModel(double percent): estimates model parameters from the data
 */
public abstract class EstimatorGMM {

	public int nbGaussian;
	/**
	 * Caps how many accepted file lines are loaded, and fixes how many points createArtificialData
	 * draws.
	 */
	public int nbDataPoint;
	public int sizeDataVector;
	
	/** Complete data points */
	public ArrayList<RealVector> data;
	/**
	 * Per-point observed and missing blocks; they start empty here and are filled by EstimateModel
	 * in a subclass.
	 */
	ArrayList<RealVector> dataObs;
	ArrayList<RealVector> dataMiss;
	/**
	 * Class label per generated point: +1 for mixture component 0 and -1 for every other
	 * component. The file loader adds nothing here.
	 */
	ArrayList<Double> outputs = new ArrayList<Double>();
	
	/** Indexes of missing data */
	public ArrayList<ArrayList<Integer>> missingIndexes;
	
	/** Threshold*/
	public double epsilon;
	
	/**
	 * Parameters and per-point posteriors left by the last EstimateModel run; until then these are
	 * empty lists.
	 */
	ArrayList<Double> estim_pi = new ArrayList<Double>();  
	ArrayList<RealVector> estim_mu = new ArrayList<RealVector>();  
	ArrayList<RealMatrix> estim_sigma = new ArrayList<RealMatrix>();  
	ArrayList<ArrayList<RealVector>> estim_eta = new ArrayList<ArrayList<RealVector>>();  
	ArrayList<ArrayList<RealMatrix>> estim_omega = new ArrayList<ArrayList<RealMatrix>>();  
	ArrayList<RealVector> estim_delta = new ArrayList<RealVector>(); 
	
	
	/** Constructor with number of clusters, number and size of data points and threshold */
	public EstimatorGMM(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon) {
		
		this.nbGaussian = nbGaussian;
		this.nbDataPoint = nbDataPoint;
		this.sizeDataVector = sizeDataVector;
		data = new ArrayList<RealVector>();
		missingIndexes = new ArrayList<ArrayList<Integer>>();
		dataObs = new ArrayList<RealVector>();
		dataMiss = new ArrayList<RealVector>();
		this.epsilon = epsilon;
	}
	
	/** Abstract function to estimate model from data history */
	public abstract void EstimateModel(double percent);
		
	/** Load data from text file */
	public void loadDataFromFile(String filenameYahoo) {
		
		InputStream ips = null;
		try{ips=new FileInputStream(filenameYahoo);} 
		catch(FileNotFoundException e){throw new IllegalArgumentException("File not found: " + filenameYahoo, e);}
		InputStreamReader ipsr=new InputStreamReader(ips);
		BufferedReader br=new BufferedReader(ipsr);
		String line;
		
		int currentLine = 0;
		try {
			// The cap counts only accepted lines, so skipped lines do not use up any of the
			// nbDataPoint slots.
			while ( (line = br.readLine()) != null  && currentLine < nbDataPoint){
				
				line = line.replace("|", "");
				// Split line
				String[] s1 = line.split("user");
				// Keeps the text between the first "user" and the first "id-" after it; a line
				// with no "user" makes s1[1] throw ArrayIndexOutOfBoundsException.
				String[] s11 = s1[1].split("id-");
				
				String[] s110 = s11[0].split(" ");
				ArrayList<Integer> nonZeroFeatures = new ArrayList<Integer>();
				// The first two tokens are skipped, so a line is kept only if at least one feature
				// follows them. For a segment " 1 3 5 ", split gives ["", "1", "3", "5"], and
				// features 3 and 5 become indices 1 and 3.
				if (s110.length > 2) {
					currentLine++;
					for (int j = 2; j < s110.length; j++) {
						nonZeroFeatures.add(Integer.parseInt(s110[j]) - 2);
					}
					// Builds a 0/1 indicator of length sizeDataVector; feature indices outside
					// 0..sizeDataVector-1 are dropped, because only that range is tested.
					RealVector currentData = new ArrayRealVector(new double[sizeDataVector]);
					for (int i = 0; i < sizeDataVector; i++) {
						if (nonZeroFeatures.contains(i))
							currentData.setEntry(i, 1);
						else
							currentData.setEntry(i, 0);
					}
					System.out.println(currentData);
					data.add(currentData);
				}
			}
		} catch (IOException e) {		
			// A read error ends loading, and the points read so far stay in data.
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}	
	}
	
	/** Randomly generate data */
	public void createArtificialData() {
		
		double[] weights = new double[nbGaussian];
		double[][] means = new double[nbGaussian][sizeDataVector];
		double[][][] cov = new double[nbGaussian][sizeDataVector][sizeDataVector];
		for (int k = 0; k < nbGaussian; k++) {
			// Weights are left unnormalized and passed straight to nextDiscrete.
			weights[k] = Env.random()*10;
			for (int i = 0; i < sizeDataVector; i++) {
				// Component k is centered at 4k on every axis with variance 0.2 and no
				// correlation. That gives a standard deviation of about 0.45 against a spacing of
				// 4 between neighbouring centres.
				means[k][i] = k*4;
				for (int j = 0; j < sizeDataVector; j++) {
					if (i == j)
						cov[k][i][j] = 0.2;
					else
						cov[k][i][j] = 0;
				}
			}
		}
		
		ArrayList<MultivariateNormalDistribution> MixtureofGaussian = new ArrayList<MultivariateNormalDistribution>();
		for (int k = 0; k < nbGaussian; k++) {
			MultivariateNormalDistribution distNorm = new MultivariateNormalDistribution(means[k], cov[k]); 
			MixtureofGaussian.add(distNorm);
		}
				
		Distributions distrib = new Distributions();
		for (int i = 0; i < nbDataPoint; i++) {
		
			int j = distrib.nextDiscrete(weights);
			RealVector x = new ArrayRealVector(MixtureofGaussian.get(j).sample());
			data.add(x);
			
			double category;
			if (j==0)
				category = 1;
			else
				category = -1;
			outputs.add(category);
		}
	}
	
	@Override
	// text to display when printing object
	public abstract String toString();
}
