package sdfmapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of nodes scheduled together, with the shadow nodes of its nodes indexed by unique id.
 */
public class TaskGroup {
	private List<Node> node = new ArrayList<>();
	private List<ShadowNode> shadow_node = new ArrayList<>();

	public List<Node> get_node() {
		return node;
	}

	/**
	 * @return the nodes of the source graph
	 */
	public List<Node> get_src_nodes() {
		return node;
	}

	public List<ShadowNode> get_shadow_node() {
		return shadow_node;
	}

	public boolean is_inside(String taskName) {
		return node.stream().anyMatch(n -> n.getName().equals(taskName));
	}
}
