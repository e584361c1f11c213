package model.architecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.handler.XmlReader;

import org.w3c.dom.Element;

/**
 * The processor pools of architecture.xml and the links between pools of profile.xml. Processors
 * are numbered globally: a pool's offset is the sum of the sizes of the pools before it.
 */
public class GenericArch {
	private List<Pool> pools = new ArrayList<>();
	/**
	 * Per "src dst" pool names: {delay, migrationSize, migrationCost}.
	 */
	private Map<String, int[]> links = new HashMap<>();

	public void readFromArchitectureAndProfileXML(String rootPath) {
		for (Element p : XmlReader.elements(XmlReader.read(rootPath + "/architecture.xml"), "pool")) {
			pools.add(new Pool(p.getAttribute("name"), p.getAttribute("type"), XmlReader.intAttribute(p, "size", 1),
					Double.parseDouble(p.getAttribute("cost")), Boolean.parseBoolean(p.getAttribute("dp"))));
		}
		for (Element l : XmlReader.elements(XmlReader.read(rootPath + "/profile.xml"), "link")) {
			links.put(l.getAttribute("src") + " " + l.getAttribute("dst"), new int[] { XmlReader.intAttribute(l, "delay", 0),
					XmlReader.intAttribute(l, "migrationSize", 1), XmlReader.intAttribute(l, "migrationCost", 0) });
		}
	}

	public int nrOfPools() {
		return pools.size();
	}

	public Pool getPool(int index) {
		return pools.get(index);
	}

	public Pool getPoolByName(String name) {
		return pools.stream().filter(pool -> pool.getName().equals(name)).findFirst().orElse(null);
	}

	public int nrOfProcs() {
		return pools.stream().mapToInt(Pool::getPoolSize).sum();
	}

	public int getPoolOffset(Pool pool) {
		int offset = 0;
		for (Pool p : pools) {
			if (p == pool)
				return offset;
			offset += p.getPoolSize();
		}
		return offset;
	}

	public Pool getPoolByProcessorId(int processorId) {
		for (Pool pool : pools) {
			if (processorId < pool.getPoolSize())
				return pool;
			processorId -= pool.getPoolSize();
		}
		return null;
	}

	/**
	 * @return the delay per data unit from pool src to pool dst
	 */
	public int getDelay(Pool src, Pool dst) {
		return links.get(src.getName() + " " + dst.getName())[0];
	}

	/**
	 * @return {migrationSize, migrationCost} from pool src to pool dst
	 */
	public int[] getMigrationDelayDetails(Pool src, Pool dst) {
		int[] link = links.get(src.getName() + " " + dst.getName());
		return new int[] { link[1], link[2] };
	}
}
