package sps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data_structure.Library;

import expo.Gene;
import expo.MainOptimizer;

import hopes.cic.xml.CICScheduleType;
import hopes.cic.xml.MappingDeviceType;
import hopes.cic.xml.ScheduleGroupType;
import hopes.cic.xml.TaskGroupForScheduleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import model.app.SADF;
import model.app.SADFSet;

import org.junit.jupiter.api.Test;

import scheduler.ProcessorSchedule;
import scheduler.ScheduledNode;
import sdfmapper.ShadowNode;
import support.Example;

public class SPSGeneTest {

	/**
	 * Random genes of the example's decoder, with its library and without, go through every
	 * operator of the search. Each evaluated gene keeps every firing on the processors its
	 * mapping names (which the library analysis relies on), the internal-state actor mc on one
	 * processor, and a permutation of task priorities.
	 */
	@Test
	public void geneOperatorsKeepMappingAndScheduleTogether() throws Exception {
		Example app = new Example();
		SADF sadf = app.sadfgs.get("decoder");
		for (List<Library> libraries : List.of(app.libraries.get("decoder"), List.<Library>of())) {
			SPSSpecification spec = new SPSSpecification(sadf, libraries, app.arch, 0);
			for (int seed = 0; seed < 10; seed++) {
				MainOptimizer.random = new Random(seed);
				SPSGene father = new SPSGene(spec);
				SPSGene mother = new SPSGene(spec);
				List<SPSGene> genes = new ArrayList<>(List.of(father, mother));
				for (Gene child : father.crossOverGene(mother))
					genes.add((SPSGene) child.mutateGene().repair());
				for (int i = 0; i < 20; i++)
					father.mutateGene();
				for (SPSGene gene : genes) {
					assertEquals(3, gene.getFitnessValues().size());
					check(gene);
				}
				assertTrue(genes.get(2).getFullDescription().contains("mode: high"));
			}
		}
	}

	private static void check(SPSGene gene) {
		for (String mode : gene.specification.gr.keySet()) {
			List<ShadowNode> sNodes = gene.specification.gr.get(mode).getTaskGroups().get(0).get_shadow_node();
			ProcessorSchedule[] sched = gene.proc_sched.get(mode);
			for (ShadowNode sNode : sNodes) {
				for (int proc : gene.mappingProc.get(mode).get(sNode.get_uniqueid()))
					assertTrue(sched[proc].getSchedule().stream().anyMatch(s -> s.get_node() == sNode),
							sNode.name + " is not on processor " + proc);
				if (sNode.name.equals("mc"))
					assertEquals(gene.mappingProc.get(mode).get(sNodes.stream().filter(s -> s.name.equals("mc"))
							.findFirst().get().get_uniqueid()), gene.mappingProc.get(mode).get(sNode.get_uniqueid()));
			}
			assertEquals(IntStream.range(0, sNodes.size()).boxed().collect(Collectors.toList()),
					gene.taskPriority.get(mode).stream().sorted().collect(Collectors.toList()));
		}
	}

	/**
	 * The fixed mapping of the example's filter, two modes, is scheduled on exactly the processors
	 * it names, and its stored schedule shows the same times.
	 */
	@Test
	public void fixedMappingIsScheduledAsGiven() throws Exception {
		Example app = new Example();
		SADFSet set = new SADFSet();
		set.init(app.sadfgs, app.libraries, app.arch);
		set.makeSADFList("example", "info.xml");
		Map<String, MappingDeviceType> mapping = set.getMapping("filter");
		SPSGene gene = new SPSGene(new SPSSpecification(app.sadfgs.get("filter"), List.of(), app.arch, 0), mapping);
		gene.getFullDescription();

		for (String mode : List.of("smooth", "sharp")) {
			ProcessorSchedule[] sched = gene.proc_sched.get(mode);
			for (int proc = 0; proc < sched.length; proc++) {
				for (ScheduledNode node : sched[proc].getSchedule()) {
					int global = proc;
					assertTrue(mapping.get(node.getName()).getMappingSet().get(0).getProcessor().stream()
							.anyMatch(p -> gene.findLocalIndexByMappingType(p) == global), node.getName() + " on " + proc);
				}
			}
			CICScheduleType stored = new CICScheduleType();
			gene.storeSchedule(stored, mode);
			TaskGroupForScheduleType group = stored.getTaskGroups().getTaskGroup().get(0);
			assertEquals(mode, group.getModeName());
			assertEquals(gene.getLatency(mode), group.getLatency().intValue());
			for (ScheduleGroupType sg : group.getScheduleGroup()) {
				List<ScheduledNode> nodes = sched[gene.findLocalIndexByMappingType(sg.getPoolName(), sg.getLocalId().intValue())]
						.getSchedule();
				assertEquals("sg" + gene.findLocalIndexByMappingType(sg.getPoolName(), sg.getLocalId().intValue()), sg.getName());
				assertEquals(nodes.stream().map(n -> n.getName() + n.get_start_time() + "~" + n.get_end_time())
						.collect(Collectors.toList()), sg.getScheduleElement().stream().map(e -> e.getTask().getName()
								+ e.getTask().getStartTime() + "~" + e.getTask().getEndTime()).collect(Collectors.toList()));
			}
		}
	}
}
