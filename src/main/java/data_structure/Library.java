package data_structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.app.SADF;

/**
 * A library the tasks of one SADF call. Its id is its position in that SADF's library list.
 */
public class Library {
	private String libraryName;
	private int libraryId;
	private boolean duplicatable;
	private List<LibraryCall> libcallList = new ArrayList<>();

	public Library(String libraryName, int libraryId, boolean duplicatable) {
		this.libraryName = libraryName;
		this.libraryId = libraryId;
		this.duplicatable = duplicatable;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public int getLibraryId() {
		return libraryId;
	}

	public boolean getDuplicatable() {
		return duplicatable;
	}

	public List<LibraryCall> getLibcallList() {
		return libcallList;
	}

	/**
	 * Keeps only the calls whose task is an actor of one of the SADFs.
	 */
	public void setupLibraryInfo(Map<String, SADF> sadfgs) {
		libcallList.removeIf(call -> sadfgs.values().stream().flatMap(sadf -> sadf.getGraphs().stream())
				.noneMatch(graph -> graph.isActorExists(call.getSrcTask())));
	}
}
