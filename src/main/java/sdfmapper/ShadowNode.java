package sdfmapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * One firing of a node within a graph iteration. Its unique id is its position among the shadow
 * nodes of the mode; the mapping fields are derived from a gene's mapping.
 */
public class ShadowNode {
	public String name;
	private Node node;
	private int uniqueid;
	private int pool_index = -1;
	private List<Integer> proc_index = new ArrayList<>();
	private int num_of_mapped;
	private BigInteger exec_time;

	public ShadowNode(Node node, int uniqueid) {
		this.node = node;
		this.name = node.getName();
		this.uniqueid = uniqueid;
	}

	public Node get_node() {
		return node;
	}

	public int get_uniqueid() {
		return uniqueid;
	}

	public int get_pool_index() {
		return pool_index;
	}

	public void set_pool_index(int pool_index) {
		this.pool_index = pool_index;
	}

	/**
	 * @return the local processor indices within the pool
	 */
	public List<Integer> get_proc_index() {
		return proc_index;
	}

	/**
	 * Appends a local processor index.
	 */
	public void set_proc_index(int proc_index) {
		this.proc_index.add(proc_index);
	}

	public void set_num_of_mapped(int num_of_mapped) {
		this.num_of_mapped = num_of_mapped;
	}

	public BigInteger get_exec_time() {
		return exec_time;
	}

	public void set_exec_time(BigInteger exec_time) {
		this.exec_time = exec_time;
	}
}
