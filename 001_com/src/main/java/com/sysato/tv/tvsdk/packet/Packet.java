/*
 * Encodes and decodes the little-endian UDP messages exchanged with the TV. Every message is a
 * 5-byte header (a 4-byte sequence id, then a 1-byte type code) followed by a body that depends on
 * the type. Incoming datagrams go through parseDatagram, which adds the sender address and port,
 * and then through parse, which picks a subclass by the type byte, stores the sequence id and lets
 * that subclass's parseBody read fields at absolute offsets. Outgoing messages go through encode,
 * which writes the header and then calls encodeBody to append fields in the same order parseBody
 * reads them. Strings in bodies share one layout: a 4-byte length that counts a trailing zero
 * byte, then the string bytes, then the zero.
 */
package com.sysato.tv.tvsdk.packet;

import android.os.Build;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UDP packet base
 */
public abstract class Packet implements Serializable
{
	/**
	 * Wire type code, set by each subclass constructor from its TYPE constant; encode writes only
	 * its low 8 bits.
	 */
	protected int type;
	/**
	 * Sender of a received datagram; only parseDatagram sets it and port, parse and the
	 * constructors leave them null and 0, and encode does not write them.
	 */
	public InetAddress address;
	public int port;
	/**
	 * Read from bytes 0-3 of the header by parse and written there by encode; parse sets it before
	 * parseBody runs, so a body parser can already see it.
	 */
	public int sequenceId;
	
	/**
	 * Parse an incoming UDP packet
	 * @param packet Datagram
	 * @return Packet object
	 */
	public static Packet parseDatagram(DatagramPacket packet) {
		// Null input yields null rather than an exception, as does every other rejection here.
		if (packet == null) return null;
		// Below the 5-byte header there is no type byte to dispatch on, so the datagram is dropped
		// as null.
		if (packet.getLength() < 5) return null;
		Packet pack = parse( ByteBuffer.wrap(packet.getData()).order(ByteOrder.LITTLE_ENDIAN) );
		if (pack != null) {
			// Only a packet that parsed successfully receives the sender address and port.
			pack.address = packet.getAddress();
			pack.port = packet.getPort();
		}
		return pack;
	}

	/**
	 * Parse an incoming byte buffer (little endian) to Packet object
	 * @param buffer
	 * @return Packet object
	 */
	public static Packet parse(ByteBuffer buffer) {
		if (buffer == null) return null;
		if (buffer.limit() < 5) return null;
		Packet packet;
		// Reads the type byte at offset 4 directly from the backing array; codes with no case
		// here, such as 0x03 or 0x0C, fall to default and yield null.
		switch (buffer.array()[4] /*type*/ ) {
			case DevicePacket.TYPE:
				packet = new DevicePacket(); break;
			case SessionPacket.TYPE:
				packet = new SessionPacket(); break;
			case TokenPacket.TYPE:
				packet = new TokenPacket(); break;
			case IntPairPacket.TYPE:
				packet = new IntPairPacket(); break;
			case FloatPairPacket.TYPE:
				packet = new FloatPairPacket(); break;
			case IntStringPacket.TYPE:
				packet = new IntStringPacket(); break;
			case AltStringPacket.TYPE:
				packet = new AltStringPacket(); break;
			case PlaybackStatePacket.TYPE:
				packet = new PlaybackStatePacket(); break;
			case NoopPacket.TYPE:
				packet = new NoopPacket(); break;
			case KeyEventPacket.TYPE:
				packet = new KeyEventPacket(); break;
			case EmptyPacket.TYPE:
				packet = new EmptyPacket(); break;
			case MultiFieldPacket.TYPE:
				packet = new MultiFieldPacket(); break;
			case LongFieldPacket.TYPE:
				packet = new LongFieldPacket(); break;
			case TextPacket.TYPE:
				packet = new TextPacket(); break;
			case ExtraDataPacket.TYPE:
				packet = new ExtraDataPacket(); break;
			default:
				packet =  null;
		}
		if (packet != null) {
			// The sequence id is the first little-endian int, so bytes 01 00 00 00 give 1; it is
			// set even if the body later fails.
			packet.sequenceId = buffer.getInt(0);
			// A short or malformed body surfaces as an IndexOutOfBoundsException (an absolute get
			// past the limit, or a bad offset or count in new String, whose
			// StringIndexOutOfBoundsException is a subclass) and becomes a null result. For
			// example, a string length of 0 in a parser that does not check it gives a count of -1
			// and ends here.
			try {
				if (!packet.parseBody(buffer)) packet = null;
			}
			catch (IndexOutOfBoundsException e) {
				packet = null;
			}
		}
		return packet;
	}

