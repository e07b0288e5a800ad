/*
 * Exchanges Message objects between named endpoints through a shared directory tree. The
 * constructor checks that the main, incoming, per-endpoint, reply and broadcast directories exist.
 * sendMessage and sendReply write a serialized message file into the recipient's subdirectory of
 * Incoming or Replies. listen starts a thread that polls this endpoint's own incoming directory,
 * deserializes each file with the Simple XML Persister and offers it to processReceivedMessage; if
 * that returns false, the message goes on a queue that a second thread drains through
 * processMessageFromQueue. seqNum is shared by every send from one instance and numbers the
 * generated filenames.
 */
package com.sollaria.intercom;

import com.sollaria.lib.FileHelper;
import com.sollaria.lib.Log;
import com.sollaria.lib.ThreadHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Intercom {
	/**
	 * Fixed at construction; toMeDir is the Incoming subdirectory named after this endpoint's
	 * address, and it is the only directory the listener polls.
	 */
	protected File mainDir, inDir, toMeDir, replyDir, bcastDir;

	/**
	 * Incremented before use in _prepareMessage, so the first message gets 1, which
	 * Message.serialize requires to be nonzero.
	 */
	protected int seqNum = 0;

	protected int pollingInterval = 1; // number of seconds between inbox polling

	protected String me;
	
	/**
	 * Two-stage handling: processReceivedMessage runs on the polling thread and returns true when
	 * the message is fully handled; false queues it for later delivery on a separate thread via
	 * processMessageFromQueue.
	 */
	public static interface ListenerCallback {
		public boolean processReceivedMessage(Message msg);
		public void processMessageFromQueue(Message msg);
	}

	/**
	 * Each instance owns its own queue and consumer thread, so calling listen twice creates two
	 * independent pollers of the same directory.
	 */
	private class Listener extends Thread {
		protected ListenerCallback caller;

		protected Intercom comm;

		/**
		 * Concrete class handed to the Persister; the result is cast to Message, so it has to be
		 * Message or a subclass.
		 */
		protected Class messageClass;

		/**
		 * Unbounded queue; the poll loop itself caps it at 1000 entries and skips duplicates.
		 */
		protected LinkedBlockingQueue<Message> msgQ;

		@SuppressWarnings("unused")
		public Listener(ListenerCallback client, Intercom _comm, Class _messageClass) {
			messageClass = _messageClass;
			comm = _comm;
			caller = client;
			msgQ = new LinkedBlockingQueue<>();
		}

		@Override
		public void run() {
			// take blocks until a message is queued, so slow callback work stays off the polling
			// thread; an interrupt ends only this consumer, not the poller.
			Thread th = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							Message msg = msgQ.take();
							Log.logVLn("Got message from queue, remaining: " + msgQ.size());
							caller.processMessageFromQueue(msg);
						}
					} catch (InterruptedException x) {
						Log.logLn("*** Unexpected interruption! - see ya...");
						Log.logLn("*** Unexpected interruption! - see ya...");
						Log.logLn("*** Unexpected interruption! - see ya...");
						return;
					}
				}
			};
			th.start();

			Serializer serializer = new Persister();

			// Files that failed to deserialize once are remembered here and retried on a later
			// poll; only a second failure deletes them.
			HashSet<File> purgatory = new HashSet<>();
			boolean deleteFinally = true;

			while (true) {
				try {
					sleep(pollingInterval * 1000);
				} catch (InterruptedException x) {
					Log.logLn("*** Intercom listening thread was unexpectedly interrupted - aborting listener.");
					Log.logLn("*** Intercom listening thread was unexpectedly interrupted - aborting listener.");
					Log.logLn("*** Intercom listening thread was unexpectedly interrupted - aborting listener.");
					return;
				}

				// listFiles gives files in no set order, so messages are not handled in
				// sequence-number order.
				for (File file : toMeDir.listFiles()) {
					deleteFinally = true; // unless we explicitly change it

					Message msg;
					try {
						msg = (Message) serializer.read(messageClass, file);
					} catch (Exception x) {
						if (purgatory.contains(file)) {
							// Already put in purgatory, i.e. deserialized it before without good result.

							purgatory.remove(file);
							boolean deld = file.delete(); // o/w will loop here forever

							if (deld) {
								Log.logLn(
										"*** Error reading message sent to me - " + x + "\nOffending file: " + file.getAbsolutePath() + " - deleted.");
							} else {
								// Cannot delete it for some reason...
								Log.logLn("*** Unable to delete problematic received message: " + file.getAbsolutePath());
								ThreadHelper.sleep(200);
							}

							continue;
						}

						// Do this once, then will be put in purgatory
						Log.logVLn("*** Error \"reading\" (deserializing) message sent to me - " + x + " - put in purgatory, current size: " + purgatory.size());

						// Past 1000 entries the whole set is dropped, so any file awaiting its
						// retry gets one more first chance.
						if (purgatory.size() > 1000) {
							Log.logLn("*** File purgatory overflow, not expected - re-initializing...");
							purgatory = new HashSet<>();
						}
						purgatory.add(file);
						ThreadHelper.sleep(100);

						continue;
					}

					// Deserialization suceeded (no exception thrown above) - continue processing message..

					if (msg.isExpired(file)) {
						// Expired messages reach neither callback but still fall through to
						// deletion below.
						Log.logVLn("Expired message: " + msg.name + " - " + msg.filename);
					} else {
						boolean done = caller.processReceivedMessage(msg);
						if (!done) {
							// At 1000 queued messages the new one is dropped rather than retried,
							// since its file is still deleted below; the 500 ms sleep slows the
							// loop while the consumer catches up.
							if (msgQ.size() < 1000) {
								// contains uses Message.equals, so a message with the same from
								// and name as one still waiting is discarded even if its other
								// fields differ.
								if (!msgQ.contains(msg)) {
									boolean added = msgQ.add(msg); // Will NOT block
									assert added : "not added";
									Log.logVLn("Request is queued for processing, position " + msgQ.size());
								} else {
									Log.logVLn("Request was not queued for processing - same request is already queued (total now in queue: " + msgQ.size() + ")");
								}
							} else {
								Log.logLn("*** Unable to queue request, limit of 1000 exceeded.");
								ThreadHelper.sleep(500);
							}
						}
					}

					// deleteFinally is reset to true for each file, so handled, expired and
					// rejected files alike are removed; a file that has already vanished by the
					// retry is treated as handled.
					if (deleteFinally) {
						boolean deld = file.delete();
						if (!deld) {
							// Try again...after a short sleep...
							ThreadHelper.sleep(100);
							if (file.exists()) {
								deld = file.delete();
								if (deld) {
									Log.logVLn("*** Deleted received message on 2nd try: " + file.getAbsolutePath());
								} else {
									Log.logLn("*** Unable to delete received message: " + file.getAbsolutePath());
								}
							} else {
								Log.logVLn("*** Received message no longer exists (so cant delete): " + file.getAbsolutePath());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns at once; the first poll happens only after one pollingInterval has elapsed.
	 */
	public void listen(ListenerCallback caller, Class msgCls) {
		new Listener(caller, this, msgCls).start();
	}

	/**
	 * Builds paths under rootDirPath and throws on the first missing directory, creating none. For
	 * example, root /srv with address a1 gives the inbox /srv/ElareMessages/Incoming/a1.
	 */
	public Intercom(String rootDirPath, String meAddr) throws Exception {
		me = meAddr;
		Log.logVLn("Me (intercom addr): " + me);

		String mainDirPath = rootDirPath + File.separator + "ElareMessages";
		String inDirPath = mainDirPath + File.separator + "Incoming";
		String bcastDirPath = mainDirPath + File.separator + "Broadcast";
		String replyDirPath = mainDirPath + File.separator + "Replies";
		String toMeDirPath = inDirPath + File.separator + me;

		mainDir = new File(mainDirPath);
		inDir = new File(inDirPath);
		toMeDir = new File(toMeDirPath);
		bcastDir = new File(bcastDirPath);
		replyDir = new File(replyDirPath);

		if (!mainDir.isDirectory()) {
			throw new Exception("Main dir does not exist: " + mainDirPath);
		}
		if (!inDir.isDirectory()) {
			throw new Exception("In dir does not exist: " + inDirPath);
		}
		if (!toMeDir.isDirectory()) {
			throw new Exception("To-me dir does not exist: " + toMeDirPath);
		}
		if (!replyDir.isDirectory()) {
			throw new Exception("Reply dir does not exist: " + replyDirPath);
		}
		if (!bcastDir.isDirectory()) {
			throw new Exception("Broadcast dir does not exist: " + bcastDirPath);
		}
	}

	/**
	 * Canonical paths resolve .. and links, so the destination directory must lie inside baseDir
	 * and path inside that directory. The trailing separator stops a sibling such as Incoming2
	 * from matching the prefix Incoming. With to = "../x", toBase becomes ElareMessages/x/ and the
	 * first test throws.
	 */
	private static void _checkPath(File baseDir, String to, String path) throws Exception {
		String base = baseDir.getCanonicalPath() + File.separator;
		String toBase = new File(baseDir.getAbsoluteFile(), to).getCanonicalPath() + File.separator;
		if (!toBase.startsWith(base) || !new File(path).getCanonicalPath().startsWith(toBase)) {
			throw new Exception("Invalid message path: " + path);
		}
	}

	/**
	 * The written text is Message.serialize's output, which throws if any required field is unset,
	 * so nothing is written in that case.
	 */
	private void _send(Message msg, String path) throws Exception {
		String content = msg.serialize();
		FileHelper.writeAtomically(content, new File(path), true);
	}

	/**
	 * A zero expireTime means 60 seconds. The filename joins sender, timestamp and a counter
	 * zero-padded to five digits: the seventh message from a1 sent at 14:05:09 becomes "a1
	 * <yyyy-MM-dd>_14-05-09 00007.txt".
	 */
	private void _prepareMessage(Message msg, int expireTime) throws Exception {
		msg.from = me;
		msg.version = 2;

		if (expireTime == 0) {
			msg.expiresInSeconds = 60;
		} else {
			msg.expiresInSeconds = expireTime;
		}

		seqNum += 1;
		msg.seqNum = seqNum;

		String timeFmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTimeInMillis());
		String seqNumFmt = String.format("%05d", seqNum);

		msg.filename = msg.from + " " + timeFmt + " " + seqNumFmt + ".txt";
	}

	/**
	 * Unlike _prepareMessage, this keeps the received seqNum and filename, so a reply reuses the
	 * request's filename under Replies.
	 */
	private void _prepareReply(Message msg, int expireTime) {
		assert msg.name != null;
		assert msg.seqNum > 0;

		String t = msg.to;
		msg.to = msg.from; // we are sending reply so reverse to/from.
		msg.from = t;

		msg.version = 2;

		if (expireTime == 0) {
			msg.expiresInSeconds = 60;
		} else {
			msg.expiresInSeconds = expireTime;
		}
	}

	/**
	 * A tmo of 0 selects the 60-second default. The sequence number is consumed before the to
	 * check, so a rejected message still uses one up.
	 */
	public void sendMessage(Message msg, int tmo) throws Exception {
		_prepareMessage(msg, tmo);

		assert msg.filename != null;

		if (msg.to == null) {
			throw new Exception("Need to address.");
		}

		// Target is Incoming/<to>/<filename>, and _checkPath rejects a to value that resolves
		// outside Incoming.
		String path = inDir.getAbsolutePath() + File.separator + msg.to + File.separator + msg.filename;
		_checkPath(inDir, msg.to, path);

		_send(msg, path);
	}

	/**
	 * Expects a received message with name, seqNum and filename set; after the swap it is written
	 * under Replies/<original sender> with a fixed 10-second lifetime.
	 */
	public void sendReply(Message msg) throws Exception {
		String from = msg.from;
		String to = msg.to;

		// Will flip the to and from as well (do above on save/restore when done
		_prepareReply(msg, 10);

		assert msg.filename != null;

		String path = replyDir.getAbsolutePath() + File.separator + msg.to + File.separator + msg.filename;
		_checkPath(replyDir, msg.to, path);

		// If _send throws, the restore below is skipped and msg keeps the swapped addresses.
		_send(msg, path);

		// restore from/to just in case the messages originator would like to send other messages to the same target.
		msg.from = from;
		msg.to = to;
	}
}
