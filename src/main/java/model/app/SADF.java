package model.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One multi-mode application: an SDF graph per mode, the transitions between modes and the
 * throughput constraint. The Builder fills the mode information; Executer adds the graphs.
 */
public class SADF {
	private String name;
	private double currentThroughputConstraint;
	private boolean isStaticTransition;
	/**
	 * Mode name to SDF3 file path, in file order.
	 */
	private Map<String, String> fileInfo = new LinkedHashMap<>();
	private List<SDFGraph> graphs = new ArrayList<>();
	private List<Mode> modeList = new ArrayList<>();
	private Map<String, Integer> frequency = new HashMap<>();
	/**
	 * {from, to} pairs.
	 */
	private ArrayList<String[]> transitionList = new ArrayList<>();
	/**
	 * {mode, repeat} pairs of the static transition sequence, in order.
	 */
	private ArrayList<String[]> staticTransition = new ArrayList<>();
	private List<String> nodeList;
	private Map<String, Integer> codeSize;
	private Map<String, Integer> sharingCount;

	public SADF(String name, double currentThroughputConstraint, boolean isStaticTransition) {
		this.name = name;
		this.currentThroughputConstraint = currentThroughputConstraint;
		this.isStaticTransition = isStaticTransition;
	}

	public String getName() {
		return name;
	}

	public double getCurrentThroughputConstraint() {
		return currentThroughputConstraint;
	}

	public boolean getIsStaticTransition() {
		return isStaticTransition;
	}

	public Map<String, String> getFileInfo() {
		return fileInfo;
	}

	public List<SDFGraph> getGraphs() {
		return graphs;
	}

	public SDFGraph getGraphByModeName(String modeName) {
		return graphs.stream().filter(graph -> graph.getModeName().equals(modeName)).findFirst().orElse(null);
	}

	public List<Mode> getModeList() {
		return modeList;
	}

	public Map<String, Integer> getFrequency() {
		return frequency;
	}

	public ArrayList<String[]> getTransitionList() {
		return transitionList;
	}

	public ArrayList<String[]> getStaticTransition() {
		return staticTransition;
	}

	public List<String> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<String> nodeList) {
		this.nodeList = nodeList;
	}

	public Map<String, Integer> getCodeSize() {
		return codeSize;
	}

	public void setCodeSize(Map<String, Integer> codeSize) {
		this.codeSize = codeSize;
	}

	public void setSharingCount(Map<String, Integer> sharingCount) {
		this.sharingCount = sharingCount;
	}
}
