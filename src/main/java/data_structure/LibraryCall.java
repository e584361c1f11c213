/*
 * Holds the task that calls, the library it calls into and the functions of that library it uses;
 * all three are set once by the constructor.
 */
package data_structure;

import java.util.List;

/**
 * The functions of one library that one task calls.
 */
public class LibraryCall {
	private String srcTask;
	private Library library;
	/**
	 * Kept in the order the call element lists the function names.
	 */
	private List<Function> function;

	public LibraryCall(String srcTask, Library library, List<Function> function) {
		this.srcTask = srcTask;
		this.library = library;
		this.function = function;
	}

	public String getSrcTask() {
		return srcTask;
	}

	public Library getLibrary() {
		return library;
	}

	public List<Function> getFunction() {
		return function;
	}
}
