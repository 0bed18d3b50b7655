package com.jalravia.comms.singlesocket.client;

import com.jalravia.comms.singlesocket.Message;
import com.jalravia.comms.singlesocket.SscLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

/**
 * Synchronisation class 
 */
public class Sync {
	private static Logger log = SscLogger.getLogger(Sync.class);
	Map<String, SyncEntry> entries = new HashMap<String, SyncEntry>();
	private static int count = 0;

	synchronized String newId() {
		return String.valueOf(++count);
	}

	synchronized String create() {
		String id = newId();
		SyncEntry se = new SyncEntry(id);
		entries.put(id, se);
		return id;
	}

	private synchronized void remove(String id) {
		entries.remove(id);
	}

	private synchronized SyncEntry get(String id) {
		return entries.get(id);
	}

	/*************************************************************************
	 * Methods for sync
	 */

	/**
	 * @param id
	 * @return the message 
	 * @throws IOException if the reply was an exception
	 */
	public Message awaitReply(String id) throws IOException {
		SyncEntry se = get(id);
		se.sem.acquireUninterruptibly();
		remove(id); // No longer needed
		if (se.exception) {
			throw new IOException(se.reply.asString());
		}
		return se.reply;
	}

	/**
	 * Deliver a reply
	 * 
	 * @param id
	 * @param message
	 */
	public void reply(String id, Message message) {
		SyncEntry se = get(id);
		if (se == null) {
			log.severe("unknown reply id: " + id + " - " + message);
		} else {
			se.reply = message;
			se.exception = false;
			se.sem.release();
		}
	}

	/**
	 * Deliver an exception
	 * 
	 * @param id
	 * @param message
	 */
	void exception(String id, Message message) {
		SyncEntry se = get(id);
		if (se == null) {
			log.severe("unknown exception id: " + id + " - " + message);
		} else {
			se.reply = message;
			se.exception = true;
			se.sem.release();
		}
	}

	/**
	 * Entry in the sync table
	 */
	public static class SyncEntry {
		Semaphore sem;
		String id;
		Message reply;
		boolean exception;

		SyncEntry(String id) {
			this.id = id;
			sem = new Semaphore(0);
			reply = null;
			exception = false;
		}

	}
}
