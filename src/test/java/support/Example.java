/*
 * Builds an application's SADF graphs, libraries and architecture by driving Executer through
 * reflection. It sets a builder, parses four arguments, runs the build step, then copies three
 * private fields into public ones for tests.
 */
package support;

import data_structure.Library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import model.app.SADF;
import model.architecture.GenericArch;

import builder.Builder;

/**
 * Reads an application the way Executer does, through its own buildDataStructure().
 */
public class Example {
	public Map<String, SADF> sadfgs;
	public Map<String, List<Library>> libraries;
	public GenericArch arch;

	@SuppressWarnings("unchecked")
	public Example(String inputPath, String infoFile, String rootPath) throws Exception {
		// Executer is looked up by name because a class in the unnamed package cannot be imported
		// from a named package.
		Class<?> executer = Class.forName("Executer");
		Object exec = executer.getDeclaredConstructor().newInstance();
		field(executer, "builder").set(exec, new Builder());
		executer.getMethod("parseArguments", String[].class).invoke(exec,
				(Object) new String[] { inputPath, infoFile, rootPath, "app" });
		Method build = executer.getDeclaredMethod("buildDataStructure");
		// getDeclaredMethod plus setAccessible reaches the method even when it is not public.
		build.setAccessible(true);
		build.invoke(exec);
		// These fields are read only after the build step has filled them.
		sadfgs = (Map<String, SADF>) field(executer, "sadfgs").get(exec);
		libraries = (Map<String, List<Library>>) field(executer, "libraries").get(exec);
		arch = (GenericArch) field(executer, "arch").get(exec);
	}

	/**
	 * The README's example.
	 */
	public Example() throws Exception {
		this("example", "info.xml", "example");
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
