/*
 * Holds one mode's actors and channels, and on construction writes every actor's repetition count
 * by balancing the channel rates. The mode name is set separately after construction.
 * isActorExists lets callers test membership by actor name.
 */
package model.app;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDF graph of one mode. The repetition vector is computed when the graph is built.
 */
public class SDFGraph {
	private String sdfName;
	private String modeName;
	private List<Actor> actorList;
	private List<Channel> channelList;

	public SDFGraph(String sdfName, List<Actor> actorList, List<Channel> channelList) {
		this.sdfName = sdfName;
		this.actorList = actorList;
		this.channelList = channelList;
		computeRepetitionVector();
	}

	/**
	 * Smallest positive integers with r[src] * production = r[dst] * consumption on every channel,
	 * per connected part of the graph. Rates are carried as fractions from a first actor at 1.
	 */
	private void computeRepetitionVector() {
		Map<Actor, BigInteger[]> rate = new HashMap<>();
		for (Actor start : actorList) {
			if (rate.containsKey(start))
				continue;
			List<Actor> part = new ArrayList<>();
			// Each rate is a fraction {numerator, denominator}. The first actor not yet reached
			// starts a new connected part at 1/1.
			rate.put(start, new BigInteger[] { BigInteger.ONE, BigInteger.ONE });
			part.add(start);
			// Breadth-first walk: part grows while it is scanned. Every channel touching the
			// current actor gives the neighbour's rate, which is kept only if that neighbour has
			// none yet.
			for (int i = 0; i < part.size(); i++) {
				Actor actor = part.get(i);
				BigInteger[] r = rate.get(actor);
				for (Channel channel : channelList) {
					BigInteger prod = BigInteger.valueOf(channel.getProduction());
					BigInteger cons = BigInteger.valueOf(channel.getConsumption());
					Actor other;
					BigInteger[] next;
					if (channel.getSrcActor() == actor) {
						other = channel.getDstActor();
						// Example: A at 1/1 produces 2 per firing into B, which consumes 3, so B
						// gets 2/3.
						next = new BigInteger[] { r[0].multiply(prod), r[1].multiply(cons) };
					} else if (channel.getDstActor() == actor) {
						other = channel.getSrcActor();
						next = new BigInteger[] { r[0].multiply(cons), r[1].multiply(prod) };
					} else {
						continue;
					}
					if (!rate.containsKey(other)) {
						BigInteger gcd = next[0].gcd(next[1]);
						rate.put(other, new BigInteger[] { next[0].divide(gcd), next[1].divide(gcd) });
						part.add(other);
					}
				}
			}
			BigInteger lcm = BigInteger.ONE;
			for (Actor actor : part) {
				BigInteger den = rate.get(actor)[1];
				// Least common multiple of the denominators, so every rate times it is an integer;
				// for 1/1 and 2/3 it is 3.
				lcm = lcm.multiply(den).divide(lcm.gcd(den));
			}
			BigInteger gcd = BigInteger.ZERO;
			for (Actor actor : part) {
				gcd = gcd.gcd(rate.get(actor)[0].multiply(lcm).divide(rate.get(actor)[1]));
			}
			for (Actor actor : part) {
				// Continuing the example, A gives 3 and B gives 2. Their gcd is 1, so A repeats 3
				// times and B repeats 2 times.
				actor.setRepetition(rate.get(actor)[0].multiply(lcm).divide(rate.get(actor)[1]).divide(gcd).intValue());
			}
		}
	}

	public String getSdfName() {
		return sdfName;
	}

	public String getModeName() {
		return modeName;
	}

	public void setModeName(String modeName) {
		this.modeName = modeName;
	}

	public List<Actor> getActorList() {
		return actorList;
	}

	public List<Channel> getChannelList() {
		return channelList;
	}

	public boolean isActorExists(String actorName) {
		return actorList.stream().anyMatch(actor -> actor.getActorName().equals(actorName));
	}
}