	/**
	 * Returns the code set by the subclass constructor, the same value encode writes at offset 4.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Parse the body of the packet
	 * @param buffer
	 * @return True on success, false on fail
	 */
	protected abstract boolean parseBody(ByteBuffer buffer);
	
	/**
	 * Rewrites buf from position 0: clear discards its old contents, the order is forced to little
	 * endian to match parse, and flip at the end leaves position 0 and the limit at the number of
	 * bytes written, ready to send. The buffer must be large enough, because a
	 * BufferOverflowException from put is not caught.
	 */
	public void encode(ByteBuffer buf) {
		buf.clear();
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(sequenceId);
		buf.put((byte)type);
		encodeBody(buf);
		buf.flip();
	}

	/**
	 * Encode the body of this packet into the given byte buffer
	 * @param buf
	 */
	protected abstract void encodeBody(ByteBuffer buf);
	
	/**
	 * The base form is SimpleName@address:port-sequenceId; some subclasses replace it outright and
	 * others append to it.
	 */
	public String toString() {
		// address stays null unless parseDatagram sets it.
		return getClass().getSimpleName() + "@" + address + ":" + port + "-" + sequenceId;
	}
	
	// Packet implementations //

	/**
	 * Packet containing the device model and a flag
	 */
	public static class DevicePacket extends Packet
	{
		/**
		 * Defaults to this device's own model in the constructor, and that default is kept if a
		 * parsed body carries no usable string.
		 */
		public String model;
		public boolean flag = false;
		
		public static final int TYPE = 0x01;
		
		public DevicePacket() {
			this.type = TYPE;
			// Falls back to manufacturer plus product when Build.MODEL is empty.
			this.model = (Build.MODEL != null && !TextUtils.isEmpty(Build.MODEL)) ?
					Build.MODEL : Build.MANUFACTURER + " " + Build.PRODUCT;
		}
		
		protected boolean parseBody(ByteBuffer buf) {
			// Body layout: an int length at 5 that counts the zero terminator, the string at 9,
			// and the flag byte right after the terminator. Model "X1" gives length 3, bytes at
			// 9-11 and the flag at 12.
			int strLength = buf.getInt(5);
			// The model is replaced only for a positive length whose bytes fit within the limit;
			// otherwise the constructor default remains.
			if (strLength > 0 && buf.limit() >= 9+strLength) {
				model = new String(buf.array(), 9, strLength-1); // -1 because of null terminator
			}
			// Only byte value 1 reads as true; encodeBody writes 2 rather than 0 for false.
			flag = buf.get(9+strLength) == 1;
			return true;
		}
		protected void encodeBody(ByteBuffer buf) {
			// Uses the platform default charset, as does the String constructor in parseBody.
			final byte[] str = model.getBytes();
			buf.putInt(str.length + 1);
			buf.put(str);
			buf.put((byte)0);
			buf.put(flag == false ? (byte)2 : (byte)1);
		}
	}
	
	/**
	 * Packet with two ids, a 16-byte nonce, a token and flags
	 */
	public static class SessionPacket extends Packet
	{
		public int userId;
		public int sessionId;
		/**
		 * Read as exactly 16 bytes at offsets 13-28, while encodeBody writes the whole array, so
		 * its length decides where every later field lands.
		 */
		public byte[] nonce = new byte[16];
		public String token;
		public int expiry;
		public boolean flagA;
		public boolean isGuest = false;
		public boolean isAdmin = false;
		public boolean canWrite = false;
		
		public static final int TYPE = 0x02;
		
		public SessionPacket() {
			this.type = TYPE;
		}
		
