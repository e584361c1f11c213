/*
 * Checks that SPSSpecification splits an application's SDF graph into one shadow node per actor
 * firing, with predecessor, successor, independence and library-call maps. It also checks that
 * SPSGene turns the fixed mapping into a fitness vector whose shape depends on the analysis
 * number. The first test writes a small three-actor application into a temporary folder. The
 * second uses the bundled example, plus a copy with a tighter throughput constraint. Both tests
 * load applications through Example.
 */
package sps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.SADF;
import model.app.SADFSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sdfmapper.ShadowNode;
import support.Example;

public class SPSSpecificationTest {

	/**
	 * A produces 2 per firing for B, which consumes 1; B produces 1 for C, which consumes 2 and
	 * finds 1 initial token. Firings: A0, B0, B1, C0; C0 needs B0 only.
	 */
	@Test
	public void dependencyMapsFollowRatesAndInitialTokens(@TempDir Path dir) throws Exception {
		// The single call binds f to task B, so only B's firings should carry library-call
		// entries.
		Files.writeString(dir.resolve("info.xml"), "<info><sadf name='s' throughputConstraint='100'>"
				+ "<mode name='m' file='m.xml' frequency='1'/>"
				+ "<library name='lib' duplicatable='false'><function name='f' argSize='1' retSize='1'>"
				+ "<wcet type='T' time='3'/></function><call task='B' functions='f'/></library></sadf></info>");
		// Balancing rates gives A once (2 tokens out), B twice (1 in, 1 out each) and C once (2
		// in), so 1 + 2 + 1 = 4 firings.
		Files.writeString(dir.resolve("m.xml"), "<sdf3><applicationGraph name='m'><sdf name='g'>"
				+ "<actor name='A'><port name='o' type='out' rate='2'/></actor>"
				+ "<actor name='B'><port name='i' type='in' rate='1'/><port name='o' type='out' rate='1'/></actor>"
				+ "<actor name='C'><port name='i' type='in' rate='2'/></actor>"
				+ "<channel name='ab' srcActor='A' srcPort='o' dstActor='B' dstPort='i' initialTokens='0'/>"
				+ "<channel name='bc' srcActor='B' srcPort='o' dstActor='C' dstPort='i' initialTokens='1'/>"
				+ "</sdf><sdfProperties>"
				+ "<actorProperties actor='A'><processor type='p' default='true'><executionTime time='4'/></processor></actorProperties>"
				+ "<actorProperties actor='B'><processor type='p' default='true'><executionTime time='5'/></processor></actorProperties>"
				+ "<actorProperties actor='C'><processor type='p' default='true'><executionTime time='6'/></processor></actorProperties>"
				+ "</sdfProperties></applicationGraph></sdf3>");
		// The pool type T matches the wcet type declared for f.
		Files.writeString(dir.resolve("architecture.xml"),
				"<architecture><pool name='p' type='T' size='2' cost='1' dp='true'/></architecture>");
		Files.writeString(dir.resolve("profile.xml"),
				"<profile><link src='p' dst='p' delay='1' migrationSize='1' migrationCost='1'/></profile>");
		Example app = new Example(dir.toString(), "info.xml", dir.toString());
		SADF sadf = app.sadfgs.get("s");
		SPSSpecification spec = new SPSSpecification(sadf, app.libraries.get("s"), app.arch, 0);

		// Nodes count actors (3), while shadow nodes count firings (4).
		assertEquals(3, spec.numberOfNodes.get("m"));
		assertEquals(4, spec.numberOfShadowNodes.get("m"));
		assertSame(spec.basegraph.get("m"), spec.gr.get("m").get_base_graph());
		// All four firings land in the first task group, and their unique ids follow firing order
		// A0, B0, B1, C0.
		List<ShadowNode> sNodes = spec.gr.get("m").getTaskGroups().get(0).get_shadow_node();
		assertEquals(List.of("A", "B", "B", "C"), sNodes.stream().map(s -> s.name).collect(Collectors.toList()));
		for (int i = 0; i < sNodes.size(); i++)
			assertEquals(i, sNodes.get(i).get_uniqueid());

		// C0 takes 2 tokens from bc: 1 initial plus 1 from B0, so B1 is not its predecessor. A0 is
		// still listed because the lists include indirect predecessors reached through B0.
		assertEquals(List.of("", "0", "0", "0 1"), ids(spec.prev_dependent_task_map.get("m"), sNodes));
		// Each successor list mirrors the predecessor lists above, so A0 precedes every other
		// firing.
		assertEquals(List.of("1 2 3", "3", "", ""), ids(spec.next_dependent_task_map.get("m"), sNodes));
		// Firings are independent when neither precedes the other: B0 with B1, and B1 with C0. A0
		// has none because it precedes all.
		assertEquals(List.of("", "2", "1 3", "2"), ids(spec.independent_task_map.get("m"), sNodes));
		assertEquals(List.of(0, 1, 1, 0), sNodes.stream().map(s -> spec.task_libcall_info.get("m").get(s).size())
				.collect(Collectors.toList()));
	}

