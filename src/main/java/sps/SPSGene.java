/*
 * Represents one candidate of a genetic search over an SADF application. For each mode it holds
 * processor lists for shadow nodes, one processor per library, per-processor library duplication
 * flags and a task priority permutation. Constructors fill these randomly or from a
 * mappingTaskMap. mutateGene, crossOverGene, repair and getSchedule work on copies made by the
 * copy constructor and leave the receiver's mapping unchanged. Evaluation runs makeSchedule
 * through Scheduler, then localOptimize, calcLibraryContentions and SPSAn. Transition delays,
 * migration costs and throughput requirements read proc_sched, throughput and ii, so they need a
 * scheduled gene.
 */
package sps;

import data_structure.Function;
import data_structure.Library;
import data_structure.LibraryCall;

import expo.Gene;
import expo.MainOptimizer;

import hopes.cic.xml.CICScheduleType;
import hopes.cic.xml.MappingDeviceType;
import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.ScheduleElementType;
import hopes.cic.xml.ScheduleGroupType;
import hopes.cic.xml.ScheduleType;
import hopes.cic.xml.TaskGroupForScheduleType;
import hopes.cic.xml.TaskGroupsType;
import hopes.cic.xml.TaskInstanceType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Channel;
import model.app.Mode;
import model.app.SADF;
import model.app.SDFGraph;
import model.architecture.Pool;

import scheduler.ProcessorSchedule;
import scheduler.SchedulableNode;
import scheduler.ScheduledNode;
import scheduler.Scheduler;

import sdfmapper.Node;
import sdfmapper.ShadowNode;
import sdfmapper.TaskGroup;

public class SPSGene implements Gene, Serializable {
	/**
	 * Set true by the two constructors that take a mappingTaskMap. When true, getSchedule and
	 * getFitnessValues skip localOptimize, and repair makes all modes share one processor list per
	 * actor. A gene built by the copy constructor starts with false here, because that constructor
	 * does not assign it.
	 */
	public boolean FIXED_MAPPING;
	/**
	 * Flag values for getMigrationCost. COST adds a code-size-based cost for each moved actor, and
	 * COUNT adds one for each move.
	 */
	public static final int COST = 0;
	public static final int COUNT = 1;
	/**
	 * Cache flag for fitnessValues. The mapping edit methods and the copy constructor reset it, so
	 * getFitnessValues computes the values again.
	 */
	public boolean hasFitnessValues = false;
	protected ArrayList fitnessValues = new ArrayList();
	public SPSSpecification specification;

	public int sadf_numberOfNodes;
	public int library_numberOfNodes;
	public int numberOfProcessors;

	public HashMap<String, Double> unused_cpu;
	/**
	 * Per mode, the number of processors the gene may occupy and the processors it does occupy.
	 * gen_used_cpu_list rebuilds both from the task and library mappings, leaving num_usable_cpu
	 * equal to the size of used_cpu_list. The mutation methods read them as a budget before
	 * placing work on a processor not yet in use.
	 */
	public HashMap<String, Integer> num_usable_cpu;
	public HashMap<String, List<Integer>> used_cpu_list;

	public HashMap<String, Integer> numberOfNodes;
	public HashMap<String, Integer> numberOfShadowNodes;

	private Scheduler scheduler;

	/**
	 * Per mode, indexed by shadow node unique id: the global processor indices the shadow node
	 * runs on. A global index is the pool offset plus the local index within the pool, as
	 * getRandomProcInPool and findGlobalIndexByMappingType compute it.
	 */
	public HashMap<String, List<List<Integer>>> mappingProc = new HashMap<>();
	/**
	 * Per mode, one global processor per library. The list has as many entries as
	 * specification.libraries.
	 */
	public HashMap<String, List<Integer>> lib_mappingProc = new HashMap<>();

	/**
	 * Per mode, per library, per processor. 1 means the library has a copy on that processor, so
	 * callers there use it locally; 0 means no copy; -1 marks a library that is not duplicatable.
	 * The contention methods only test for the value 1.
	 */
	public Map<String, List<List<Integer>>> lib_duplicatable = new HashMap<>();
	/**
	 * Per mode, indexed by shadow node unique id: a permutation of 0..n-1 drawn at construction.
	 * Mutation swaps two entries, so the list stays a permutation. Crossover can repeat values,
	 * and repair removes the repeats.
	 */
	public Map<String, List<Integer>> taskPriority = new HashMap<>();
	/**
	 * Per mode, one priority per library, rebuilt by libraryTaskPriorityAssign. It is empty under
	 * policy 2, so every reader checks the policy before reading it.
	 */
	public HashMap<String, ArrayList<Integer>> libraryPriority = new HashMap<>();
	/**
	 * Selects how library priorities are set. 0 places libraries above every task priority, 1
	 * gives a library the highest priority among its callers, and 2 compares task priorities
	 * directly. It is one field shared by all modes and is drawn again on each
	 * libraryTaskPriorityAssign call.
	 */
	public int libraryTaskPriorityAssignPolicy;

	public HashMap<String, Integer> proc_area;
	public HashMap<String, Integer> buff_area;
	/**
	 * Per mode, the scheduler's latency; getLatency and getEndTime read it.
	 */
	public HashMap<String, Integer> ii;
	/**
	 * Per mode, the scheduler's throughput value. It is used as a period: a mode violates its
	 * requirement when this value exceeds the requirement, and storeSchedule writes it as the
	 * initiation interval.
	 */
	public HashMap<String, Integer> throughput;
	/**
	 * Per mode, one ProcessorSchedule per global processor index.
	 */
	public Map<String, ProcessorSchedule[]> proc_sched;
	public ArrayList<ArrayList<Integer>> maxbufferSize;
	public ArrayList<ArrayList<Integer>> curBufferSize;

	/**
	 * Per mode, for each shadow node, a copy of the shadow nodes listed for it in
	 * specification.independent_task_map. constructTaskRelationMap prunes this copy, and the
	 * contention methods only consider nodes that remain in it.
	 */
	public HashMap<String, HashMap<ShadowNode, ArrayList<ShadowNode>>> taskDependencyMap;
	/**
	 * Per mode and shadow node: the worst-case delay the task suffers from library calls, and the
	 * library work that runs after it. getEndTime adds the largest of the second kind to the
	 * latency.
	 */
	public HashMap<String, HashMap<ShadowNode, Integer>> maximumLibraryContention;
	public HashMap<String, HashMap<ShadowNode, Integer>> maximumLibraryProcessing;

	/**
	 * Maps a task name to its fixed placement. It is null for randomly built genes; in that case
	 * makeScheduler, the copy constructor and repair work from schedules built out of mappingProc.
	 */
	private Map<String, MappingDeviceType> mappingTaskMap;

	/**
	 * Builds a random gene. Each mode gets a random task mapping with matching processor
	 * schedules, random library placement and duplication flags, a random priority permutation,
	 * and zeroed contention tables.
	 */
	public SPSGene(SPSSpecification spec) {
		
		FIXED_MAPPING = false;
		
		specification = spec;
		hasFitnessValues = false;
		sadf_numberOfNodes = specification.sadf.getNodeList().size();
		library_numberOfNodes = specification.libraries.size();

		numberOfNodes = specification.numberOfNodes;
		numberOfShadowNodes = specification.numberOfShadowNodes;

		numberOfProcessors = specification.ar.nrOfProcs();

		proc_area = new HashMap<>();
		buff_area = new HashMap<>();
		ii = new HashMap<>();
		throughput = new HashMap<>();
		proc_sched = new HashMap<>();

		used_cpu_list = new HashMap<>();
		num_usable_cpu = new HashMap<>();
		unused_cpu = new HashMap<>();

		taskDependencyMap = new HashMap<>();
		maximumLibraryContention = new HashMap<>();
		maximumLibraryProcessing = new HashMap<>();

		List<String> modeList = specification.sadf.getGraphs().stream().map(sadf -> sadf.getModeName())
				.collect(Collectors.toList());
		for (String mode : modeList) {
			initializeSchedulingInformationWithRandomMapping(mode);

			ArrayList<Integer> usedCpuList = new ArrayList<>();
			// Processor budget for library placement, from 1 to numberOfProcessors. A library
			// lands on a new processor only while the budget has room; after that it reuses one
			// already chosen. Example: with budget 2, draws 3, 5, 1 place the libraries on 3, 5,
			// and then 3 or 5.
			int numUsableCpu = MainOptimizer.random.nextInt(numberOfProcessors) + 1;

			lib_mappingProc.put(mode, new ArrayList<>());

			for (Library library : specification.libraries) {
				int ranProcIdx = MainOptimizer.random.nextInt(numberOfProcessors);
				if (usedCpuList.contains(ranProcIdx)) {
					lib_mappingProc.get(mode).add(ranProcIdx);
				} else if (numUsableCpu > usedCpuList.size()) {
					usedCpuList.add(ranProcIdx);
					lib_mappingProc.get(mode).add(ranProcIdx);
				} else {
					ranProcIdx = usedCpuList.get(MainOptimizer.random.nextInt(usedCpuList.size()));
					lib_mappingProc.get(mode).add(ranProcIdx);
				}
			}

			used_cpu_list.put(mode, usedCpuList);
			num_usable_cpu.put(mode, numUsableCpu);
			// Rebuilds used_cpu_list and num_usable_cpu from the task and library mapping,
			// replacing the two values just stored. The budget therefore ends equal to the number
			// of processors actually used.
			gen_used_cpu_list(mode, this);

			// One row per library and one column per processor: a random 0 or 1 for duplicatable
			// libraries, -1 otherwise.
			List<List<Integer>> duplicationFlags = new ArrayList<>();
			for (Library library : specification.libraries) {
				List<Integer> processorFlags = new ArrayList<>();
				if (library.getDuplicatable()) {
					for (int i = 0; i < numberOfProcessors; i++) {
						int rand = MainOptimizer.random.nextInt(2);
						processorFlags.add(rand);
					}
				} else {
					for (int i = 0; i < numberOfProcessors; i++) {
						processorFlags.add(-1);
					}
				}
				duplicationFlags.add(processorFlags);
			}
			lib_duplicatable.put(mode, duplicationFlags);

			ArrayList<Integer> taskPrio = new ArrayList<>();

			// Draws a permutation by rejection sampling. A priority already taken is rejected, and
			// taskIdx-- retries the same index. Example with 3 tasks: draws 2, 2, 0, 1 give [2, 0,
			// 1]. The loop ends once every value 0..n-1 is placed, which takes about n·ln n draws
			// on average.
			for (int taskIdx = 0; taskIdx < numberOfShadowNodes.get(mode); taskIdx++) {
				int prio = MainOptimizer.random.nextInt(numberOfShadowNodes.get(mode));
				if (!taskPrio.contains(prio))
					taskPrio.add(prio);
				else
					taskIdx--;
			}
			taskPriority.put(mode, taskPrio);
			// The policy field is shared, so only the last mode's draw remains.
			// calcLibraryContentions draws it again in any case.
			libraryTaskPriorityAssignPolicy = MainOptimizer.random.nextInt(3);

			HashMap<ShadowNode, ArrayList<ShadowNode>> tmpMap = new HashMap<>();

			// Each list is copied so that constructTaskRelationMap can remove entries without
			// altering the specification's map.
			for (ShadowNode sNode : specification.independent_task_map.get(mode).keySet()) {
				ArrayList<ShadowNode> tmpList = new ArrayList<ShadowNode>();
				tmpList.addAll(specification.independent_task_map.get(mode).get(sNode));
				tmpMap.put(sNode, tmpList);
			}
			taskDependencyMap.put(mode, tmpMap);

			// Zero entries for every shadow node of every task group.
			// calculateIntraMaximumLibraryContention iterates over these key sets, so a shadow
			// node missing here gets no contention value.
			HashMap<ShadowNode, Integer> libCont = new HashMap<>();
			HashMap<ShadowNode, Integer> libProc = new HashMap<>();
			for (int i = 0; i < specification.gr.get(mode).getTaskGroups().size(); i++) {
				for (int j = 0; j < specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node().size(); j++) {
					ShadowNode curr_shadow_node = specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node()
							.get(j);
					libCont.put(curr_shadow_node, 0);
					libProc.put(curr_shadow_node, 0);
				}
			}
			maximumLibraryContention.put(mode, libCont);
			maximumLibraryProcessing.put(mode, libProc);
		} // for mode;
	}

	/**
	 * Fixed-mapping constructor. Task mapping lists hold the processors that mappingTaskMap names,
	 * and the schedule comes from mappingTaskMap via makeScheduler.
	 */
	public SPSGene(SPSSpecification spec, Map<String, MappingDeviceType> mappingTaskMap) {
		this.mappingTaskMap = mappingTaskMap;
		FIXED_MAPPING = true;
		specification = spec;
		hasFitnessValues = false;
		sadf_numberOfNodes = specification.sadf.getNodeList().size();
		library_numberOfNodes = specification.libraries.size();

		numberOfNodes = specification.numberOfNodes;
		numberOfShadowNodes = specification.numberOfShadowNodes;
		numberOfProcessors = specification.ar.nrOfProcs();

		proc_area = new HashMap<>();
		buff_area = new HashMap<>();
		ii = new HashMap<>();
		throughput = new HashMap<>();
		proc_sched = new HashMap<>();

		used_cpu_list = new HashMap<>();
		num_usable_cpu = new HashMap<>();
		unused_cpu = new HashMap<>();

		taskDependencyMap = new HashMap<>();
		maximumLibraryContention = new HashMap<>();
		maximumLibraryProcessing = new HashMap<>();

		List<String> modeList = specification.sadf.getGraphs().stream().map(sadf -> sadf.getModeName())
				.collect(Collectors.toList());
		for (String mode : modeList) {

			List<List<Integer>> mapProc = new ArrayList<>();
			ArrayList<Integer> usedCpuList = new ArrayList<>();
			int numUsableCpu = MainOptimizer.random.nextInt(numberOfProcessors) + 1;

			// Each shadow node's processors come from mappingTaskMap, looked up by task name. No
			// schedulable nodes are placed in proc_sched, because makeScheduler hands
			// mappingTaskMap directly to the Scheduler.
			for (int taskIdx = 0; taskIdx < numberOfShadowNodes.get(mode); taskIdx++) {
				mapProc.add(taskIdx, getFixedMapping(mode, taskIdx));
			}
			mappingProc.put(mode, mapProc);

			initializeSchedulingInformation(mode);

			lib_mappingProc.put(mode, new ArrayList<>());

			// Library placement follows the same budgeted random scheme as the random constructor.
			for (Library library : specification.libraries) {
				int ranProcIdx = MainOptimizer.random.nextInt(numberOfProcessors);
				if (usedCpuList.contains(ranProcIdx)) {
					lib_mappingProc.get(mode).add(ranProcIdx);
				} else if (numUsableCpu > usedCpuList.size()) {
					usedCpuList.add(ranProcIdx);
					lib_mappingProc.get(mode).add(ranProcIdx);
				} else {
					ranProcIdx = usedCpuList.get(MainOptimizer.random.nextInt(usedCpuList.size()));
					lib_mappingProc.get(mode).add(ranProcIdx);
				}
			}

			used_cpu_list.put(mode, usedCpuList);
			num_usable_cpu.put(mode, numUsableCpu);
			gen_used_cpu_list(mode, this);

			List<List<Integer>> duplicationFlags = new ArrayList<>();
			for (Library library : specification.libraries) {
				List<Integer> processorFlags = new ArrayList<>();
				if (library.getDuplicatable()) {
					for (int i = 0; i < numberOfProcessors; i++) {
						int rand = MainOptimizer.random.nextInt(2);
						processorFlags.add(rand);
					}
				} else {
					for (int i = 0; i < numberOfProcessors; i++) {
						processorFlags.add(-1);
					}
				}
				duplicationFlags.add(processorFlags);
			}
			lib_duplicatable.put(mode, duplicationFlags);


			ArrayList<Integer> taskPrio = new ArrayList<>();

			for (int taskIdx = 0; taskIdx < numberOfShadowNodes.get(mode); taskIdx++) {
				int prio = MainOptimizer.random.nextInt(numberOfShadowNodes.get(mode));
				if (!taskPrio.contains(prio))
					taskPrio.add(prio);
				else
					taskIdx--;
			}
			taskPriority.put(mode, taskPrio);
			libraryTaskPriorityAssignPolicy = MainOptimizer.random.nextInt(3);

			HashMap<ShadowNode, ArrayList<ShadowNode>> tmpMap = new HashMap<>();

			for (ShadowNode sNode : specification.independent_task_map.get(mode).keySet()) {
				ArrayList<ShadowNode> tmpList = new ArrayList<ShadowNode>();
				tmpList.addAll(specification.independent_task_map.get(mode).get(sNode));
				tmpMap.put(sNode, tmpList);
			}
			taskDependencyMap.put(mode, tmpMap);

			HashMap<ShadowNode, Integer> libCont = new HashMap<>();
			HashMap<ShadowNode, Integer> libProc = new HashMap<>();
			for (int i = 0; i < specification.gr.get(mode).getTaskGroups().size(); i++) {
				for (int j = 0; j < specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node().size(); j++) {
					ShadowNode curr_shadow_node = specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node()
							.get(j);
					libCont.put(curr_shadow_node, 0);
					libProc.put(curr_shadow_node, 0);
				}
			}
			maximumLibraryContention.put(mode, libCont);
			maximumLibraryProcessing.put(mode, libProc);
		} // for mode;

		// Prints the latencies of a scheduled copy, made once every mode is set up; this gene
		// itself stays unscheduled.
		SPSGene scheduled = getSchedule();
		for (String mode : modeList) {
			System.out.println("Latency is ");
			System.out.println(scheduled.getLatency(mode));
		}
	}

