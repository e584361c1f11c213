package expo;

import hopes.cic.xml.CICScheduleType;
import hopes.cic.xml.MappingDeviceType;
import hopes.cic.xml.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.app.handler.XmlReader;

import org.w3c.dom.Element;

import sps.SPSGene;
import sps.SPSSpecification;

/**
 * Explores every SADF of a set with an evolutionary search over SPSGene, or evaluates the fixed
 * mapping it names, then prints the best gene and, in the isHopes mode, writes its schedules.
 */
public class MainOptimizer {
	/**
	 * The one source of randomness of the search, seeded from the parameter file.
	 */
	public static Random random = new Random();

	private SADFSet sadfSet;
	private boolean isHopes;
	private int population;
	private int generations;
	private int analysis;

	public MainOptimizer(SADFSet sadfSet) {
		this.sadfSet = sadfSet;
	}

	public void setIsHopes(boolean isHopes) {
		this.isHopes = isHopes;
	}

	/**
	 * Reads population, generations, seed and analysis from the parameter file.
	 */
	public void readParam(String file) {
		Element expo = XmlReader.read(file);
		population = XmlReader.intAttribute(expo, "population", 16);
		generations = XmlReader.intAttribute(expo, "generations", 20);
		analysis = XmlReader.intAttribute(expo, "analysis", 0);
		random = new Random(XmlReader.intAttribute(expo, "seed", 1));
	}

	public void setFileList() {
		for (SADF sadf : sadfSet.getSADFList()) {
			SPSSpecification spec = new SPSSpecification(sadf, sadfSet.getLibraries(sadf.getName()), sadfSet.getArch(),
					analysis);
			Map<String, MappingDeviceType> mapping = sadfSet.getMapping(sadf.getName());
			System.out.println("========== " + sadf.getName() + " ==========");
			SPSGene best = (mapping == null) ? explore(spec) : new SPSGene(spec, mapping);
			System.out.println(best.getFullDescription());
			if (isHopes) {
				for (SDFGraph graph : sadf.getGraphs()) {
					File file = new File(sadfSet.getOutputPath(), sadf.getName() + "_" + graph.getModeName() + "_schedule.xml");
					writeSchedule(best, graph.getModeName(), file);
					System.out.println("Schedule written to " + file.getPath());
				}
			}
		}
	}

	/**
	 * Each generation, population/2 pairs of random parents give two children each by crossover,
	 * mutation and repair; the best genes by their fitness vectors in lexicographic order survive.
	 */
	public SPSGene explore(SPSSpecification spec) {
		List<SPSGene> genes = new ArrayList<>();
		for (int i = 0; i < population; i++) {
			SPSGene gene = new SPSGene(spec);
			gene.getFitnessValues();
			genes.add(gene);
		}
		for (int generation = 0; generation < generations; generation++) {
			List<SPSGene> children = new ArrayList<>();
			for (int pair = 0; pair < population / 2; pair++) {
				SPSGene father = genes.get(random.nextInt(genes.size()));
				SPSGene mother = genes.get(random.nextInt(genes.size()));
				for (Gene child : father.crossOverGene(mother)) {
					SPSGene gene = (SPSGene) child.mutateGene().repair();
					gene.getFitnessValues();
					children.add(gene);
				}
			}
			genes.addAll(children);
			survive(genes, population);
		}
		return genes.get(0);
	}

	/**
	 * Keeps the best count genes, in lexicographic order of their fitness vectors.
	 */
	public static void survive(List<? extends Gene> genes, int count) {
		genes.sort(Comparator.comparing(Gene::getFitnessValues, MainOptimizer::compareFitness));
		genes.subList(Math.min(count, genes.size()), genes.size()).clear();
	}

	private static int compareFitness(List<?> a, List<?> b) {
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			int c = Double.compare((Double) a.get(i), (Double) b.get(i));
			if (c != 0)
				return c;
		}
		return Integer.compare(a.size(), b.size());
	}

	private void writeSchedule(SPSGene gene, String mode, File file) {
		CICScheduleType sched = new CICScheduleType();
		gene.storeSchedule(sched, mode);
		try {
			Marshaller marshaller = JAXBContext.newInstance(ObjectFactory.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(new ObjectFactory().createCICSchedule(sched), file);
		} catch (JAXBException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}
}
