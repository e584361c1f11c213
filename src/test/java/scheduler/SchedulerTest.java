/*
 * Runs the Scheduler on fixed mappings and checks each processor's list of firings. Each firing is
 * printed by show as name#uniqueid start~end/cont, where cont is the start minus the time the
 * firing became ready. The first test schedules the example filter from its stored mapping. The
 * second hand-places a small graph with a data-parallel actor and schedules it twice on the same
 * processor schedules.
 */
package scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.app.handler.SDF3ReadHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sdfmapper.Graph;
import sps.SPSSpecification;
import support.Example;

// a schedule that never finishes fails instead of hanging the build
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SchedulerTest {
	@TempDir
	Path dir;

	@Test
	void schedulesTheFixedMappingOfFilter() throws Exception {
		Example ex = new Example();
		SADF filter = ex.sadfgs.get("filter");
		// The specification is built only for what its constructor does: the Graph of each mode
		// links every actor to a Node with one shadow node per firing.
		new SPSSpecification(filter, ex.libraries.get("filter"), ex.arch, 0);
		SADFSet set = new SADFSet();
		set.init(ex.sadfgs, ex.libraries, ex.arch);
		set.makeSADFList("example", "info.xml");
		Scheduler s = new Scheduler(set.getMapping("filter"), filter.getGraphByModeName("smooth").getActorList(), ex.arch);

		// capture (little0) makes 2 tokens; each blur firing runs 20/2 on big0 and big1; store needs both
		ProcessorSchedule[] array = s.getScheduleAsArray();
		// The second blur firing is ready at 8, when capture ends, but big0 is busy until 18, so
		// its cont is 18 - 8 = 10.
		assertEquals(List.of("blur#1 8~18/0", "blur#2 18~28/10"), show(array[0]));
		assertEquals(show(array[0]), show(array[1]));
		assertEquals(List.of("capture#0 0~8/0"), show(array[2]));
		assertEquals(List.of("store#3 28~34/0"), show(array[3]));
		// Each share of a data-parallel firing records how many processors split it, here 2.
		assertEquals(2, array[0].getSchedule().get(0).getTaskInstanceCount());
		assertEquals(20, s.getThroughput());
		// The latency is the end of the last firing, store at 34.
		assertEquals(34, s.getLatency());
		assertEquals(List.of(0, 1, 2, 3), s.indexesOfUsedProcessors());
		// The array holds one entry per processor of the architecture, used or not.
		assertEquals(6, array.length);
		assertSame(s.getSchedule().get(3), array[3]);
		// Index 5 is the last of the little processors numbered 2 to 5.
		assertEquals("little", array[5].getPoolName());
		assertTrue(array[5].getSchedule().isEmpty());
		assertFalse(array[5].isUsed());
	}

	@Test
	void firingsWaitForTokensOfEveryInstanceAndRescheduleAfterReset() throws Exception {
		// A -2:3-> B (1 initial token) -1:2-> C: repetitions A 3, B 2, C 1
		Files.writeString(dir.resolve("g.xml"), "<sdf3><applicationGraph name='m'><sdf name='t' type='t'>"
				+ "<actor name='A' type='A'><port name='o' type='out' rate='2'/></actor>"
				+ "<actor name='B' type='B' dp='2'><port name='i' type='in' rate='3'/><port name='o' type='out' rate='1'/></actor>"
				+ "<actor name='C' type='C'><port name='i' type='in' rate='2'/></actor>"
				+ "<channel name='ab' srcActor='A' srcPort='o' dstActor='B' dstPort='i' initialTokens='1'/>"
				+ "<channel name='bc' srcActor='B' srcPort='o' dstActor='C' dstPort='i'/></sdf><sdfProperties>"
				+ "<actorProperties actor='A'><processor type='big' default='true'><executionTime time='4'/></processor></actorProperties>"
				+ "<actorProperties actor='B'><processor type='big' default='true'><executionTime time='10'/></processor>"
				+ "<processor type='little'><executionTime time='40'/></processor></actorProperties>"
				+ "<actorProperties actor='C'><processor type='big' default='true'><executionTime time='3'/></processor></actorProperties>"
				+ "</sdfProperties></applicationGraph></sdf3>");
		SDFGraph g = new SDF3ReadHandler().makeSDFGraph(dir.resolve("g.xml").toString());
		// The Graph is discarded; building it attaches a Node and shadow nodes to each actor of g,
		// which SchedulableNode is then built from.
		new Graph(g, new Example().arch);
		Map<String, SchedulableNode> n = g.getActorList().stream()
				.collect(Collectors.toMap(Actor::getActorName, SchedulableNode::new));
		ProcessorSchedule[] ps = { new ProcessorSchedule("big", 0), new ProcessorSchedule("big", 1),
				new ProcessorSchedule("little", 0) };
		ps[0].addSchedulable(n.get("A"));
		ps[0].addSchedulable(n.get("C"));
		ps[1].addSchedulable(n.get("B"));
		// B is placed on two processors, one big and one little, and has dp='2', so each B firing
		// is split across both.
		ps[2].addSchedulable(n.get("B"));

		// Shadow ids follow actor order: A takes 0 to 2, B 3 and 4, C 5. Running twice over the
		// same ProcessorSchedule array checks that a new Scheduler gives identical times and does
		// not carry over the earlier run.
		for (int run = 0; run < 2; run++) {
			Scheduler s = new Scheduler(ps);
			// B#0 needs 1 A firing (3-1 tokens), B#1 all 3; B's instances take 10/2 on big, 40/2 on little;
			// C waits for B#1 on little, which starts after B#1 on big has ended
			assertEquals(List.of("A#0 0~4/0", "A#1 4~8/4", "A#2 8~12/8", "C#5 44~47/0"), show(ps[0]));
			assertEquals(List.of("B#3 4~9/0", "B#4 12~17/0"), show(ps[1]));
			// B#4 is ready at 12, when A#2 ends, but little0 holds B#3 until 24, giving cont 24 -
			// 12 = 12.
			assertEquals(List.of("B#3 4~24/0", "B#4 24~44/12"), show(ps[2]));
			assertEquals(40, s.getThroughput());
			assertEquals(47, s.getLatency());
			// A processor's end time is the end of its last firing, here B#4 at 44.
			assertEquals(44, ps[2].getEndTime());
		}
	}

	private static List<String> show(ProcessorSchedule p) {
		return p.getSchedule().stream().map(x -> x.getName() + "#" + x.get_node().get_uniqueid() + " "
				+ x.get_start_time() + "~" + x.get_end_time() + "/" + x.get_cont_time()).toList();
	}
}