	/**
	 * Fixed-mapping gene for a single mode. Only that mode gets entries in the per-mode maps, and
	 * sadf_numberOfNodes stays 0. Unlike the multi-mode fixed constructor, it neither schedules
	 * nor prints.
	 */
	public SPSGene(SPSSpecification spec, HashMap<String, MappingDeviceType> mappingTaskMap, String mode) {
		FIXED_MAPPING = true;
		this.mappingTaskMap = mappingTaskMap;
		specification = spec;
		hasFitnessValues = false;
		library_numberOfNodes = specification.libraries.size();

		numberOfNodes = specification.numberOfNodes;
		numberOfShadowNodes = specification.numberOfShadowNodes;
		numberOfProcessors = specification.ar.nrOfProcs();

		proc_area = new HashMap<>();
		buff_area = new HashMap<>();
		ii = new HashMap<>();
		throughput = new HashMap<>();
		proc_sched = new HashMap<>();

		used_cpu_list = new HashMap<>();
		num_usable_cpu = new HashMap<>();
		unused_cpu = new HashMap<>();

		taskDependencyMap = new HashMap<>();
		maximumLibraryContention = new HashMap<>();
		maximumLibraryProcessing = new HashMap<>();

		initializeSchedulingInformation(mode);

		List<List<Integer>> mapProc = new ArrayList<>();
		ArrayList<Integer> usedCpuList = new ArrayList<>();
		int numUsableCpu = MainOptimizer.random.nextInt(numberOfProcessors) + 1;

		for (int taskIdx = 0; taskIdx < numberOfShadowNodes.get(mode); taskIdx++) {
			mapProc.add(taskIdx, getFixedMapping(mode, taskIdx));
		}
		mappingProc.put(mode, mapProc);
		lib_mappingProc.put(mode, new ArrayList<>());

		for (Library library : specification.libraries) {
			int ranProcIdx = MainOptimizer.random.nextInt(numberOfProcessors);
			if (usedCpuList.contains(ranProcIdx)) {
				lib_mappingProc.get(mode).add(ranProcIdx);
			} else if (numUsableCpu > usedCpuList.size()) {
				usedCpuList.add(ranProcIdx);
				lib_mappingProc.get(mode).add(ranProcIdx);
			} else {
				ranProcIdx = usedCpuList.get(MainOptimizer.random.nextInt(usedCpuList.size()));
				lib_mappingProc.get(mode).add(ranProcIdx);
			}
		}

		used_cpu_list.put(mode, usedCpuList);
		num_usable_cpu.put(mode, numUsableCpu);
		gen_used_cpu_list(mode, this);

		List<List<Integer>> duplicationFlags = new ArrayList<>();
		for (Library library : specification.libraries) {
			List<Integer> processorFlags = new ArrayList<>();
			if (library.getDuplicatable()) {
				for (int i = 0; i < numberOfProcessors; i++) {
					int rand = MainOptimizer.random.nextInt(2);
					processorFlags.add(rand);
				}
			} else {
				for (int i = 0; i < numberOfProcessors; i++) {
					processorFlags.add(-1);
				}
			}
			duplicationFlags.add(processorFlags);
		}
		lib_duplicatable.put(mode, duplicationFlags);

		ArrayList<Integer> taskPrio = new ArrayList<>();

		for (int taskIdx = 0; taskIdx < numberOfShadowNodes.get(mode); taskIdx++) {
			int prio = MainOptimizer.random.nextInt(numberOfShadowNodes.get(mode));
			if (!taskPrio.contains(prio))
				taskPrio.add(prio);
			else
				taskIdx--;
		}
		taskPriority.put(mode, taskPrio);
		libraryTaskPriorityAssignPolicy = MainOptimizer.random.nextInt(3);

		HashMap<ShadowNode, ArrayList<ShadowNode>> tmpMap = new HashMap<>();

		for (ShadowNode sNode : specification.independent_task_map.get(mode).keySet()) {
			ArrayList<ShadowNode> tmpList = new ArrayList<ShadowNode>();
			tmpList.addAll(specification.independent_task_map.get(mode).get(sNode));
			tmpMap.put(sNode, tmpList);
		}
		taskDependencyMap.put(mode, tmpMap);

		HashMap<ShadowNode, Integer> libCont = new HashMap<>();
		HashMap<ShadowNode, Integer> libProc = new HashMap<>();
		for (int i = 0; i < specification.gr.get(mode).getTaskGroups().size(); i++) {
			for (int j = 0; j < specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node().size(); j++) {
				ShadowNode curr_shadow_node = specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node()
						.get(j);
				libCont.put(curr_shadow_node, 0);
				libProc.put(curr_shadow_node, 0);
			}
		}
		maximumLibraryContention.put(mode, libCont);
		maximumLibraryProcessing.put(mode, libProc);
	}

