/*
 * Runs the program's main entry on the example directory with standard output captured, then
 * checks each written schedule XML against what was printed. The printed text is first turned into
 * a map from "sadf mode proc" to that processor's printed line. Then, for every expected file, the
 * test checks the "written to" message, the task group's name and mode, the printed initiation
 * interval, and that each task's name and times appear in the matching processor line. It also
 * checks that the group latency is the largest task end time.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExecuterTest {

	/**
	 * The README's start command on the example explores decoder, evaluates filter's fixed
	 * mapping, and writes one schedule per mode whose tasks and times are the ones printed.
	 */
	@Test
	public void runsTheExampleAndWritesWhatItPrints() throws Exception {
		// Each file is named sadf_mode; all are deleted first so that a schedule left by an
		// earlier run cannot make the test pass.
		String[] files = { "decoder_low", "decoder_mid", "decoder_high", "filter_smooth", "filter_sharp" };
		for (String file : files)
			new File("example/" + file + "_schedule.xml").delete();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// Output is restored in finally, so an exception thrown by main cannot leave
			// System.out redirected for later tests.
			Executer.main(new String[] { "example", "info.xml", "example", "example" });
		} finally {
			System.setOut(console);
		}
		String printed = out.toString();

		// Printed schedule lines by "sadf mode proc".
		Map<String, String> lines = new HashMap<>();
		String sadf = null;
		String mode = null;
		boolean schedule = false;
		for (String line : printed.split("\r?\n")) {
			// A header such as "========== decoder ..." sets the current SADF name from its second
			// space-separated token; "==========schedule" has no space after the equals signs, so
			// it does not match here.
			if (line.startsWith("========== "))
				sadf = line.split(" ")[1];
			// The flag turns on at a line starting "==========schedule" and stays on for every
			// following line until one starts with "throughput".
			schedule = line.startsWith("==========schedule") || schedule && !line.startsWith("throughput");
			if (schedule && line.startsWith("mode: "))
				mode = line.substring(6);
			// The key takes the text between "proc " and the first colon, so a line "proc 0: [..."
			// in mode low of decoder is stored as "decoder low 0".
			if (schedule && line.startsWith("proc "))
				lines.put(sadf + " " + mode + " " + line.substring(5, line.indexOf(':')), line);
		}

		for (String file : files) {
			assertTrue(printed.contains("Schedule written to example" + File.separator + file + "_schedule.xml"));
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("example/" + file + "_schedule.xml")).getDocumentElement();
			Element group = (Element) root.getElementsByTagName("taskGroup").item(0);
			assertEquals(file, group.getAttribute("name") + "_" + group.getAttribute("modeName"));
			assertTrue(printed.contains(group.getAttribute("modeName") + "=" + group.getAttribute("initiationInterval")));
			int latency = 0;
			for (Element sg : elements(group, "scheduleGroup")) {
				// The file name with its underscore replaced by a space gives "sadf mode", and the
				// group name minus its two-character prefix gives the processor, e.g. "sg3" gives
				// "3".
				String line = lines.get(file.replace('_', ' ') + " " + sg.getAttribute("name").substring(2));
				List<Element> tasks = elements(sg, "task");
				// Every printed task starts with '[', so splitting on it yields one more piece
				// than there are tasks.
				assertEquals(tasks.size(), line.split("\\[").length - 1, line);
				for (Element task : tasks) {
					// A task is printed as "[name start~end," and must appear in that form.
					assertTrue(line.contains("[" + task.getAttribute("name") + " " + task.getAttribute("startTime") + "~"
							+ task.getAttribute("endTime") + ","), line);
					latency = Math.max(latency, Integer.parseInt(task.getAttribute("endTime")));
				}
			}
			assertEquals(latency, Integer.parseInt(group.getAttribute("latency")));
		}
	}

	/**
	 * getElementsByTagName matches all descendants, not only direct children, and the result is
	 * copied into a list so it can be iterated.
	 */
	private static List<Element> elements(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return IntStream.range(0, list.getLength()).mapToObj(i -> (Element) list.item(i)).collect(Collectors.toList());
	}
}
