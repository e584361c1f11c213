package scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.app.Actor;

/**
 * The nodes placed on one processor and the schedule made for them.
 */
public class ProcessorSchedule {
	private String poolName;
	private Integer localId;
	/**
	 * Actor to node, in the order added.
	 */
	private Map<Actor, SchedulableNode> schedulableMap = new LinkedHashMap<>();
	/**
	 * Per node, the next firing this processor runs.
	 */
	private Map<SchedulableNode, Integer> nextFiring = new HashMap<>();
	private List<ScheduledNode> schedule = new ArrayList<>();
	private int freeAt = 0;
	private int startTime = 0;
	private int endTime = 0;
	private int throughput = 0;

	public ProcessorSchedule(String poolName, Integer localId) {
		this.poolName = poolName;
		this.localId = localId;
	}

	public void addSchedulable(SchedulableNode node) {
		if (schedulableMap.put(node.getActor(), node) == null)
			node.addInstance();
	}

	public Map<Actor, SchedulableNode> getSchedulableMap() {
		return schedulableMap;
	}

	public boolean isUsed() {
		return !schedulableMap.isEmpty();
	}

	/**
	 * Forgets the last schedule and the progress of this processor's nodes.
	 */
	public void resetForScheduling() {
		schedule.clear();
		nextFiring.clear();
		freeAt = 0;
		schedulableMap.values().forEach(SchedulableNode::reset);
	}

	/**
	 * When the processor is free at time, starts the first of its nodes whose next firing has its
	 * input tokens, for the actor's time on this pool divided by the node's instances.
	 */
	public void updateScheduleAt(int time) {
		if (time < freeAt)
			return;
		for (SchedulableNode node : schedulableMap.values()) {
			int firing = nextFiring.getOrDefault(node, 0);
			if (firing >= node.getActor().getRepetition())
				continue;
			int ready = node.readyTime(firing, time);
			if (ready >= 0) {
				int end = time + node.getActor().getExecTime(poolName) / node.getInstances();
				schedule.add(new ScheduledNode(node.getActor().getNode().get_s_node().get(firing), time, end, time - ready,
						node.getInstances()));
				node.started(firing, end);
				nextFiring.put(node, firing + 1);
				freeAt = end;
				return;
			}
		}
	}

	/**
	 * @return whether every node here has run all its firings here
	 */
	public boolean finished() {
		return schedulableMap.values().stream()
				.allMatch(node -> nextFiring.getOrDefault(node, 0) >= node.getActor().getRepetition());
	}

	/**
	 * Sets the start time (first start), end time (last end) and throughput value (busy time).
	 */
	public void updateScheduleDst() {
		startTime = schedule.isEmpty() ? 0 : schedule.get(0).get_start_time();
		endTime = schedule.stream().mapToInt(ScheduledNode::get_end_time).max().orElse(0);
		throughput = schedule.stream().mapToInt(node -> node.get_end_time() - node.get_start_time()).sum();
	}

	public List<ScheduledNode> getSchedule() {
		return schedule;
	}

	public String getPoolName() {
		return poolName;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public int getThroughput() {
		return throughput;
	}
}