		/**
		 * Fixed part: userId at 5, sessionId at 9, nonce at 13, token length at 29, token from 33.
		 * The trailing fields move with the token: length 5 ("abcd" plus terminator) puts expiry
		 * at 38 and the four flag bytes at 42 to 45.
		 */
		protected boolean parseBody(ByteBuffer buf) {
			userId = buf.getInt(5);
			sessionId = buf.getInt(9);
			System.arraycopy(buf.array(), 13, nonce, 0, 16);
			int tokenLength = buf.getInt(29);
			// token stays null when the length is not positive or runs past the limit, yet the
			// offsets below still add tokenLength.
			if (tokenLength > 0 && buf.limit() >= 33+tokenLength) {
				token = new String(buf.array(), 33, tokenLength-1);
			}
			expiry = buf.getInt(33+tokenLength);
			// Each flag is true only for byte 1; encodeBody writes 1 or 0 here.
			flagA = buf.get(33+tokenLength+4) == 1;
			isGuest = buf.get(33+tokenLength+4+1) == 1;
			isAdmin = buf.get(33+tokenLength+4+1+1) == 1;
			canWrite = buf.get(33+tokenLength+4+1+1+1) == 1;
			return true;
		}
		
		protected void encodeBody(ByteBuffer buf) {
			buf.putInt(userId);
			buf.putInt(sessionId);
			buf.put(nonce);
			// token must be non-null before encoding, since its bytes are taken without a check.
			final byte[] str = token.getBytes();
			buf.putInt(str.length+1);
			buf.put(str);
			buf.put((byte)0);
			buf.putInt(expiry);
			buf.put(flagA == true ? (byte)1 : (byte)0);
			buf.put(isGuest == true ? (byte)1 : (byte)0);
			buf.put(isAdmin == true ? (byte)1 : (byte)0);
			buf.put(canWrite == true ? (byte)1 : (byte)0);
		}
	}
	
	/**
	 * Simple packet with a single string.
	 */
	public static class TokenPacket extends Packet
	{
		/**
		 * Starts empty so encodeBody has a string to write before any parse.
		 */
		public String token = "";
		
		public static final int TYPE = 0x0A;
		
		public TokenPacket() {
			this.type = TYPE;
		}
		
		protected boolean parseBody(ByteBuffer buf) {
			// The length at 5 counts the terminator and the string starts at 9; a length of 0 or
			// one reaching past the array makes new String throw, which parse turns into null.
			int length = buf.getInt(5);
			token = new String(buf.array(), 9, length-1); // -1 because of null terminator
			return true;
		}
		
		protected void encodeBody(ByteBuffer buf) {
			final byte[] str = token.getBytes();
			buf.putInt(str.length + 1);
			buf.put(str);
			buf.put((byte)0);
		}
		
		/**
		 * Replaces the base form entirely, so sender and sequence id are not shown.
		 */
		public String toString() {
			return "   token = " + token;
		}

	}
	
	/**
	 * Simple packet containing two 32-bit integers.
	 */
	public static class IntPairPacket extends Packet
	{
		public int first;
		public int second;
		
		public static final int TYPE = 0x04;
		
		public IntPairPacket() {
			this.type = TYPE;
		}

		/**
		 * Two little-endian ints at 5 and 9, making a 13-byte packet.
		 */
		protected boolean parseBody(ByteBuffer buf) {
			first = buf.getInt(5);
			second = buf.getInt(9);
			return true;
		}
		
		protected void encodeBody(ByteBuffer buf) {
			buf.putInt(first);
			buf.putInt(second);
		}
	}

	/**
	 * Packet containing two float numbers: startTime and rate.
	 */
	public static class FloatPairPacket extends Packet
	{
		public float startTime;
		public float rate;
		public int mode; // 1 or 2

		public static final int TYPE = 0x0E;

		public FloatPairPacket() {
			this.type = TYPE;
		}

		protected boolean parseBody(ByteBuffer buf) {
			startTime = buf.getFloat(5);
			rate = buf.getFloat(9);
			// Any byte other than 1 maps to mode 2, so a received 0 or 7 becomes 2.
			mode = buf.array()[13] == 1 ? 1 : 2;
			return true;
		}

