package sdfmapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import model.app.Actor;
import model.app.SDFGraph;
import model.architecture.GenericArch;

/**
 * The mapping view of one mode's SDF graph: a single task group holding a node per actor and a
 * shadow node per firing, with unique ids 0..n-1 in actor order.
 */
public class Graph {
	private SDFGraph base_graph;
	private List<TaskGroup> taskGroups = new ArrayList<>();

	public Graph(SDFGraph base_graph, GenericArch arch) {
		this.base_graph = base_graph;
		TaskGroup group = new TaskGroup();
		for (Actor actor : base_graph.getActorList()) {
			BigInteger[] exec_time_table = new BigInteger[arch.nrOfPools()];
			for (int k = 0; k < arch.nrOfPools(); k++) {
				exec_time_table[k] = BigInteger.valueOf(actor.getExecTime(arch.getPool(k).getName()));
			}
			Node node = new Node(actor, base_graph, exec_time_table);
			for (int i = 0; i < actor.getRepetition(); i++) {
				ShadowNode s_node = new ShadowNode(node, group.get_shadow_node().size());
				node.get_s_node().add(s_node);
				group.get_shadow_node().add(s_node);
			}
			group.get_node().add(node);
		}
		taskGroups.add(group);
	}

	public SDFGraph get_base_graph() {
		return base_graph;
	}

	public List<TaskGroup> getTaskGroups() {
		return taskGroups;
	}

	public int get_shadownode_num() {
		return taskGroups.stream().mapToInt(group -> group.get_shadow_node().size()).sum();
	}
}
