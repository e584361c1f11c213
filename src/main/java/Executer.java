/*
 * Reads four command-line arguments and parses the SDF3 input into SADF graphs and libraries
 * through Builder. It then loads each mode's SDF graph file, reads the architecture once, and
 * derives node lists, code sizes and sharing counts before passing everything to Optimizer. main
 * fixes the call order: parseArguments, then buildDataStructure, then initOptimizer, because each
 * step reads fields set by the one before.
 */
import builder.Builder;

import data_structure.Library;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.app.SADF;
import model.app.SDFGraph;
import model.app.handler.SDF3ReadHandler;
import model.architecture.GenericArch;

public class Executer {
	// Required Components
	private Builder builder;
	private Optimizer optimizer;
	
	// Inputs
	private String inputPath;
	private String infoFile;
	private String appName;
	private String rootPath;
	
	// Data structures
	private Map<String,SADF> sadfgs;
	private Map<String,List<Library>> libraries;
	private GenericArch arch;


	/**
	 * Expects exactly four arguments in order: input path, info file, root path, application name.
	 * Any other count prints a message and exits with status -1.
	 */
	public void parseArguments(String[] theArguments) {

		if(theArguments.length != 4) {
			System.out.print("Incorrect number of arguments\n");
			System.exit(-1);
		}
		else {
			this.inputPath = theArguments[0];
			this.infoFile = theArguments[1];
			this.rootPath = theArguments[2];
			this.appName = theArguments[3];
		}
	}
	
	private void buildDataStructure() {
		sadfgs = new HashMap<String,SADF>();
		libraries = new HashMap<String,List<Library>>();
		
		// Fills both freshly created maps in place, and every later step reads what this call
		// stores.
		builder.parseSDF3Files(inputPath, infoFile, sadfgs, libraries);
		
		// Makes the architecture read happen once, on the first mode found; if no SADF lists any
		// mode, arch stays null when it is passed on.
		boolean arch_flag = false;
		for(SADF sadfg: sadfgs.values()){
			Set<String> keySet = sadfg.getFileInfo().keySet();
			Iterator<String> iterator = keySet.iterator();
			while(iterator.hasNext()){
				String modeName = iterator.next();
				String filePath = sadfg.getFileInfo().get(modeName);
				SDF3ReadHandler sdf3ReadHandler = new SDF3ReadHandler();
				SDFGraph sdfg = sdf3ReadHandler.makeSDFGraph(filePath);
				sdfg.setModeName(modeName);
				sadfg.getGraphs().add(sdfg);
				
				
				// Architecture
				if(arch_flag == false){
					arch = new GenericArch();
					arch.readFromArchitectureAndProfileXML(rootPath);
					arch_flag = true;
				}
			}
			
			// Building node list
			sadfg.setNodeList(builder.buildNodeList(sadfg));
			
			// Building code size
			sadfg.setCodeSize(builder.buildCodeSize(inputPath, sadfg, null));
			
			// Sharing count
			sadfg.setSharingCount(builder.buildSharingCount(sadfg));
		}
		
		// Runs after the loop so that each library is set up against the full map of finished
		// SADFs.
		Collection<List<Library>> libs = libraries.values();
		for(List<Library> libList : libs){
			for(Library library : libList){
				library.setupLibraryInfo(sadfgs);
			}
		}
	}
	
	private void initOptimizer(){
		optimizer.initFromHopes(sadfgs,libraries, arch, inputPath, infoFile, appName);
	}

	public static void main(String[] args) {
		Executer exec = new Executer();
		// The components are assigned here because the instance methods dereference them without
		// checks.
		exec.builder = new Builder();
		exec.optimizer = new Optimizer();
		
		
		exec.parseArguments(args);
		exec.buildDataStructure();
		exec.initOptimizer();
	}
}