		protected void encodeBody(ByteBuffer buf) {
			buf.putFloat(startTime);
			buf.putFloat(rate);
			// Likewise, any mode but 1, including the default 0, goes out as 2.
			if(1 == mode)
				buf.put((byte)1);
			else
				buf.put((byte)2);
		}
	}
	
	/**
	 * Wire codes 1 to 4 are mapped explicitly in PlaybackStatePacket rather than by ordinal, so
	 * reordering these constants does not change the format.
	 */
	public enum PlaybackState
	{
		PLAYING, PAUSED, BUFFERING, STOPPED
	}
	
	/**
	 * State of the TV playback.
	 */
	public static class PlaybackStatePacket extends Packet
	{
		public int position;
		public int duration;
		public int bufferedPosition;
		public int width;
		public int height;
		public int bitrate;
		public int volume;
		public int quality; // unsigned byte
		/**
		 * Left unchanged by parseBody for a state byte outside 1-4, which on a fresh instance
		 * means null.
		 */
		public PlaybackState state;
		public boolean muted;
		public String title;
		public String subtitle;
		/**
		 * Optional: encoded as length 0 with no bytes when null.
		 */
		public String mediaUrl;
		
		public static final int TYPE = 0x06;
		
		public PlaybackStatePacket() {
			this.type = TYPE;
		}
		
		/**
		 * Uses a running offset because the optional URL shifts every later field. With no URL:
		 * duration at 13, bufferedPosition 17, width 21, height 25, bitrate 29, volume 33, quality
		 * 37, state 38, muted 39, title length 40, title from 44.
		 */
		protected boolean parseBody(ByteBuffer buf) {
			position = buf.getInt(5);
			int offset = 9;
			int urlLength = buf.getInt(offset);
			offset += 4;
			// A zero length means no URL and no terminator byte, so only the 4-byte length is
			// skipped.
			if (urlLength > 0) {
				mediaUrl = new String(buf.array(), offset, urlLength-1); // -1 because of null terminator
				offset += urlLength;
			}
			duration = buf.getInt(offset); offset += 4;
			bufferedPosition = buf.getInt(offset); offset += 4;
			width = buf.getInt(offset); offset += 4;
			height = buf.getInt(offset); offset += 4;
			bitrate = buf.getInt(offset); offset += 4;
			volume = buf.getInt(offset); offset += 4;
			// Masked to 0-255, so a byte of 0xC8 reads as 200 rather than -56.
			quality = buf.get(offset) & 0xFF; offset += 1;
			switch (buf.get(offset)) {
			case 1: state = PlaybackState.PLAYING; break;
			case 2: state = PlaybackState.PAUSED; break;
			case 3: state = PlaybackState.BUFFERING; break;
			case 4: state = PlaybackState.STOPPED; break;
			}
			// The state byte is skipped even when it matched no case.
			offset += 1;
			// Only 1 means muted; encodeBody writes 2 for unmuted.
			muted = buf.get(offset) == 1; offset += 1;
			int titleLength = buf.getInt(offset); offset += 4;
			// Unlike the URL, title and subtitle are read without a length check, so a zero length
			// for either throws and parse returns null.
			title = new String(buf.array(), offset, titleLength-1);
			offset += titleLength;
			int subtitleLength = buf.getInt(offset); offset += 4;
			subtitle = new String(buf.array(), offset, subtitleLength-1);
			return true;
		}
		
		protected void encodeBody(ByteBuffer buf) {
			buf.putInt(position);
			// Only a null URL is written as length 0; an empty string goes out as length 1 with a
			// lone terminator and parses back as "".
			if (mediaUrl == null) {
				buf.putInt(0);
			} else {
				final byte[] strUrl = mediaUrl.getBytes();
				buf.putInt(strUrl.length+1);
				buf.put(strUrl);
				buf.put((byte)0);
			}
			buf.putInt(duration);
			buf.putInt(bufferedPosition);
			buf.putInt(width);
			buf.putInt(height);
			buf.putInt(bitrate);
			buf.putInt(volume);
			// Only the low 8 bits of quality are sent, matching the 0-255 range that parse
			// produces.
			buf.put((byte)quality);
			// state must be set before encoding, because switching on a null enum throws
			// NullPointerException.
			switch (state) {
			case PLAYING: buf.put((byte)1); break;
			case PAUSED: buf.put((byte)2); break;
			case BUFFERING: buf.put((byte)3); break;
			case STOPPED: buf.put((byte)4); break;
			}
			buf.put(muted==true ? (byte)1 : (byte)2);
			// title and subtitle must be non-null here, matching parse, which always reads both.
			final byte[] strTitle = title.getBytes();
			buf.putInt(strTitle.length+1);
			buf.put(strTitle);
			buf.put((byte)0);
			final byte[] strSubtitle = subtitle.getBytes();
			buf.putInt(strSubtitle.length+1);
			buf.put(strSubtitle);
			buf.put((byte)0);
		}
	}

