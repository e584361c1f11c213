/*
 * Checks MainOptimizer.survive on genes built as dynamic proxies, whose only behaviour is to
 * return a fixed fitness list and to compare equal only with themselves.
 */
package expo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MainOptimizerTest {

	/**
	 * Fitness vectors compare value by value: the first differing value decides, equal vectors
	 * keep their order, and only the best survive.
	 */
	@Test
	public void survivalKeepsTheBestInLexicographicOrder() {
		// The first value of this gene is far above the others, so it sorts last and is the one
		// gene dropped when six are cut to five.
		Gene penalised = gene(100000010.0, 1.0);
		Gene moreProcessors = gene(3.0, 5.0);
		Gene first = gene(3.0, 4.0, 26.0);
		Gene tie = gene(3.0, 4.0, 26.0);
		Gene cheaper = gene(3.0, 4.0, 20.0);
		Gene best = gene(0.0, 9.0);
		List<Gene> genes = new ArrayList<>(List.of(penalised, moreProcessors, first, tie, cheaper, best));

		// survive reorders the given list in place and cuts it to the given size.
		MainOptimizer.survive(genes, 5);

		assertEquals(List.of(best, cheaper, first, tie, moreProcessors), genes);
	}

	/**
	 * Every method other than getFitnessValues and equals returns null, so survive may only use
	 * these two. Identity equality keeps first and tie apart even though their vectors are equal.
	 */
	private static Gene gene(Double... fitness) {
		ArrayList<Double> values = new ArrayList<>(Arrays.asList(fitness));
		return (Gene) Proxy.newProxyInstance(Gene.class.getClassLoader(), new Class<?>[] { Gene.class },
				(proxy, method, args) -> method.getName().equals("getFitnessValues") ? values
						: method.getName().equals("equals") ? proxy == args[0] : null);
	}
}
