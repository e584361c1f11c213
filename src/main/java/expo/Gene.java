package expo;

import java.util.ArrayList;

/**
 * A candidate solution of the evolutionary search.
 */
public interface Gene {

	/**
	 * @return a scheduled copy
	 */
	Gene getSchedule();

	Gene[] crossOverGene(Gene geneToCross);

	Gene mutateGene();

	Gene repair();

	void localOptimize();

	/**
	 * @return the fitness vector, every value minimised
	 */
	ArrayList getFitnessValues();

	String getFitnessString();

	String getFullDescription();

	String getShortDescription();

	Object clone();

	Gene deepClone();
}
