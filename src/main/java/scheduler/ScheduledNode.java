package scheduler;

import sdfmapper.ShadowNode;

/**
 * One firing, or one processor's share of a data-parallel firing, placed in time.
 */
public class ScheduledNode {
	private ShadowNode node;
	private int start_time;
	private int end_time;
	private int cont_time;
	private int taskInstanceCount;

	/**
	 * @param cont_time start time minus the time the firing became ready
	 */
	public ScheduledNode(ShadowNode node, int start_time, int end_time, int cont_time, int taskInstanceCount) {
		this.node = node;
		this.start_time = start_time;
		this.end_time = end_time;
		this.cont_time = cont_time;
		this.taskInstanceCount = taskInstanceCount;
	}

	public ShadowNode get_node() {
		return node;
	}

	public String getName() {
		return node.name;
	}

	public int get_start_time() {
		return start_time;
	}

	public int get_end_time() {
		return end_time;
	}

	public int get_cont_time() {
		return cont_time;
	}

	public int getTaskInstanceCount() {
		return taskInstanceCount;
	}
}
