package cn.renberia.fps.utils;

/**
 * Save periods, year, month and day, each with a lowercase text id.
 */
public enum SaveTypeEnum {
	YEAR("year"),
	MONTH("month"),
	DAY("day");

	private final String id;

	SaveTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
