package sps;

import java.util.ArrayList;

/**
 * Evaluates a scheduled gene into its fitness vector; every value is minimised.
 */
public class SPSAn {

	/**
	 * @param analysis the analysis: 0 throughput penalty or migration cost, processor count and
	 *             processor cost; 1 the same with the blocking transition delay; 2 processor and
	 *             migration cost, and processor cost
	 */
	public ArrayList<Double> analyze(SPSGene gene, int analysis) {
		ArrayList<Double> result = new ArrayList<>();
		if (analysis == 2) {
			result.add(gene.getProcMigrationCost());
		} else {
			result.add((analysis == 1) ? gene.getSADFThroughputRequirementWithPenalty_Blocking()
					: gene.getSADFThroughputRequirementWithPenalty());
			result.add((double) gene.getMaxNumOfProc());
		}
		result.add(gene.getMaxProcCost());
		return result;
	}
}