	/**
	 * Contains a string and an integer
	 */
	public static class IntStringPacket extends Packet
	{
		public String text;
		public int count;
		
		public static final int TYPE = 0x07;
		
		public IntStringPacket() {
			this.type = TYPE;
		}
		
		/**
		 * On the wire count comes first at 5, then the string length at 9 and the text at 13, the
		 * reverse of the field declaration order.
		 */
		protected boolean parseBody(ByteBuffer buffer) {
			count = buffer.getInt(5);
			int strLength = buffer.getInt(9);
			text = new String(buffer.array(), 13, strLength-1);
			return true;
		}
		
		protected void encodeBody(ByteBuffer buffer) {
			buffer.putInt(count);
			final byte[] str = text.getBytes();
			buffer.putInt(str.length + 1);
			buffer.put(str);
			buffer.put((byte)0);
		}
		
		/**
		 * Appends (text:count) to the base form.
		 */
		public String toString() {
			return super.toString() + "(" + text + ":" + count + ")";
		}
	}
	
	/**
	 * Alternative version that contains a string and an integer
	 */
	public static class AltStringPacket extends IntStringPacket
	{
		/**
		 * Same body layout and toString as IntStringPacket; only the type code differs, and parse
		 * creates this class for 0x08.
		 */
		public static final int TYPE = 0x08;
		
		public AltStringPacket() {
			super();
			// Overwrites the type that the parent constructor set, so this assignment must come
			// after super().
			this.type = TYPE;
		}
	}
	
	/**
	 * Empty packet
	 */
	public static class NoopPacket extends Packet
	{
		/**
		 * Header-only message: the encoded packet is exactly the 5 header bytes.
		 */
		public static final int TYPE = 0x09;
		
		public NoopPacket() {
			super();
			this.type = TYPE;
		}
		
		protected boolean parseBody(ByteBuffer buffer) {
			return true;
		}
		
		protected void encodeBody(ByteBuffer buffer) {}

		/**
		 * Returns an empty string instead of the base form.
		 */
		public String toString() {
			return "";
		}
	}

	/**
	 * Key event packet
	 */
	public static class KeyEventPacket extends Packet
	{
		/**
		 * Any action byte other than 1 parses as RELEASE.
		 */
		public KeyAction action;
		public int keyCode;

		public static final int TYPE = 0x05;

		public KeyEventPacket() {
			type = TYPE;
		}

		/**
		 * Action byte at 5 and the keyCode int at 6, read unaligned; the packet is 10 bytes in
		 * all.
		 */
		protected boolean parseBody(ByteBuffer buffer) {
			action = (buffer.array()[5] == 1 ? KeyAction.PRESS : KeyAction.RELEASE);
			keyCode = buffer.getInt(6);

			return true;
		}

		protected void encodeBody(ByteBuffer buffer) {
			// PRESS is sent as 1 and everything else, including a null action, as 2.
			buffer.put(action == KeyAction.PRESS ? (byte)1 : (byte)2);
			buffer.putInt(keyCode);
		}
	}

	/**
	 * Wire codes 1 and 2 are assigned in KeyEventPacket, not by ordinal.
	 */
	public enum KeyAction
	{
		PRESS, RELEASE
	}

	/**
	 * Empty packet
	 */
	public static class EmptyPacket extends Packet
	{
		/**
		 * Also header-only like NoopPacket, but under its own code and keeping the base toString.
		 */
		public static final int TYPE = 0x0D;

