/*
 * Wraps the SADF graphs, libraries and architecture in an SADFSet and builds its SADF list from
 * the input path and info file. It then configures MainOptimizer with its hopes flag set and
 * parameters read from expo_org.xml.
 */
import data_structure.Library;

import expo.MainOptimizer;

import java.util.List;
import java.util.Map;

import model.app.SADF;
import model.app.SADFSet;
import model.architecture.GenericArch;

public class Optimizer {

	/**
	 * 
	 * @param sadfgs - SADF graphs by name
	 * @param infoFile - file contained information about libraries.
	 */
	public void initFromHopes(Map<String,SADF>  sadfgs, Map<String,List<Library>> libraries, GenericArch arch, String inputPath, String infoFile, String appName){
		SADFSet sadfSet = new SADFSet();
		sadfSet.init(sadfgs, libraries, arch);
		sadfSet.makeSADFList(inputPath,infoFile);
		MainOptimizer mo = new MainOptimizer(sadfSet);
		mo.setIsHopes(true);
		mo.readParam("expo_org.xml");
		mo.setFileList();
	}
}
