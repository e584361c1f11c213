package sdfmapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import model.app.Actor;
import model.app.SDFGraph;

/**
 * One actor of a mode's graph, with one shadow node per firing and its execution time per pool
 * index.
 */
public class Node {
	private Actor actor;
	private SDFGraph basegraph;
	private BigInteger[] exec_time_table;
	private List<ShadowNode> s_node = new ArrayList<>();

	public Node(Actor actor, SDFGraph basegraph, BigInteger[] exec_time_table) {
		this.actor = actor;
		this.basegraph = basegraph;
		this.exec_time_table = exec_time_table;
		actor.setNode(this);
	}

	public Actor getActor() {
		return actor;
	}

	public String getName() {
		return actor.getActorName();
	}

	public SDFGraph getBasegraph() {
		return basegraph;
	}

	public List<ShadowNode> get_s_node() {
		return s_node;
	}

	public boolean is_internal_data_parallel() {
		return actor.getActorDP() > 1;
	}

	public BigInteger[] get_exec_time_table() {
		return exec_time_table;
	}
}
