package sps;

import data_structure.Library;
import data_structure.LibraryCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import model.app.Channel;
import model.app.SADF;
import model.app.SDFGraph;
import model.architecture.GenericArch;

import sdfmapper.Graph;
import sdfmapper.ShadowNode;

/**
 * What a gene is evaluated against: the SADF, its libraries and the architecture, and per mode
 * the mapping graph, the dependencies between firings and the library calls of each firing.
 */
public class SPSSpecification {
	public SADF sadf;
	public List<Library> libraries;
	public GenericArch ar;
	/**
	 * The analysis number that selects the fitness vector in SPSAn.
	 */
	public int analysis;
	public List<String> subtaskNameList;

	public HashMap<String, Graph> gr = new HashMap<>();
	public HashMap<String, SDFGraph> basegraph = new HashMap<>();
	public HashMap<String, Integer> numberOfNodes = new HashMap<>();
	public HashMap<String, Integer> numberOfShadowNodes = new HashMap<>();
	/**
	 * Per mode, every shadow node a shadow node depends on, directly or not.
	 */
	public HashMap<String, HashMap<ShadowNode, ArrayList<ShadowNode>>> prev_dependent_task_map = new HashMap<>();
	/**
	 * Per mode, every shadow node that depends on a shadow node, directly or not.
	 */
	public HashMap<String, HashMap<ShadowNode, ArrayList<ShadowNode>>> next_dependent_task_map = new HashMap<>();
	/**
	 * Per mode, all other shadow nodes that are neither before nor after a shadow node.
	 */
	public HashMap<String, HashMap<ShadowNode, ArrayList<ShadowNode>>> independent_task_map = new HashMap<>();
	public HashMap<String, HashMap<ShadowNode, List<LibraryCall>>> task_libcall_info = new HashMap<>();

	public SPSSpecification(SADF sadf, List<Library> libraries, GenericArch ar, int analysis) {
		this.sadf = sadf;
		this.libraries = libraries;
		this.ar = ar;
		this.analysis = analysis;
		this.subtaskNameList = sadf.getNodeList();

		for (SDFGraph sdfg : sadf.getGraphs()) {
			String modeName = sdfg.getModeName();
			Graph graph = new Graph(sdfg, ar);
			gr.put(modeName, graph);
			basegraph.put(modeName, sdfg);
			numberOfNodes.put(modeName, sdfg.getActorList().size());
			numberOfShadowNodes.put(modeName, graph.get_shadownode_num());

			List<ShadowNode> sNodes = graph.getTaskGroups().get(0).get_shadow_node();
			HashMap<ShadowNode, ArrayList<ShadowNode>> direct = new HashMap<>();
			HashMap<ShadowNode, List<LibraryCall>> libcalls = new HashMap<>();
			for (ShadowNode sNode : sNodes) {
				direct.put(sNode, new ArrayList<>());
				libcalls.put(sNode, libraries.stream().flatMap(library -> library.getLibcallList().stream())
						.filter(call -> call.getSrcTask().equals(sNode.name)).collect(Collectors.toList()));
			}
			// Firing j of a channel's destination needs the source firings
			// 0..min(r_src, ceil(((j+1)*consumption - initialTokens)/production))-1.
			for (Channel channel : sdfg.getChannelList()) {
				List<ShadowNode> src = channel.getSrcActor().getNode().get_s_node();
				List<ShadowNode> dst = channel.getDstActor().getNode().get_s_node();
				for (int j = 0; j < dst.size(); j++) {
					int needed = (j + 1) * channel.getConsumption() - channel.getChanInitDelay();
					int firings = Math.min(src.size(), Math.max(0, (needed + channel.getProduction() - 1) / channel.getProduction()));
					for (int i = 0; i < firings; i++) {
						if (!direct.get(dst.get(j)).contains(src.get(i)))
							direct.get(dst.get(j)).add(src.get(i));
					}
				}
			}

			HashMap<ShadowNode, ArrayList<ShadowNode>> prev = new HashMap<>();
			HashMap<ShadowNode, ArrayList<ShadowNode>> next = new HashMap<>();
			for (ShadowNode sNode : sNodes) {
				next.put(sNode, new ArrayList<>());
			}
			for (ShadowNode sNode : sNodes) {
				ArrayList<ShadowNode> ancestors = new ArrayList<>(direct.get(sNode));
				for (int i = 0; i < ancestors.size(); i++) {
					direct.get(ancestors.get(i)).stream().filter(a -> !ancestors.contains(a)).forEach(ancestors::add);
				}
				ancestors.remove(sNode);
				prev.put(sNode, ancestors);
				ancestors.forEach(a -> next.get(a).add(sNode));
			}
			HashMap<ShadowNode, ArrayList<ShadowNode>> independent = new HashMap<>();
			for (ShadowNode sNode : sNodes) {
				independent.put(sNode, sNodes.stream()
						.filter(o -> o != sNode && !prev.get(sNode).contains(o) && !next.get(sNode).contains(o))
						.collect(Collectors.toCollection(ArrayList::new)));
			}
			prev_dependent_task_map.put(modeName, prev);
			next_dependent_task_map.put(modeName, next);
			independent_task_map.put(modeName, independent);
			task_libcall_info.put(modeName, libcalls);
		}
	}
}
