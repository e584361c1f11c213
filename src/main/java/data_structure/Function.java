package data_structure;

import java.util.Map;

/**
 * A library function: its worst-case execution time per pool type and the sizes of its argument
 * and return data.
 */
public class Function {
	private String name;
	private Map<String, Integer> wcet;
	private int argDataSize;
	private int retDataSize;

	public Function(String name, Map<String, Integer> wcet, int argDataSize, int retDataSize) {
		this.name = name;
		this.wcet = wcet;
		this.argDataSize = argDataSize;
		this.retDataSize = retDataSize;
	}

	public String getName() {
		return name;
	}

	public Map<String, Integer> getWCET() {
		return wcet;
	}

	public int getArgDataSize() {
		return argDataSize;
	}

	public int getRetDataSize() {
		return retDataSize;
	}
}
