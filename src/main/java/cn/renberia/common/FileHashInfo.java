/*
 * Holds a file id and its list of hash strings. The list starts empty rather than null, and
 * getHashValues returns the stored list itself.
 */
package cn.renberia.common;

import java.util.ArrayList;
import java.util.List;

public class FileHashInfo {
	private String fileId;
	private List<String> hashValues = new ArrayList<String>();

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public List<String> getHashValues() {
		return hashValues;
	}

	public void setHashValues(List<String> hashValues) {
		this.hashValues = hashValues;
	}
}
