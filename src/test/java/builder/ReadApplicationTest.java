/*
 * Parses the example applications, their libraries and the architecture through the Example
 * support class, and checks the parsed values. Two tests use a small application that tempApp
 * writes into the JUnit temporary directory. That application has two unconnected actor pairs and
 * a library call from a task that does not exist, which lets the repetition vector and the
 * dropping of unknown calls be checked.
 */
package builder;

import static org.junit.jupiter.api.Assertions.*;

import data_structure.Function;
import data_structure.Library;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Mode;
import model.app.SADF;
import model.app.SDFGraph;
import model.architecture.GenericArch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Example;

class ReadApplicationTest {
	/**
	 * JUnit gives each test its own empty directory here, so the files tempApp writes do not carry
	 * over from one test to the next.
	 */
	@TempDir
	Path dir;

	@Test
	void readsTheExampleApplications() throws Exception {
		Example ex = new Example();
		SADF dec = ex.sadfgs.get("decoder");
		assertEquals(List.of("low", "mid", "high"), dec.getModeList().stream().map(Mode::getMode).toList());
		assertEquals(List.of("low", "mid", "high"), dec.getGraphs().stream().map(SDFGraph::getModeName).toList());
		assertEquals(Map.of("low", 40, "mid", 30, "high", 20), dec.getFrequency());
		assertEquals(6, dec.getTransitionList().size());
		// The sixth transition read, at index 5, is from high to mid.
		assertArrayEquals(new String[] { "high", "mid" }, dec.getTransitionList().get(5));
		assertEquals(List.of("low 40", "mid 30", "high 20"),
				dec.getStaticTransition().stream().map(s -> s[0] + " " + s[1]).toList());
		assertEquals(80.0, dec.getCurrentThroughputConstraint());
		assertFalse(dec.getIsStaticTransition());
		assertEquals(List.of("parse", "idct", "render", "mc", "deblock"), dec.getNodeList());
		for (String task : dec.getNodeList())
			assertEquals(Files.size(Path.of("example", task + ".cic")), (long) dec.getCodeSize().get(task), task);
		assertEquals(Map.of("parse", 3, "idct", 3, "render", 3, "mc", 2, "deblock", 1),
				new Builder().buildSharingCount(dec));

		SADF filter = ex.sadfgs.get("filter");
		assertEquals(40.0, filter.getCurrentThroughputConstraint());
		assertEquals(List.of("capture", "blur", "store", "edge", "sharpen"), filter.getNodeList());
		// filter has an entry in the library map, and that entry is an empty list.
		assertEquals(List.of(), ex.libraries.get("filter"));

		assertEquals(1, ex.libraries.get("decoder").size());
		Library dsp = ex.libraries.get("decoder").get(0);
		assertEquals("dsp", dsp.getLibraryName());
		assertEquals(0, dsp.getLibraryId());
		assertTrue(dsp.getDuplicatable());
		assertEquals(List.of("idct dct8", "render clip"), dsp.getLibcallList().stream()
				.map(c -> c.getSrcTask() + " " + c.getFunction().stream().map(Function::getName).collect(Collectors.joining(",")))
				.toList());
		// A library call refers back to the very library object that lists it.
		assertSame(dsp, dsp.getLibcallList().get(0).getLibrary());
		Function clip = dsp.getLibcallList().get(1).getFunction().get(0);
		// WCET values are keyed by processor type.
		assertEquals(Map.of("A15", 2, "A7", 5), clip.getWCET());
		assertEquals(4, clip.getArgDataSize());
		assertEquals(2, clip.getRetDataSize());
	}

	@Test
	void repetitionVectorIsSmallestPerConnectedPart() throws Exception {
		SDFGraph high = new Example().sadfgs.get("decoder").getGraphByModeName("high");
		assertEquals(Map.of("parse", 1, "idct", 4, "mc", 2, "deblock", 1, "render", 1), repetitions(high));

		// A -3:2-> B and, unconnected, C -2:1-> D
		SDFGraph g = tempApp().sadfgs.get("t").getGraphs().get(0);
		// Balancing A -3:2-> B needs 3·r_A = 2·r_B, whose smallest solution is A 2 and B 3; C
		// -2:1-> D gives C 1 and D 2. Each connected part is reduced on its own rather than
		// sharing one scale.
		assertEquals(Map.of("A", 2, "B", 3, "C", 1, "D", 2), repetitions(g));
	}

