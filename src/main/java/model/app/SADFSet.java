package model.app;

import data_structure.Library;

import hopes.cic.xml.CICMappingType;
import hopes.cic.xml.MappingDeviceType;
import hopes.cic.xml.MappingTaskType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import model.app.handler.XmlReader;
import model.architecture.GenericArch;

import org.w3c.dom.Element;

/**
 * The SADFs to explore, in the info file's order, with their libraries, the architecture, the
 * fixed mappings that the info file names and the folder the results are written to.
 */
public class SADFSet {
	private Map<String, SADF> sadfgs;
	private Map<String, List<Library>> libraries;
	private GenericArch arch;
	private List<SADF> sadfList = new ArrayList<>();
	/**
	 * Per SADF with a mapping file: task name to its first device.
	 */
	private Map<String, Map<String, MappingDeviceType>> mappings = new HashMap<>();
	private String outputPath;

	public void init(Map<String, SADF> sadfgs, Map<String, List<Library>> libraries, GenericArch arch) {
		this.sadfgs = sadfgs;
		this.libraries = libraries;
		this.arch = arch;
	}

	public void makeSADFList(String inputPath, String infoFile) {
		outputPath = inputPath;
		for (Element s : XmlReader.elements(XmlReader.read(inputPath + "/" + infoFile), "sadf")) {
			String name = s.getAttribute("name");
			sadfList.add(sadfgs.get(name));
			if (s.hasAttribute("mapping")) {
				String path = inputPath + "/" + s.getAttribute("mapping");
				try {
					CICMappingType mapping = JAXBContext.newInstance(CICMappingType.class).createUnmarshaller()
							.unmarshal(new StreamSource(new File(path)), CICMappingType.class).getValue();
					Map<String, MappingDeviceType> taskMap = new HashMap<>();
					for (MappingTaskType task : mapping.getTask()) {
						taskMap.put(task.getName(), task.getDevice().get(0));
					}
					mappings.put(name, taskMap);
				} catch (JAXBException e) {
					throw new IllegalArgumentException("Cannot read " + path, e);
				}
			}
		}
	}

	public List<SADF> getSADFList() {
		return sadfList;
	}

	public List<Library> getLibraries(String sadfName) {
		return libraries.get(sadfName);
	}

	public GenericArch getArch() {
		return arch;
	}

	/**
	 * @return the SADF's fixed mapping, or null when it is to be explored
	 */
	public Map<String, MappingDeviceType> getMapping(String sadfName) {
		return mappings.get(sadfName);
	}

	public String getOutputPath() {
		return outputPath;
	}
}
