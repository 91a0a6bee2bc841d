/*
 * Stores an app's messages, contacts, mode flags and password digest in one record store, and
 * sends messages by SMS. Record 1 holds the message index, record 2 the mode flags, record 3 the
 * password digest and record 4 the contact index; each index maps a timestamp to the record id
 * holding that item. Events reach onEvent and are routed to storing, updating or sending.
 * Encryption uses static key state shared by all instances: each encrypting or decrypting method
 * calls initKey first, then the stream XOR and block steps, so two such calls must not interleave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SecureStore implements EventListener {
	static RecordStore store;
	Callback listener;
	Session session;
	Hashtable messageIndex;
	/**
	 * Static, so every instance shares one contact index; it maps a Long timestamp to the Integer
	 * id of that contact's encrypted record.
	 */
	static Hashtable contactIndex = new Hashtable();
	/**
	 * Bit flags loaded from record 2; the urlFlag bit selects text encoding for outgoing messages.
	 */
	static int smsMode = 1;
	/**
	 * SMS port used for encoded and binary messages; sendText's plain text goes to the bare number
	 * without it.
	 */
	private final String port = "6789";
	/**
	 * Stream cursor into permutation; initKey seeds both indices and streamXor advances them.
	 */
	private static int keyIndexI = 0, keyIndexJ = 0;
	private static byte[] keyBytes = new byte[256];
	private static int[] permutation = new int[256];
	private final int urlFlag = 0x01, flagTwo = 0x02;
	SmsReceiver receiver;
	public static String readSuffix = " Read this txt using http://app.example";
	public static String downloadFooter = " Download SafeTxt from http://app.example";
	/**
	 * Static and shared; set by setPassword or by a successful verifyPassword, then used to
	 * encrypt and decrypt stored contacts.
	 */
	private static String password;
	/**
	 * Holds both decrypted stored contacts and phone-book contacts, searched by findNameByNumber.
	 */
	static Vector knownContacts = new Vector();

	public SecureStore() {
		listener = null;
		session = null;
		messageIndex = new Hashtable();

		try {
			// Opening without create throws when the store does not exist yet, which drops into
			// the setup branch below.
			store = RecordStore.openRecordStore("safetext", false);
			loadMessageIndex();
			loadContactIndex();
			
			smsMode = loadMode();
		} catch (Exception e) {
			try {
				store = RecordStore.openRecordStore("safetext", true);
				// A new record store numbers records from 1, so these four empty records reserve
				// ids 1 to 4 for the fixed slots before any message or contact is added.
				store.addRecord(new byte[] {}, 0, 0);
				store.addRecord(new byte[] {}, 0, 0);
				store.addRecord(new byte[] {}, 0, 0);
				store.addRecord(new byte[] {}, 0, 0);
				setMode(urlFlag);
			} catch (RecordStoreException e1) {
			}
		}
		
		receiver = new SmsReceiver(this);
	}
	
	private void saveContactIndex() {
		// Writes each entry as an 8-byte timestamp and a 4-byte record id, so 3 contacts take 36
		// bytes; the whole record is rewritten on every change.
		Enumeration e = contactIndex.keys();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		Long l = null;
		Integer i = null;
		while (e.hasMoreElements()) {
			l = (Long)e.nextElement();
			i = (Integer)contactIndex.get(l);
			try {
				dos.writeLong(l.longValue());
				dos.writeInt(i.intValue());
			} catch (Exception ex) {}
		}
		try {
			dos.flush();
			store.setRecord(4, baos.toByteArray(), 0, baos.size());
		} catch (Exception ex) {
			
		} finally {
			try {
				if (dos!=null) {
					dos.close();
					dos = null;
				}
				if (baos!=null) {
					baos.close();
					baos = null;
				}
			} catch (Exception ee) {
				
			}
		}
	}

	private void addContact(Contact2 contact) {
		int recordId = 0;
		if (store != null) {
			try {
				// The contact is encrypted with the current static password, so setPassword or
				// verifyPassword must have run first.
				byte[] mb = encryptContact(contact, password);
				recordId = store.addRecord(mb, 0, mb.length);
				knownContacts.addElement(contact);
				contactIndex.put(new Long(contact.getTimestamp()), new Integer(
						recordId));
				saveContactIndex();
			} catch (Exception e) {
			}
		}
	}
	
	public void deleteContact(long timestamp) {
		Integer rid = (Integer) contactIndex.get(new Long(timestamp));
		if (rid != null) {
			try {
				store.deleteRecord(rid.intValue());
				contactIndex.remove(new Long(timestamp));
				// Walks backwards so removing an element does not shift an unvisited one; every
				// entry with the timestamp is removed.
				for (int i = knownContacts.size() - 1; i >= 0; i--) {
					if (((Contact2) knownContacts.elementAt(i)).getTimestamp() == timestamp) {
						knownContacts.removeElementAt(i);
					}
				}
				saveContactIndex();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Decrypts each stored contact with the current password and rewrites it in place with the new
	 * one; the stored password field is not changed here, so updateContact keeps using the old one
	 * until it is set.
	 */
	public void rekeyContacts(String password) {
		Enumeration e = contactIndex.elements();
		Integer rid = null;
		while(e.hasMoreElements()) {
		  rid = (Integer)e.nextElement();
		  try {
			  saveContact(new Contact2(decryptBytes(store.getRecord(rid.intValue()), this.password)), password);
		  } catch (Exception ex) {
			  
		  }
		}
		
	}
	
	public void saveContact(Contact2 contact, String password) {
		Integer rid = (Integer) contactIndex.get(new Long(contact.getTimestamp()));
		if (rid != null) {
			try {
				byte[] mb = encryptContact(contact, password);
				store.setRecord(rid.intValue(), mb, 0, mb.length);
			} catch (Exception e) {
			}
		}
	}
	
	public void updateContact(Contact2 contact) {
		saveContact(contact, this.password);
	}
	
	/**
	 * Reads 12-byte pairs until the stream ends, which ends the loop through the caught exception;
	 * an empty or unreadable record adds nothing.
	 */
	private void loadContactIndex() {
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(store.getRecord(4));
		} catch (Exception ex) {}
		dis = new DataInputStream(bais);
		try {
			while (true) {
				contactIndex.put(new Long(dis.readLong()), new Integer(dis.readInt())); 
			}
		} catch (Exception ex) {}
		
	}
	
	private void saveMessageIndex() {
		Enumeration e = messageIndex.keys();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		Long l = null;
		Integer i = null;
		while (e.hasMoreElements()) {
			l = (Long)e.nextElement();
			i = (Integer)messageIndex.get(l);
			try {
				dos.writeLong(l.longValue());
				dos.writeInt(i.intValue());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			dos.flush();
			store.setRecord(1, baos.toByteArray(), 0, baos.size());
		} catch (Exception ex) {
		} finally {
			try {
				if (dos!=null) {
					dos.close();
					dos = null;
				}
				if (baos!=null) {
					baos.close();
					baos = null;
				}
			} catch (Exception ee) {
				
			}
		}
	}
	
	private void loadMessageIndex() {
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(store.getRecord(1));
		} catch (Exception ex) {}
		dis = new DataInputStream(bais);
		try {
			while (true) {
				messageIndex.put(new Long(dis.readLong()), new Integer(dis.readInt())); 
			}
		} catch (Exception ex) {}
		
	}
	
	public static boolean hasKnownContacts() {
		return knownContacts.size() > 0;
	}
	
	/**
	 * Stored contacts are added first, and a failure while decrypting any of them skips the whole
	 * stored batch. Phone-book contacts are then read only when PIM is supported.
	 */
	public static void loadKnownContacts() {
		ContactList contacts = null;
		Contact contact = null;
		Enumeration items = null;
		
		try {
			Vector vector = loadSafeContacts();
			Enumeration e = vector.elements();
			Contact2 contact2 = null;
			while (e.hasMoreElements()) {
				contact2 = (Contact2)e.nextElement();
				knownContacts.addElement(contact2);
			}
		} catch (Exception e) {}
		
		if (SafeText.pimSupported)  {
			try {
				contacts = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
				items =  contacts.items();
				Vector vector = null;
				int numberCount = 0;
				PhoneNumber pn = null;
				String firstName = "";
				String names[];
				String surname = "";
				while (items.hasMoreElements()) {
					vector = new Vector();
					contact = (Contact)items.nextElement();
					
					numberCount = contact.countValues(Contact.TEL);
					for(int i=0; i < numberCount; i++) {
						pn = new PhoneNumber(0, contact.getString(Contact.TEL, i));
						vector.addElement(pn);
					}
					
					firstName = "";
					surname = "";
					// Phone numbers are gathered before this check, but a contact without a name
					// is skipped along with its numbers.
					if (contact.countValues(Contact.NAME) == 0) continue;
					// In the PIM name array, index 0 is the family name and index 1 is the given
					// name.
					names = contact.getStringArray(Contact.NAME,0);
					if (names[1]!=null) firstName = names[1];
					if (names[0]!=null) surname = names[0];
					
					knownContacts.addElement(new Contact2(false, firstName, surname, vector));
				}
			} catch(Exception e) {
				
			} finally {
				try {
					if (contacts!=null) contacts.close();
				} catch (Exception e) {}
			}
		}	
	}
	
	public static String findNameByNumber(String number) {
		// Keeps only the last 10 characters so numbers with different prefixes still match; a
		// 12-character "+15550001234" becomes "5550001234". Inputs shorter than 4 return null, so
		// very short numbers do not match by suffix.
		if (number.length() > 10) {
			number = number.substring(number.length() - 10);
		} else {
			if (number.length() < 4) return null;
		}
		
		Enumeration p = knownContacts.elements();
		int i=0;
		Contact2 contact2 = null;
		while (p.hasMoreElements()) {
			contact2 = (Contact2)p.nextElement();
			for (i=0; i<contact2.getPhones().size();i++) {
				System.out.println(contact2.getPhone(i).getNumber());
				if (contact2.getPhone(i).getNumber().endsWith(number)) {
					return contact2.getFullName();
				}
			}
		}
		
		return null;
	}

	/**
	 * Deletes and recreates the store with the same four fixed records, then clears the in-memory
	 * indexes and contacts; the password digest in record 3 is emptied along with the rest.
	 */
	public void reset() {
		try {
			store.closeRecordStore();
			RecordStore.deleteRecordStore("safetext");
			store = RecordStore.openRecordStore("safetext", true);
			store.addRecord(new byte[] {}, 0, 0);
			store.addRecord(new byte[] {}, 0, 0);
			store.addRecord(new byte[] {}, 0, 0);
			store.addRecord(new byte[] {}, 0, 0);
			
			setMode(urlFlag);
			messageIndex = new Hashtable();
			contactIndex = new Hashtable();
			knownContacts.removeAllElements();
		} catch (Exception e) {
			
		}
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	public void setMode(int flags) {
		ByteArrayOutputStream baos= null;
		DataOutputStream dos = null;

		try {
			baos= new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// The in-memory mode changes even if the record write below fails.
			smsMode = flags;
			dos.writeInt(flags);
			dos.flush();
			store.setRecord(2, baos.toByteArray(), 0, baos.size());
		} catch (Exception ee) {
		} finally {
			try {
				if (dos!=null) {dos.close();}
			}catch(Exception e) {}
			try {
				if (baos!=null) {baos.close();}
			}catch(Exception e) {}
		}
	}

	
	public void setPassword(String password) {
		this.password = password;
		try {
			byte[] hash = hashPassword(password);
			store.setRecord(3, hash, 0, hash.length );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasPassword() {
		try {
			return store.getRecord(3).length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean checkPassword(String password) {
		try {
			return verifyPassword(password, store.getRecord(3));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds the password digest the same way a message is encrypted: writes the password with
	 * writeUTF, pads, XORs it with the key stream, hashes, then block-encrypts and appends the
	 * 20-byte hash. For "abc", writeUTF gives 5 bytes, 11 pad bytes make 16, and the result is 16
	 * plus 20 bytes, 36 in all.
	 */
	public byte[] hashPassword(String password) {

		initKey(password);
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(password);
			// The result is always between 1 and 16, so the if always holds and a full 16-byte
			// block is added when the size is already a multiple of 16.
			int remainder= 16 - (baos.size() % 16);
			if (remainder!= 0) {
				for (int i= 0; i < remainder; ++i) {
					baos.write(remainder);
				}
			}

			byte[] data= streamXor(baos.toByteArray(), baos.toByteArray().length);
			byte[] hash = Sha1.hash(data);
			// The key is replaced by its own block encryption before data is encrypted; decrypt
			// repeats this step so both sides build the cipher from the same key.
			keyBytes = encryptBlocks(keyBytes, keyBytes.length);
			
			data= encryptBlocks(data, data.length);
			
			baos.reset();
			baos.write(data);
			baos.write(hash);
			
			return baos.toByteArray();
			

		} catch (Exception e) {
			
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
				dos= null;
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
				baos= null;
			}

		}
		return null;
	}

	/**
	 * Compares only as many bytes as the stored digest holds, and on a match remembers the
	 * password for later contact encryption.
	 */
	public boolean verifyPassword(String password, byte[] hash) {
		byte[] check = hashPassword(password);
		
		if (check == null) return false;
		for (int i = 0; i < hash.length; ++i) {
			if (check[i] != hash[i]) {
				return false;
			}
		}
		this.password = password;
		return true;
	}
	
	public int loadMode() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(store.getRecord(2));
			dis = new DataInputStream(bais);
			smsMode = dis.readInt();
			return smsMode;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
			}
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (Exception e) {
			}
		}
		// Reached only when the record cannot be read; callers then get 0, so no mode bit is set.
		return 0;
	}

	public void close() {
		receiver.stop();
		if (store!=null) {try {store.closeRecordStore(); } catch (Exception e) {} }
	}
	

	public void addMessage(SmsMessage message) {
		int recordId = 0;
		if (store != null) {
			try {
				// Messages are stored with toBytes, not through this class's encryption; a second
				// message with the same timestamp replaces the earlier index entry.
				recordId= store.addRecord(message.toBytes(), 0, message.toBytes().length);
				messageIndex.put(new Long(message.getTimestamp()), new Integer(recordId));
				saveMessageIndex();
			} catch (Exception e) {
			}
		}
	}
	
	public void deleteMessage(long timestamp) {
		Integer rid = (Integer)messageIndex.get(new Long(timestamp));
		if (rid != null) {
			try {
				store.deleteRecord(rid.intValue());
				messageIndex.remove(new Long(timestamp));
				saveMessageIndex();
			} catch (Exception e) {
			}
		}
	}
	
	public void updateMessage(SmsMessage message) {
		Integer rid = (Integer)messageIndex.get(new Long(message.getTimestamp()));
		if (rid != null) {
			try {
				store.setRecord(rid.intValue(),message.toBytes(), 0, message.toBytes().length);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Unreadable records are skipped, and the order follows the hashtable's enumeration.
	 */
	public SortableVector listMessages() {
		SortableVector messages= new SortableVector();
		Enumeration e = messageIndex.elements();
		Integer rid = null;
		while(e.hasMoreElements()) {
		  rid = (Integer)e.nextElement();
		  try {
			  messages.addElement(new SmsMessage(store.getRecord(rid.intValue()))); 
		  } catch (Exception ex) {}
		}
		return messages;
	}
	
	/**
	 * Counts only contacts stored in the record store, not phone-book contacts.
	 */
	public int countContacts() {
		return contactIndex.size();
	}
	
	public static SortableVector loadSafeContacts() throws Exception {
		SortableVector contacts = new SortableVector();
		Enumeration e = contactIndex.elements();
		Integer index = null;
		while (e.hasMoreElements()) {
			index= (Integer)e.nextElement();
			contacts.addElement(new Contact2(decryptBytes(store.getRecord(index.intValue()), password)));
		}
		return contacts;
	}

	byte[] decodeText(String msg) {
		// Removes the suffix sendMessage appends after the encoded data, by length alone, before
		// decoding.
		int msgLen= msg.length() - readSuffix.length();
		msg= msg.substring(0, msgLen);
		return Codec.decode(msg);
	}

	private void sendText(SmsMessage message, String host) {
		StringBuffer sb = null;
		String smsdest= "sms://" + host;
		MessageConnection conn= null;
		TextMessage m= null;

		try {

			conn= (MessageConnection) Connector.open(smsdest);

			// The payload is built only when the urlFlag bit is set; the text is the message text
			// plus the download footer.
			if ((smsMode & urlFlag) == urlFlag) {
				m= (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				sb= new StringBuffer();
				sb.append(message.getText());
				sb.append(downloadFooter);
				m.setPayloadText(sb.toString());
				sb= null;
			}

			conn.send(m);

		} catch (Throwable e) {
		e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * For status 1, a payload longer than 20 bytes whose bytes all match the stored digest wipes
	 * the store through reset; a mismatch or a short payload just returns true. Status 1 messages
	 * always return true, and any other status returns false.
	 */
	boolean handleLocal(SmsMessage message) {
		if (message.getStatus() == 1) {
			if (message.getData().length > 20) {

				if (hasPassword()) {
					try {
						byte[] p = store.getRecord(3);
						byte[] h = message.getData();
						for (int i = 0; i < h.length; ++i) {
							if (h[i] != p[i]) {
								return true;
							}
						}
						reset();
					} catch (Exception e) {
					}
				}
			}
			return true;
		} else if(message.getStatus() == 2) {
			
			return false;
		}
		
		return false;
	}
	
	private void sendBinary(SmsMessage message, String host) {
		String host2= "sms://" + host + ":" + port;
		BinaryMessage msg= null;
		byte[] data = null;
		MessageConnection messageCon = null;

		try {
			
			messageCon = (MessageConnection) Connector.open(host2);
			msg =  (BinaryMessage) messageCon.newMessage(MessageConnection.BINARY_MESSAGE);
			msg.setAddress(host2);
			
			// The status goes in byte 3 and the payload starts at offset 4, so a 36-byte digest
			// travels as 40 bytes.
			data = new byte[message.getData().length+4];  // 4-byte header, status in the last byte
			
			System.arraycopy(message.getData(), 0, data, 4, message.getData().length);
			data[0] = 0;
			data[1] = 0;
			data[2] = 0;
			data[3] = (byte)(message.getStatus());
			
			msg.setPayloadData(data);

			messageCon.send(msg);

		} catch (Throwable e) {
			
		} finally {
			if (messageCon != null) {
				try {
					messageCon.close();
				} catch (IOException ex) {
					}
			}
		}
	}

	private void sendMessage(SmsMessage message, String host) {
		String host2= "sms://" + host + ":" + port;
		Message msg= null;
		StringBuffer sb = null;
		MessageConnection messageCon = null;

		try {
			messageCon = (MessageConnection) Connector.open(host2);
			// With the urlFlag bit set, data is sent as encoded text with the read suffix, which
			// decodeText strips; otherwise the raw bytes go as a binary message.
			if ((smsMode & urlFlag) == urlFlag) {

				msg= (TextMessage) messageCon.newMessage(MessageConnection.TEXT_MESSAGE);
				sb= new StringBuffer();
				sb.append(Codec.encode(message.getData()));
				sb.append(readSuffix);
				((TextMessage) msg).setPayloadText(sb.toString());
				sb= null;

			} else {
				msg =  (BinaryMessage) messageCon.newMessage(MessageConnection.BINARY_MESSAGE);
				msg.setAddress(host2);
				((BinaryMessage) msg).setPayloadData(message.getData());
			}

			messageCon.send(msg);

		} catch (Throwable e) {
			
		} finally {
			if (messageCon != null) {
				try {
					messageCon.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Pads by adding spaces to the string instead of pad bytes, then rewrites it. For "hi",
	 * writeUTF gives 4 bytes, so 12 spaces are added and the rewrite is 16 bytes; this count
	 * assumes each added space takes one byte.
	 */
	public static byte[] encrypt(String message, String password) {
		initKey(password);
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] data= null;
		try {
			dos.writeUTF(message);
			dos.flush();
			int remainder= 16 - (baos.size() % 16);
			if (remainder!= 0) {
				for (int i= 0; i < remainder; ++i) {
					message+= ' ';
				}

				baos.reset();
				dos.writeUTF(message);
				dos.flush();
			}

			data= streamXor(baos.toByteArray(), baos.toByteArray().length);
			byte[] hash = Sha1.hash(data);
			keyBytes = encryptBlocks(keyBytes, keyBytes.length);
			
			data= encryptBlocks(data, data.length);
			
			baos.reset();
			baos.write(data);
			baos.write(hash);

		} catch (Exception e) {} 

		return baos.toByteArray();
	}
	
	/**
	 * Expects the block-encrypted data followed by a 20-byte SHA-1 digest of the XORed plaintext.
	 * The block step is undone first, the digest is checked, and the XOR is undone last; a
	 * mismatch throws "Incorrect password".
	 */
	public static String decrypt(byte[] buffer, String password) throws Exception {
		initKey(password);
		byte[] data= null;
		byte[] hash = new byte[20];
		System.arraycopy(buffer, (buffer.length - hash.length), hash, 0, hash.length);
		data = new byte[buffer.length - hash.length];
		System.arraycopy(buffer, 0, data, 0, (buffer.length - hash.length));
		
		// Undoing the block step before the XOR is possible because encryptBlocks changes only
		// keyBytes, while streamXor uses only permutation and the two indices set by initKey.
		keyBytes = encryptBlocks(keyBytes, keyBytes.length);
		data= decryptBlocks(data, data.length);
		byte[] hashCheck = Sha1.hash(data);
		
		for (int i = 0; i < hash.length; ++i) {
			if (hashCheck[i] != hash[i]) {
				throw new Exception("Incorrect password");
			}
		}
		
		data= streamXor(data, data.length);
		String message = null;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		message = dis.readUTF();
		return message;
	}
	
	/**
	 * Uses the same scheme as hashPassword, with pad bytes whose value is the pad count, but
	 * starts from the contact's bytes.
	 */
	private static byte[] encryptContact(Contact2 contact, String password) {
		initKey(password);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			baos.write(contact.toBytes());
			int remainder= 16 - (baos.size() % 16);
			if (remainder!= 0) {
				for (int i= 0; i < remainder; ++i) {
					baos.write(remainder);
				}
			}
			
			byte[] data = streamXor(baos.toByteArray(), baos.toByteArray().length);
			byte[] hash = Sha1.hash(data);
			keyBytes = encryptBlocks(keyBytes, keyBytes.length);
			
			data= encryptBlocks(data, data.length);
			baos.reset();
			baos.write(data);
			baos.write(hash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
	
	public static byte[] decryptBytes(byte[] buffer, String password) throws Exception {
		initKey(password);
		byte[] data= null;
		byte[] hash = new byte[20];
		System.arraycopy(buffer, (buffer.length - hash.length), hash, 0, hash.length);
		data = new byte[buffer.length - hash.length];
		System.arraycopy(buffer, 0, data, 0, (buffer.length - hash.length));
		
		keyBytes = encryptBlocks(keyBytes, keyBytes.length);
		data= decryptBlocks(data, data.length);
			
		byte[] hashCheck = Sha1.hash(data);
		
		for (int i = 0; i < hash.length; ++i) {
			if (hashCheck[i] != hash[i]) {
				throw new Exception("Incorrect password");
			}
		}
		
		data = streamXor(data, data.length);
		
		return data;
	}


	/**
	 * Writes the key with writeUTF, so a 2-byte length prefix comes first, then fills all 256 key
	 * bytes by cycling backwards through those bytes. For "ab" the bytes are 0, 2, 'a', 'b', so
	 * keyBytes becomes 'b', 'a', 2, 0, repeated. The permutation is then shuffled in the style of
	 * an RC4 key schedule.
	 */
	private static void initKey(String key) {
		byte[] tmp= null;
		int k;
		ByteArrayOutputStream baos= null;
		DataOutputStream dos = null;
		int ki=0, temp=0, t=0;

		try {
			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(key);
			dos.flush();
			
			tmp= baos.toByteArray();

		} catch (IOException e) {} 
		finally {
			try {if (baos !=null) baos.close(); baos=null;} catch (IOException e) {}
			try {if (dos != null) dos.close(); dos=null;} catch (IOException e) {}
		}


		k= tmp.length - 1;
		ki= 0;
		for (int i= 0; i < keyBytes.length; ++i) {
			if (ki >= tmp.length) {
				ki= 0;
			}
			keyBytes[i]= tmp[k-ki++];
		}


		for (int i= 0; i < permutation.length; ++i) {
			permutation[i]= i;
		}

		t= 0;
		for (int i= 0; i < keyBytes.length; ++i) {
			t= (t + permutation[i] + (keyBytes[i % keyBytes.length] & 0xff)) % 256;
			temp= permutation[i];
			permutation[i]= permutation[t];
			permutation[t]= temp;
		}
		
		// The stream cursors start from key bytes 17 and 127, not from zero.
		keyIndexI= (keyBytes[17] & 0xff) % 256;
		keyIndexJ= (keyBytes[127] & 0xff) % 256;


	}

	/**
	 * Encrypts 16 bytes at a time with a cipher built from the current keyBytes; the input length
	 * must be a multiple of 16, or the last copy runs past the end.
	 */
	private static byte[] encryptBlocks(byte[] message, int len) {
		RijndaelCipher cipher;
		byte[] tmp = null;
		byte[] out = null;
		ByteArrayOutputStream out2 = null;

		int i= 0;
		out2 = new ByteArrayOutputStream();
		
		cipher= new RijndaelCipher(keyBytes, 16);
		tmp= new byte[16];
		out= new byte[16];
		
		for (i= 0; i < message.length; i += 16) {
			System.arraycopy(message, i, tmp, 0, 16);
			cipher.encryptBlock(tmp, out);
			out2.write(out,0,16);
		}
		return out2.toByteArray();
	}

	private static byte[] decryptBlocks(byte[] message, int length) {
		RijndaelCipher cipher;
		byte[] tmp = null;
		byte[] out = null;
		ByteArrayOutputStream out2 = null;

		int i= 0;
		out2 = new ByteArrayOutputStream();
		cipher= new RijndaelCipher(keyBytes, 16);
		tmp= new byte[16];
		out= new byte[16];

		for (i= 0; i < message.length; i += 16) {
			System.arraycopy(message, i, tmp, 0, 16);
			cipher.decryptBlock(tmp, out);
			out2.write(out,0,16);
		}

		return out2.toByteArray();
	}

	/**
	 * Advances the shared permutation and indices once per byte, so output depends on every
	 * earlier call since the last initKey. Encrypting and decrypting therefore each need a fresh
	 * initKey to produce the same stream.
	 */
	private static byte[] streamXor(byte[] message, int len) {
		int j= 0, t= 0;

		for (int i= 0; i < len; ++i) {
			keyIndexI= (keyIndexI + 1) % 256;
			keyIndexJ= (keyIndexJ + permutation[keyIndexI]) % 256;
			t= permutation[keyIndexJ];
			permutation[keyIndexJ]= permutation[keyIndexI];
			permutation[keyIndexI]= t;
			j= (permutation[keyIndexI] + permutation[keyIndexJ]) % 256;
			message[i] ^= j;
		}
		return message;
	}

	/**
	 * Routes each event type code to one handler; types not listed here are ignored.
	 */
	public void onEvent(AppEvent event) {
		if (event.getType() == 1) {
			publishMessage((SmsMessage) event.getPayload());
		} else if (event.getType() == 4) {
			addMessage((SmsMessage) event.getPayload());
		} else if (event.getType() == 7) {
			relayRecommendation((SmsMessage) event.getPayload());
		} else if (event.getType() == 9) {
			updateMessage((SmsMessage) event.getPayload());
		} else if (event.getType() == 10) {
			relayContact((SmsMessage) event.getPayload());
		} else if (event.getType() == 11) {
			addContact((Contact2) event.getPayload());
		} else if (event.getType() == 12) {
			updateContact((Contact2) event.getPayload());
		} else if (event.getType() == 13) {
			relayRemoteReset((SmsMessage) event.getPayload());
		}
	}

	/**
	 * The message is stored before sending, so it is kept even if sending fails; after sending,
	 * its type is set to 4 and the stored record is rewritten under the same timestamp.
	 */
	private void publishMessage(SmsMessage message) {
		message.setData(encrypt(message.getText(), message.getPassword()));
		addMessage(message);

		for (int i= 0; i < message.getRecipientCount(); ++i) {
			sendMessage(message, message.getRecipient(i));
		}

		message.setType(4);
		updateMessage(message);
	}

	private void relayContact(SmsMessage message) {
		
		message.setData(encryptContact(message.getContact(), message.getPassword()));
		for (int i= 0; i < message.getRecipientCount(); ++i) {
			sendBinary(message, message.getRecipient(i));
		}
	}
	
	/**
	 * Sends the digest of the given password as binary; a receiver whose stored digest matches it
	 * wipes its store in handleLocal.
	 */
	private void relayRemoteReset(SmsMessage message) {
		message.setData(hashPassword(message.getPassword()));
		
		for (int i= 0; i < message.getRecipientCount(); ++i) {
			sendBinary(message, message.getRecipient(i));
		}
	}

	private void relayRecommendation(SmsMessage message) {
		for (int i= 0; i < message.getRecipientCount(); ++i) {
			sendText(message, message.getRecipient(i));
		}
	}
}