	@Test
	void processorsAreNumberedInPoolOrder() throws Exception {
		GenericArch arch = new Example().arch;
		assertEquals(2, arch.nrOfPools());
		assertEquals(6, arch.nrOfProcs());
		// Processors are numbered pool by pool: big takes ids 0 and 1 and the second pool starts
		// at 2, so of the 6 processors ids 2 to 5 belong to little.
		assertEquals(0, arch.getPoolOffset(arch.getPoolByName("big")));
		assertEquals(2, arch.getPoolOffset(arch.getPool(1)));
		assertEquals("big", arch.getPoolByProcessorId(1).getName());
		assertEquals("little", arch.getPoolByProcessorId(2).getName());
		// The delay between two pools depends on which pools they are: 2 from big to little and 1
		// within little.
		assertEquals(2, arch.getDelay(arch.getPool(0), arch.getPool(1)));
		assertEquals(1, arch.getDelay(arch.getPool(1), arch.getPool(1)));
		assertArrayEquals(new int[] { 256, 3 }, arch.getMigrationDelayDetails(arch.getPool(1), arch.getPool(0)));
	}

	@Test
	void poolWithoutTimeTakesTheDefault() throws Exception {
		SDFGraph high = new Example().sadfgs.get("decoder").getGraphByModeName("high");
		assertEquals(10, actor(high, "render").getExecTime("big"));
		assertEquals(14, actor(high, "mc").getExecTime("big"));
		assertEquals(24, actor(high, "mc").getExecTime("little"));
	}

	@Test
	void callsOfUnknownTasksAreDropped() throws Exception {
		Library lib = tempApp().libraries.get("t").get(0);
		assertEquals(List.of("A"), lib.getLibcallList().stream().map(c -> c.getSrcTask()).toList());
	}

	private Example tempApp() throws Exception {
		// One SADF t with a single mode m, plus a library whose calls come from the tasks Z and A.
		// Z is not an actor of g.xml.
		Files.writeString(dir.resolve("info.xml"), "<info><sadf name='t' throughputConstraint='1' staticTransition='false'>"
				+ "<mode name='m' file='g.xml' frequency='1'/><library name='l' duplicatable='false'>"
				+ "<function name='f' argSize='1' retSize='1'><wcet type='A15' time='1'/></function>"
				+ "<call task='Z' functions='f'/><call task='A' functions='f'/></library></sadf></info>");
		// Rates: A writes 3 and B reads 2; C writes 2 and D reads 1. No channel has initial
		// tokens, and no channel joins the two pairs.
		Files.writeString(dir.resolve("g.xml"), "<sdf3><applicationGraph name='m'><sdf name='t' type='t'>"
				+ "<actor name='A' type='A'><port name='o' type='out' rate='3'/></actor>"
				+ "<actor name='B' type='B'><port name='i' type='in' rate='2'/></actor>"
				+ "<actor name='C' type='C'><port name='o' type='out' rate='2'/></actor>"
				+ "<actor name='D' type='D'><port name='i' type='in' rate='1'/></actor>"
				+ "<channel name='ab' srcActor='A' srcPort='o' dstActor='B' dstPort='i'/>"
				+ "<channel name='cd' srcActor='C' srcPort='o' dstActor='D' dstPort='i'/>"
				+ "</sdf></applicationGraph></sdf3>");
		// Only the application comes from the temporary directory; the third argument is the
		// example directory, which supplies the architecture.
		return new Example(dir.toString(), "info.xml", "example");
	}

	private static Map<String, Integer> repetitions(SDFGraph g) {
		return g.getActorList().stream().collect(Collectors.toMap(a -> a.getActorName(), a -> a.getRepetition()));
	}

	/**
	 * Returns the first actor with that name; get throws if there is none.
	 */
	private static Actor actor(SDFGraph g, String name) {
		return g.getActorList().stream().filter(a -> a.getActorName().equals(name)).findFirst().get();
	}
}
