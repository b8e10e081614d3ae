/*
 * Kinds of file, each with a lowercase text id that getId returns.
 */
package cn.renberia.fps.utils;

public enum FileTypeEnum {
	TEXT("text"),
	IMAGE("image"),
	AUDIO("audio"),
	VIDEO("video"),
	OTHER("other");

	private final String id;

	FileTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
