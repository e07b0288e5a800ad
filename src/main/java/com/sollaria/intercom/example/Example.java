/*
 * Starts an Intercom on the root folder given first, under the address given second, and registers
 * a callback that logs every received message and replies to each one taken from the queue. It
 * then sends one message to the peer address, named by the optional fourth argument or "hello".
 */
package com.sollaria.intercom.example;

import com.sollaria.intercom.Intercom;
import com.sollaria.intercom.Message;
import com.sollaria.lib.Log;

/**
 * Listens at <me>, sends one message to <peer>, prints what arrives and replies to it from the
 * queue. Runs until stopped.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The root, own address and peer address are all required, so with fewer than three
		// arguments the program prints usage and exits.
		if (args.length < 3) {
			Log.logLn("Usage: Example <root> <me> <peer> [name]");
			return;
		}
		Intercom intercom = new Intercom(args[0], args[1]);

		// Returning false passes each received message on to processMessageFromQueue. A failed
		// reply there is only logged, so one bad message does not end the callback.
		intercom.listen(new Intercom.ListenerCallback() {
			@Override
			public boolean processReceivedMessage(Message msg) {
				Log.logLn("Received:\n" + msg);
				return false;
			}

			@Override
			public void processMessageFromQueue(Message msg) {
				Log.logLn("From queue:\n" + msg);
				try {
					intercom.sendReply(msg);
					Log.logLn("Replied: Replies/" + msg.from + "/" + msg.filename);
				} catch (Exception x) {
					Log.logLn("*** Unable to reply - " + x);
				}
			}
		}, Message.class);

		Message msg = new Message();
		msg.to = args[2];
		msg.name = args.length > 3 ? args[3] : "hello";
		intercom.sendMessage(msg, 0);
		Log.logLn("Sent: Incoming/" + msg.to + "/" + msg.filename + " - listening, Ctrl-C to stop.");
	}
}
