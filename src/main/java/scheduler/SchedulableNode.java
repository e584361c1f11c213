package scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.app.Actor;
import model.app.Channel;

/**
 * One actor placed on one or more processors; the same object is added to each of them, and
 * their count is its number of instances. Every instance runs its share of every firing, and a
 * firing is complete once all its instances have ended.
 */
public class SchedulableNode {
	private Actor actor;
	private int instances = 0;
	/**
	 * An input channel: the producer's node, the rates and the initial tokens.
	 */
	private record Edge(SchedulableNode src, int production, int consumption, int initialTokens) {
	}

	private List<Edge> edges = new ArrayList<>();
	private int[] startedInstances;
	/**
	 * Per firing, the latest end among its started instances.
	 */
	private int[] firingEnd;

	public SchedulableNode(Actor actor) {
		this.actor = actor;
		reset();
	}

	public Actor getActor() {
		return actor;
	}

	public int getInstances() {
		return instances;
	}

	void addInstance() {
		instances++;
	}

	void reset() {
		startedInstances = new int[actor.getRepetition()];
		firingEnd = new int[actor.getRepetition()];
	}

	/**
	 * Links this node to the nodes of the actors feeding its input channels.
	 */
	public void populateEdgeInfo(Map<Actor, SchedulableNode> schedulableNodes) {
		edges.clear();
		for (Channel channel : actor.getNode().getBasegraph().getChannelList()) {
			if (channel.getDstActor() == actor) {
				edges.add(new Edge(schedulableNodes.get(channel.getSrcActor()), channel.getProduction(),
						channel.getConsumption(), channel.getChanInitDelay()));
			}
		}
	}

	/**
	 * @return the number of firings whose every instance has ended by time
	 */
	private int completed(int time) {
		int count = 0;
		while (count < firingEnd.length && startedInstances[count] == instances && firingEnd[count] <= time)
			count++;
		return count;
	}

	/**
	 * @return the time firing has its input tokens, or -1 if it does not have them by time
	 */
	int readyTime(int firing, int time) {
		int ready = 0;
		for (Edge edge : edges) {
			int needed = (firing + 1) * edge.consumption() - edge.initialTokens();
			if (needed <= 0)
				continue;
			int firings = (needed + edge.production() - 1) / edge.production();
			if (edge.src().completed(time) < firings)
				return -1;
			ready = Math.max(ready, edge.src().firingEnd[firings - 1]);
		}
		return ready;
	}

	void started(int firing, int end) {
		startedInstances[firing]++;
		firingEnd[firing] = Math.max(firingEnd[firing], end);
	}
}
