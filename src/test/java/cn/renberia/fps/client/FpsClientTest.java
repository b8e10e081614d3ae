/*
 * Runs FpsClient against an in-process FpsServerStub that is started once for the class. Tests
 * check sync and async put-then-get round trips byte for byte. They also check the exceptions or
 * failure callbacks for a wrong password, a too-long save count, a wrong hash, a missing target
 * folder and a missing source file. One test checks that an https host is contacted with a TLS
 * handshake.
 */
package cn.renberia.fps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renberia.common.FileHashInfo;
import cn.renberia.fps.handler.IGetCallbackHandler;
import cn.renberia.fps.handler.IPutCallbackHandler;
import cn.renberia.fps.utils.FileTypeEnum;
import cn.renberia.fps.utils.SaveTypeEnum;
import cn.renberia.stub.FpsServerStub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FpsClientTest {
	/**
	 * Because the field is static, JUnit creates one folder before startStub and shares it across
	 * all tests. Each test therefore writes under its own file name.
	 */
	@TempDir
	static Path dir;
	static FpsServerStub stub;

	@BeforeAll
	static void startStub() throws Exception {
		// Port 0 lets the OS choose a free port, which stub.getPort reads back. The stub also
		// creates the store folder under the temp folder.
		stub = new FpsServerStub(0, "webank", "alice", "secret", dir.resolve("store"));
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	/**
	 * Only the password secret matches the stub's account; any other makes the stub's user check
	 * fail.
	 */
	private static FpsClient client(String password) {
		FpsClient client = new FpsClient("localhost", stub.getPort(), "alice", password);
		client.setRetryTime(1);
		return client;
	}

	/**
	 * Writes the text as UTF-8, replacing any earlier file of that name, and returns the path for
	 * put.
	 */
	private static Path file(String name, String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void putThenGetGivesBackTheSameBytes() throws Exception {
		Path source = file("put.txt", "some text to keep");
		FpsClient client = client("secret");
		FileHashInfo info = client.put(FileTypeEnum.TEXT, source.toString());
		Path target = dir.resolve("put.txt.download");
		// Passing the hashes from put lets get verify the download before the bytes are compared
		// with the source.
		client.get(info.getFileId(), target.toString(), info.getHashValues());
		assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(target));
	}

	@Test
	void asyncPutThenAsyncGetAnswerThroughTheirHandlers() throws Exception {
		Path source = file("async.txt", "sent on a thread");
		FpsClient client = client("secret");
		// Each handler completes a future, so the test waits at most 10 seconds instead of
		// hanging. Failure completes with null, which assertNotNull catches.
		CompletableFuture<FileHashInfo> put = new CompletableFuture<FileHashInfo>();
		client.asyncPut(FileTypeEnum.TEXT, source.toString(), SaveTypeEnum.MONTH, 12, new IPutCallbackHandler() {
			public void handleSuccess(FileHashInfo fileHashInfo) {
				put.complete(fileHashInfo);
			}

			public void handleFailure() {
				put.complete(null);
			}
		});
		FileHashInfo info = put.get(10, TimeUnit.SECONDS);
		assertNotNull(info);
		Path target = dir.resolve("async.txt.download");
		CompletableFuture<Boolean> got = new CompletableFuture<Boolean>();
		client.asyncGet(info.getFileId(), target.toString(), info.getHashValues(), new IGetCallbackHandler() {
			public void handleSuccess() {
				got.complete(true);
			}

			public void handleFailure() {
				got.complete(false);
			}
		});
		// A value of false means handleFailure ran, which fails the test.
		assertTrue(got.get(10, TimeUnit.SECONDS));
		assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(target));
	}

	@Test
	void unknownAccountIsRefusedByPutAndGet() throws Exception {
		Path source = file("refused.txt", "not for strangers");
		FpsClient client = client("wrong");
		// With the wrong password, put is expected to fail with a message starting illegal, and
		// get with one starting please check, even for a made-up id and hash.
		assertTrue(assertThrows(Exception.class, () -> client.put(FileTypeEnum.TEXT, source.toString()))
				.getMessage().startsWith("illegal"));
		assertTrue(assertThrows(Exception.class,
				() -> client.get("any", dir.resolve("x").toString(), Collections.singletonList("0")))
				.getMessage().startsWith("please check"));
	}

	@Test
	void anHttpsHostIsAskedOverTls() throws Exception {
		// The 10-second accept timeout makes the reader return -1 rather than block forever if
		// nothing connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			CompletableFuture<Integer> firstByte = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = server.accept()) {
					return socket.getInputStream().read();
				} catch (IOException e) {
					return -1;
				}
			});
			// Constructing the client alone is expected to connect. The reader takes only the
			// first byte and closes without replying.
			new FpsClient("https://127.0.0.1", server.getLocalPort(), "alice", "secret");
			// 0x16 starts a TLS handshake record
			assertEquals(0x16, firstByte.get(20, TimeUnit.SECONDS));
		}
	}

	@Test
	void saveCountPastItsLimitIsRefused() throws Exception {
		Path source = file("long.txt", "kept too long");
		// DAY with a count of 31 is expected to be refused with a message starting Save by year.
		assertTrue(assertThrows(Exception.class,
				() -> client("secret").put(FileTypeEnum.TEXT, source.toString(), SaveTypeEnum.DAY, 31))
				.getMessage().startsWith("Save by year"));
	}

	@Test
	void getThrowsOnAWrongHashOrAMissingFolder() throws Exception {
		FpsClient client = client("secret");
		FileHashInfo info = client.put(FileTypeEnum.TEXT, file("hash.txt", "checked").toString());
		// A single hash of 0 can never equal the 32-character MD5 hex that the stub returns.
		assertTrue(assertThrows(Exception.class,
				() -> client.get(info.getFileId(), dir.resolve("hash.out").toString(), Collections.singletonList("0")))
				.getMessage().startsWith("hash error"));
		// The hashes are correct, but the target's parent folders no/such do not exist.
		assertTrue(assertThrows(Exception.class,
				() -> client.get(info.getFileId(), dir.resolve("no/such/hash.out").toString(), info.getHashValues()))
				.getMessage().startsWith("Error locationFilePath"));
	}

	@Test
	void asyncPutOfAMissingFileCallsHandleFailure() throws Exception {
		CompletableFuture<Boolean> failed = new CompletableFuture<Boolean>();
		// absent.txt is never created, so only handleFailure should run; handleSuccess completes
		// with false and fails the assertion.
		client("secret").asyncPut(FileTypeEnum.TEXT, dir.resolve("absent.txt").toString(), new IPutCallbackHandler() {
			public void handleSuccess(FileHashInfo fileHashInfo) {
				failed.complete(false);
			}

			public void handleFailure() {
				failed.complete(true);
			}
		});
		assertTrue(failed.get(10, TimeUnit.SECONDS));
	}
}
