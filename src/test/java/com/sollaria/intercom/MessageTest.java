/*
 * Checks Message's Lua-table serialize, including its escaping and the field checks that make it
 * throw. It also checks isExpired against a file's modification time, equality by from and name
 * only, and toString. message() builds a fully valid message that IntercomTest reuses, and each
 * test changes only the fields it examines.
 */
package com.sollaria.intercom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageTest {
	static Message message() {
		Message msg = new Message();
		msg.name = "ping";
		msg.from = "java";
		msg.to = "lua";
		msg.expiresInSeconds = 60;
		msg.seqNum = 7;
		msg.version = 2;
		msg.filename = "java 2026-12-17_10-00-00 00007.txt";
		return msg;
	}

	@Test
	void serializeWritesALuaTable() throws Exception {
		assertEquals("return {\nname=\"ping\",from=\"java\",to=\"lua\",expiresInSeconds=60,seqNum=7,version=2,"
				+ "filename=\"java 2026-12-17_10-00-00 00007.txt\",}\n", message().serialize());
	}

	@Test
	void serializeNamesTheMissingFieldAddsCommentAndEscapesBackslashesAndQuotes() throws Exception {
		// Each case blanks one field of a fresh valid message, using 0 for int fields and null for
		// the rest. serialize must then throw with that field's message.
		String[][] cases = { { "name", "message name is null" }, { "from", "message from is null" },
				{ "to", "message to is null" }, { "expiresInSeconds", "message expires is un-assigned" },
				{ "seqNum", "message seq-num is zero" }, { "version", "message version is zero" },
				{ "filename", "message filename is null" } };
		for (String[] c : cases) {
			Message msg = message();
			Field field = Message.class.getField(c[0]);
			field.set(msg, field.getType() == int.class ? (Object) 0 : null);
			assertEquals(c[1], assertThrows(Exception.class, msg::serialize).getMessage());
		}

		Message msg = message();
		// The Java literal is C:\tmp, and serialize doubles the backslash. The comment field is
		// written after filename only when it is set.
		msg.comment = "C:\\tmp";
		assertTrue(msg.serialize().endsWith("filename=\"java 2026-12-17_10-00-00 00007.txt\",comment=\"C:\\\\tmp\",}\n"));
		msg.name = "say \"hi\"\nagain";
		// The quotes come out as \" and the newline as \n inside the Lua string.
		assertTrue(msg.serialize().startsWith("return {\nname=\"say \\\"hi\\\"\\nagain\","));
	}

	@Test
	void isExpiredOnlyPastTheWholeSecond(@TempDir Path dir) throws Exception {
		File file = Files.createFile(dir.resolve("m.txt")).toFile();
		Message msg = message();
		// With a 60 s expiry, a file 60.9 s old is still live and one 61.0 s old is expired, so
		// the part-second past 60 does not count.
		file.setLastModified(System.currentTimeMillis() - 60_900);
		assertFalse(msg.isExpired(file));
		file.setLastModified(System.currentTimeMillis() - 61_000);
		assertTrue(msg.isExpired(file));
	}

	@Test
	void equalWhenFromAndNameMatch() {
		// Only from and name decide equality, so different to, seqNum and filename values still
		// compare equal and hash alike.
		Message other = message();
		other.to = "x";
		other.seqNum = 8;
		other.filename = "other.txt";
		assertEquals(message(), other);
		assertEquals(message().hashCode(), other.hashCode());
		other.name = "pong";
		assertNotEquals(message(), other);
	}

	@Test
	void subclassInstanceIsNeverEqual() {
		// An anonymous subclass with the same from and name is still unequal, so equals requires
		// the exact class.
		Message sub = new Message() {
		};
		sub.name = "ping";
		sub.from = "java";
		assertNotEquals(message(), sub);
	}

	@Test
	void toStringListsFieldsAndCommentOnlyWhenSet() {
		// Fields print in this fixed order, one "key: value" line each, with comment added last
		// only when set.
		String text = "name: ping\nfrom: java\nto: lua\nfilename: java 2026-12-17_10-00-00 00007.txt\nseqNum: 7\n"
				+ "expiresInSeconds: 60\nversion: 2\n";
		Message msg = message();
		assertEquals(text, msg.toString());
		msg.comment = "hi";
		assertEquals(text + "comment: hi\n", msg.toString());
	}
}
