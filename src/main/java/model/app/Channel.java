/*
 * One SDF edge between two actors, with the tokens produced per source firing, tokens consumed per
 * destination firing and initial tokens. SDFGraph balances these rates, and SchedulableNode counts
 * tokens from them.
 */
package model.app;

public class Channel {
	private Actor srcActor;
	private Actor dstActor;
	private int production;
	private int consumption;
	private int chanInitDelay;

	public Channel(Actor srcActor, Actor dstActor, int production, int consumption, int chanInitDelay) {
		this.srcActor = srcActor;
		this.dstActor = dstActor;
		this.production = production;
		this.consumption = consumption;
		this.chanInitDelay = chanInitDelay;
	}

	public Actor getSrcActor() {
		return srcActor;
	}

	public Actor getDstActor() {
		return dstActor;
	}

	public int getProduction() {
		return production;
	}

	public int getConsumption() {
		return consumption;
	}

	/**
	 * @return the initial tokens on the channel
	 */
	public int getChanInitDelay() {
		return chanInitDelay;
	}
}
