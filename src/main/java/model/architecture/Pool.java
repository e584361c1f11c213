package model.architecture;

/**
 * A pool of identical processors.
 */
public class Pool {
	private String name;
	private String type;
	private int poolSize;
	private double cost;
	private boolean dp;

	public Pool(String name, String type, int poolSize, double cost, boolean dp) {
		this.name = name;
		this.type = type;
		this.poolSize = poolSize;
		this.cost = cost;
		this.dp = dp;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public double getCost() {
		return cost;
	}

	/**
	 * @return whether data-parallel actors may be split over this pool's processors
	 */
	public boolean isDP() {
		return dp;
	}
}
