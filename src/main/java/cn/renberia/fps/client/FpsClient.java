/*
 * Uploads local files to a remote file service as gzip archives and downloads archives back to a
 * local path, checking hashes in both directions. Construction builds the base URL and makes one
 * credential check whose outcome is held in isLegalUser; each transfer first calls reCheckState,
 * which repeats that check while the flag is false, and refuses to run if it stays false. put and
 * get wrap putSingle and getSingle in retry loops bounded by retryTime, and asyncPut and asyncGet
 * run those calls on a new thread, reporting through callback handlers.
 */
package cn.renberia.fps.client;

import cn.renberia.common.ErrorType;
import cn.renberia.common.FileHashInfo;
import cn.renberia.common.Parameters;
import cn.renberia.common.WebMessage;
import cn.renberia.fps.handler.IGetCallbackHandler;
import cn.renberia.fps.handler.IPutCallbackHandler;
import cn.renberia.fps.utils.FileTypeEnum;
import cn.renberia.fps.utils.IOUtilEx;
import cn.renberia.fps.utils.MD5Util;
import cn.renberia.fps.utils.SaveTypeEnum;
import cn.renberia.fps.utils.ZipUtil;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FpsClient {
	private String remoteFileSystemUrl = "";
	private String host = "";
	private int port = 0;
	/**
	 * Initial value passed back into initFpsClient by the constructor that takes no legalPerson.
	 */
	private String legalPerson = "webank";
	private String userName = "";
	private String password = "";
	private int connectTimeout = Parameters.CONNECT_TIME_OUT;
	private int connectionRequestTimeout = Parameters.CONNECTION_REQUEST_TIME_OUT;
	private int socketTimeout = Parameters.SOCKET_TIME_OUT;
	private int retryTime = Parameters.RETRY_TIME;
	/**
	 * Set only by checkUserLegal from the server's legal flag; the public transfer methods refuse
	 * to run while it is false.
	 */
	private boolean isLegalUser = false;
	/**
	 * Read from the jar manifest's Implementation-Version; sent with the credential check and in
	 * each download URL.
	 */
	private String clientVer = "";

	public FpsClient(String host, int port, String username, String password) {
		initFpsClient(host, port, this.legalPerson, username, password);
	}

	public FpsClient(String host, int port, String legalPerson, String username, String password) {
		initFpsClient(host, port, legalPerson, username, password);
	}

	private void initFpsClient(String host, int port, String legalPerson, String username, String password) {
		this.host = host;
		this.port = port;
		this.legalPerson = legalPerson;
		this.userName = username;
		this.password = password;
		if (host.startsWith("http://") || host.startsWith("https://")) {
			this.remoteFileSystemUrl = this.host + ":" + this.port + "/";
		} else {
			this.remoteFileSystemUrl = "http://" + this.host + ":" + this.port + "/";
		}
		this.clientVer = FpsClient.class.getPackage().getImplementationVersion();
		try {
			this.checkUserLegal();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Posts the credentials and client version as a form to the check-user endpoint and sets
	 * isLegalUser from a Boolean legal entry in the JSON result map; a missing or non-Boolean
	 * entry leaves the flag as it was. Empty credentials throw before any request is sent.
	 */
	private void checkUserLegal() throws Exception {
		if (StringUtils.isEmpty(legalPerson) || StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
			throw new Exception("checkUserLegal para is null");
		}
		
		String url = this.remoteFileSystemUrl+Parameters.CHECK_USER;
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("legalPerson", this.legalPerson));
		nvps.add(new BasicNameValuePair("userName", userName));
		nvps.add(new BasicNameValuePair("psw", password));
		nvps.add(new BasicNameValuePair("clientVer", clientVer));
		CloseableHttpClient httpclient = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String jsonMsg = EntityUtils.toString(entity);
			EntityUtils.consume(entity);
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
			// Unknown JSON properties are ignored, so extra fields in the server reply do not
			// break parsing.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
			// Reading into the raw WebMessage class leaves the result as a generic JSON map, which
			// is why the unchecked cast is needed.
			@SuppressWarnings("unchecked")
		    WebMessage<Map<String, Object>> webMessage = mapper.readValue(jsonMsg, WebMessage.class);
			if (null != webMessage && null != webMessage.getResult()) {
			    Map<String, Object> map = webMessage.getResult();
				
				Object obj = map.get("legal");
				if (obj instanceof Boolean) {
					this.isLegalUser = (Boolean) obj;
				}
			}
		} finally {
			if (null != response) {
				response.close();
			}
			if (null != httpclient) {
				httpclient.close();
			}
		}
	}
	
	/**
	 * State and arguments are checked on the caller's thread, so bad input throws at once; then
	 * get runs on a new thread, where a true result leads to handleSuccess and an exception to
	 * handleFailure plus a printed message.
	 */
	public void asyncGet(String fileId, String locationFilePath, List<String> hashValues,
			IGetCallbackHandler callbackHandler) throws Exception {
		
		this.reCheckState();
		if (false == this.isLegalUser) {
			throw new Exception("please check jar version and accout, legalPersion:"+this.legalPerson + ", userName:"+this.userName);
		}
		
		if (StringUtils.isEmpty(fileId) || StringUtils.isEmpty(locationFilePath) || null == hashValues || 0 == hashValues.size()) {
			throw new Exception("asyncGet para error");
		}
		
		Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
				boolean result = false;
				try {
					result = get(fileId, locationFilePath, hashValues);
					if (false == result) {
						callbackHandler.handleFailure();
						return;
					}
				} catch (Exception e) {
					if (null != callbackHandler) {
						callbackHandler.handleFailure();
					}
					System.out.println(e);
					return;
				}
				
				if (null != callbackHandler) {
					callbackHandler.handleSuccess();
					return;
				}
       		}   
        });  
       
		downloadThread.start();
	}
	
	/**
	 * Keeps the upload for DEFAULT_SAVE_DAY (7) days.
	 */
	public void asyncPut(final FileTypeEnum fileType, final String locationFilePath, final IPutCallbackHandler callbackHandler) 
			throws Exception {
		this.asyncPut(fileType, locationFilePath, SaveTypeEnum.DAY, Parameters.DEFAULT_SAVE_DAY, callbackHandler);
	}
	
	/**
	 * State and path are checked on the caller's thread, then put runs on a new thread. The
	 * handler gets handleSuccess only when the result has a non-empty fileId, and handleFailure
	 * otherwise or on any exception. The save limits are enforced inside put, so an over-limit
	 * count reaches the caller as handleFailure, not as a thrown exception.
	 */
	public void asyncPut(final FileTypeEnum fileType, final String locationFilePath, final SaveTypeEnum saveType, final int saveCount, final IPutCallbackHandler callbackHandler) 
			throws Exception {
		
		this.reCheckState();
		if (false == this.isLegalUser) {
			throw new Exception("illegal, legalPersion:"+this.legalPerson + ", userName:"+this.userName);
		}
		
		if (StringUtils.isEmpty(locationFilePath)) {
			throw new Exception("asyncPut para error");
		}
		
		Thread uploadThread = new Thread(new Runnable() {  
            @Override  
            public void run() {  
            	FileHashInfo fileHashInfo = new FileHashInfo();
				try {
					fileHashInfo = put(fileType, locationFilePath, saveType, saveCount);
				} catch (Exception e) {
					if (null != callbackHandler) {
						callbackHandler.handleFailure();
					}
					return;
				}
				
				if (null != callbackHandler) {
					if (null != fileHashInfo && (StringUtils.isNotEmpty(fileHashInfo.getFileId()))) {
						callbackHandler.handleSuccess(fileHashInfo);
						return;
					} else {
						callbackHandler.handleFailure();
						return;
					}
				}
            }
        });  
        
		uploadThread.start();
	}


	/**
	 * The parent directory of locationFilePath must already exist. An exception from getSingle is
	 * retried at once except on the last try, where it propagates.
	 */
	public boolean get(String fileId, String locationFilePath, List<String> hashValues) throws Exception {
		Path downSavePath = Paths.get(locationFilePath);
		downSavePath = downSavePath.getParent();
		if (null == downSavePath || false == Files.exists(downSavePath)) {
			throw new Exception("Error locationFilePath:" + locationFilePath);
		}
		
		this.reCheckState();
		if (false == this.isLegalUser) {
			throw new Exception("please check jar version and accout, legalPersion:"+this.legalPerson + ", userName:"+this.userName);
		}
		 
		if (StringUtils.isEmpty(fileId) || StringUtils.isEmpty(locationFilePath) || 
		  		  null == hashValues || 0 == hashValues.size()) {
			throw new Exception("get file para error");
		}
		
		String rst = ErrorType.NO_ERROR.getMessage();
		for (int loopIdx = 0; loopIdx < this.retryTime; loopIdx++) {
			try {
				rst = this.getSingle(fileId, locationFilePath, hashValues);
			} catch (Exception e) {
				if ((loopIdx+1) >= this.retryTime) {
					throw e;
				} else 
					continue;
			}
			if (ErrorType.NO_ERROR.getMessage().equalsIgnoreCase(rst)) {
				return true;
			} else {
				// Any non-NO_ERROR message pauses RETRY_WAIT_TIME before the next try, including
				// after the last one: with retryTime 2 and two hash mismatches, the caller waits
				// 1000 ms twice and then gets the exception below.
				Thread.sleep(Parameters.RETRY_WAIT_TIME);
			}
		}
		// Reached only when every try returned an error message; the last message becomes the
		// exception text.
		throw new Exception(rst);
	}
	
	/**
	 * Downloads the archive to a sibling temp file named locationFilePath_<millis>.gz, checks the
	 * value returned by IOUtilEx.copyBytes against the first expected hash, and unzips into
	 * locationFilePath only on a match. Hash problems come back as messages rather than exceptions
	 * so get can pause and retry them.
	 */
	@SuppressWarnings("resource")
	private String getSingle(String fileId, String locationFilePath, List<String> hashValues) 
			throws Exception {
		
		String remoteFileUrl = this.remoteFileSystemUrl+Parameters.FILE_DOWNLOAD+"?fileId="+fileId+"&clientVer="+this.clientVer;
		CloseableHttpClient httpclient = HttpClients.createDefault();
    	CloseableHttpResponse httpResponse = null;
    	String md5Value = null;
    	FileOutputStream out = null;
    	String zipFilePath = locationFilePath + Parameters.UNDER_LINE + System.currentTimeMillis() + Parameters.ZIP_SUFFIX;
    	try { 
        	HttpGet httpGet = new HttpGet(remoteFileUrl);
        	RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeout)
		            .setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectionRequestTimeout).build();
        	httpGet.setConfig(config);
        	//Send request
        	httpResponse = httpclient.execute(httpGet);
        	//Get response
        	HttpEntity httpEntity = httpResponse.getEntity();
        	
        	InputStream in = httpEntity.getContent();
        	
        	//Download zip file and calculate md5 value
        	out = new FileOutputStream(new File(zipFilePath));
        	md5Value = IOUtilEx.copyBytes(in, out);
        	//Compare server md5 value and cal
        	if (hashValues.size() <= 0 || !(hashValues.get(0).equals(md5Value))) {
        		if (md5Value.equalsIgnoreCase(Parameters.NULL_FILE_HASH))
            		return ErrorType.FILE_NOT_EXSIT.getMessage();
            	else
            		return ErrorType.HASH_ERROR.getMessage()+"input:"+hashValues.get(0)+",cal:"+ md5Value;
        	}
        	
        	//UnZip
        	ZipUtil.unZipFile(zipFilePath, locationFilePath);
    	} catch (Exception e) {
    		throw e;
    	} 
    	finally {
    		// The output stream is closed before deleteTmpFile runs, and the temp archive is
    		// removed on every path, including hash mismatches and exceptions.
    		if (null != out) {
    			try {
    				out.flush();
					out.close();
				} catch (IOException e) { }
    		}
    		if (null != httpclient) {
    			try {
    				httpclient.close();
				} catch (IOException e) {  }
    		}
    		if (null != httpResponse) {
    			try {
    				httpResponse.close();
				} catch (IOException e) { }
    		}
    		ZipUtil.deleteTmpFile(zipFilePath);
    	}
    	
    	return ErrorType.NO_ERROR.getMessage();
	}
	
	public FileHashInfo put(FileTypeEnum fileType, String locationFilePath) 
			throws Exception {
		return this.put(fileType, locationFilePath, SaveTypeEnum.DAY, Parameters.DEFAULT_SAVE_DAY);
	}
	
	/**
	 * Each save unit has its own ceiling, at most 10 years, 12 months or 30 days, so DAY with 31
	 * throws before any credential recheck or network work.
	 */
	public FileHashInfo put(FileTypeEnum fileType, String locationFilePath, SaveTypeEnum saveType, final int count) 
			throws Exception {
		if ((saveType == SaveTypeEnum.YEAR && count > Parameters.MAX_SAVE_YEAR) || 
			  (saveType == SaveTypeEnum.MONTH && count > Parameters.MAX_SAVE_MONTH) ||
			  (saveType == SaveTypeEnum.DAY && count > Parameters.MAX_SAVE_DAY)) {
			throw new Exception("Save by year,the max value is "+Parameters.MAX_SAVE_YEAR+";Save by month,the max value is "+Parameters.MAX_SAVE_MONTH+";Save by day,the max value is "+Parameters.MAX_SAVE_DAY+";");
		}
		
		FileHashInfo fileHashInfo = null;
		
		this.reCheckState();
		if (false == this.isLegalUser) {
			throw new Exception("illegal, legalPersion:"+this.legalPerson + ", userName:"+this.userName);
		}
		
		if (StringUtils.isEmpty(locationFilePath)) {
			throw new Exception("put file path error");
		}
		
		for (int loopIdx = 0; loopIdx < this.retryTime; loopIdx++) {
			try {
				fileHashInfo = this.putSingle(fileType, locationFilePath, saveType, count);
			} catch (Exception e) {
				if ((loopIdx+1) >= this.retryTime) {
					throw e;
				} else 
					continue;
			}
			// A result without a fileId or without hash values counts as failed and is retried
			// after RETRY_WAIT_TIME; once the tries run out, that incomplete result is returned,
			// not thrown, so callers must check fileId themselves.
			if (null == fileHashInfo || (StringUtils.isEmpty(fileHashInfo.getFileId())) || 
					null == fileHashInfo.getHashValues() || 
					fileHashInfo.getHashValues().size() <=0) {
				Thread.sleep(Parameters.RETRY_WAIT_TIME);
			} else {
				return fileHashInfo;
			}
		}
		return fileHashInfo;
	}
	
	/**
	 * Compresses the file to a sibling temp archive, posts it as a multipart form with its save
	 * settings and the caller's identity, reads fileId and hashValues from the JSON result, and
	 * checks the first returned hash against MD5Util.getMD5 of the archive; a mismatch throws so
	 * put retries.
	 */
	private FileHashInfo putSingle(FileTypeEnum fileType, String locationFilePath, SaveTypeEnum saveType, final int count) throws Exception {
		FileHashInfo fileHashInfo = new FileHashInfo();
		
		//Check file exist
		File file = new File(locationFilePath);
		// Rejects directories as well as missing paths.
		if (!file.isFile()) {
			throw new Exception("Error Put, locationFilePath:" + locationFilePath);
		}

		//Zip
		String target = locationFilePath + Parameters.UNDER_LINE 
				+ System.currentTimeMillis() + Parameters.ZIP_SUFFIX;
		File fileTarget = new File(target);
		// The temp name is unique only to the millisecond, so an existing file with that name
		// aborts the upload instead of being overwritten.
		if (fileTarget.exists()) {
			throw new Exception("PutSingle temp file exist, target:" + target);
		}		
		ZipUtil.zipFile(locationFilePath, target);
		
		//Upload to fps
		String url = this.remoteFileSystemUrl+Parameters.FILE_UPLOAD;
      	CloseableHttpClient httpclient = HttpClients.createDefault();
      	CloseableHttpResponse response = null;

      	try {
      		HttpPost httppost = new HttpPost(url);
      		RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectionRequestTimeout).build();
      		httppost.setConfig(config);
          	FileBody bin = new FileBody(fileTarget);
          	StringBody bodyFileType = new StringBody(fileType.getId(), ContentType.TEXT_PLAIN);
          	StringBody bodySaveType = new StringBody(saveType.getId(), ContentType.TEXT_PLAIN);
          	StringBody bodySaveCount = new StringBody(String.valueOf(count), ContentType.TEXT_PLAIN);
          	// The length sent is the compressed archive's size, not the original file's.
          	StringBody bodyFileLength = new StringBody(String.valueOf(fileTarget.length()), ContentType.TEXT_PLAIN);
          	StringBody bodyLegalPerson = new StringBody(this.legalPerson, ContentType.TEXT_PLAIN);
          	StringBody bodyUserName = new StringBody(this.userName, ContentType.TEXT_PLAIN);
          	HttpEntity reqEntity = MultipartEntityBuilder.create()
	      		.addPart("fileContent", bin)
	      		.addPart("saveType", bodySaveType)
	      		.addPart("saveCount", bodySaveCount)
	      		.addPart("fileType", bodyFileType)
	      		.addPart("fileLength", bodyFileLength)
	      		.addPart("legalPerson", bodyLegalPerson)
	      		.addPart("userName", bodyUserName)
	      		.build();
          	httppost.setEntity(reqEntity);
          	response = httpclient.execute(httppost);
          	HttpEntity resEntity = response.getEntity();
          	String jsonMsg = EntityUtils.toString(resEntity);
          	EntityUtils.consume(resEntity);
          	
          	ObjectMapper mapper = new ObjectMapper();
          	mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
          	mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
          	mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
          	@SuppressWarnings("unchecked")
			WebMessage<Map<String, Object>> webMessage = mapper.readValue(jsonMsg, WebMessage.class);
          	if (null != webMessage && null != webMessage.getResult()) {
				Map<String, Object> map = webMessage.getResult();
				Object obj = map.get("fileId");
				
				if (obj instanceof String) {
					fileHashInfo.setFileId((String) obj);
				}

				obj = map.get("hashValues");
				if (obj instanceof List) {
					@SuppressWarnings("unchecked")
					List<String> hashValues = (List<String>)obj;
					fileHashInfo.setHashValues(hashValues);
				}
          	}

          	//Compare the zipped file's md5 with the server's
          	String zipFileMd5 = MD5Util.getMD5(target);
          	// Runs before the finally block deletes the archive, which this hash still needs.
          	if (fileHashInfo.getHashValues().size() >= 1 && !(zipFileMd5.equals(fileHashInfo.getHashValues().get(0)))) {
          		throw new Exception("Zip File Md5 check failed, zipMd5 : " + zipFileMd5 + "\tServerMd5:" + fileHashInfo.getHashValues().get(0));
          	}
          	
      	} catch (Exception e) {
        		throw e;
          } finally {
          	if (null != httpclient) {
          		httpclient.close();
          	}
          	if (null != response) {
          		response.close();
          	}
          	ZipUtil.deleteTmpFile(target);
      	}
      	return fileHashInfo;
	}
	
	/**
	 * Does nothing once isLegalUser is true. Otherwise it makes up to retryTime further checks,
	 * each after a RETRY_WAIT_TIME pause, so with defaults a caller may wait about 2 s. Only the
	 * last check's exception propagates; if the server still answers not legal, it returns
	 * normally and the caller's own isLegalUser test rejects the call.
	 */
	private void reCheckState() throws Exception {
		int retry=0;
		while (false == this.isLegalUser && retry < this.retryTime) {
			Thread.sleep(Parameters.RETRY_WAIT_TIME);
			retry++;
			try {
				this.checkUserLegal();
			} catch (Exception e) {
				if (retry >= this.retryTime) {
					throw e;
				}
			}
		}
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Values below 100 ms are raised to 100; these timeouts apply only to the getSingle and
	 * putSingle requests, not to the credential check.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = Math.max(100, connectTimeout);
	}

	public int getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	public void setConnectionRequestTimeout(int connectionRequestTimeout) {
		this.connectionRequestTimeout = Math.max(100, connectionRequestTimeout);
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = Math.max(100, socketTimeout);
	}

	public int getRetryTime() {
		return retryTime;
	}

	/**
	 * Raised to at least 1 so the loops in get, put and reCheckState each run at least once.
	 */
	public void setRetryTime(int retryTime) {
		this.retryTime = Math.max(1, retryTime);
	}
}
