package builder;

import data_structure.Function;
import data_structure.Library;
import data_structure.LibraryCall;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.app.Mode;
import model.app.SADF;
import model.app.SDFGraph;
import model.app.handler.XmlReader;

import org.w3c.dom.Element;

/**
 * Reads the info file and derives the per-SADF data that the optimizer needs.
 */
public class Builder {

	/**
	 * One SADF per sadf element of the info file, with its libraries under the SADF's name. Mode
	 * files are given relative to inputPath.
	 */
	public void parseSDF3Files(String inputPath, String infoFile, Map<String, SADF> sadfgs,
			Map<String, List<Library>> libraries) {
		for (Element s : XmlReader.elements(XmlReader.read(inputPath + "/" + infoFile), "sadf")) {
			SADF sadf = new SADF(s.getAttribute("name"), Double.parseDouble(s.getAttribute("throughputConstraint")),
					Boolean.parseBoolean(s.getAttribute("staticTransition")));
			for (Element m : XmlReader.elements(s, "mode")) {
				String mode = m.getAttribute("name");
				sadf.getFileInfo().put(mode, inputPath + "/" + m.getAttribute("file"));
				sadf.getModeList().add(new Mode(mode));
				sadf.getFrequency().put(mode, XmlReader.intAttribute(m, "frequency", 1));
			}
			for (Element t : XmlReader.elements(s, "transition")) {
				sadf.getTransitionList().add(new String[] { t.getAttribute("from"), t.getAttribute("to") });
			}
			for (Element t : XmlReader.elements(s, "static")) {
				sadf.getStaticTransition().add(new String[] { t.getAttribute("mode"), t.getAttribute("repeat") });
			}

			List<Library> libList = new ArrayList<>();
			for (Element l : XmlReader.elements(s, "library")) {
				Library library = new Library(l.getAttribute("name"), libList.size(),
						Boolean.parseBoolean(l.getAttribute("duplicatable")));
				Map<String, Function> functions = new HashMap<>();
				for (Element f : XmlReader.elements(l, "function")) {
					Map<String, Integer> wcet = new HashMap<>();
					for (Element w : XmlReader.elements(f, "wcet")) {
						wcet.put(w.getAttribute("type"), XmlReader.intAttribute(w, "time", 0));
					}
					functions.put(f.getAttribute("name"), new Function(f.getAttribute("name"), wcet,
							XmlReader.intAttribute(f, "argSize", 0), XmlReader.intAttribute(f, "retSize", 0)));
				}
				for (Element c : XmlReader.elements(l, "call")) {
					List<Function> called = new ArrayList<>();
					for (String name : c.getAttribute("functions").split(",")) {
						called.add(functions.get(name.trim()));
					}
					library.getLibcallList().add(new LibraryCall(c.getAttribute("task"), library, called));
				}
				libList.add(library);
			}
			sadfgs.put(sadf.getName(), sadf);
			libraries.put(sadf.getName(), libList);
		}
	}

	/**
	 * @return every actor name over the modes, in first-seen order
	 */
	public List<String> buildNodeList(SADF sadf) {
		List<String> nodeList = new ArrayList<>();
		for (SDFGraph graph : sadf.getGraphs()) {
			graph.getActorList().stream().map(actor -> actor.getActorName()).filter(name -> !nodeList.contains(name))
					.forEach(nodeList::add);
		}
		return nodeList;
	}

	/**
	 * @return per task, the size in bytes of its code file task.cic in codeDir, or in inputPath
	 *         when codeDir is null; 0 when there is none
	 */
	public Map<String, Integer> buildCodeSize(String inputPath, SADF sadf, String codeDir) {
		Map<String, Integer> codeSize = new LinkedHashMap<>();
		String dir = (codeDir == null) ? inputPath : codeDir;
		for (String task : sadf.getNodeList()) {
			codeSize.put(task, (int) new File(dir, task + ".cic").length());
		}
		return codeSize;
	}

	/**
	 * @return per task, the number of modes it appears in
	 */
	public Map<String, Integer> buildSharingCount(SADF sadf) {
		Map<String, Integer> sharingCount = new LinkedHashMap<>();
		for (String task : sadf.getNodeList()) {
			sharingCount.put(task, (int) sadf.getGraphs().stream().filter(graph -> graph.isActorExists(task)).count());
		}
		return sharingCount;
	}
}
