/*
 * Carries one intercom message and renders it as a Lua table literal, throwing when a required
 * field is unset. Its public fields are filled by Intercom before sending or by the Simple XML
 * deserializer on receipt; isExpired compares the file's age with expiresInSeconds, and equality
 * on from plus name lets the listener's queue drop repeats.
 */
package com.sollaria.intercom;

import java.io.File;
import java.util.Calendar;
import java.util.Objects;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;

@Default
public class Message {
	@SuppressWarnings("unused")
	@Element(required = false)
	public String comment;

	/**
	 * Zero means unset for all three, and serializing with any of them at zero throws.
	 */
	public int expiresInSeconds, seqNum, version;

	public String from, filename, to, name;

	/**
	 * Pairs are appended in fixed order, each followed by a comma, which Lua table constructors
	 * accept even after the last one. The first missing required field aborts with buf partly
	 * filled; strings are quoted and escaped, numbers are written bare.
	 */
	protected void appendSerializedContent(StringBuilder buf) throws Exception {
		if (name != null) {
			buf.append("name=\"" + _escape(name) + "\",");
		} else {
			throw new Exception("message name is null");
		}
		if (from != null) {
			buf.append("from=\"" + _escape(from) + "\",");
		} else {
			throw new Exception("message from is null");
		}
		if (to != null) {
			buf.append("to=\"" + _escape(to) + "\",");
		} else {
			throw new Exception("message to is null");
		}
		if (expiresInSeconds != 0) {
			buf.append("expiresInSeconds=" + expiresInSeconds + ",");
		} else {
			throw new Exception("message expires is un-assigned");
		}
		if (seqNum != 0) {
			buf.append("seqNum=" + seqNum + ",");
		} else {
			throw new Exception("message seq-num is zero");
		}
		if (version != 0) {
			buf.append("version=" + version + ",");
		} else {
			throw new Exception("message version is zero");
		}
		if (filename != null) {
			buf.append("filename=\"" + _escape(filename) + "\",");
		} else {
			throw new Exception("message filename is null");
		}
		if (comment != null) {
			buf.append("comment=\"" + _escape(comment) + "\",");
		}
	}

	public String serialize() throws Exception {
		StringBuilder buf = new StringBuilder();
		// The pairs end up on one line between the braces, e.g. name="ping",from="a1",... then a
		// closing brace.
		buf.append("return {\n");

		appendSerializedContent(buf);
		buf.append("}\n");

		return buf.toString();
	}

	/**
	 * (LUA) Backslashes are doubled for special characters in the file path, and double quotes and
	 * line breaks are escaped, so that a value stays inside its string.
	 */
	private static String _escape(String value) {
		// Backslashes are replaced first; replacing them later would double the backslashes just
		// added for quotes and line breaks.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	public boolean isExpired(File msgFile) {
		// Age is the whole seconds since the file was last modified, truncated, so a 60-second
		// message expires from 61 s on; a missing file has lastModified 0 and counts as expired.
		long nowTime = Calendar.getInstance().getTimeInMillis();
		long rcvTime = msgFile.lastModified();
		long diff = (nowTime - rcvTime) / 1000;
		return diff > expiresInSeconds;
	}

	/**
	 * Equal when from and name are equal. The exact-class check means subclass instances never
	 * compare equal.
	 */
	@Override
	public boolean equals(Object m) {
		if (m.getClass() == Message.class) {
			Message msg = (Message) m;
			if (Objects.equals(this.from, msg.from) && Objects.equals(this.name, msg.name)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from exactly the fields equals compares, so equal messages hash alike.
		int hash = 3;
		hash = 17 * hash + Objects.hashCode(this.from);
		hash = 17 * hash + Objects.hashCode(this.name);
		return hash;
	}

	@Override
	public String toString() {
		// Unlike serialize, tolerates unset fields and prints them as null or 0.
		StringBuilder sb = new StringBuilder();
		sb.append("name: " + name + "\n");
		sb.append("from: " + from + "\n");
		sb.append("to: " + to + "\n");
		sb.append("filename: " + filename + "\n");
		sb.append("seqNum: " + seqNum + "\n");
		sb.append("expiresInSeconds: " + expiresInSeconds + "\n");
		sb.append("version: " + version + "\n");
		if (comment != null) {
			sb.append("comment: " + comment + "\n");
		}
		return sb.toString();
	}
}
