/*
 * A stand-in of the file server that FpsClient talks to, for tests and the example: not the real server.
 * It knows one account, keeps uploaded files in one folder under new file ids, and serves them back.
 */
package cn.renberia.stub;

import cn.renberia.common.Parameters;
import cn.renberia.common.WebMessage;
import cn.renberia.fps.utils.ResponseStatusEnum;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class FpsServerStub {
	private final HttpServer server;
	private final String legalPerson;
	private final String userName;
	private final String password;
	private final Path folder;
	private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

	public FpsServerStub(int port, String legalPerson, String userName, String password, Path folder) throws IOException {
		this.legalPerson = legalPerson;
		this.userName = userName;
		this.password = password;
		this.folder = Files.createDirectories(folder);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/" + Parameters.CHECK_USER, this::checkUser);
		server.createContext("/" + Parameters.FILE_UPLOAD, this::upload);
		server.createContext("/" + Parameters.FILE_DOWNLOAD, this::download);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void checkUser(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
			form.put(pair.getName(), pair.getValue());
		}
		boolean legal = legalPerson.equals(form.get("legalPerson")) && userName.equals(form.get("userName"))
				&& password.equals(form.get("psw"));
		answer(exchange, Collections.singletonMap("legal", legal), legal ? ResponseStatusEnum.SUCCESS : ResponseStatusEnum.FAIL);
	}

	private void upload(HttpExchange exchange) throws IOException {
		List<FileItem> parts;
		try {
			parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new ExchangeContext(exchange)).get("fileContent");
		} catch (FileUploadException e) {
			throw new IOException(e);
		}
		byte[] content = parts.get(0).get();
		String fileId = UUID.randomUUID().toString().replace("-", "");
		Files.write(folder.resolve(fileId), content);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("fileId", fileId);
		result.put("hashValues", Collections.singletonList(DigestUtils.md5Hex(content)));
		answer(exchange, result, ResponseStatusEnum.SUCCESS);
	}

	private void download(HttpExchange exchange) throws IOException {
		String fileId = "";
		for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
			if ("fileId".equals(pair.getName())) {
				fileId = pair.getValue();
			}
		}
		Path file = folder.resolve(fileId);
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private <T> void answer(HttpExchange exchange, T result, ResponseStatusEnum status) throws IOException {
		WebMessage<T> message = new WebMessage<T>();
		message.setResult(result);
		message.setStatus(status);
		byte[] json = mapper.writeValueAsBytes(message);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	/** The upload request as commons-fileupload reads it. */
	private static class ExchangeContext implements RequestContext {
		private final HttpExchange exchange;

		ExchangeContext(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public String getCharacterEncoding() {
			return StandardCharsets.UTF_8.name();
		}

		public String getContentType() {
			return exchange.getRequestHeaders().getFirst("Content-Type");
		}

		public int getContentLength() {
			String length = exchange.getRequestHeaders().getFirst("Content-Length");
			return length == null ? -1 : Integer.parseInt(length);
		}

		public InputStream getInputStream() {
			return exchange.getRequestBody();
		}
	}

	/** Arguments: port legalPerson userName password folder. */
	public static void main(String[] args) throws IOException {
		FpsServerStub stub = new FpsServerStub(Integer.parseInt(args[0]), args[1], args[2], args[3], Paths.get(args[4]));
		System.out.println("file server stand-in on 127.0.0.1:" + stub.getPort() + ", files in " + args[4]);
	}
}
