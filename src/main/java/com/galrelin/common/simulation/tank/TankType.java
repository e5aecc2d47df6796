package com.galrelin.common.simulation.tank;

/**
 * A common dive cylinder. Metric tanks are named by water volume, imperial ones by the free gas
 * volume at their working pressure.
 */
public class TankType {

	public enum TankModel { EU10, EU12, EU15, AL63, AL80, HP100 }

	private static final TankType[] METRIC = {
		new TankType(TankModel.EU10, "10 L", "Steel 10 L"),
		new TankType(TankModel.EU12, "12 L", "Steel 12 L"),
		new TankType(TankModel.EU15, "15 L", "Steel 15 L"),
	};

	private static final TankType[] IMPERIAL = {
		new TankType(TankModel.AL63, "AL63", "Aluminum 63 cu ft"),
		new TankType(TankModel.AL80, "AL80", "Aluminum 80 cu ft"),
		new TankType(TankModel.HP100, "HP100", "Steel HP 100 cu ft"),
	};

	public final TankModel key;
	public final String name;
	public final String displayName;

	private TankType(TankModel key, String name, String displayName) {
		this.key = key;
		this.name = name;
		this.displayName = displayName;
	}

	public static TankType[] getMetricTanks() {
		return METRIC.clone();
	}

	public static TankType[] getImperialTanks() {
		return IMPERIAL.clone();
	}

	/** All tanks, metric first; the order is fixed, so an index into it can be stored. */
	public static TankType[] getAll() {
		TankType[] all = new TankType[METRIC.length + IMPERIAL.length];
		System.arraycopy(METRIC, 0, all, 0, METRIC.length);
		System.arraycopy(IMPERIAL, 0, all, METRIC.length, IMPERIAL.length);
		return all;
	}

	public static TankType create(TankModel model) {
		for (TankType tank : getAll()) {
			if (tank.key == model) {
				return tank;
			}
		}
		return null;
	}
}