		public EmptyPacket() {
			super();
			this.type = TYPE;
		}

		protected boolean parseBody(ByteBuffer buffer) {
			return true;
		}

		protected void encodeBody(ByteBuffer buffer) {}
	}


    /**
     * Packet containing 10 fields.
     */
    public static class MultiFieldPacket extends Packet
    {
        public String field1;
        public String field2;
        public String field3;
        public String field4;
        public String field5;
        public String field6;
        public String field7;
        public String field8;
        public String field9;
		public String field10;

        public static final int TYPE = 0x0B;

        public MultiFieldPacket() {
            this.type = TYPE;
        }

        /**
         * Ten length-prefixed strings back to back; each read offset is 5 plus 4 for every earlier
         * length prefix plus all earlier lengths, which is why the constants grow by 4. With
         * field1 "a" (len1 2), len2 is read at 11 and field2 starts at 15.
         */
        protected boolean parseBody(ByteBuffer buf) {
            int len1 = buf.getInt(5);
            field1 = new String(buf.array(), 9, len1-1); // -1 because of null terminator
            int len2 = buf.getInt(9+len1);
            field2 = new String(buf.array(), 13+len1, len2-1);
            int len3 = buf.getInt(13+len1+len2);
            field3 = new String(buf.array(), 17+len1+len2, len3-1);
            int len4 = buf.getInt(17+len1+len2+len3);
            field4 = new String(buf.array(), 21+len1+len2+len3, len4-1);
            int len5 = buf.getInt(21+len1+len2+len3+len4);
            field5 = new String(buf.array(), 25+len1+len2+len3+len4, len5-1);
            int len6 = buf.getInt(25+len1+len2+len3+len4+len5);
            field6 = new String(buf.array(), 29+len1+len2+len3+len4+len5, len6-1);
            int len7 = buf.getInt(29+len1+len2+len3+len4+len5+len6);
            field7 = new String(buf.array(), 33+len1+len2+len3+len4+len5+len6, len7-1);
            int len8 = buf.getInt(33+len1+len2+len3+len4+len5+len6+len7);
            field8 = new String(buf.array(), 37+len1+len2+len3+len4+len5+len6+len7, len8-1);
            int len9 = buf.getInt(37+len1+len2+len3+len4+len5+len6+len7+len8);
            field9 = new String(buf.array(), 41+len1+len2+len3+len4+len5+len6+len7+len8, len9-1);
			// A length of 0 in any field gives a negative count and aborts the whole parse through
			// the handler in parse.
			int len10 = buf.getInt(41+len1+len2+len3+len4+len5+len6+len7+len8+len9);
            field10 = new String(buf.array(), 45+len1+len2+len3+len4+len5+len6+len7+len8+len9, len10-1);

            return true;
        }

        /**
         * Every field must be non-null, and the order here has to match parseBody, because each
         * offset there is derived only from the lengths before it.
         */
        protected void encodeBody(ByteBuffer buf) {
            final byte[] str1 = field1.getBytes();
            buf.putInt(str1.length + 1);
            buf.put(str1);
            buf.put((byte)0);

            final byte[] str2 = field2.getBytes();
            buf.putInt(str2.length + 1);
            buf.put(str2);
            buf.put((byte)0);

            final byte[] str3 = field3.getBytes();
            buf.putInt(str3.length + 1);
            buf.put(str3);
            buf.put((byte)0);

            final byte[] str4 = field4.getBytes();
            buf.putInt(str4.length + 1);
            buf.put(str4);
            buf.put((byte)0);

            final byte[] str5 = field5.getBytes();
            buf.putInt(str5.length + 1);
            buf.put(str5);
            buf.put((byte)0);

            final byte[] str6 = field6.getBytes();
            buf.putInt(str6.length + 1);
            buf.put(str6);
            buf.put((byte)0);

            final byte[] str7 = field7.getBytes();
            buf.putInt(str7.length + 1);
            buf.put(str7);
            buf.put((byte)0);

            final byte[] str8 = field8.getBytes();
            buf.putInt(str8.length + 1);
            buf.put(str8);
            buf.put((byte)0);

            final byte[] str9 = field9.getBytes();
            buf.putInt(str9.length + 1);
            buf.put(str9);
            buf.put((byte)0);

			final byte[] str10 = field10.getBytes();
			buf.putInt(str10.length + 1);
			buf.put(str10);
			buf.put((byte)0);
        }