	/**
	 * For each shadow node in order, joins the sorted unique ids of its map entry with spaces,
	 * giving an empty string when the entry is empty.
	 */
	private static List<String> ids(Map<ShadowNode, ? extends List<ShadowNode>> map, List<ShadowNode> sNodes) {
		return sNodes.stream().map(s -> map.get(s).stream().mapToInt(ShadowNode::get_uniqueid).sorted()
				.mapToObj(String::valueOf).collect(Collectors.joining(" "))).collect(Collectors.toList());
	}

	/**
	 * The example's fixed mapping of filter meets its constraint on big0, big1, little0 and
	 * little1 (cost 10 + 10 + 3 + 3) and keeps shared tasks in place; a tighter constraint turns
	 * the first value into the penalty plus the largest excess.
	 */
	@Test
	public void eachAnalysisGivesItsFitnessVector(@TempDir Path dir) throws Exception {
		// Analyses 0 and 1 agree on this mapping, and the last value is the cost 26.
		assertEquals(List.of(0.0, 4.0, 26.0), analyze(new Example(), 0));
		assertEquals(List.of(0.0, 4.0, 26.0), analyze(new Example(), 1));
		// Analysis 2 yields two values, ending with the same cost of 26.
		assertEquals(List.of(400000.0, 26.0), analyze(new Example(), 2));

		// Copies every example file, so the rewritten constraint below is the only difference.
		try (var files = Files.list(Path.of("example"))) {
			for (Path file : files.collect(Collectors.toList()))
				Files.copy(file, dir.resolve(file.getFileName()));
		}
		Files.writeString(dir.resolve("info.xml"), Files.readString(Path.of("example/info.xml"))
				.replace("throughputConstraint=\"40\"", "throughputConstraint=\"15\""));
		// The first value 100000010 is the penalty 100000000 plus 10, which is sharp's excess 18 −
		// 8. That excess outweighs smooth's 20 − 15 = 5.
		Example tight = new Example(dir.toString(), "info.xml", "example");
		// smooth runs 20 a period against 15, sharp 18 against 15 - 15 / 2 = 7.5, rounded up to 8.
		assertEquals(List.of(100000010.0, 4.0, 26.0), analyze(tight, 0));
	}

	private static List<?> analyze(Example app, int analysis) {
		SADFSet set = new SADFSet();
		set.init(app.sadfgs, app.libraries, app.arch);
		set.makeSADFList(Path.of(app.sadfgs.get("filter").getFileInfo().get("smooth")).getParent().toString(), "info.xml");
		SADF sadf = app.sadfgs.get("filter");
		SPSGene gene = new SPSGene(new SPSSpecification(sadf, app.libraries.get("filter"), app.arch, analysis),
				set.getMapping("filter"));
		// Copying into a List lets assertEquals compare element by element against List.of.
		return Arrays.asList(gene.getFitnessValues().toArray());
	}
}
