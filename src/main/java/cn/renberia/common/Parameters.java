/*
 * Shared constants for the file service client: endpoint paths built on one project prefix, HTTP
 * timeouts and retry settings, temporary-file naming pieces, and per-unit limits and a default for
 * how long an uploaded file is kept.
 */
package cn.renberia.common;

public class Parameters {
	public static final int BUFFER  = 2048;
	public static final int BLOCK_SIZE = 1024 * 1024 * 100;
	public static final String PROJECT_NAME = "webank-fps-core";
	public static final String FILE_PART_FLAG = "_part";
	public static final String FILE_UPLOAD = PROJECT_NAME+"/upload";
	public static final String FILE_PROFILE = PROJECT_NAME+"/fileprofile";
	public static final String CHECK_USER = PROJECT_NAME+"/checkuser";
	public static final String FILE_DOWNLOAD = PROJECT_NAME + "/download";
	public static final String FILE_DOWNLOAD_CONCURRENT = PROJECT_NAME + "/downloadConcurrent";
	
	/**
	 * Milliseconds: 10 * 60 * 1000 = 600000, ten minutes.
	 */
	public static final int SOCKET_TIME_OUT = 10 * 60 * 1000;
	public static final int CONNECT_TIME_OUT = 30 * 1000;
	public static final int CONNECTION_REQUEST_TIME_OUT = 30 * 1000;
	public static final int RETRY_TIME = 2;
	public static final int RETRY_WAIT_TIME = 1000;
	
	public static final String ZIP_SUFFIX = ".gz";
	public static final String UNDER_LINE = "_";
	public static final int MAX_SAVE_YEAR = 10;
	public static final int MAX_SAVE_MONTH = 12;
	public static final int MAX_SAVE_DAY = 30;
	public static final int DEFAULT_SAVE_DAY = 7;
	/**
	 * If a downloaded archive's hash mismatches the expected one but equals this value, the client
	 * reports the file as not existing.
	 */
	public static final String NULL_FILE_HASH = "fd06dddba2b340a36ac0912d148622f8";
}