        /**
         * Empty string instead of the base form.
         */
        public String toString() {
            return "";
        }
    }

    /**
     * Packet containing 13 fields.
     */
    public static class LongFieldPacket extends Packet
    {
        public String field1;
        public String field2;
        public String field3;
        public String field4;
        public String field5;
        public String field6;
        public String field7;
        public String field8;
        public String field9;
		public String field10;
        public String field11;
        public String field12;
        public String field13;

        public static final int TYPE = 0x11;

        public LongFieldPacket() {
            this.type = TYPE;
        }

        /**
         * Same scheme as MultiFieldPacket with thirteen strings, so the base constants run from 5
         * up to 57. Three empty strings (5 bytes each) would put len4 at 17+3 = 20.
         */
        protected boolean parseBody(ByteBuffer buf) {
            int len1 = buf.getInt(5);
            field1 = new String(buf.array(), 9, len1-1); // -1 because of null terminator
            int len2 = buf.getInt(9+len1);
            field2 = new String(buf.array(), 13+len1, len2-1);
            int len3 = buf.getInt(13+len1+len2);
            field3 = new String(buf.array(), 17+len1+len2, len3-1);
            int len4 = buf.getInt(17+len1+len2+len3);
            field4 = new String(buf.array(), 21+len1+len2+len3, len4-1);
            int len5 = buf.getInt(21+len1+len2+len3+len4);
            field5 = new String(buf.array(), 25+len1+len2+len3+len4, len5-1);
            int len6 = buf.getInt(25+len1+len2+len3+len4+len5);
            field6 = new String(buf.array(), 29+len1+len2+len3+len4+len5, len6-1);
            int len7 = buf.getInt(29+len1+len2+len3+len4+len5+len6);
            field7 = new String(buf.array(), 33+len1+len2+len3+len4+len5+len6, len7-1);
            int len8 = buf.getInt(33+len1+len2+len3+len4+len5+len6+len7);
            field8 = new String(buf.array(), 37+len1+len2+len3+len4+len5+len6+len7, len8-1);
            int len9 = buf.getInt(37+len1+len2+len3+len4+len5+len6+len7+len8);
            field9 = new String(buf.array(), 41+len1+len2+len3+len4+len5+len6+len7+len8, len9-1);
			int len10 = buf.getInt(41+len1+len2+len3+len4+len5+len6+len7+len8+len9);
			field10 = new String(buf.array(), 45+len1+len2+len3+len4+len5+len6+len7+len8+len9, len10-1);
            int len11 = buf.getInt(45+len1+len2+len3+len4+len5+len6+len7+len8+len9+len10);
            field11 = new String(buf.array(), 49+len1+len2+len3+len4+len5+len6+len7+len8+len9+len10, len11-1);
            int len12 = buf.getInt(49+len1+len2+len3+len4+len5+len6+len7+len8+len9+len10+len11);
            field12 = new String(buf.array(), 53+len1+len2+len3+len4+len5+len6+len7+len8+len9+len10+len11, len12-1);
            int len13 = buf.getInt(53+len1+len2+len3+len4+len5+len6+len7+len8+len9+len10+len11+len12);
            field13 = new String(buf.array(), 57+len1+len2+len3+len4+len5+len6+len7+len8+len9+len10+len11+len12, len13-1);

            return true;
        }

