package model.app;

import java.util.HashMap;
import java.util.Map;

import sdfmapper.Node;

/**
 * One SDF3 actor: its data-parallel degree, internal-state flag, execution time per pool name and
 * repetition count.
 */
public class Actor {
	private String actorName;
	private int actorDP = 1;
	private boolean actorIS = false;
	/**
	 * Execution time per pool name; a pool with no entry takes defaultExecTime.
	 */
	private Map<String, Integer> execTime = new HashMap<>();
	private int defaultExecTime;
	private int repetition = 1;
	private Node node;

	public Actor(String actorName, int actorDP, boolean actorIS) {
		this.actorName = actorName;
		this.actorDP = actorDP;
		this.actorIS = actorIS;
	}

	public String getActorName() {
		return actorName;
	}

	public int getActorDP() {
		return actorDP;
	}

	public boolean getActorIS() {
		return actorIS;
	}

	public void setExecTime(String poolName, int time) {
		execTime.put(poolName, time);
	}

	public void setDefaultExecTime(int time) {
		defaultExecTime = time;
	}

	public int getExecTime(String poolName) {
		return execTime.getOrDefault(poolName, defaultExecTime);
	}

	public int getRepetition() {
		return repetition;
	}

	public void setRepetition(int repetition) {
		this.repetition = repetition;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}
}