	/**
	 * The processors, sorted, that mappingTaskMap names for the task of the given shadow node.
	 */
	private ArrayList<Integer> getFixedMapping(String mode, int taskIdx) {
		// The task name comes from the shadow node at position taskIdx of the first task group, so
		// that list's order has to match the unique ids used to index mapProc. Only the first
		// mapping set of the task is read.
		String task = specification.gr.get(mode).getTaskGroups().get(0).get_shadow_node().get(taskIdx).name;
		return mappingTaskMap.get(task).getMappingSet().get(0).getProcessor().stream()
				.map(this::findGlobalIndexByMappingType).sorted().collect(Collectors.toCollection(ArrayList::new));
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> cloneList(List<T> origList) {
		List<T> targList = new ArrayList<>(origList.size());

		for (T origItem : origList) {
			assert (origItem instanceof ArrayList || origItem instanceof Integer || origItem instanceof Double
					|| origItem instanceof Boolean);

			if (origItem instanceof ArrayList) {
				targList.add((T) cloneList((ArrayList<T>) origItem));
			} else {
				return new ArrayList<>(origList);
			}
		}
		return targList;

	}

	/**
	 * Copy used by mutation, crossover, repair and scheduling. The specification and
	 * mappingTaskMap are shared by reference. Per-mode collections are rebuilt, so edits on the
	 * copy do not reach the parent's lists. The task mapping is copied from the parent; with no
	 * mappingTaskMap the processor schedules are filled from it, otherwise they start empty.
	 */
	@SuppressWarnings("unchecked")
	public SPSGene(SPSGene parent) {
		// Fitness values are carried over but marked stale, so the copy computes them again before
		// use.
		if (parent.hasFitnessValues) {
			fitnessValues = (ArrayList) parent.fitnessValues.clone();
			hasFitnessValues = false;
		} else {
			hasFitnessValues = false;
		}

		numberOfNodes = new HashMap<>();
		numberOfShadowNodes = new HashMap<>();

		specification = parent.specification;
		sadf_numberOfNodes = parent.sadf_numberOfNodes;

		numberOfProcessors = parent.numberOfProcessors;
		numberOfNodes.putAll(parent.numberOfNodes);
		numberOfShadowNodes.putAll(parent.numberOfShadowNodes);
		mappingTaskMap = parent.mappingTaskMap;

		proc_area = new HashMap<>();
		buff_area = new HashMap<>();
		ii = new HashMap<>();
		throughput = new HashMap<>();
		proc_sched = new HashMap<>();

		used_cpu_list = new HashMap<>();
		num_usable_cpu = new HashMap<>();

		unused_cpu = new HashMap<>();

		mappingProc.clear();

		List<String> modeList = specification.sadf.getGraphs().stream().map(sadf -> sadf.getModeName())
				.collect(Collectors.toList());
		// Each mode gets fresh empty schedules. For random genes they are refilled from the copied
		// mapping, so the isUsed checks in the mutation methods reflect that mapping.
		for (String mode : modeList) {
			initializeSchedulingInformation(mode);
			mappingProc.put(mode, cloneList(parent.mappingProc.get(mode)));
			if (parent.mappingTaskMap == null) {
				populateSchedulableNodes(mode);
			}
		}

		library_numberOfNodes = parent.library_numberOfNodes;

		lib_mappingProc = new HashMap<>();
		lib_duplicatable = new HashMap<>();
		taskDependencyMap = new HashMap<>();
		maximumLibraryContention = new HashMap<>();
		maximumLibraryProcessing = new HashMap<>();
		taskPriority = new HashMap<>();
		libraryTaskPriorityAssignPolicy = parent.libraryTaskPriorityAssignPolicy;

		for (String mode : modeList) {
			lib_mappingProc.put(mode, cloneList(parent.lib_mappingProc.get(mode)));

            lib_duplicatable.put(mode, cloneList(parent.lib_duplicatable.get(mode)));

			// The dependency lists are rebuilt from the specification rather than copied, which
			// drops any pruning done in the parent. calcLibraryContentions prunes them again.
			HashMap<ShadowNode, ArrayList<ShadowNode>> tmpMap = new HashMap<>();
			for (ShadowNode sNode : specification.independent_task_map.get(mode).keySet()) {
				ArrayList<ShadowNode> tmpList = new ArrayList<ShadowNode>();
				tmpList.addAll(specification.independent_task_map.get(mode).get(sNode));
				tmpMap.put(sNode, tmpList);
			}
			taskDependencyMap.put(mode, tmpMap);

			HashMap<ShadowNode, Integer> tmpLibCont = new HashMap<>();
			// Contention values are copied entry by entry, so the copy's maps can be updated
			// without touching the parent's.
			for (ShadowNode sNode : parent.maximumLibraryContention.get(mode).keySet()) {
				int val = parent.maximumLibraryContention.get(mode).get(sNode);
				tmpLibCont.put(sNode, val);
			}
			maximumLibraryContention.put(mode, tmpLibCont);

			HashMap<ShadowNode, Integer> tmpLibProc = new HashMap<>();
			for (ShadowNode sNode : parent.maximumLibraryProcessing.get(mode).keySet()) {
				int val = parent.maximumLibraryProcessing.get(mode).get(sNode);
				tmpLibProc.put(sNode, val);
			}
			maximumLibraryProcessing.put(mode, tmpLibProc);

			used_cpu_list.put(mode, cloneList(parent.used_cpu_list.get(mode)));

			List<Integer> tmpTaskPrio = cloneList(parent.taskPriority.get(mode));
			taskPriority.put(mode, tmpTaskPrio);
		}

		// The integer metric maps are copied by value. proc_sched itself is not copied, so the
		// copy must be scheduled before its metrics are read. libraryPriority starts empty and is
		// filled by libraryTaskPriorityAssign during calcLibraryContentions.
		proc_area.putAll(parent.proc_area);
		buff_area.putAll(parent.buff_area);
		ii.putAll(parent.ii);
		throughput.putAll(parent.throughput);

		unused_cpu.putAll(parent.unused_cpu);
		num_usable_cpu.putAll(parent.num_usable_cpu);
	}

	/**
	 * Creates empty schedules and one empty processor list per shadow node. Each task group then
	 * draws random processors, which fills both mapProc and the schedules.
	 */
	private void initializeSchedulingInformationWithRandomMapping(String mode) {
		initializeSchedulingInformation(mode);
		List<List<Integer>> mapProc = new ArrayList<>();

		for (int taskIdx = 0; taskIdx < numberOfShadowNodes.get(mode); taskIdx++) {
			mapProc.add(taskIdx, new ArrayList<Integer>());
		}
		for (TaskGroup taskGroup : specification.gr.get(mode).getTaskGroups()) {
			randomlyPopulateSchedulableNodes(taskGroup, proc_sched.get(mode), mapProc);
		}
		mappingProc.put(mode, mapProc);
	}

	/**
	 * Places every node of the mode on each processor that one of its shadow nodes is mapped to.
	 */
	private void populateSchedulableNodes(String mode) {
		for (TaskGroup taskGroup : specification.gr.get(mode).getTaskGroups()) {
			for (Node node : taskGroup.get_src_nodes()) {
				// One SchedulableNode is made per node and added to every processor of each of its
				// shadow nodes, so a node placed on two processors shares a single object.
				SchedulableNode schedulableNode = new SchedulableNode(node.getActor());
				node.get_s_node().forEach(sNode -> mappingProc.get(mode).get(sNode.get_uniqueid())
						.forEach(index -> proc_sched.get(mode)[index].addSchedulable(schedulableNode)));
			}
		}
	}

	/**
	 * Replaces the mode's schedules with one empty ProcessorSchedule per global processor index,
	 * each tagged with the name of that processor's pool. getMaxProcCost later looks the pool up
	 * by this name.
	 */
	private void initializeSchedulingInformation(String mode) {
		ProcessorSchedule[] sched = new ProcessorSchedule[specification.ar.nrOfProcs()];

		for (int i = 0; i < specification.ar.nrOfProcs(); ++i) {
			sched[i] = new ProcessorSchedule(specification.ar.getPoolByProcessorId(i).getName(), null);
		}
		proc_sched.put(mode, sched);
	}

	/**
	 * Derives each shadow node's pool index, local processor indices, mapped count and execution
	 * time from mappingProc. Pools are walked in order, so the stored pool index is that of the
	 * last pool holding a mapped processor. Example: with pools of size 2 at offsets 0 and 2,
	 * mapping [1, 3] gives local indices [1, 1], pool index 1 and a count of 2. The results are
	 * written into the ShadowNode objects of the shared specification, so they reflect the last
	 * gene that ran this.
	 */
	public void reorganizeMappingInfo(String mode) {
		for (int i = 0; i < specification.gr.get(mode).getTaskGroups().size(); i++) {
			for (int j = 0; j < specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node().size(); j++) {
				ShadowNode curr_node = specification.gr.get(mode).getTaskGroups().get(i).get_shadow_node().get(j);
				int num_of_mapped = 0;
				int mapped_pool_idx = 0;

				curr_node.set_pool_index(-1);
				curr_node.get_proc_index().clear();

				for (int k = 0; k < specification.ar.nrOfPools(); k++) {
					Pool pool = specification.ar.getPool(k);
					int offset = specification.ar.getPoolOffset(pool);
					for (int l = 0; l < pool.getPoolSize(); l++) {
						for (int m = 0; m < mappingProc.get(mode).get(curr_node.get_uniqueid()).size(); m++) {
							if (mappingProc.get(mode).get(curr_node.get_uniqueid()).get(m) == (offset + l)) {
								num_of_mapped++;
								mapped_pool_idx = k;
								curr_node.set_pool_index(k);
								curr_node.set_proc_index(l);
							}
						}
					}
				}
				curr_node.set_num_of_mapped(num_of_mapped);
				// An internally data-parallel node has its pool's execution time split across its
				// processors; for example, 900 on three processors gives 300. Other nodes keep the
				// full table value.
				if (curr_node.get_node().is_internal_data_parallel()) {
					curr_node
							.set_exec_time(curr_node.get_node().get_exec_time_table()[mapped_pool_idx].divide(BigInteger.valueOf(num_of_mapped)));
				} else {
					curr_node.set_exec_time(curr_node.get_node().get_exec_time_table()[mapped_pool_idx].divide(BigInteger.valueOf(1)));
				}
			}
		}

	}

	/**
	 * Returns a scheduled copy and leaves this gene's mapping unchanged; getFitnessValues performs
	 * the same steps on this gene itself. When libraries exist, calcLibraryContentions schedules
	 * the copy once more after computing its tables.
	 */
	@Override
	public SPSGene getSchedule() {
		// Create a copy
		SPSGene newGene = new SPSGene(this);

		// Make the schedule from mapping
		newGene.makeSchedule();

		// Local search
		if (FIXED_MAPPING == false)
			newGene.localOptimize();
		
		if (this.specification.libraries.size() > 0){
			newGene.calcLibraryContentions(false);
		}
		
		return newGene;
	}

	private void makeSchedule() {
    specification.gr.keySet().forEach(this::makeSchedule);
  }

  private void makeSchedule(String mode) {
    Scheduler scheduler = makeScheduler(mode);
    makeSchedule(scheduler, mode);
  }

  /**
   * Random genes let the scheduler work from the schedulable nodes already placed in proc_sched.
   * Fixed-mapping genes give it every actor of every task group together with mappingTaskMap, and
   * placement is left to the scheduler.
   */
  public Scheduler makeScheduler(String mode) {
    if (mappingTaskMap == null) {
      return new Scheduler(proc_sched.get(mode));
    }
    List<Actor> actors =
        specification
            .gr
            .get(mode)
            .getTaskGroups()
            .stream()
            .map(TaskGroup::get_node)
            .flatMap(Collection::stream)
            .map(Node::getActor)
            .collect(Collectors.toList());
    return new Scheduler(mappingTaskMap, actors, specification.ar);
  }

  /**
   * Only processors present in the returned map replace their entries in proc_sched. The
   * scheduler's latency goes to ii and its throughput to throughput, and the buffer area is set to
   * 0.
   */
  private void makeSchedule(Scheduler scheduler, String mode) {
		scheduler.setArch(specification.ar);
		Map<Integer, ProcessorSchedule> schedule = scheduler.getSchedule();
		schedule.forEach((procIndex, procSched) -> proc_sched.get(mode)[procIndex] = procSched);
		throughput.put(mode, scheduler.getThroughput());
		ii.put(mode, scheduler.getLatency());
		buff_area.put(mode, 0);
	}

	/**
	 * Draws the processors for each source node of the group. A data-parallel node gets between 1
	 * and min(actorDP, pool size) distinct processors of one random data-parallel pool; any other
	 * node gets one processor of the whole platform. Example: with actorDP 4 and a pool of size 2
	 * at offset 4, a draw of 3 is capped to 2, giving processors 4 and 5. The local indices come
	 * from ThreadLocalRandom, not from MainOptimizer.random.
	 */
	private void randomlyPopulateSchedulableNodes(TaskGroup group, ProcessorSchedule[] processorSchedule,
			List<List<Integer>> mapProc) {
		Map<Actor, SchedulableNode> schedulableNodes = new HashMap<>();
		for (Node node : group.get_src_nodes()) {
			SchedulableNode schedulableNode = new SchedulableNode(node.getActor());
			List<Integer> mappedProcessors = new ArrayList<>();
			schedulableNodes.put(node.getActor(), schedulableNode);

			if (node.is_internal_data_parallel()) {
				Pool randomPool = getRandomPool(true);
				int maxParallel = node.getActor().getActorDP();
				int parallelCount = Math.min(MainOptimizer.random.nextInt(maxParallel) + 1, randomPool.getPoolSize());
				parallelCount = Math.max(parallelCount, 1);
				int poolOffset = specification.ar.getPoolOffset(randomPool);
				ThreadLocalRandom.current().ints(0, randomPool.getPoolSize()).distinct().limit(parallelCount)
						.forEach(index -> mappedProcessors.add(poolOffset + index));
			} else {
				int ranProcIdx = MainOptimizer.random.nextInt(numberOfProcessors);
				mappedProcessors.add(ranProcIdx);
			}
			// Every shadow node of this node receives its own copy of mappedProcessors, so that
			// relabelling one shadow node's entry (as localOptimize does) leaves the others alone.
			mappedProcessors.forEach(index -> {
				processorSchedule[index].addSchedulable(schedulableNode);
				node.get_s_node().stream().mapToInt(ShadowNode::get_uniqueid)
						.forEach(id -> mapProc.set(id, new ArrayList<>(mappedProcessors)));
			});
		}
	}

	/**
	 * Throughput is taken as the largest per-processor throughput and latency as the latest end
	 * time; both are 0 when there are no processors.
	 */
	private void calculatePerformanceVariables(String mode) {
		throughput.put(mode,
				Arrays.stream(proc_sched.get(mode)).mapToInt(ProcessorSchedule::getThroughput).max().orElse(0));
		ii.put(mode, Arrays.stream(proc_sched.get(mode)).mapToInt(proc -> proc.getEndTime()).max().orElse(0));
		buff_area.put(mode, 0);
	}

	/**
	 * p-norm of the list, (Σ i^p)^(1/p). For example, [3, 4] with p = 2 gives 5. An empty list
	 * gives 0 for positive p.
	 */
	public double getLPNorm(ArrayList<Integer> list, int p) {
		double sum = 0.0;

		for (Integer i : list) {
			sum += Math.pow(i, p);
		}
		return Math.pow(sum, 1 / (double) p);
	}

	/**
	 * One-point crossover per mode on two copies; the parents stay unchanged. The cut is drawn on
	 * this gene's mapping among shadow nodes that have a non-empty processor list, and shadow
	 * nodes with a smaller unique id exchange their lists. Example: cut 3 swaps tasks 0, 1 and 2,
	 * while the cut task keeps its own list.
	 */
	@Override
	public Gene[] crossOverGene(Gene geneToCross) {
		SPSGene[] newGenes = new SPSGene[2];
		newGenes[0] = new SPSGene(this);
		newGenes[1] = new SPSGene((SPSGene) geneToCross);

		int cutTaskIdx;
		int cutMappingProcIdx;

		Set<String> keySet = specification.gr.keySet();
		for (String mode : keySet) {

			cutTaskIdx = MainOptimizer.random.nextInt(numberOfShadowNodes.get(mode));
			while (mappingProc.get(mode).get(cutTaskIdx).size() == 0)
				cutTaskIdx = MainOptimizer.random.nextInt(numberOfShadowNodes.get(mode));

			cutMappingProcIdx = MainOptimizer.random.nextInt(mappingProc.get(mode).get(cutTaskIdx).size());

			for (int taskIdx = 0; taskIdx <= cutTaskIdx; taskIdx++) {
				if (taskIdx == cutTaskIdx) {
					for (int procIdx = 0; procIdx <= cutMappingProcIdx; procIdx++) {
					}
				} else {
					List<Integer> tmpProcList_0 = cloneList(newGenes[0].mappingProc.get(mode).get(taskIdx));
					List<Integer> tmpProcList_1 = cloneList(newGenes[1].mappingProc.get(mode).get(taskIdx));
					newGenes[0].mappingProc.get(mode).set(taskIdx, tmpProcList_1);
					newGenes[1].mappingProc.get(mode).set(taskIdx, tmpProcList_0);
				}
			}

			// Used-processor lists are rebuilt from the swapped task mapping. This runs before the
			// library placements below are exchanged.
			gen_used_cpu_list(mode, newGenes[0]);
			gen_used_cpu_list(mode, newGenes[1]);
			if (this.library_numberOfNodes > 0) {

				// Exchanging a priority prefix between two permutations can repeat values: [0,1,2]
				// and [2,0,1] cut at 1 become [2,1,2] and [0,0,1]. repair reassigns such
				// duplicates.
				int cutPrioIdx = MainOptimizer.random.nextInt(numberOfShadowNodes.get(mode));
				for (int taskIdx = 0; taskIdx <= cutPrioIdx; taskIdx++) {
					if (taskIdx != cutPrioIdx) {
						int tmpPrio = newGenes[0].taskPriority.get(mode).get(taskIdx);
						newGenes[0].taskPriority.get(mode).set(taskIdx,
								newGenes[1].taskPriority.get(mode).get(taskIdx));
						newGenes[1].taskPriority.get(mode).set(taskIdx, tmpPrio);
					}
				}

				// Duplication flags are crossed for one random library only, on the processors
				// below the cut.
				int randlibIdx = MainOptimizer.random.nextInt(this.library_numberOfNodes);
				int cutProcIdx = MainOptimizer.random.nextInt(this.numberOfProcessors);

				for (int procIdx = 0; procIdx <= cutProcIdx; procIdx++) {
					if (procIdx != cutProcIdx) {
						int tmpDupl = newGenes[0].lib_duplicatable.get(mode).get(randlibIdx).get(procIdx);
						newGenes[0].lib_duplicatable.get(mode).get(randlibIdx).set(procIdx,
								newGenes[1].lib_duplicatable.get(mode).get(randlibIdx).get(procIdx));
						newGenes[1].lib_duplicatable.get(mode).get(randlibIdx).set(procIdx, tmpDupl);
					}
				}

				// Library placements below a separate cut are exchanged.
				int cutLibIdx = MainOptimizer.random.nextInt(this.library_numberOfNodes);

				for (int libIdx = 0; libIdx <= cutLibIdx; libIdx++) {
					if (libIdx != cutLibIdx) {
						int tmpProc = newGenes[0].lib_mappingProc.get(mode).get(libIdx);
						newGenes[0].lib_mappingProc.get(mode).set(libIdx, newGenes[1].lib_mappingProc.get(mode).get(libIdx));
						newGenes[1].lib_mappingProc.get(mode).set(libIdx, tmpProc);
					}
				}

			}
		} // for mode;

		newGenes[0].hasFitnessValues = false;
		newGenes[1].hasFitnessValues = false;

		return newGenes;
	}

	/**
	 * Works on gene x rather than on this. It recomputes the distinct processors used by x's task
	 * mapping and then by its library mapping, in first-seen order, and sets the budget to their
	 * count. Example: tasks [[0],[2,3]] and libraries [3,1] give [0,2,3,1] and a budget of 4.
	 */
	public void gen_used_cpu_list(String mode, SPSGene x) {
		ArrayList<Integer> ucl = new ArrayList<>();

		// search used cpu
		for (int taskIdx = 0; taskIdx < x.numberOfShadowNodes.get(mode); taskIdx++) {
			List<Integer> mappinglist = x.mappingProc.get(mode).get(taskIdx);

			for (int procIdx = 0; procIdx < x.mappingProc.get(mode).get(taskIdx).size(); procIdx++) {
				int curProc = mappinglist.get(procIdx);
				if (!ucl.contains(curProc)) {
					ucl.add(curProc);
				}
			}
		}

		for (int libIdx = 0; libIdx < x.library_numberOfNodes; libIdx++) {

			int curProc = x.lib_mappingProc.get(mode).get(libIdx);

			if (!ucl.contains(curProc)) {
				ucl.add(curProc);
			}

		}

		x.num_usable_cpu.put(mode, ucl.size());
		x.used_cpu_list.put(mode, ucl);

	}

	/**
	 * Returns the cached result when it is valid. Otherwise it schedules this gene in place,
	 * relabels processors unless the mapping is fixed, and computes library contentions when
	 * libraries exist. It then asks SPSAn for the fitness vector under specification.analysis.
	 */
	@Override
	public ArrayList getFitnessValues() {
		if (hasFitnessValues) {
			return fitnessValues;
		}

		// Make the schedule from mapping
		makeSchedule();

		// Local search
		if (FIXED_MAPPING == false)
			localOptimize();

		if (this.specification.libraries.size() > 0) {
			calcLibraryContentions(false);
		}

		// Evaluate the fitness
		SPSAn an = new SPSAn();
		fitnessValues = an.analyze(this, specification.analysis);

		hasFitnessValues = true;

		return fitnessValues;
	}

	@Override
	public String getFullDescription() {
		String tmp_strg = "";

		// This first getFitnessString call only forces evaluation, which schedules the gene, so
		// the schedule printed below is current.
		getFitnessString();
		tmp_strg += "==========mapping==========";
		tmp_strg += "\r\n";
		// Each mode's mapping, one line per shadow node in unique-id order.
		for (String mode : mappingProc.keySet()) {
			tmp_strg += "mode: " + mode + "\r\n";
			for (int taskIdx = 0; taskIdx < mappingProc.get(mode).size(); taskIdx++) {
				// Shadow node names are read from the first task group, indexed the same way as
				// mappingProc.
				tmp_strg += "[" + specification.gr.get(mode).getTaskGroups().get(0).get_shadow_node().get(taskIdx).name + "]";
				tmp_strg += "->";
				for (int mpIdx = 0; mpIdx < mappingProc.get(mode).get(taskIdx).size(); mpIdx++) {
					tmp_strg += "[" + mappingProc.get(mode).get(taskIdx).get(mpIdx) + "]";
				}
				tmp_strg += "\r\n";
			}
		}

		// print_schedule also prints the throughput-requirement diagnostics to standard output.
		tmp_strg += print_schedule(proc_sched);

		tmp_strg += "throughput : " + throughput + "\r\n";
		tmp_strg += "proc_area : " + proc_area + "\r\n";

		tmp_strg += "Finness Vector : ";
		tmp_strg += getFitnessString();
		tmp_strg += "\r\n";

		return tmp_strg;
	}

	/**
	 * Same mapping listing as getFullDescription, but with unique ids instead of names, and the
	 * modes joined without headers.
	 */
	@Override
	public String getShortDescription() {
		String tmp_strg = "";
		getFitnessString();

		for (String mode : mappingProc.keySet()) {
			for (int taskIdx = 0; taskIdx < mappingProc.get(mode).size(); taskIdx++) {
				tmp_strg += "[" + taskIdx + "]";
				tmp_strg += "->";
				for (int mpIdx = 0; mpIdx < mappingProc.get(mode).get(taskIdx).size(); mpIdx++) {
					tmp_strg += "[" + mappingProc.get(mode).get(taskIdx).get(mpIdx) + "]";
				}
				tmp_strg += "\r\n";
			}
		}

		return tmp_strg;
	}

	/**
	 * Formats each mode's per-processor schedule as name, start~end and contention time, followed
	 * by the processor of each library.
	 */
	public String print_schedule(Map<String, ProcessorSchedule[]> schedList) {
		String tmp_string = "";
		tmp_string += "\r\n";
		tmp_string += "==========" + "schedule" + "==========";
		tmp_string += "\r\n";
		Set<String> keySet = schedList.keySet();
		for (String mode : keySet) {
			ProcessorSchedule[] proc = schedList.get(mode);
			tmp_string += "mode: " + mode + "\n";
			for (int i = 0; i < specification.ar.nrOfProcs(); i++) {
				tmp_string += "proc " + i + ":";
				for (int j = 0; j < proc[i].getSchedule().size(); j++) {
					ScheduledNode temp_sched = proc[i].getSchedule().get(j);
					tmp_string += "[";
					tmp_string += temp_sched.getName();
					tmp_string += " " + temp_sched.get_start_time() + "~" + temp_sched.get_end_time() + ", "
							+ temp_sched.get_cont_time();
					tmp_string += "] -> ";
				}
				tmp_string += "\r\n";
			}
			if (specification.libraries.size() > 0) {
				for (int lib_idx = 0; lib_idx < this.lib_mappingProc.get(mode).size(); lib_idx++) {
					String lib_name = specification.libraries.get(lib_idx).getLibraryName();
					tmp_string += lib_name + ": proc " + lib_mappingProc.get(mode).get(lib_idx) + "\n";
				}
			}
		}

		// Called only for its printed trace; the returned penalty is discarded.
		if (specification.sadf.getIsStaticTransition()) {
			getThroughputRequirementForStaticTransition(true);
		} else {
			getThroughputRequirementForWorstcaseTransition(true);
		}

		return tmp_string;
	}

	@Override
	public String getFitnessString() {
		String tmp_strg = "";

		if (!hasFitnessValues) {
			getFitnessValues();
		}

		Iterator iter = fitnessValues.iterator();
		while (iter.hasNext()) {
			Double val = (Double) iter.next();
			// Double.toString followed by BigDecimal.toPlainString avoids exponent notation, so
			// 1.0E8 prints as 100000000.
			String refinedNumber = (new BigDecimal(Double.toString(val.doubleValue())).toPlainString());
			tmp_strg += refinedNumber + " ";
		}

		return tmp_strg;
	}

	@Override
	public Object clone() {
		return new SPSGene(this);
	}

	/**
	 * Adds a processor to a shadow node's list and keeps the list sorted; returns false for a
	 * duplicate. Unlike addMapping, it does not refresh the derived shadow-node data.
	 */
	public boolean initialMapping(String mode, int taskIdx, int processorIdx) {
		if (mappingProc.get(mode).get(taskIdx).contains(processorIdx))
			return false;

		mappingProc.get(mode).get(taskIdx).add(processorIdx);
		Collections.sort(mappingProc.get(mode).get(taskIdx));

		hasFitnessValues = false;
		return true;
	}

	/**
	 * Replaces one randomly chosen entry with processorIdx, sorts the list again and refreshes the
	 * derived data. It returns false, leaving the list unchanged, if processorIdx is already
	 * present. Example: [2,5,7] with victim index 1 and processor 3 gives [2,3,7]. The victim
	 * index is drawn before the duplicate check, so the random stream advances either way.
	 * nextInt(0) throws IllegalArgumentException, so the list must not be empty.
	 */
	public boolean changeMapping(String mode, int taskIdx, int processorIdx) {
		int victimprocidx = MainOptimizer.random.nextInt(mappingProc.get(mode).get(taskIdx).size());

		// Check duplication
		if (mappingProc.get(mode).get(taskIdx).contains(processorIdx)) {
			return false;
		}

		// Change a mapping
		mappingProc.get(mode).get(taskIdx).set(victimprocidx, processorIdx);
		Collections.sort(mappingProc.get(mode).get(taskIdx));

		hasFitnessValues = false;

		reorganizeMappingInfo(mode);
		return true;
	}

	/**
	 * Does nothing for a processor already listed; otherwise it inserts, sorts and refreshes the
	 * derived data.
	 */
	private void addMapping(String mode, int taskIdx, int processorIdx) {
		// Check duplication
		if (mappingProc.get(mode).get(taskIdx).contains(processorIdx))
			return;

		// Add a mapping
		mappingProc.get(mode).get(taskIdx).add(processorIdx);
		Collections.sort(mappingProc.get(mode).get(taskIdx));

		hasFitnessValues = false;

		reorganizeMappingInfo(mode);
	}

	/**
	 * Removes the first entry equal to processorIdx and refreshes; nothing happens if it is
	 * absent. The comparison unboxes the Integer, so the values are compared numerically.
	 */
	public void deleteMapping(String mode, int taskIdx, int processorIdx) {
		for (int i = 0; i < mappingProc.get(mode).get(taskIdx).size(); i++) {
			if (mappingProc.get(mode).get(taskIdx).get(i) == processorIdx) {
				mappingProc.get(mode).get(taskIdx).remove(i);
				hasFitnessValues = false;
				reorganizeMappingInfo(mode);
				return;
			}
		}
	}

	/**
	 * Mutates a data-parallel shadow node within the pool of its first processor. Half the time,
	 * while the list is below the actor's DP limit, it adds a processor. Otherwise it deletes a
	 * random processor when there are several, or moves the single one. A processor whose schedule
	 * does not report isUsed is taken only while num_usable_cpu exceeds the processors in use;
	 * otherwise a processor from used_cpu_list is used instead.
	 */
	public void mutateIntDpNode(String mode, SPSGene newGene, ShadowNode curr_node) {

		int randTaskIdx = curr_node.get_uniqueid();
		Pool oldPool = specification.ar.getPoolByProcessorId(newGene.mappingProc.get(mode).get(randTaskIdx).get(0));
		int ranProcIdx = newGene.getRandomProcInPool(oldPool);

		if (!newGene.proc_sched.get(mode)[ranProcIdx].isUsed()) { // New processor
			if (newGene.num_usable_cpu.get(mode) > newGene.getNrOfUsedProcessors(mode)) {
				newGene.used_cpu_list.get(mode).add(ranProcIdx);
			} else
				{
				// Budget reached: the node is redirected to a processor already in use, drawn from
				// the copy's own list.
				ranProcIdx = newGene.used_cpu_list.get(mode).get(MainOptimizer.random.nextInt(newGene.used_cpu_list.get(mode).size()));
				}
		}

		// Checks that the shadow node belongs to this mode's base graph before its actor data is
		// read; a mismatch throws IllegalArgumentException.
		checkBasegraphAndNodeMatches(newGene.specification.basegraph.get(mode), curr_node.get_node());
		int maxParallel = curr_node.get_node().getActor().getActorDP();
		// if adding a mapping...
		if (MainOptimizer.random.nextDouble() < 0.5
				&& newGene.mappingProc.get(mode).get(randTaskIdx).size() + 1 <= maxParallel) {
			newGene.addMapping(mode, randTaskIdx, ranProcIdx);
		} else {
			// if deleting a mapping...
			if (newGene.mappingProc.get(mode).get(randTaskIdx).size() > 1) {
				int randVictimProcessor = newGene.mappingProc.get(mode).get(randTaskIdx)
						.get(MainOptimizer.random.nextInt(newGene.mappingProc.get(mode).get(randTaskIdx).size()));
				newGene.deleteMapping(mode, randTaskIdx, randVictimProcessor);
			}
			// if changing a mapping...
			else if (newGene.mappingProc.get(mode).get(randTaskIdx).size() == 1) {
				ranProcIdx = newGene.getRandomProcInPool(oldPool);
				if (!newGene.proc_sched.get(mode)[ranProcIdx].isUsed()) { // New processor
					if (newGene.num_usable_cpu.get(mode) > newGene.getNrOfUsedProcessors(mode)) {
						newGene.used_cpu_list.get(mode).add(ranProcIdx);
					} else
					  ranProcIdx = newGene.used_cpu_list.get(mode)
					            .get(MainOptimizer.random.nextInt(newGene.used_cpu_list.get(mode).size()));
				}

				newGene.changeMapping(mode, randTaskIdx, ranProcIdx);
				// Only the move branch brings the used-processor list back in line with the
				// mapping; additions and deletions leave that to later calls.
				gen_used_cpu_list(mode, newGene);
			}
		}
	}

	/**
	 * Moves a shadow node to one random processor by replacing one entry of its list. A target
	 * whose schedule does not report isUsed is admitted in either case: within the budget it is
	 * added to the used list, and beyond it the budget grows by one. gen_used_cpu_list at the end
	 * recomputes both values from the mapping.
	 */
	public void mutateNormalNode(String mode, SPSGene newGene, ShadowNode curr_node) {
		int ranProcIdx = MainOptimizer.random.nextInt(newGene.numberOfProcessors);

		if (!newGene.proc_sched.get(mode)[ranProcIdx].isUsed()) { // New processor
			if (newGene.num_usable_cpu.get(mode) > newGene.used_cpu_list.get(mode).size()) {
				newGene.used_cpu_list.get(mode).add(ranProcIdx);
			} else {
				newGene.used_cpu_list.get(mode).add(ranProcIdx);
				newGene.num_usable_cpu.put(mode, (newGene.num_usable_cpu.get(mode) + 1));
			}
		}
		Node node = curr_node.get_node();

		checkBasegraphAndNodeMatches(newGene.specification.gr.get(mode).get_base_graph(), node);
		// For an actor whose getActorIS is true, every shadow node of the node moves to the same
		// processor, which keeps them together as repair also enforces. Otherwise only the chosen
		// shadow node moves.
		if (node.getActor().getActorIS() == true) {
			for (ShadowNode sNode : node.get_s_node()) {
				int ranTaskIdx = sNode.get_uniqueid();
				newGene.changeMapping(mode, ranTaskIdx, ranProcIdx);
			}
		} else {
			int ranTaskIdx = curr_node.get_uniqueid();
			newGene.changeMapping(mode, ranTaskIdx, ranProcIdx);
		}
		gen_used_cpu_list(mode, newGene);
	}

	/**
	 * Mutates a copy. For each mode it applies between 0 and shadownode_num - 1 random node
	 * mutations, and data-parallel nodes take the add/delete path half the time. When libraries
	 * exist, half the time it also moves one library, flips one duplication flag per duplicatable
	 * library and swaps two task priorities.
	 */
	@Override
	public Gene mutateGene() {
		SPSGene newGene = new SPSGene(this);
		double prob_adddelete = 0.5;

		Set<String> keySet = specification.gr.keySet();
		for (String mode : keySet) {

			int randCount = MainOptimizer.random
					.nextInt(specification.gr.get(mode).get_shadownode_num());

			for (int i = 0; i < randCount; i++) {
				int randTaskGroupIdx = MainOptimizer.random.nextInt(specification.gr.get(mode).getTaskGroups().size());
				int randNodeIdx = MainOptimizer.random
						.nextInt(specification.gr.get(mode).getTaskGroups().get(randTaskGroupIdx).get_shadow_node().size());
				ShadowNode curr_node = specification.gr.get(mode).getTaskGroups().get(randTaskGroupIdx).get_shadow_node()
						.get(randNodeIdx);

				if (curr_node.get_node().is_internal_data_parallel() && MainOptimizer.random.nextDouble() < prob_adddelete) {
					mutateIntDpNode(mode, newGene, curr_node);
				} else {
					mutateNormalNode(mode, newGene, curr_node);
				}
			}

			if (newGene.library_numberOfNodes > 0 && MainOptimizer.random.nextDouble() < 0.5) {
				int randNodeIdx = MainOptimizer.random.nextInt(this.library_numberOfNodes);

				int randProcIdx = MainOptimizer.random.nextInt(this.numberOfProcessors);
				// All three branches place the library on randProcIdx; only the middle one records
				// a newly used processor.
				if (newGene.proc_sched.get(mode)[randProcIdx].isUsed()) {
					newGene.lib_mappingProc.get(mode).set(randNodeIdx, randProcIdx);
				} else if (newGene.num_usable_cpu.get(mode) > newGene.getNrOfUsedProcessors(mode)) {
					newGene.used_cpu_list.get(mode).add(randProcIdx);
					newGene.lib_mappingProc.get(mode).set(randNodeIdx, randProcIdx);
				} else {
					newGene.lib_mappingProc.get(mode).set(randNodeIdx, randProcIdx);
				}

				for (int i = 0; i < specification.libraries.size(); i++) {
					if (newGene.specification.libraries.get(i).getDuplicatable()) {
						randProcIdx = MainOptimizer.random.nextInt(this.numberOfProcessors);
						int dupl = MainOptimizer.random.nextInt(2);
						newGene.lib_duplicatable.get(mode).get(i).set(randProcIdx, dupl);
					}
				}

				// Priority swap that keeps a permutation: the chosen task takes randPrio, and the
				// task that held randPrio takes the old value. Example: [2,0,1] with task 0 and
				// randPrio 1 finds task 2 and gives [1,0,2]. If randPrio equals the old value,
				// both writes go to the same task.
				randNodeIdx = MainOptimizer.random.nextInt(newGene.numberOfShadowNodes.get(mode));
				int prevPrio = newGene.taskPriority.get(mode).get(randNodeIdx);
				int randPrio = MainOptimizer.random.nextInt(newGene.numberOfShadowNodes.get(mode));
				int prevNodeIdx = 0;
				for (int idx = 0; idx < newGene.numberOfShadowNodes.get(mode); idx++) {
					if (newGene.taskPriority.get(mode).get(idx) == randPrio) {
						prevNodeIdx = idx;
						break;
					}
				}
				newGene.taskPriority.get(mode).set(randNodeIdx, randPrio);
				newGene.taskPriority.get(mode).set(prevNodeIdx, prevPrio);
			}
		}

		newGene.hasFitnessValues = false;
		return newGene;
	}

	/**
	 * Returns a repaired copy. Actors flagged by getActorIS get all their shadow nodes on one
	 * processor, and duplicate task priorities are replaced by missing ones. Fixed-mapping genes
	 * also get one processor list per actor, shared by all modes. Random genes then have their
	 * schedules rebuilt from the result.
	 */
	@Override
	public Gene repair() {
		SPSGene newGene = new SPSGene(this);

		Set<String> keySet = specification.gr.keySet();
		for (String mode : keySet) {
			for (Node node : specification.gr.get(mode).getTaskGroups().get(0).get_node()) {
				checkBasegraphAndNodeMatches(newGene.specification.gr.get(mode).get_base_graph(), node);
				if (node.getActor().getActorIS() == true) {
					// The first processor of the first shadow node becomes the only processor of
					// every shadow node of that node.
					int pId = newGene.mappingProc.get(mode).get(node.get_s_node().get(0).get_uniqueid()).get(0);
					for (ShadowNode sNode : node.get_s_node()) {
						newGene.mappingProc.get(mode).get(sNode.get_uniqueid()).clear();
						newGene.mappingProc.get(mode).get(sNode.get_uniqueid()).add(pId);
					}
				}
			}

			if (library_numberOfNodes > 0) {

				// Collects, in ascending order, the priorities 0..n-1 that no task holds.
				Queue<Integer> emptyPrioList = new LinkedList<>();

				for (int prio = 0; prio < newGene.taskPriority.get(mode).size(); prio++) {
					boolean flag = false;
					for (int target_task_id = 0; target_task_id < newGene.taskPriority.get(mode).size(); target_task_id++) {
						if (newGene.taskPriority.get(mode).get(target_task_id) == prio) {
							flag = true;
							break;
						}
					}
					if (flag == false)
						emptyPrioList.add(prio);
				}

				// Each task whose value appears again later takes the next missing priority, so
				// every duplicate except the last occurrence changes. Example: [0,0,1] lacks 2;
				// task 0 matches task 1 and becomes 2, giving [2,0,1]. When all values lie in
				// 0..n-1, the number of such tasks equals the number of missing values, so the
				// queue does not run out.
				if (emptyPrioList.size() > 0) {
					for (int target_task_id = 0; target_task_id < newGene.taskPriority.get(mode).size(); target_task_id++) {
						int target_task_prio = newGene.taskPriority.get(mode).get(target_task_id);
						for (int comp_task_id = target_task_id + 1; comp_task_id < newGene.taskPriority.get(mode)
								.size(); comp_task_id++) {
							int comp_task_prio = newGene.taskPriority.get(mode).get(comp_task_id);
							if (target_task_prio == comp_task_prio) {
								newGene.taskPriority.get(mode).set(target_task_id, emptyPrioList.remove());
								break;
							}
						}
					}
				}
			}
		}

		// For each actor name, the shared mapping is the longest processor list the actor has in
		// any mode, gathered over all its shadow nodes in that mode. Then, in every mode, the k-th
		// shadow node of a node gets the k-th processor of that list. Example: if actor X maps to
		// [1,2] in mode A and [3] in mode B, the shared list is [1,2], so X's single shadow node
		// in B moves to processor 1.
		if (FIXED_MAPPING == true) {
			HashMap<String, ArrayList<Integer>> mappingInfo = new HashMap<>();
			for (String node : specification.sadf.getNodeList()) {
				ArrayList<Integer> node_mapping = new ArrayList<>();

				for (String mode : keySet) {
					ArrayList<Integer> mode_node_mapping = new ArrayList<>();
					if (specification.gr.get(mode).get_base_graph().isActorExists(node)) {
						for (ShadowNode s_node : specification.gr.get(mode).getTaskGroups().get(0).get_shadow_node()) {
							if (s_node.get_node().getName().equals(node)) {
								mode_node_mapping.addAll(newGene.mappingProc.get(mode).get(s_node.get_uniqueid()));
							}
						}
						if (node_mapping.size() < mode_node_mapping.size()) {
							node_mapping.clear();
							node_mapping.addAll(mode_node_mapping);
						}
					}
				}
				mappingInfo.put(node, node_mapping);
			}

			for (String mode : keySet) {
				for (Node node : specification.gr.get(mode).getTaskGroups().get(0).get_node()) {
					ArrayList<Integer> mapping = mappingInfo.get(node.getName());
					int index = 0;
					for (ShadowNode s_node : node.get_s_node()) {
						newGene.mappingProc.get(mode).get(s_node.get_uniqueid()).clear();
						newGene.mappingProc.get(mode).get(s_node.get_uniqueid()).add(mapping.get(index));
						index++;
					}
				}
			}
		}
		// The schedules follow the repaired mapping.
		if (mappingTaskMap == null) {
			for (String mode : keySet) {
				newGene.initializeSchedulingInformation(mode);
				newGene.populateSchedulableNodes(mode);
			}
		}
		return newGene;
	}

	/**
	 * Global index of a uniformly chosen processor in the pool.
	 */
	public int getRandomProcInPool(Pool pool) {
		return specification.ar.getPoolOffset(pool) + MainOptimizer.random.nextInt(pool.getPoolSize());
	}
	
	/**
	 * Draws a pool uniformly; with dp_enable set, it keeps drawing until the pool reports isDP.
	 */
	public Pool getRandomPool(boolean dp_enable) {
		int poolsize = specification.ar.nrOfPools();
		int randPoolIdx = MainOptimizer.random.nextInt(poolsize);

		Pool randomPool = specification.ar.getPool(randPoolIdx);
		if (dp_enable == true) {
			while (!randomPool.isDP()) {
				randPoolIdx = MainOptimizer.random.nextInt(poolsize);
				randomPool = specification.ar.getPool(randPoolIdx);
			}
		}
		
		return randomPool;
	}

	/**
	 * Mode latency plus the largest library processing delay recorded for any of the mode's shadow
	 * nodes, counting nothing if none exceeds 0. Example: latency 200 with maxima 0, 15 and 40
	 * gives 240.
	 */
	public int getEndTime(String mode) {
		int maxProc = 0;
		for (ShadowNode s_node : this.maximumLibraryProcessing.get(mode).keySet()) {
			int val = maximumLibraryProcessing.get(mode).get(s_node);
			if (maxProc < val) {
				maxProc = val;
			}
		}
		return ii.get(mode) + maxProc;
	}

	public int getThroughput(String mode) {
		return throughput.get(mode);
	}

	public int getBuffer(String mode) {
		return buff_area.get(mode);
	}

	public int getLatency(String mode) {
		return ii.get(mode);
	}

	/**
	 * Cost of moving from mode transition[0] to transition[1]. For each actor present in both
	 * modes, it finds by name the processors whose schedules list the actor in each mode. Every
	 * next-mode processor not used in the previous mode adds one (COUNT), or codeSize / unitSize *
	 * unitCost for the pools of the first previous processor and the new one (COST). Example: code
	 * size 1000 with units [256, 3] gives 1000/256 = 3 in integer division, then 9.
	 */
	public int getMigrationCost(String[] transition, int flag) {

		int migrationCost = 0;
		ArrayList<String> history = new ArrayList<String>();
		SADF sadf = specification.sadf;
		SDFGraph prev = sadf.getGraphByModeName(transition[0]);
		SDFGraph next = sadf.getGraphByModeName(transition[1]);

		ProcessorSchedule[] prevProcSched = proc_sched.get(transition[0]);
		ProcessorSchedule[] nextProcSched = proc_sched.get(transition[1]);

		for (Actor actor : prev.getActorList()) {
			String node = actor.getActorName();
			if (next.isActorExists(actor.getActorName())) {
				ArrayList<Integer> prevProcId = new ArrayList<Integer>();
				ArrayList<Integer> nextProcId = new ArrayList<Integer>();
				for (int idx = 0; idx < prevProcSched.length; idx++) {
					List<ScheduledNode> sched = prevProcSched[idx].getSchedule();
					for (ScheduledNode schedNode : sched) {
						if (schedNode.getName().equals(node)) {
							// The break ends the scan of this processor after the first match, so
							// each processor index is recorded once.
							if (!prevProcId.contains(idx)) {
								prevProcId.add(idx);
								break;
							}
						}
					}
				}
				for (int idx = 0; idx < nextProcSched.length; idx++) {
					List<ScheduledNode> sched = nextProcSched[idx].getSchedule();
					for (ScheduledNode schedNode : sched) {
						if (schedNode.getName().equals(node)) {
							if (!nextProcId.contains(idx)) {
								nextProcId.add(idx);
								break;
							}
						}
					}
				}
				// Actors with no schedule in either mode add nothing, and history stops an actor
				// listed twice from being counted twice.
				if (prevProcId.size() != 0 && nextProcId.size() != 0 && !history.contains(node)) {
					for (int nextId : nextProcId) {
						if (!prevProcId.contains(nextId)) {
							if (flag == SPSGene.COST) {
								Pool pool0 = specification.ar.getPoolByProcessorId(prevProcId.get(0));
								Pool pool1 = specification.ar.getPoolByProcessorId(nextId);
								int[] units = specification.ar.getMigrationDelayDetails(pool0, pool1);

								int size = units[0];
								int cost = units[1];
								int m_cost = specification.sadf.getCodeSize().get(node) / size * cost;

								migrationCost += m_cost;
							} else {
								migrationCost += 1; // # of migrations
							}
						}
					}
					history.add(node);
				}
			}
		}
		return migrationCost;
	}

	/**
	 * Sum over all listed transitions.
	 */
	public int getTotalMigrationCost(int costOrCount) {
		int migrationCost = 0;
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			migrationCost += getMigrationCost(transition, costOrCount);
		}
		return migrationCost;
	}