        /**
         * All fields must be non-null and are written in parse order; an empty field costs 5
         * bytes, a length of 1 plus its terminator.
         */
        protected void encodeBody(ByteBuffer buf) {
            final byte[] str1 = field1.getBytes();
            buf.putInt(str1.length + 1);
            buf.put(str1);
            buf.put((byte)0);

            final byte[] str2 = field2.getBytes();
            buf.putInt(str2.length + 1);
            buf.put(str2);
            buf.put((byte)0);

            final byte[] str3 = field3.getBytes();
            buf.putInt(str3.length + 1);
            buf.put(str3);
            buf.put((byte)0);

            final byte[] str4 = field4.getBytes();
            buf.putInt(str4.length + 1);
            buf.put(str4);
            buf.put((byte)0);

            final byte[] str5 = field5.getBytes();
            buf.putInt(str5.length + 1);
            buf.put(str5);
            buf.put((byte)0);

            final byte[] str6 = field6.getBytes();
            buf.putInt(str6.length + 1);
            buf.put(str6);
            buf.put((byte)0);

            final byte[] str7 = field7.getBytes();
            buf.putInt(str7.length + 1);
            buf.put(str7);
            buf.put((byte)0);

            final byte[] str8 = field8.getBytes();
            buf.putInt(str8.length + 1);
            buf.put(str8);
            buf.put((byte)0);

            final byte[] str9 = field9.getBytes();
            buf.putInt(str9.length + 1);
            buf.put(str9);
            buf.put((byte)0);

			final byte[] str10 = field10.getBytes();
			buf.putInt(str10.length + 1);
			buf.put(str10);
			buf.put((byte)0);

            final byte[] str11 = field11.getBytes();
            buf.putInt(str11.length + 1);
            buf.put(str11);
            buf.put((byte)0);

            final byte[] str12 = field12.getBytes();
            buf.putInt(str12.length + 1);
            buf.put(str12);
            buf.put((byte)0);

            final byte[] str13 = field13.getBytes();
            buf.putInt(str13.length + 1);
            buf.put(str13);
            buf.put((byte)0);
        }

        public String toString() {
            return "";
        }
    }

    /**
     * Packet containing 1 field.
     */
    public static class TextPacket extends Packet
    {
        /**
         * Starts empty so an unparsed packet can still be encoded.
         */
        public String text = "";

        public static final int TYPE = 0x10;

        public TextPacket() {
            this.type = TYPE;
        }

        protected boolean parseBody(ByteBuffer buf) {
            // Length at 5 and text at 9, the same layout as TokenPacket under a different type
            // code.
            int len1 = buf.getInt(5);
            text = new String(buf.array(), 9, len1-1); // -1 because of null terminator

            return true;
        }

        protected void encodeBody(ByteBuffer buf) {
            final byte[] str = text.getBytes();
            buf.putInt(str.length + 1);
            buf.put(str);
            buf.put((byte)0);
        }
    }

	/**
	 * Packet containing 3 fields.
	 */
	public static class ExtraDataPacket extends Packet
	{
		/**
		 * Default to empty strings so encodeBody works before any field is set.
		 */
		public String msg = "";
		public String itemId = "";
		public String extraData = "";

		public static final int TYPE = 0x0F;

		public ExtraDataPacket(){
			this.type = TYPE;
		}

		protected boolean parseBody(ByteBuffer buf) {
			// Three consecutive strings: msg from 9, itemId's length right after msg's terminator
			// at 9+len1, and extraData's length at 13+len1+len2.
			int len1 = buf.getInt(5);
			msg = new String(buf.array(), 9, len1-1); // -1 because of null terminator
			int len2 = buf.getInt(9+len1);
			itemId = new String(buf.array(), 13+len1, len2-1);
			int len3 = buf.getInt(13+len1+len2);
			extraData = new String(buf.array(), 17+len1+len2, len3-1);

			return true;
		}

		/**
		 * Written in the order parseBody reads them, each length counting its terminator.
		 */
		protected void encodeBody(ByteBuffer buf) {
			final byte[] msgBytes = msg.getBytes();
			buf.putInt(msgBytes.length + 1);
			buf.put(msgBytes);
			buf.put((byte)0);

			final byte[] itemIdBytes = itemId.getBytes();
			buf.putInt(itemIdBytes.length + 1);
			buf.put(itemIdBytes);
			buf.put((byte)0);

			final byte[] extraDataBytes = extraData.getBytes();
			buf.putInt(extraDataBytes.length + 1);
			buf.put(extraDataBytes);
			buf.put((byte)0);
		}

		/**
		 * Replaces the base form and omits sender and sequence id.
		 */
		public String toString() {
			return "msg = " + msg + "itemId = " + itemId + " extraData = " + extraData;
		}
	}
}
