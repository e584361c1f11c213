/*
 * Exercises SPSGene on the example decoder and on two fixed mappings. Random genes go through
 * crossover, mutation and repair. Every resulting gene is then checked by check: its per-mode
 * schedules must agree with its processor mapping, all mc firings must share one mapping, and its
 * task priorities must form a permutation. Two further tests build genes from a stored mapping.
 * They check the transition offset between modes and that storeSchedule writes the same tasks and
 * times as the schedule the gene holds.
 */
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import model.app.SADF;
import model.app.SADFSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
		// Each gene setup runs twice, once with the decoder's library and once with an empty
		// library list.
		for (List<Library> libraries : List.of(app.libraries.get("decoder"), List.<Library>of())) {
			SPSSpecification spec = new SPSSpecification(sadf, libraries, app.arch, 0);
			for (int seed = 0; seed < 10; seed++) {
				// MainOptimizer.random is the shared generator for all the gene operators; seeding
				// it makes every seed's genes reproducible.
				MainOptimizer.random = new Random(seed);
				SPSGene father = new SPSGene(spec);
				SPSGene mother = new SPSGene(spec);
				List<SPSGene> genes = new ArrayList<>(List.of(father, mother));
				// Each child is checked against both parents before it is mutated and repaired and
				// added to the list of genes to check.
				for (Gene child : father.crossOverGene(mother)) {
					// A child takes each shadow node's mapping from one of its parents.
					for (String mode : spec.gr.keySet())
						for (int id = 0; id < father.mappingProc.get(mode).size(); id++)
							assertTrue(List.of(father.mappingProc.get(mode).get(id), mother.mappingProc.get(mode).get(id))
									.contains(((SPSGene) child).mappingProc.get(mode).get(id)));
					genes.add((SPSGene) child.mutateGene().repair());
				}
				// The father is already in genes, so the check below runs on the result of these
				// 20 mutations.
				for (int i = 0; i < 20; i++)
					father.mutateGene();
				for (SPSGene gene : genes) {
					// Analysis 0 yields three values: the throughput penalty, the processor count
					// and the processor cost.
					assertEquals(3, gene.getFitnessValues().size());
					check(gene);
				}
				// Index 2 is the first child, added after the two parents.
				assertTrue(genes.get(2).getFullDescription().contains("mode: high"));
			}
		}
	}

	private static void check(SPSGene gene) {
		for (String mode : gene.specification.gr.keySet()) {
			List<ShadowNode> sNodes = gene.specification.gr.get(mode).getTaskGroups().get(0).get_shadow_node();
			// The schedule array of a mode is indexed by global processor id, the same numbering
			// the mapping lists use.
			ProcessorSchedule[] sched = gene.proc_sched.get(mode);
			// Nothing runs where its mapping does not name it.
			for (int proc = 0; proc < sched.length; proc++) {
				// An effectively final copy of the loop index, so the lambda below can use it.
				int global = proc;
				// This direction is checked per actor: a scheduled entry passes if any firing of
				// the same actor maps to this processor.
				for (ScheduledNode node : sched[proc].getSchedule())
					assertTrue(node.get_node().get_node().get_s_node().stream()
							.anyMatch(s -> gene.mappingProc.get(mode).get(s.get_uniqueid()).contains(global)), node.getName() + " on " + proc);
			}
			// This direction is checked per firing: every processor a shadow node maps to must
			// hold that exact shadow node.
			for (ShadowNode sNode : sNodes) {
				for (int proc : gene.mappingProc.get(mode).get(sNode.get_uniqueid()))
					assertTrue(sched[proc].getSchedule().stream().anyMatch(s -> s.get_node() == sNode),
							sNode.name + " is not on processor " + proc);
				// Every mc firing must have the same processor list as the first mc firing.
				if (sNode.name.equals("mc"))
					assertEquals(gene.mappingProc.get(mode).get(sNodes.stream().filter(s -> s.name.equals("mc"))
							.findFirst().get().get_uniqueid()), gene.mappingProc.get(mode).get(sNode.get_uniqueid()));
			}
			// Sorting the priorities must give 0..n-1, where n is the number of shadow nodes of
			// the mode, so each id appears exactly once.
			assertEquals(IntStream.range(0, sNodes.size()).boxed().collect(Collectors.toList()),
					gene.taskPriority.get(mode).stream().sorted().collect(Collectors.toList()));
		}
	}

	/**
	 * A fixed mapping, with a library, of two modes: B ends at 50 in m1 and, in m2, A starts at
	 * 0 and feeds B through an initial token, so the switch to m2 waits for B's data; m1, which
	 * no transition enters, gets no offset.
	 */
	@Test
	public void transitionWaitsForTheDataOfThePreviousMode(@TempDir Path dir) throws Exception {
		// Two modes with one transition from m1 to m2, a throughput constraint, a stored mapping,
		// and a library whose only call comes from B.
		Files.writeString(dir.resolve("info.xml"), "<info><sadf name='s' throughputConstraint='100' mapping='map.xml'>"
				+ "<mode name='m1' file='m1.xml' frequency='1'/><mode name='m2' file='m2.xml' frequency='1'/>"
				+ "<transition from='m1' to='m2'/><library name='lib' duplicatable='false'>"
				+ "<function name='f' argSize='1' retSize='1'><wcet type='T' time='3'/></function>"
				+ "<call task='B' functions='f'/></library></sadf></info>");
		// B's port c has no channel in m1; in m2 the channel cb from C feeds it.
		String actors = "<actor name='A'><port name='o' type='out' rate='1'/></actor>"
				+ "<actor name='B'><port name='i' type='in' rate='1'/><port name='c' type='in' rate='1'/></actor>"
				+ "<channel name='ab' srcActor='A' srcPort='o' dstActor='B' dstPort='i' initialTokens='1'/>";
		String times = "<actorProperties actor='A'><processor type='p' default='true'><executionTime time='5'/></processor></actorProperties>"
				+ "<actorProperties actor='B'><processor type='p' default='true'><executionTime time='50'/></processor></actorProperties>";
		Files.writeString(dir.resolve("m1.xml"), "<sdf3><applicationGraph name='m1'><sdf name='g'>" + actors
				+ "</sdf><sdfProperties>" + times + "</sdfProperties></applicationGraph></sdf3>");
		Files.writeString(dir.resolve("m2.xml"), "<sdf3><applicationGraph name='m2'><sdf name='g'>" + actors
				+ "<actor name='C'><port name='o' type='out' rate='1'/></actor>"
				+ "<channel name='cb' srcActor='C' srcPort='o' dstActor='B' dstPort='c' initialTokens='0'/></sdf><sdfProperties>"
				+ times + "<actorProperties actor='C'><processor type='p' default='true'><executionTime time='30'/></processor>"
				+ "</actorProperties></sdfProperties></applicationGraph></sdf3>");
		// A single pool of three processors, so the three actors can take local ids 0, 1 and 2.
		Files.writeString(dir.resolve("architecture.xml"),
				"<architecture><pool name='p' type='T' size='3' cost='1' dp='true'/></architecture>");
		Files.writeString(dir.resolve("profile.xml"),
				"<profile><link src='p' dst='p' delay='1' migrationSize='1' migrationCost='1'/></profile>");
		// Places A, B and C on local ids 0, 1 and 2 of pool p.
		Files.writeString(dir.resolve("map.xml"), "<CIC_Mapping>" + IntStream.range(0, 3).mapToObj(i -> "<task name='"
				+ "ABC".charAt(i) + "'><device name='d'><mappingSet name='m'><processor pool='p' localId='" + i
				+ "'/></mappingSet></device></task>").collect(Collectors.joining()) + "</CIC_Mapping>");
		Example app = new Example(dir.toString(), "info.xml", dir.toString());
		SADFSet set = new SADFSet();
		set.init(app.sadfgs, app.libraries, app.arch);
		set.makeSADFList(dir.toString(), "info.xml");
		SPSGene gene = new SPSGene(new SPSSpecification(app.sadfgs.get("s"), app.libraries.get("s"), app.arch, 0),
				set.getMapping("s")).getSchedule();

		// Each actor fires once in m2, so the mapping lists A, B and C in shadow id order on
		// processors 0, 1 and 2.
		assertEquals(List.of(List.of(0), List.of(1), List.of(2)), gene.mappingProc.get("m2"));
		assertEquals(50, gene.getRescheduleOffset(false, "m1", "m2"));
		for (String mode : List.of("m1", "m2")) {
			CICScheduleType stored = new CICScheduleType();
			// storeSchedule writes the mode's task group, and its mode transition delay carries
			// the offset: 50 for m2, 0 for m1.
			gene.storeSchedule(stored, mode);
			assertEquals(mode.equals("m1") ? 0 : 50,
					stored.getTaskGroups().getTaskGroup().get(0).getModeTransitionDelay().intValue());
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
		// This gene is built from the stored mapping with an empty library list.
		SPSGene gene = new SPSGene(new SPSSpecification(app.sadfgs.get("filter"), List.of(), app.arch, 0), mapping);
		gene.getFullDescription();

		for (String mode : List.of("smooth", "sharp")) {
			ProcessorSchedule[] sched = gene.proc_sched.get(mode);
			for (int proc = 0; proc < sched.length; proc++) {
				for (ScheduledNode node : sched[proc].getSchedule()) {
					int global = proc;
					// A scheduled task is accepted only if its global processor index is one of
					// the processors in the first mapping set its task names.
					assertTrue(mapping.get(node.getName()).getMappingSet().get(0).getProcessor().stream()
							.anyMatch(p -> gene.findGlobalIndexByMappingType(p) == global), node.getName() + " on " + proc);
				}
			}
			CICScheduleType stored = new CICScheduleType();
			gene.storeSchedule(stored, mode);
			TaskGroupForScheduleType group = stored.getTaskGroups().getTaskGroup().get(0);
			assertEquals(mode, group.getModeName());
			assertEquals(gene.getLatency(mode), group.getLatency().intValue());
			for (ScheduleGroupType sg : group.getScheduleGroup()) {
				// Each stored schedule group is matched to the gene's schedule for the same global
				// processor, found from its pool name and local id.
				List<ScheduledNode> nodes = sched[gene.findGlobalIndexByMappingType(sg.getPoolName(), sg.getLocalId().intValue())]
						.getSchedule();
				// A group is named "sg" followed by its global processor index.
				assertEquals("sg" + gene.findGlobalIndexByMappingType(sg.getPoolName(), sg.getLocalId().intValue()), sg.getName());
				// The stored tasks must appear in the same order as the gene's schedule, with the
				// same names and times.
				assertEquals(nodes.stream().map(n -> n.getName() + n.get_start_time() + "~" + n.get_end_time())
						.collect(Collectors.toList()), sg.getScheduleElement().stream().map(e -> e.getTask().getName()
								+ e.getTask().getStartTime() + "~" + e.getTask().getEndTime()).collect(Collectors.toList()));
			}
		}
	}
}
