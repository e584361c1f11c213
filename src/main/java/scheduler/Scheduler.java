/*
 * Builds a time-stepped schedule of actors on processors and reports throughput and latency from
 * it. Schedules are kept in a map keyed by a global processor index, which is the pool's offset
 * plus the processor's local id. One constructor derives schedules and nodes from a device
 * mapping, while the other reuses existing schedules indexed by array position. Both link node
 * dependencies before running makeSchedule.
 */
package scheduler;

import hopes.cic.xml.MappingDeviceType;
import hopes.cic.xml.MappingProcessorIdType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import model.app.Actor;
import model.architecture.GenericArch;
import model.architecture.Pool;

public class Scheduler {

	private Map<Integer,ProcessorSchedule> scheduling=new HashMap<>();
	public GenericArch arch;
    
    public Scheduler(Map<String,MappingDeviceType> mappingTaskMap, List<Actor> actors, GenericArch arch){
    	// Set first, because initializeScheduling and node placement both look up pool offsets
    	// through arch.
    	this.arch=arch;
    	initializeScheduling(mappingTaskMap);
    	createAndPopulateSchedulableNodes(mappingTaskMap, actors);
    	makeSchedule();
    }
    
    
    /**
     * constructor for already initialized processor schedules
     * @param preinitialized the individual schedules
     */
    public Scheduler(ProcessorSchedule[] preinitialized){
    	// Array position becomes the map key, and each schedule is reset before dependencies are
    	// rebuilt from the nodes it already holds. arch stays unset here, so setArch must be
    	// called before getScheduleAsArray.
    	for(int i=0; i<preinitialized.length; i++){
    		preinitialized[i].resetForScheduling();
    		scheduling.put(i,preinitialized[i]);
    	}
    	fillDependencyInfo();
    	makeSchedule();
    }
    
	private void initializeScheduling(Map<String,MappingDeviceType> mappingTaskMap){
		scheduling=new HashMap<>();
		mappingTaskMap.values().forEach(device->{
				// Only the first mapping set of each device is read; if a processor index appears
				// twice, the later fresh schedule replaces the earlier one.
				device.getMappingSet().get(0).getProcessor().
					forEach(processor -> scheduling.put(findGlobalIndexByMappingType(processor),new ProcessorSchedule(processor.getPool(),processor.getLocalId().intValue())));
		});
	}
	
	private void makeSchedule(){
		// The clock is held in an AtomicInteger so the lambda can read it; on each tick every
		// processor updates at the same time value, until all report finished.
		AtomicInteger time=new AtomicInteger(0);
		while(!scheduling.values().stream().allMatch(ProcessorSchedule::finished)){
			scheduling.values().forEach((it)->{
				it.updateScheduleAt(time.get());
			});
			time.getAndIncrement();
		}
		scheduling.values().forEach(ProcessorSchedule::updateScheduleDst);
	}
	/**
	 * Creates a SchedulableNode per actor, adds it to the processors it is mapped to
	 * and fills in the dependency information.
	 * @param mappingTaskMap
	 * @param actors
	 */
	private void createAndPopulateSchedulableNodes(Map<String, MappingDeviceType> mappingTaskMap,  List<Actor> actors) {
		Map<Actor, SchedulableNode> schedulableNodes = new HashMap<>();
		for (Actor actor : actors) {
			SchedulableNode schedulableNode = new SchedulableNode(actor);
			// Each actor's name must be a key of mappingTaskMap; the same node object is added to
			// every processor the actor maps to.
			mappingTaskMap.get(actor.getActorName()).getMappingSet().get(0).getProcessor().forEach(processor -> {
				scheduling.get(findGlobalIndexByMappingType(processor)).addSchedulable(schedulableNode);
			});
			schedulableNodes.put(actor, schedulableNode);
		}
		fillDependencyInfo(schedulableNodes);
	}
	
	private void fillDependencyInfo(Map<Actor,SchedulableNode> schedulableNodes){
		schedulableNodes.values().forEach(node -> node.populateEdgeInfo(schedulableNodes));
	}
	
	private void fillDependencyInfo(){
		Map<Actor, SchedulableNode> schedulableNodes = new HashMap<>();
		// Merging by actor key collapses a node held by several processors into a single entry.
		scheduling.values().stream().map(ProcessorSchedule::getSchedulableMap).forEach(schedulableNodes::putAll);
		fillDependencyInfo(schedulableNodes);
	}
	

	public ProcessorSchedule[] getScheduleAsArray(){
		// Example: with four processors and schedules only at indexes 1 and 3, indexes 0 and 2 get
		// placeholder schedules named after their pools.
		ProcessorSchedule[] sched=new ProcessorSchedule[arch.nrOfProcs()];
		for(int i=0; i<sched.length; i++){
			sched[i]=new ProcessorSchedule(arch.getPoolByProcessorId(i).getName(), null);
		}
		scheduling.forEach((procIndex,procSched) -> sched[procIndex]=procSched);
		return sched;
	}
	public Map<Integer,ProcessorSchedule> getSchedule(){
		return scheduling;
	}
	
	/**
	 * @return the largest throughput value among the processors
	 */
	public int getThroughput(){
		return scheduling.values().stream().mapToInt(ProcessorSchedule::getThroughput).max().orElse(0);
	}
	
	/**
	 * 
	 * @return the total time to execute the whole schedule
	 */
	public int getLatency(){
		return scheduling.values().stream().mapToInt(proc->proc.getEndTime()).max().orElse(0);
	}

	/**
	 * 
	 * @return number of processors in this schedule
	 */
	public int getNrOfProcessors(){
		return scheduling.size();
	}
	
	public List<Integer> indexesOfUsedProcessors(){
		return scheduling.entrySet().stream().filter(it -> it.getValue().isUsed()).map(it -> it.getKey()).collect(Collectors.toList());
	}
	
	private int findGlobalIndexByMappingType(MappingProcessorIdType processor){
		String poolName=processor.getPool();
		int localId=processor.getLocalId().intValue();
		Pool pool=arch.getPoolByName(poolName);
				// Example: local id 2 in a pool with offset 4 gives index 6.
				return arch.getPoolOffset(pool)+localId;
	}

	public void setArch(GenericArch arch) {
		this.arch = arch;
	}

}