	/**
	 * Largest cost among the transitions leaving mode, or 0 if there are none. The cost is
	 * computed a second time when it is a new maximum.
	 */
	public int getMaxMigrationCost(String mode, int costOrCount) {
		int migrationCost = 0;

		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			if (transition[0].equals(mode)) {
				if (migrationCost < getMigrationCost(transition, costOrCount)) {
					migrationCost = getMigrationCost(transition, costOrCount);
				}
			}
		}
		return migrationCost;
	}

	public int getMaxMigrationCost(int costOrCount) {
		int migrationCost = 0;
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			if (migrationCost < getMigrationCost(transition, costOrCount)) {
				migrationCost = getMigrationCost(transition, costOrCount);
			}
		}
		return migrationCost;
	}

	/**
	 * Number of processors whose schedule reports isUsed.
	 */
	public int getNrOfUsedProcessors(String mode) {
		return (int) Arrays.stream(proc_sched.get(mode)).filter(ProcessorSchedule::isUsed).count();
	}

	/**
	 * Most processors used by any one mode.
	 */
	public int getMaxNumOfProc() {
		return specification.sadf.getModeList().stream().map(mode -> mode.getMode()).mapToInt(this::getNrOfUsedProcessors)
				.max().orElse(0);
	}

	/**
	 * For each mode, sums the pool costs of its used processors, found through the pool name each
	 * schedule carries, and returns the largest mode total.
	 */
	public double getMaxProcCost() {
		double result = 0;
		for (Mode mode : specification.sadf.getModeList()) {
			double cost = Arrays.stream(proc_sched.get(mode.getMode())).filter(ProcessorSchedule::isUsed)
					.mapToDouble(procSched -> specification.ar.getPoolByName(procSched.getPoolName()).getCost()).sum();
			result = Math.max(result, cost);
		}
		return result;
	}

	/**
	 * Weights the processor count by 100000 so it dominates the migration cost: 3 processors with
	 * cost 500 give 300500. This ordering holds while the migration cost stays below 100000.
	 */
	public double getProcMigrationCost() {
		double result = 0;
		double procVal = getMaxNumOfProc();
		double migVal = getTotalMigrationCost(SPSGene.COST);
		result = procVal * 100000 + migVal;
		return result;
	}

	/**
	 * Largest throughput value. The first value seeds the result, so a single value is returned as
	 * it is, and an empty map gives 0.
	 */
	public int getMaxThroughput() {
		int result = 0;
		for (int thr : throughput.values()) {
			if (result == 0)
				result = thr;
			if (thr > result)
				result = thr;
		}
		return result;
	}

	public double getMaxLatency() {
		double result = 0;
		for (String mode : specification.sadf.getGraphs().stream().map(SDFGraph::getModeName)
				.collect(Collectors.toList())) {
			result = (result < getLatency(mode)) ? getLatency(mode) : result;
		}
		return result;
	}

	/**
	 * Largest latency among the modes entered by transitions leaving mode, or 0 when no transition
	 * leaves it.
	 */
	public double getMaxNextLatency(String mode) {
		double result = 0;
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String[] transition : transitionList) {
			if (transition[0].equals(mode)) {
				result = (result < getLatency(transition[1])) ? getLatency(transition[1]) : result;
			}
		}
		return result;
	}

	/**
	 * Counts the nodes of base whose name also appears in compare, so a larger result means more
	 * similar schedules. Example: base {a,b,c} against compare {b,c,d} gives 2.
	 */
	private int calculateDifference(ProcessorSchedule base, ProcessorSchedule compare) {
		int similar = 0;
		for (ScheduledNode bNode : base.getSchedule()) {
			for (ScheduledNode cNode : compare.getSchedule()) {
				if (bNode.getName().equals(cNode.getName())) {
					similar++;
					break;
				}
			}
		}
		return similar;
	}

	/**
	 * Counts the libraries placed on pProc in pMode and on nProc in nMode, which are the libraries
	 * that keep their place if nProc is relabelled as pProc.
	 */
	private int lib_calculateDifference(String pMode, int pProc, String nMode, int nProc) {
		int similar = 0;
		for (int index = 0; index < lib_mappingProc.get(pMode).size(); index++) {
			int prev = lib_mappingProc.get(pMode).get(index);
			int next = lib_mappingProc.get(nMode).get(index);
			if (prev == pProc && next == nProc)
				similar++;
		}
		return similar;
	}

	/**
	 * Renumbers the processors of each transition's target mode so that work shared with the
	 * source mode stays on the same index, which lowers migration. Each unordered pair of modes is
	 * handled once. For every busy source processor pIndex, it picks the target processor at or
	 * after pIndex with the highest similarity. It then exchanges the labels pIndex and swapProcId
	 * in the target mode's task mapping, library mapping and schedule array.
	 */
	@Override
	public void localOptimize() {
		ArrayList<String> history = new ArrayList<String>();
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String[] transition : transitionList) {
			if (history.contains(transition[0] + transition[1]) || history.contains(transition[1] + transition[0])) {
				continue;
			}
			ProcessorSchedule[] prevProcSched = proc_sched.get(transition[0]);
			ProcessorSchedule[] nextProcSched = proc_sched.get(transition[1]);
			for (int pIndex = 0; pIndex < prevProcSched.length; pIndex++) {
				int maxSimilar = 0;
				int swapProcId = 0;
				if (prevProcSched[pIndex].getSchedule().size() == 0) {
					continue;
				}
				// Starting at pIndex means targets below pIndex are never candidates for this
				// source processor.
				for (int nIndex = pIndex; nIndex < nextProcSched.length; nIndex++) {
					int similar = calculateDifference(prevProcSched[pIndex], nextProcSched[nIndex]);

					if (library_numberOfNodes > 0)
						similar += lib_calculateDifference(transition[0], pIndex, transition[1], nIndex);

					// A candidate is kept only if no source processor's name overlap with it
					// exceeds its score. If no candidate scores above 0, swapProcId stays 0 and
					// processor pIndex is exchanged with processor 0.
					if (similar > maxSimilar) {
						boolean skip = false;
						for (int tIndex = 0; tIndex < prevProcSched.length; tIndex++) { // not to get duplicate top value
							int tempSimilar = calculateDifference(prevProcSched[tIndex], nextProcSched[nIndex]);
							if (tempSimilar > similar) {
								skip = true;
							}
						}
						if (!skip) {
							maxSimilar = similar;
							swapProcId = nIndex;
						}
					}
				}

				// The replacement is appended at the end, so a task's processor list is not kept
				// sorted after this step, unlike the lists built by initialMapping and addMapping.
				// A list holding both processors stays as it is, as the swapped schedules do.
				for (int index = 0; index < mappingProc.get(transition[1]).size(); index++) {
					if (mappingProc.get(transition[1]).get(index).contains(pIndex)
							&& mappingProc.get(transition[1]).get(index).contains(swapProcId)) {
					} else if (mappingProc.get(transition[1]).get(index).contains(pIndex)) {
						int id = mappingProc.get(transition[1]).get(index).indexOf(pIndex);
						mappingProc.get(transition[1]).get(index).remove(id);
						mappingProc.get(transition[1]).get(index).add(swapProcId);
					} else if (mappingProc.get(transition[1]).get(index).contains(swapProcId)) {
						int id = mappingProc.get(transition[1]).get(index).indexOf(swapProcId);
						mappingProc.get(transition[1]).get(index).remove(id);
						mappingProc.get(transition[1]).get(index).add(pIndex);
					}
				}

				for (int l_idx = 0; l_idx < lib_mappingProc.get(transition[1]).size(); l_idx++) {
					int p_idx = lib_mappingProc.get(transition[1]).get(l_idx);
					if (p_idx == pIndex)
						lib_mappingProc.get(transition[1]).set(l_idx, swapProcId);
					else if (p_idx == swapProcId)
						lib_mappingProc.get(transition[1]).set(l_idx, pIndex);
				}
				// The schedule objects are swapped inside the array stored in proc_sched, so the
				// relabelling takes effect without scheduling again.
				ProcessorSchedule tmp = nextProcSched[swapProcId];
				nextProcSched[swapProcId] = nextProcSched[pIndex];
				nextProcSched[pIndex] = tmp;

				// Refreshes the pool and processor indices of the target mode's shadow nodes after
				// the relabelling.
				reorganizeMappingInfo(transition[1]);
			}
			history.add(transition[0] + transition[1]);
		}
	}

	/**
	 * Prints each mode's dependency map for debugging, with each shadow node's processors and
	 * contention.
	 */
	public void print_task_dependency_map() {
		List<String> modeList = specification.sadf.getGraphs().stream().map(sadf -> sadf.getModeName())
				.collect(Collectors.toList());
		for (String mode : modeList) {
			HashMap<ShadowNode, ArrayList<ShadowNode>> printList = taskDependencyMap.get(mode);
			System.out.println("mode: " + mode);
			for (ShadowNode s : printList.keySet()) {
				ArrayList<ShadowNode> sl = printList.get(s);
				System.out.print(s.get_node().getName() + "(" + s.get_uniqueid() + ", " + mappingProc.get(mode).get(s.get_uniqueid())
						+ ", " + maximumLibraryContention.get(mode).get(s) + "): ");
				for (ShadowNode t : sl) {
					System.out.print(t.get_node().getName() + "(" + t.get_uniqueid() + ", " + mappingProc.get(mode).get(t.get_uniqueid()) + ") ");
				}
				System.out.println();
			}
			System.out.println();
		}
	}


	/**
	 * Rebuilds the mode's dependency map from the specification and prunes it for each target
	 * shadow node. A related node is dropped when its processor list equals the target's. It is
	 * also dropped when, on its own processor, a node from its next-dependent set is scheduled
	 * before it or a node from its prev-dependent set after it. This needs the current proc_sched
	 * and the indices set by reorganizeMappingInfo.
	 */
	private void constructTaskRelationMap(String mode) {
		HashMap<ShadowNode, ArrayList<ShadowNode>> tmpMap = new HashMap<>();

		for (ShadowNode sNode : specification.independent_task_map.get(mode).keySet()) {
			ArrayList<ShadowNode> tmpList = new ArrayList<ShadowNode>();
			tmpList.addAll(specification.independent_task_map.get(mode).get(sNode));
			tmpMap.put(sNode, tmpList);
		}
		taskDependencyMap.put(mode, tmpMap);

		Set<ShadowNode> keySet = specification.independent_task_map.get(mode).keySet();
		for (Iterator<ShadowNode> iter = keySet.iterator(); iter.hasNext();) {
			ShadowNode targetNode = iter.next();

			// Iterates over a copy because entries are removed from the live list, which would
			// otherwise throw ConcurrentModificationException.
			ArrayList<ShadowNode> relatedNodeList = new ArrayList<ShadowNode>();
			relatedNodeList.addAll(taskDependencyMap.get(mode).get(targetNode));

			for (ShadowNode tmpNode : relatedNodeList) {
				if (mappingProc.get(mode).get(tmpNode.get_uniqueid())
						.equals(mappingProc.get(mode).get(targetNode.get_uniqueid()))) {
					taskDependencyMap.get(mode).get(targetNode).remove(tmpNode);
				}
			}

			relatedNodeList.clear();
			relatedNodeList.addAll(taskDependencyMap.get(mode).get(targetNode));

			ProcessorSchedule[] pSched = proc_sched.get(mode);
			for (ShadowNode tmpNode : relatedNodeList) {
				int pId = getShadowNodeProcessorIndex(tmpNode);
				ProcessorSchedule psched = pSched[pId];
				List<ScheduledNode> sched = psched.getSchedule();

				int taskSchedId = -1;
				for (int idx = 0; idx < sched.size(); idx++) {
					ScheduledNode sn = sched.get(idx);
					if (sn.get_node().get_uniqueid() == tmpNode.get_uniqueid()) {
						taskSchedId = idx;
						break;
					}
				}
				// A related node missing from its processor's schedule ends the process with exit
				// code -1.
				if (taskSchedId == -1) {
					System.out.println("Something wrong in check predecessors & successors");
					System.exit(-1);
				}

				ArrayList<ShadowNode> prevSched = new ArrayList<>();
				ArrayList<ShadowNode> nextSched = new ArrayList<>();

				for (ScheduledNode sn : sched.subList(0, taskSchedId)) {
					ShadowNode node = sn.get_node();
					prevSched.add(node);
				}

				for (ScheduledNode sn : sched.subList(taskSchedId + 1, sched.size())) {
					ShadowNode node = sn.get_node();
					nextSched.add(node);
				}

				boolean removeFlag = false;
				for (ShadowNode sn : prevSched) {
					if (specification.next_dependent_task_map.get(mode).get(tmpNode).contains(sn)) {
						removeFlag = true;
						break;
					}
				}
				for (ShadowNode sn : nextSched) {
					if (specification.prev_dependent_task_map.get(mode).get(tmpNode).contains(sn)) {
						removeFlag = true;
						break;
					}
				}

				if (removeFlag == true) {
					taskDependencyMap.get(mode).get(targetNode).remove(tmpNode);
				}
			}
		}
	}

	/**
	 * Sums the WCET of each function in each library call of the shadow node. It uses the task's
	 * own pool type when the library has a copy on the task's processor. Otherwise it uses the
	 * library's pool type, plus transfer delay when the pools differ. Example: a delay of 2 each
	 * way with argument size 10 and return size 4 adds 20 + 8 = 28.
	 */
	public int calculateLibcallExecutionTime(String mode, ShadowNode s_node) {
		int result = 0;

		Pool pool = specification.ar.getPool(s_node.get_pool_index());
		int task_proc_id = getShadowNodeProcessorIndex(s_node);

		for (LibraryCall target_libcall : specification.task_libcall_info.get(mode).get(s_node)) {
			for (Function target_libfunc : target_libcall.getFunction()) {
				int lib_proc_id = lib_mappingProc.get(mode).get(target_libcall.getLibrary().getLibraryId());
				Pool libPool = specification.ar.getPoolByProcessorId(lib_proc_id);
				if (lib_duplicatable.get(mode).get(target_libcall.getLibrary().getLibraryId()).get(task_proc_id) != 1)
					result += target_libfunc.getWCET().get(libPool.getType());
				else
					result += target_libfunc.getWCET().get(pool.getType());

				if (lib_duplicatable.get(mode).get(target_libcall.getLibrary().getLibraryId()).get(task_proc_id) != 1) {
					int node_proc_id = mappingProc.get(mode).get(s_node.get_uniqueid()).get(0);
					Pool nodePool = specification.ar.getPoolByProcessorId(node_proc_id);
					if (libPool != nodePool) {
						result += specification.ar.getDelay(libPool, nodePool) * target_libfunc.getArgDataSize();
						result += specification.ar.getDelay(nodePool, libPool) * target_libfunc.getRetDataSize();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sums library work that shares the task's first processor. It considers each library on that
	 * processor and each related node on another processor without a local copy. Each call that
	 * node makes to the library adds its functions' WCET on the library's pool when the priority
	 * test passes. With type true, the test is library priority above the task's (policies 0 and
	 * 1) or caller priority above the task's (policy 2), and that caller's contention is
	 * subtracted. With type false, the test is the complement.
	 */
	public int calculateLibraryProcessDelay(String mode, ShadowNode s_node, boolean type) {
		int maxContention = 0;

		int target_node_proc_id = mappingProc.get(mode).get(s_node.get_uniqueid()).get(0);

		for (Library library : specification.libraries) {
			int target_library_proc_id = lib_mappingProc.get(mode).get(library.getLibraryId());
			if (target_library_proc_id == target_node_proc_id) {
				for (ShadowNode comp_node : taskDependencyMap.get(mode).get(s_node)) {
					int comp_proc_id = mappingProc.get(mode).get(comp_node.get_uniqueid()).get(0);
					if (target_node_proc_id != comp_proc_id) {
						if (lib_duplicatable.get(mode).get(library.getLibraryId()).get(comp_proc_id) != 1) {
							for (LibraryCall libcall : library.getLibcallList()) {
								if (libcall.getSrcTask().equals(comp_node.get_node().getName())) {

									boolean flag = false;
									int target_task_prio = taskPriority.get(mode).get(s_node.get_uniqueid());
									int caller_task_prio = taskPriority.get(mode).get(comp_node.get_uniqueid());
									if (type == true) {
										if (libraryTaskPriorityAssignPolicy != 2) {
											int target_lib_prio = libraryPriority.get(mode).get(library.getLibraryId());
											if (target_lib_prio > target_task_prio) {
												flag = true;
											}
										} else if (caller_task_prio > target_task_prio) {
											flag = true;
										}
									} else {

										if (libraryTaskPriorityAssignPolicy != 2) {
											int target_lib_prio = libraryPriority.get(mode).get(library.getLibraryId());
											if (target_lib_prio <= target_task_prio) {
												flag = true;
											}
										} else if (caller_task_prio <= target_task_prio) {
											flag = true;
										}
									}
									if (flag) {
										for (Function libfunc : libcall.getFunction()) {
											Pool pool = specification.ar.getPoolByProcessorId(target_library_proc_id);
											maxContention += libfunc.getWCET().get(pool.getType());
										}

										if (type == true) {
											int libContDelay = calculateLibcallContention(mode, s_node, library, comp_node);
											maxContention -= libContDelay;
										}
									}
								} 
							}
						}
					}
				}
			}
		}
		return maxContention;
	}

	/**
	 * Worst-case wait for library functions called by s_node, limited to target_library and
	 * comp_node when these are given. Calls to a library copied onto the task's processor are
	 * skipped. For each function, every other processor adds the largest WCET, on the library's
	 * pool type, among functions not yet counted that a related node scheduled there calls in the
	 * same library without a local copy. The winner goes into history, so a later function does
	 * not count it again. Example: two other processors with maxima 5 and 7 add 12.
	 */
	public int calculateLibcallContention(String mode, ShadowNode s_node, Library target_library, ShadowNode comp_node) {
		int maxContention = 0;
		ArrayList<String> history = new ArrayList<String>();
		String candidate = null;
		String final_candidate = null;

		// check all library calls by targetTask
		int task_proc_id = getShadowNodeProcessorIndex(s_node);

		for (LibraryCall target_libcall : specification.task_libcall_info.get(mode).get(s_node)) {
			if (target_library == null || (target_library != null && target_libcall.getLibrary().equals(target_library))) {
				if (lib_duplicatable.get(mode).get(target_libcall.getLibrary().getLibraryId()).get(task_proc_id) == 1) {
					continue;
				}
				for (Function target_libfunc : target_libcall.getFunction()) {
					int proc_max_cont = 0;

					int lib_proc_id = lib_mappingProc.get(mode).get(target_libcall.getLibrary().getLibraryId());
					for (int curr_proc_id = 0; curr_proc_id < proc_sched.get(mode).length; curr_proc_id++) {
						if (curr_proc_id == task_proc_id) {
							continue;
						}
						proc_max_cont = 0;
						int node_max_cont = 0;
						for (ScheduledNode sched_node : proc_sched.get(mode)[curr_proc_id].getSchedule()) {
							ShadowNode indp_s_node = sched_node.get_node();

							if (target_library == null
									|| (target_library != null && target_libcall.getLibrary().equals(target_library)
											&& indp_s_node.equals(comp_node))) {
								if (taskDependencyMap.get(mode).get(s_node).contains(indp_s_node)) {
									node_max_cont = 0;
									for (LibraryCall comp_libcall : specification.task_libcall_info.get(mode)
											.get(indp_s_node)) {
										if (target_libcall.getLibrary().equals(comp_libcall.getLibrary())) {
											if (lib_duplicatable.get(mode).get(comp_libcall.getLibrary().getLibraryId())
													.get(curr_proc_id) == 1) {
												continue;
											}
											int index = 0;
											for (Function libfunc : comp_libcall.getFunction()) {
												// Candidates are keyed as
												// nodeName_libraryName_functionIndex.
												if (!history.contains(indp_s_node.get_node().getName() + "_"
														+ comp_libcall.getLibrary().getLibraryName() + "_" + index)) {
													Pool libPool = specification.ar.getPoolByProcessorId(lib_proc_id);
													String poolType = libPool.getType();
													if (libfunc.getWCET().get(poolType) > node_max_cont) {
														candidate = indp_s_node.get_node().getName() + "_"
																+ comp_libcall.getLibrary().getLibraryName() + "_"
																+ index;
														node_max_cont = libfunc.getWCET().get(poolType);
													}
												}
												index++;
											}
										}
									}
								}
							}
							if (proc_max_cont < node_max_cont) {
								final_candidate = candidate;
								proc_max_cont = node_max_cont;
							}
						}
						maxContention += proc_max_cont;
						history.add(final_candidate);
					}
				}
			}
		}
		return maxContention;
	}

	/**
	 * Global processor index of the shadow node: the offset of its pool plus its last local index,
	 * both set by reorganizeMappingInfo. Example: offset 4 with local index 1 gives 5.
	 */
	private int getShadowNodeProcessorIndex(ShadowNode s_node) {
		Pool pool = specification.ar.getPool(s_node.get_pool_index());
		int pool_offset = specification.ar.getPoolOffset(pool);
		// The last local index found belongs to the pool found last, which pool_index holds.
		int proc_index = s_node.get_proc_index().get(s_node.get_proc_index().size() - 1);
		return pool_offset + proc_index;
	}

	/**
	 * Blocking caused by related tasks on a library's processor. For each call to a library
	 * without a local copy, it takes the longest execution time among related nodes scheduled on
	 * the library's processor. It only counts nodes whose priority exceeds the library's (policies
	 * 0 and 1) or the caller's (policy 2). Each call adds its own maximum, and history keeps a
	 * node from being counted for two calls.
	 */
	public int calculateTaskBlockingDelay(String mode, ShadowNode s_node) {
		int result = 0;
		int task_proc_id = getShadowNodeProcessorIndex(s_node);
		ArrayList<ShadowNode> history = new ArrayList<ShadowNode>();

		int target_task_prio = taskPriority.get(mode).get(s_node.get_uniqueid());
		for (LibraryCall target_libcall : specification.task_libcall_info.get(mode).get(s_node)) {
			int delay = 0;
			if (lib_duplicatable.get(mode).get(target_libcall.getLibrary().getLibraryId()).get(task_proc_id) != 1) {
				int lib_proc_id = lib_mappingProc.get(mode).get(target_libcall.getLibrary().getLibraryId());
				int lib_prio = 0;
				for (ScheduledNode sched_node : proc_sched.get(mode)[lib_proc_id].getSchedule()) {
					ShadowNode comp_s_node = sched_node.get_node();
					if (taskDependencyMap.get(mode).get(s_node).contains(comp_s_node)) {
						if (libraryTaskPriorityAssignPolicy != 2) {
							lib_prio = libraryPriority.get(mode).get(target_libcall.getLibrary().getLibraryId());
							int comp_task_prio = taskPriority.get(mode).get(comp_s_node.get_uniqueid());
							if (lib_prio < comp_task_prio) {
								if (delay < comp_s_node.get_exec_time().intValue() && !history.contains(comp_s_node)) {
									history.add(comp_s_node);
									delay = comp_s_node.get_exec_time().intValue();
								}
							}
						} else {
							int comp_task_prio = taskPriority.get(mode).get(comp_s_node.get_uniqueid());
							if (target_task_prio < comp_task_prio) {
								if (delay < comp_s_node.get_exec_time().intValue() && !history.contains(comp_s_node)) {
									history.add(comp_s_node);
									delay = comp_s_node.get_exec_time().intValue();
								}
							}
						}
					}
				}
			}
			result += delay;
		}
		return result;
	}

	/**
	 * For each shadow node of the mode, stores contention as execution + mapping delay +
	 * contention + blocking (for example 28 + 5 + 12 + 3 = 48), and processing as the type-false
	 * delay. Updating the values of existing keys is not a structural change, so the key-set
	 * iteration stays valid.
	 */
	public void calculateIntraMaximumLibraryContention(String mode, boolean print) {
		HashMap<ShadowNode, Integer> libCont = maximumLibraryContention.get(mode);
		Set<ShadowNode> keySet = libCont.keySet();
		for (Iterator<ShadowNode> iter = keySet.iterator(); iter.hasNext();) {
			ShadowNode s_node = iter.next();
			int maxContention = 0;
			int maxProcessing = 0;
			int lib_exec = calculateLibcallExecutionTime(mode, s_node);
			int lib_cont = calculateLibcallContention(mode, s_node, null, null);
			int map_process = calculateLibraryProcessDelay(mode, s_node, true);
			int after_process = calculateLibraryProcessDelay(mode, s_node, false);
			int blocking_delay = calculateTaskBlockingDelay(mode, s_node);

			maxContention = lib_exec + map_process + lib_cont + blocking_delay;
			maxProcessing = after_process;

			if (print)
				System.out.println(s_node.get_node().getName() + ": (exec: " + lib_exec + "), (cont: " + lib_cont
						+ "), (map: " + map_process + "), (lib_proc: " + after_process + "), (block: " + blocking_delay
						+ ")");

			maximumLibraryContention.get(mode).put(s_node, maxContention);
			maximumLibraryProcessing.get(mode).put(s_node, maxProcessing);
		}

		if (print)
			System.out.println(maximumLibraryContention);
		if (print)
			System.out.println(maximumLibraryProcessing);
	}

	/**
	 * Draws the policy again and builds one priority per library for the mode. Policy 0 numbers
	 * libraries n, n+1, and so on after the n task priorities; for example, 5 tasks and 2
	 * libraries give [5, 6]. Policy 1 gives each library the highest priority among the shadow
	 * nodes named as callers in its calls, or 0 if there are none. Policy 2 leaves the list empty.
	 */
	public void libraryTaskPriorityAssign(String mode) {
		ArrayList<Integer> libraryPrio = new ArrayList<>();
		libraryTaskPriorityAssignPolicy = MainOptimizer.random.nextInt(3);

		if (libraryTaskPriorityAssignPolicy == 0) { // prf lib task
			for (int libIdx = 0; libIdx < this.library_numberOfNodes; libIdx++) {
				libraryPrio.add(libIdx + numberOfShadowNodes.get(mode));
			}
		} else if (libraryTaskPriorityAssignPolicy == 1) { // lib prf task
			for (int libIdx = 0; libIdx < this.library_numberOfNodes; libIdx++) {

				int lib_prio = 0;
				Library lib = specification.libraries.get(libIdx);
				for (LibraryCall libcall : lib.getLibcallList()) {
					int caller_task_id = 0;
					for (int s_node_id = 0; s_node_id < specification.gr.get(mode).get_shadownode_num(); s_node_id++) {
						ShadowNode s_node = specification.gr.get(mode).getTaskGroups().get(0).get_shadow_node().get(s_node_id);
						if (s_node.get_node().getName().equals(libcall.getSrcTask())) {
							caller_task_id = s_node_id;
							if (lib_prio < taskPriority.get(mode).get(caller_task_id))
								lib_prio = taskPriority.get(mode).get(caller_task_id);
						}
					}
				}
				libraryPrio.add(lib_prio);
			}
		} else if (libraryTaskPriorityAssignPolicy == 2) { // different lib task

		}
		libraryPriority.put(mode, libraryPrio);

	}

	/**
	 * For each mode, in this order: refresh the shadow node indices, prune the dependency map
	 * against the current schedule, draw the library priority policy, and compute the contention
	 * tables. The order matters because each step reads what the step before produced. Since the
	 * policy field is drawn per mode, each mode's tables use the policy drawn just before them. At
	 * the end the gene is scheduled again and its fitness marked stale.
	 */
	public void calcLibraryContentions(boolean print) {
		List<String> modeList = specification.sadf.getGraphs().stream().map(sadf -> sadf.getModeName())
				.collect(Collectors.toList());
		for (String mode : modeList) {
			reorganizeMappingInfo(mode);
			constructTaskRelationMap(mode);
			libraryTaskPriorityAssign(mode);
			calculateIntraMaximumLibraryContention(mode, print);
		}
		makeSchedule();
		hasFitnessValues = false;
	}

	/**
	 * Schedules again and prints each mode's contention breakdown, using the indices and
	 * dependency map left by earlier calls.
	 */
	public void printContention() {
		makeSchedule();
		for (Mode mode : specification.sadf.getModeList()) {
			calculateIntraMaximumLibraryContention(mode.getMode(), true);
		}
	}

	/**
	 * Dispatches on whether the SADF uses static transitions.
	 */
	public double getSADFThroughputRequirementWithPenalty() {
		double result = 0;

		if (specification.sadf.getIsStaticTransition()) {
			result = getThroughputRequirementForStaticTransition(false);
		} else {
			result = getThroughputRequirementForWorstcaseTransition(false);
		}

		return result;
	}

    /**
     * Throughput bound for a mode entered with delay transDelay and run for freq iterations. With
     * T the constraint, (freq - d/T) / (freq/T) simplifies to T - d/freq; for example, T 100,
     * delay 200 and freq 4 give 50. With a single graph the constraint itself is returned.
     */
    public double getThroughputRequirement(String mode, int transDelay, int freq) {
		double result = 0;

		double thrConst = 1.0 / specification.sadf.getCurrentThroughputConstraint();

		if (specification.sadf.getGraphs().size() == 1)
			return specification.sadf.getCurrentThroughputConstraint();

		result = (freq - transDelay * thrConst) / (freq * thrConst);
        
		return result;
	}

	/**
	 * Tightest requirement over all modes, or Double.MAX_VALUE when there are no graphs.
	 */
	public double getThroughputRequirement() {
		double result = Double.MAX_VALUE;

		for (SDFGraph sdf : specification.sadf.getGraphs()) {
			String mode = sdf.getModeName();
			double thr_require = getThroughputRequirement(mode);
			if (result > thr_require)
				result = thr_require;
		}

		return result;
	}

	/**
	 * Same formula, using the mode's frequency and its worst incoming transition delay. The delay
	 * is computed even when a single graph makes the result equal to the constraint.
	 */
	public double getThroughputRequirement(String mode) {
		double result = 0;

		double thrConst = 1.0 / specification.sadf.getCurrentThroughputConstraint();
		int freq = specification.sadf.getFrequency().get(mode).intValue();
		int transDelay = getMaxModeTransitionDelay(false, mode);

		if (specification.sadf.getGraphs().size() == 1)
			return specification.sadf.getCurrentThroughputConstraint();

		result = (freq - transDelay * thrConst) / (freq * thrConst);

		return result;
	}

	/**
	 * Sums migration costs around the static transition cycle. Each entry's mode moves to the next
	 * entry's mode, and the last wraps to the first; for example, A, B, C give A→B, B→C, C→A.
	 */
	public int getStaticTotalMigrationCost(int costOrCount) {
		int migrationCost = 0;

		ArrayList<String[]> modeTransitionList = specification.sadf.getStaticTransition();

		for (int id = 0; id < modeTransitionList.size(); id++) {
			String[] modeTransition = modeTransitionList.get(id);
			String curr_mode = modeTransition[0];
			int next_index = 0;
			if (id == modeTransitionList.size() - 1) {
				next_index = 0;
			} else {
				next_index = id + 1;
			}
			String next_mode = modeTransitionList.get(next_index)[0];

			String[] transition = new String[2];
			transition[0] = curr_mode;
			transition[1] = next_mode;

			migrationCost += getMigrationCost(transition, costOrCount);
		}
		return migrationCost;
	}

	/**
	 * Extra time needed before curr_mode's schedule can start after prev_mode's, computed as the
	 * sum of three parts. The clones copy only the arrays; the schedules inside are shared.
	 */
	public int getRescheduleOffset(boolean print, String prev_mode, String curr_mode) {
		ProcessorSchedule[] prev_sched = proc_sched.get(prev_mode).clone();
		ProcessorSchedule[] curr_sched = proc_sched.get(curr_mode).clone();

		// Processor overlap: on each processor busy in both modes, how far the previous mode's end
		// passes the current mode's start. For example, end 120 and start 80 give 40. The largest
		// value is kept.
		int sched_offset_proc = 0;
		for (int proc_id = 0; proc_id < curr_sched.length; proc_id++) {
			if (curr_sched[proc_id].getSchedule().size() > 0) {
				if (prev_sched[proc_id].getSchedule().size() > 0) {
					int curr_sched_start_time = curr_sched[proc_id].getStartTime();
					int prev_sched_end_time = prev_sched[proc_id].getEndTime();

					if (prev_sched_end_time - curr_sched_start_time > 0) {
						if (sched_offset_proc < prev_sched_end_time - curr_sched_start_time) {
							sched_offset_proc = prev_sched_end_time - curr_sched_start_time;
						}
					}
				}
			}
		}


		// Data overlap: for each channel of the current mode with an initial delay, the end of its
		// destination actor in the previous mode minus the start of its source actor in the
		// current mode. The largest value is kept.
		int sched_offset_data = 0;
		for (Channel channel : specification.sadf.getGraphByModeName(curr_mode).getChannelList()) {
			if (channel.getChanInitDelay() > 0) {
				String srcName = channel.getSrcActor().getActorName();
				String dstName = channel.getDstActor().getActorName();

				Node src_node = null;
				Node dst_node = null;

				for (Node node : specification.gr.get(curr_mode).getTaskGroups().get(0).get_node()) {
					if (node.getName().equals(srcName)) {
						src_node = node;
						break;
					}
				}

				for (Node node : specification.gr.get(prev_mode).getTaskGroups().get(0).get_node()) {
					if (node.getName().equals(dstName)) {
						dst_node = node;
						break;
					}
				}

				ShadowNode src_shadow_node = src_node.get_s_node().get(0);
				ShadowNode dst_shadow_node = dst_node.get_s_node().get(0);

				int src_task_start_time = findStartTimeofShadowNode(src_shadow_node, curr_sched, false);
				int dst_task_end_time = findEndTimeofShadowNode(dst_shadow_node, prev_sched);
				
				if (sched_offset_data < dst_task_end_time - src_task_start_time) {
					sched_offset_data = dst_task_end_time - src_task_start_time;
				}
			}
		}
		int sched_offset = Math.max(sched_offset_proc, sched_offset_data);

		// Remapping delay: for tasks that sit on a different processor in the current mode, how
		// far their previous end passes their start shifted by sched_offset. Data-parallel
		// instances (count above 1) use their earliest start.
		int diff_map_delay = 0;
		for (int proc_id = 0; proc_id < prev_sched.length; proc_id++) {
			ProcessorSchedule sched = prev_sched[proc_id];
			for (ScheduledNode sched_node : sched.getSchedule()) {
				ShadowNode s_node = sched_node.get_node();
				int prev_node_end_time = sched_node.get_end_time();
				boolean dp = false;

				if (sched_node.getTaskInstanceCount() > 1)
					dp = true;

				int curr_node_start_time = findStartTimeofShadowNode(s_node, curr_sched, dp);
				int curr_node_proc_id = findProcIdofShadowNode(s_node, curr_sched);
				if (curr_node_proc_id >= 0) {
					curr_node_start_time += sched_offset;

					if (proc_id != curr_node_proc_id) {
						if (prev_node_end_time > curr_node_start_time) {
							int offset = prev_node_end_time - curr_node_start_time;
							if (offset > diff_map_delay) {
								diff_map_delay = offset;
							}
						}
					}
				}
			}
		}

		// Migration delay: like the previous pass, but the start is also shifted by
		// diff_map_delay, and the task's code size is added to its previous end as transfer time.
		int task_migration_delay = 0;
		for (int proc_id = 0; proc_id < prev_sched.length; proc_id++) {
			ProcessorSchedule sched = prev_sched[proc_id];
			for (ScheduledNode sched_node : sched.getSchedule()) {
				ShadowNode s_node = sched_node.get_node();
				int prev_node_end_time = sched_node.get_end_time();
				boolean dp = false;

				int curr_node_start_time = findStartTimeofShadowNode(s_node, curr_sched, dp);
				int curr_node_proc_id = findProcIdofShadowNode(s_node, curr_sched);
				if (curr_node_proc_id >= 0) {
					curr_node_start_time += sched_offset + diff_map_delay;
					int task_migration_cost = (specification.sadf.getCodeSize().get(s_node.get_node().getName()));

					if (proc_id != curr_node_proc_id) {
						if (prev_node_end_time + task_migration_cost > curr_node_start_time) {
							int offset = prev_node_end_time + task_migration_cost - curr_node_start_time;
							if (offset > task_migration_delay) {
								task_migration_delay = offset;
							}
						}
					}
				}
			}
		}

		if (print) {
			System.out.println("(" + sched_offset + ", " + diff_map_delay + ", " + task_migration_delay + ")");
		}

		return sched_offset + diff_map_delay + task_migration_delay;
	}

	/**
	 * Transition delay: current end + reschedule offset - previous end - current throughput.
	 * Example: 300 + 40 - 250 - 50 = 40.
	 */
	public int getModeTransitionDelay(boolean print, String prev_mode, String curr_mode) {
		int resched_offset = getRescheduleOffset(print, prev_mode, curr_mode);
		int prev_mode_output_production_time = getEndTime(prev_mode);
		int curr_mode_output_production_time = getEndTime(curr_mode);
		int curr_mode_max_ii = getThroughput(curr_mode);

		if (print)
			System.out.println(">>> " + curr_mode + " <<<");
		int mode_transition_delay = curr_mode_output_production_time + resched_offset - prev_mode_output_production_time
				- curr_mode_max_ii;

		if (print) {
			System.out.println("1) mode transition delay: " + mode_transition_delay);
			System.out.println("2) curr_mode_output_production_time: " + curr_mode_output_production_time);
			System.out.println("3) prev_mode_output_production_time: " + prev_mode_output_production_time);
			System.out.println("4) resched_offset: " + resched_offset);
			System.out.println("5) curr_mode_max_ii: " + curr_mode_max_ii);
		}

		return mode_transition_delay;

	}

	/**
	 * Matches by name. Without dp it returns the start of the first match in processor order; with
	 * dp, the earliest start among all matches; -1 if there is no match.
	 */
	private int findStartTimeofShadowNode(ShadowNode target_node, ProcessorSchedule[] target_sched, boolean dp) {
		int start_time = -1;
		for (int proc_id = 0; proc_id < target_sched.length; proc_id++) {
			ProcessorSchedule sched = target_sched[proc_id];
			for (ScheduledNode sched_node : sched.getSchedule()) {
				if (sched_node.getName().equals(target_node.name)) {
					if (dp == false) {
						start_time = sched_node.get_start_time();
						return start_time;
					}

					if (start_time == -1) {
						start_time = sched_node.get_start_time();
					}
					else {
						if (start_time > sched_node.get_start_time()) {
							start_time = sched_node.get_start_time();
						}
					}
				}
			}
		}
		return start_time;
	}

	/**
	 * End time of the first match by name, in processor order, or -1 if absent.
	 */
	private int findEndTimeofShadowNode(ShadowNode target_node, ProcessorSchedule[] target_sched) {
		for (ProcessorSchedule sched : target_sched) {
			for (ScheduledNode sched_node : sched.getSchedule()) {
				if (sched_node.getName().equals(target_node.name)) {
					return sched_node.get_end_time();
				}
			}
		}
		return -1;
	}

	/**
	 * First processor index whose schedule lists the name, or -1 if none does.
	 */
	private int findProcIdofShadowNode(ShadowNode target_node, ProcessorSchedule[] target_sched) {
		for (int proc_id = 0; proc_id < target_sched.length; proc_id++) {
			ProcessorSchedule sched = target_sched[proc_id];
			for (ScheduledNode sched_node : sched.getSchedule()) {
				if (sched_node.getName().equals(target_node.name)) {
					return proc_id;
				}
			}
		}
		return -1;
	}

	/**
	 * Finds the incoming transition with the largest delay and returns the reschedule offset of
	 * that pair, computed again.
	 */
	public int getRescheduleOffsetForMaxModeTransitionDelay(boolean print, String mode) {
		int worst_mtd = Integer.MIN_VALUE;
		String prev_mode = "";
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			if (transition[1].equals(mode)) {
				int mtd = getModeTransitionDelay(print, transition[0], transition[1]);

				if (worst_mtd < mtd) {
					worst_mtd = mtd;
					prev_mode = transition[0];
				}
			}
		}
		// A mode that no transition enters needs no offset.
		return prev_mode.isEmpty() ? 0 : getRescheduleOffset(false, prev_mode, mode);
	}

	/**
	 * Largest delay among transitions entering mode, or Integer.MIN_VALUE when no transition
	 * enters it.
	 */
	public int getMaxModeTransitionDelay(boolean print, String mode) {
		int worst_mtd = Integer.MIN_VALUE;
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			if (transition[1].equals(mode)) {
				int mtd = getModeTransitionDelay(print, transition[0], transition[1]);
				if (worst_mtd < mtd) {
					worst_mtd = mtd;
				}
			}
		}
		return worst_mtd;
	}

	/**
	 * Largest delay over all transitions, or Integer.MIN_VALUE when there are none.
	 */
	public int getMaxModeTransitionDelay() {
		int worst_mtd = Integer.MIN_VALUE;
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			int mtd = getModeTransitionDelay(false, transition[0], transition[1]);
			if (worst_mtd < mtd) {
				worst_mtd = mtd;
			}
		}
		return worst_mtd;
	}

	/**
	 * Largest sum of delay plus the target mode's throughput over all transitions, or
	 * -Double.MAX_VALUE when there are none.
	 */
	public double getMaxModeTransitionDelayWithThroughput() {
		double worst_mtd = -Double.MAX_VALUE;
		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			int mtd = getModeTransitionDelay(false, transition[0], transition[1]);
			double thr = getThroughput(transition[1]);
			if (worst_mtd < mtd + thr) {
				worst_mtd = mtd + thr;
			}
		}
		return worst_mtd;
	}

	/**
	 * Fitness for arbitrary transitions. Each mode's requirement comes from its worst incoming
	 * delay and its frequency, rounded up. A mode whose throughput value exceeds it is a violation
	 * scored 1e8 plus the excess; for example, 60 against 50 gives 100000010. With no violation
	 * the total migration cost is returned, otherwise the largest violation score, so violating
	 * genes rank behind feasible ones whose cost stays below 1e8.
	 */
	public double getThroughputRequirementForWorstcaseTransition(boolean print) {
		double result = 0;
		double maxPenalty = 0;
		boolean flag = true;
		double throughputPenalty = 100000000;

		
		if(print)
		System.out.println("=== static mode transition delay ===");

		for (SDFGraph sdf : specification.sadf.getGraphs()) {
			String mode = sdf.getModeName();
			int freq = specification.sadf.getFrequency().get(mode).intValue();
			double throughput = getThroughput(mode);
			int worst_mtd = getMaxModeTransitionDelay(print, mode);

			double thr_require = getThroughputRequirement(mode, worst_mtd, freq);
			thr_require = Math.ceil(thr_require);
			if (throughput > thr_require) {
				flag = false;
				if (maxPenalty < throughputPenalty + (throughput - thr_require)) {
					maxPenalty = throughputPenalty + (throughput - thr_require);
				}
			}

			if (print) {
				System.out.println("6) throughput_requirement: " + thr_require);
				System.out.println("7) throughput: " + throughput);
			}
		}

		if (flag) {
			result = getTotalMigrationCost(SPSGene.COST);
		} else {
			result = maxPenalty;
		}

		return result;
	}

	/**
	 * Same scoring for the static cycle. Each entry is entered from the previous entry (the first
	 * from the last), and its repeat count, parsed from the entry's second field, takes the role
	 * of frequency. The requirement is not rounded here. Feasible genes score the static cycle's
	 * migration cost.
	 */
	public double getThroughputRequirementForStaticTransition(boolean print) {
		double result = 0;
		double throughputPenalty = 100000000;
		double maxPenalty = 0;
		boolean flag = true;

		ArrayList<String[]> modeTransitionList = specification.sadf.getStaticTransition();

		if (print)
			System.out.println("=== static mode transition delay ===");

		for (int id = 0; id < modeTransitionList.size(); id++){
			String[] modeTransition = modeTransitionList.get(id);
			String curr_mode = modeTransition[0];

			int repeat = Integer.parseInt(modeTransition[1]);

			int prev_index = 0;
			if (id == 0) {
				prev_index = modeTransitionList.size() - 1;
			} else {
				prev_index = id - 1;
			}
			String prev_mode = modeTransitionList.get(prev_index)[0];

			int mode_transition_delay = getModeTransitionDelay(print, prev_mode, curr_mode);

			double thr_require = getThroughputRequirement(curr_mode, mode_transition_delay, repeat);
			double throughput = getThroughput(curr_mode);

			if (throughput > thr_require) {
				flag = false;
				if (maxPenalty < throughputPenalty + (throughput - thr_require)) {
					maxPenalty = throughputPenalty + (throughput - thr_require);
				}
			}
			
			if (print){
				System.out.println("6) throughput_requirement: " + thr_require);
				System.out.println("7) throughput: " + throughput);
			}
		}
		
		if (flag) {
			result = getStaticTotalMigrationCost(SPSGene.COST);
		} else {
			result = maxPenalty;
		}

		return result;
	}


	/**
	 * Same penalty scheme, using each mode's blocking requirement.
	 */
	public double getSADFThroughputRequirementWithPenalty_Blocking() {
		double result = 0;
		double maxPenalty = 0;
		boolean flag = true;
		double throughputPenalty = 100000000;

		for (SDFGraph sdf : specification.sadf.getGraphs()) {
			String mode = sdf.getModeName();
			double throughput = getThroughput(mode);
			double thr_require = getThroughputRequirement_Blocking(mode);

			if (throughput > thr_require) {
				flag = false;
				if (maxPenalty < throughputPenalty + (throughput - thr_require)) {
					maxPenalty = throughputPenalty + (throughput - thr_require);
				}
			}
		}

		if (flag) {
			result = getTotalMigrationCost(SPSGene.COST);
		} else {
			result = maxPenalty;
		}

		return result;
	}

	/**
	 * Requirement from the blocking transition delay, computed as T - d/freq with the frequency
	 * held as a double.
	 */
	public double getThroughputRequirement_Blocking(String mode) {
		double result = 0;
		double thrConst = 1.0 / specification.sadf.getCurrentThroughputConstraint();
		double freq = specification.sadf.getFrequency().get(mode).intValue();
		double transDelay = getMaxModeTransitionDelay_Blocking(mode);
		if (specification.sadf.getGraphs().size() == 1)
			return specification.sadf.getCurrentThroughputConstraint();

		result = (freq - transDelay * thrConst) / (freq * thrConst);

		return result;
	}

	/**
	 * For transitions entering mode, the largest value of migration cost + target latency - target
	 * throughput, never below 0.
	 */
	public double getMaxModeTransitionDelay_Blocking(String mode) {
		double result = 0;

		ArrayList<String[]> transitionList = specification.sadf.getTransitionList();
		for (String transition[] : transitionList) {
			if (transition[1].equals(mode)) {
				double m = getMigrationCost(transition, SPSGene.COST);
				double l = getLatency(transition[1]);
				double t = getThroughput(transition[1]);
				if (m + l - t > result) {
					result = m + l - t;
				}
			}
		}
		return result;
	}

	/**
	 * Output buffer size in periods of the throughput constraint. For example, a
	 * delay-plus-throughput of 250 and a constraint of 100 give ceil(2.5) = 3.
	 */
	public double getOutputBufferSize() {
		double d = getMaxModeTransitionDelayWithThroughput();
		double th = specification.sadf.getCurrentThroughputConstraint();

		double result = Math.ceil(d / th);

		return result;
	}

	@Override
	public Gene deepClone() {
		SPSGene newGene = new SPSGene(this);
		return newGene;
	}

	/**
	 * Writes the mode's schedule into the CIC schedule, with one entry per task group, named after
	 * the base graph. Each entry carries the throughput value as initiation interval, 1/value as
	 * throughput, and the latency. Its transition delay is the largest throughput when there are
	 * no transitions, otherwise the worst incoming reschedule offset. Each processor holding tasks
	 * of the group becomes a static schedule group sg<j> with its pool name and local index.
	 */
	public void storeSchedule(CICScheduleType sched, String mode) {

		TaskGroupsType s_tgst = new TaskGroupsType();
		List<TaskGroupForScheduleType> s_tg = s_tgst.getTaskGroup();

		for (int i = 0; i < specification.gr.get(mode).getTaskGroups().size(); i++) {
			TaskGroup tg = specification.gr.get(mode).getTaskGroups().get(i);
			TaskGroupForScheduleType s_tgfst = new TaskGroupForScheduleType();

			s_tgfst.setName(specification.basegraph.get(mode).getSdfName());
			s_tgfst.setModeName(mode);

			s_tgfst.setInitiationInterval(BigInteger.valueOf(getThroughput(mode)));
			s_tgfst.setThroughput("1/" + getThroughput(mode));

			s_tgfst.setLatency(BigInteger.valueOf(getLatency(mode)));

			if (specification.sadf.getTransitionList().size() == 0) {
				s_tgfst.setModeTransitionDelay(BigInteger.valueOf(getMaxThroughput()));
			}
			else {
				s_tgfst.setModeTransitionDelay(BigInteger.valueOf(getRescheduleOffsetForMaxModeTransitionDelay(false, mode)));
			}

			for (int j = 0; j < specification.ar.nrOfProcs(); j++) {
				boolean mapped = false;
				ScheduleGroupType s_sgt = new ScheduleGroupType();
				s_sgt.setName("sg" + j);
				s_sgt.setScheduleType(ScheduleType.STATIC);

				// Finds the pool whose index range holds j; for example, offset 4 and size 2 give
				// local id 1 for j = 5.
				for (int k = 0; k < specification.ar.nrOfPools(); k++) {
					Pool pool = specification.ar.getPool(k);
					int pool_offset = specification.ar.getPoolOffset(pool);
					int pool_size = pool.getPoolSize();
					if (( j < pool_offset + pool_size) && (j >= pool_offset)) {
						for (int l = 0; l < pool_size; l++) {
							if (j == pool_offset + l) {
								s_sgt.setPoolName(pool.getName());
								s_sgt.setLocalId(BigInteger.valueOf(l));
							}
						}
					}
				}

				for (int k = 0; k < proc_sched.get(mode)[j].getSchedule().size(); k++) {
					ScheduledNode temp_sched = proc_sched.get(mode)[j].getSchedule().get(k);
					String taskName = temp_sched.getName();

					if (tg.is_inside(taskName)) {
						TaskInstanceType s_tit = new TaskInstanceType();
						s_tit.setName(taskName);
						s_tit.setRepetition(BigInteger.valueOf(1));
						s_tit.setStartTime(BigInteger.valueOf(temp_sched.get_start_time()));
						s_tit.setEndTime(BigInteger.valueOf(temp_sched.get_end_time()));

						ScheduleElementType se = new ScheduleElementType();
						se.setTask(s_tit);
						s_sgt.getScheduleElement().add(se);

						mapped = true;
					}
				}
				// Processors without tasks of this group are left out.
				if (mapped) {
					s_tgfst.getScheduleGroup().add(s_sgt);
				}
			}
			s_tg.add(s_tgfst);
		}
		sched.setType("PaSTA");
		sched.setTaskGroups(s_tgst);
	}

	/**
	 * Global index = pool offset + local id.
	 */
	public int findGlobalIndexByMappingType(String poolName, int localId) {
		Pool pool = specification.ar.getPoolByName(poolName);
		return specification.ar.getPoolOffset(pool) + localId;
	}

	public int findGlobalIndexByMappingType(MappingProcessorIdType processor) {
		String poolName = processor.getPool();
		int localId = processor.getLocalId().intValue();
		return findGlobalIndexByMappingType(poolName, localId);
	}

	/**
	 * Check used by mutation and repair: throws IllegalArgumentException when the node belongs to
	 * a different base graph from the one given.
	 */
	public void checkBasegraphAndNodeMatches(SDFGraph baseGraph, Node node) {
		if (!baseGraph.equals(node.getBasegraph())) {
			throw new IllegalArgumentException("Error : basegraph not matches.");
		}
	}
}
