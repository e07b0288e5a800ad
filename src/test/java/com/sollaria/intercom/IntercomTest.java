/*
 * Runs Intercom against a real folder tree built afresh for each test. The tests cover the
 * constructor's folder checks, sendMessage's addressing, numbering and written Lua table, and
 * sendReply's file. They also cover the listener, which parses files appearing in Incoming/java,
 * hands them to processReceivedMessage, queues the ones it returns false for, and deletes the
 * files. _drop plays the peer writing a message and _await polls for the listener's asynchronous
 * results.
 */
package com.sollaria.intercom;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntercomTest {
	/**
	 * These are the folders created under ElareMessages, which is the layout the constructor
	 * requires.
	 */
	static final String[] LAYOUT = { "Incoming/java", "Incoming/lua", "Broadcast", "Replies/lua" };

	// Listeners never stop, so each root lives under target/ rather than in a folder deleted after the test.
	Path root, messages, toMe;

	@BeforeEach
	void makeLayout() throws Exception {
		Files.createDirectories(Path.of("target"));
		root = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "intercom");
		messages = root.resolve("ElareMessages");
		toMe = messages.resolve("Incoming/java");
		for (String dir : LAYOUT) {
			Files.createDirectories(messages.resolve(dir));
		}
	}

	/**
	 * The condition is polled up to 200 times 50 ms apart, about 10 s in all, and then asserted. A
	 * result that never arrives therefore fails the test instead of hanging it.
	 */
	static void _await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Writes a peer's XML message beside the folder, ageSeconds old, and moves it in whole. */
	Path _drop(String fileName, String name, int ageSeconds) throws Exception {
		// The file is written one level above Incoming/java and then renamed in with ATOMIC_MOVE,
		// so the listener never reads a partly written file.
		Path tmp = messages.resolve(fileName);
		Files.writeString(tmp, "<message>\n\t<name>" + name + "</name>\n\t<from>lua</from>\n\t<to>java</to>\n"
				+ "\t<filename>lua 2026-12-17_10-00-00 00001.txt</filename>\n\t<seqNum>1</seqNum>\n"
				+ "\t<expiresInSeconds>60</expiresInSeconds>\n\t<version>2</version>\n</message>\n");
		// The file is backdated before the move, and the test relies on the rename keeping this
		// timestamp. With expiresInSeconds 60, an age of 61 makes the message expired and an age
		// of 0 keeps it live.
		tmp.toFile().setLastModified(System.currentTimeMillis() - ageSeconds * 1000L);
		return Files.move(tmp, toMe.resolve(fileName), StandardCopyOption.ATOMIC_MOVE);
	}

	@Test
	void opensOnTheLayout() throws Exception {
		assertDoesNotThrow(() -> new Intercom(root.toString(), "java"));
	}

	@Test
	void eachMissingFolderThrowsNamingIt() throws Exception {
		// Deletions accumulate from one case to the next: Broadcast first, then Replies,
		// Incoming/java, Incoming and finally ElareMessages itself. Each expected message names
		// the newest gap, so the constructor must check main, in, to-me, reply and broadcast in
		// that order.
		String[][] cases = { { "Broadcast", "Broadcast dir does not exist: " }, { "Replies", "Reply dir does not exist: " },
				{ "Incoming/java", "To-me dir does not exist: " }, { "Incoming", "In dir does not exist: " },
				{ "", "Main dir does not exist: " } };
		for (String[] c : cases) {
			Path dir = messages.resolve(c[0]);
			// Paths are sorted in reverse so that children are deleted before their folders, since
			// File.delete cannot remove a folder that is not empty.
			Files.walk(dir).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			Exception x = assertThrows(Exception.class, () -> new Intercom(root.toString(), "java"));
			assertEquals(c[1] + dir, x.getMessage());
		}
	}

	@Test
	void sendMessageWritesTheLuaTable() throws Exception {
		Message msg = new Message();
		msg.to = "lua";
		msg.name = "ping";
		new Intercom(root.toString(), "java").sendMessage(msg, 0);
		assertEquals(msg.serialize(), Files.readString(messages.resolve("Incoming/lua").resolve(msg.filename)));
	}

	@Test
	void sendMessageSetsExpirySequenceAndNameAndRefusesBadAddresses() throws Exception {
		Intercom intercom = new Intercom(root.toString(), "java");
		Message msg = new Message();
		msg.to = "lua";
		msg.name = "ping";
		intercom.sendMessage(msg, 0);
		assertEquals(60, msg.expiresInSeconds);
		assertEquals(1, msg.seqNum);
		intercom.sendMessage(msg, 5);
		assertEquals(5, msg.expiresInSeconds);
		assertEquals(2, msg.seqNum);
		// The name is built from the sender, a timestamp and a five-digit sequence number, so the
		// second send gives "java <date>_<time> 00002.txt".
		assertTrue(msg.filename.matches("java \\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d 00002\\.txt"), msg.filename);

		msg.to = null;
		assertEquals("Need to address.", assertThrows(Exception.class, () -> intercom.sendMessage(msg, 0)).getMessage());
		msg.to = "../Replies";
		assertTrue(assertThrows(Exception.class, () -> intercom.sendMessage(msg, 0)).getMessage().startsWith("Invalid message path"));
		// The two refused sends still move seqNum on, from 2 to 4.
		assertEquals(4, msg.seqNum);
		msg.to = "lua";
		msg.name = null;
		assertEquals("message name is null", assertThrows(Exception.class, () -> intercom.sendMessage(msg, 0)).getMessage());
		// Only the two successful sends left files, so every refused send wrote nothing.
		assertEquals(2, messages.resolve("Incoming/lua").toFile().list().length);
	}

	@Test
	void sendReplySwapsFromAndToInTheFileOnly() throws Exception {
		Message msg = MessageTest.message();
		msg.from = "lua";
		msg.to = "java";
		new Intercom(root.toString(), "java").sendReply(msg);
		// The file lands in Replies/<from> under the message's own filename. It holds from and to
		// swapped and expiresInSeconds 10, although message() set 60.
		assertEquals("return {\nname=\"ping\",from=\"java\",to=\"lua\",expiresInSeconds=10,seqNum=7,version=2,"
				+ "filename=\"java 2026-12-17_10-00-00 00007.txt\",}\n",
				Files.readString(messages.resolve("Replies/lua").resolve(msg.filename)));
		assertEquals("lua", msg.from);
		assertEquals("java", msg.to);
	}

	/**
	 * The callbacks run on listener threads while the test thread reads these lists, which is why
	 * they are copy-on-write.
	 */
	final List<String> received = new CopyOnWriteArrayList<>(), queued = new CopyOnWriteArrayList<>();
	/**
	 * The "hold" message waits on this latch, so the queue thread stays busy until the test counts
	 * it down.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	/** Handles "done" itself; holds the queue thread on "hold" until released. */
	final Intercom.ListenerCallback recorder = new Intercom.ListenerCallback() {
		public boolean processReceivedMessage(Message msg) {
			received.add(msg.name);
			// Returning true for "done" marks it handled, so it is deleted without being queued.
			return msg.name.equals("done");
		}

		public void processMessageFromQueue(Message msg) {
			queued.add(msg.name);
			try {
				if (msg.name.equals("hold")) {
					release.await();
				}
			} catch (InterruptedException x) {
			}
		}
	};

	@Test
	void listenHandsOnQueuesAndDeletes() throws Exception {
		new Intercom(root.toString(), "java").listen(recorder, Message.class);
		Path file = _drop("a.xml", "ping", 0);
		// Queueing and deletion are checked together because the file may still exist when the
		// queue callback runs.
		_await(() -> queued.contains("ping") && !Files.exists(file));
		assertEquals(List.of("ping"), received);
	}

	@Test
	void listenSkipsExpiredKeepsHandledAndDuplicatesOutOfTheQueueAndRetriesUnreadableFilesOnce() throws Exception {
		new Intercom(root.toString(), "java").listen(recorder, Message.class);
		// "old" is 61 s old and past its 60 s expiry, so it is removed without reaching either
		// callback. "done" is handled in processReceivedMessage and never queued.
		Path old = _drop("old.xml", "old", 61), done = _drop("done.xml", "done", 0);
		_await(() -> !Files.exists(old) && !Files.exists(done));

		_drop("hold.xml", "hold", 0);
		_await(() -> queued.contains("hold"));
		// While the queue thread is held, these two files carry equal messages because they have
		// the same from and name. Only one "dup" ends up queued.
		Path dup1 = _drop("dup1.xml", "dup", 0), dup2 = _drop("dup2.xml", "dup", 0);
		// This file is written in place and cannot be parsed. It must survive the pass that clears
		// the dup files and disappear on a later one.
		Path bad = Files.writeString(toMe.resolve("bad.xml"), "not xml");
		_await(() -> !Files.exists(dup1) && !Files.exists(dup2));
		assertTrue(Files.exists(bad));
		_await(() -> !Files.exists(bad));

		_drop("last.xml", "last", 0);
		// Releasing the latch lets the queue drain in arrival order, giving hold, dup, last.
		release.countDown();
		_await(() -> queued.contains("last"));
		assertFalse(received.contains("old"));
		assertEquals(List.of("hold", "dup", "last"), queued);
	}
}
