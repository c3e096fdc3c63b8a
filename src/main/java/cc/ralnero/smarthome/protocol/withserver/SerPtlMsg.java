/*
 * Builds and parses the framed messages exchanged with the server, holding one int per byte: head
 * marker, version, protocol type, reserved slot, a 4-byte big-endian total length, then requester
 * id, sequence code and operation code, the payload, and finally a checksum and a tail marker. The
 * nested HB, REG and STATE factories assemble payloads from length-prefixed UTF-8 fields produced
 * by encodeString and pass them to setMessage, which fills in every header field, the checksum and
 * the tail. Incoming frames come either from a stream through fetchFrom, which scans for the head
 * marker and validates version, type, length, tail and checksum, or from an int array through
 * parse. The requester id and the sequence counter are static, so every outgoing message shares
 * them, while reply getters read single result codes or length-prefixed strings out of the payload
 * copy returned by getOpData.
 */
package cc.ralnero.smarthome.protocol.withserver;

import cc.ralnero.smarthome.account.RegInfo;
import cc.ralnero.smarthome.protocol.base.ProtocolImpl;
import cc.ralnero.smarthome.tool.LogHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Each instance wraps exactly one complete frame in messageBytes; outgoing instances may also keep
 * the LoginInfo or PasswordModInfo they were built from, so a reply handler can read it back from
 * the sent message.
 */
public class SerPtlMsg implements ProtocolImpl {
	
	/**
	 * The heartbeat payload is the fixed Code.OP_HEARTBEAT_REQ array, and setMessage gives this
	 * operation the heartbeat protocol type instead of the session type.
	 */
	public static class HB {
        public static SerPtlMsg createHeartbeat() {
            int[] data = heartbeat();
            return new SerPtlMsg(SerPtlOpType.OP_HEARTBEAT, data);
        }
        
        /**
         * Returns Code's shared array without copying it; setMessage only reads from it into a new
         * frame, so the shared array is never written.
         */
        private static int[] heartbeat() {
            return Code.OP_HEARTBEAT_REQ;
        }
	}
	
	/**
	 * Account payloads start with zero ints, followed by length-prefixed fields whose order is the
	 * wire layout, so fields must not be reordered or dropped; a null string is sent as a single
	 * zero length.
	 */
	public static class REG {
        
        /**
         * Unlike the LoginInfo overload, this one stores no account, so getLoginInfo on the result
         * returns null.
         */
        @Deprecated
        public static SerPtlMsg createLogin(String username, String password) {
            int[] data = login(username, password);
            return new SerPtlMsg(SerPtlOpType.OP_LOGIN, data);
        }
        
        /**
         * Stores the account on the message so getLoginInfo on the sent message returns it.
         */
        public static SerPtlMsg createLogin(LoginInfo account) {
            int data[] = login(account);
            SerPtlMsg msg = new SerPtlMsg(SerPtlOpType.OP_LOGIN, data);
            msg.setLoginInfo(account);
            return msg;
        }
        
        private static int[] login(LoginInfo account) {
        	String username = account.getUsername();
        	String password = account.getPassword();
        	
        	return login(username, password);
        }
        /**
         * Layout is [0, 0, username field, password field]; for example "ab" and "c" give [0, 0,
         * 2, 97, 98, 1, 99], 3 + 2 + 2 = 7 ints. Returns null when either string is null.
         */
        private static int[] login(String username, String password) {
            int[] data;
            if (username != null && password != null) {
                int usernameAssembled[] = SerPtlMsg.encodeString(username);
                int passwordAssembled[] = SerPtlMsg.encodeString(password);
                
                int usernameAssembledLen = usernameAssembled.length;
                int passwordAssembledLen = passwordAssembled.length;
                
                // The 2 accounts for the two leading zeros; each field length already includes its
                // own length prefix.
                data = new int[usernameAssembledLen + 2 + passwordAssembledLen];
                
                int index = 0;
                data[index++] = 0;
                data[index++] = 0;
                System.arraycopy(usernameAssembled, 0, data, index, usernameAssembledLen);
                index += usernameAssembledLen;
                System.arraycopy(passwordAssembled, 0, data, index, passwordAssembledLen);
            } else {
                data = null;
            }
            
            return data;
        }
        
        public static SerPtlMsg createRegister(RegInfo info) {
            int[] data = register(info);
            return new SerPtlMsg(SerPtlOpType.OP_REG_REGISTER, data);
        }
        
        public static SerPtlMsg createRegisterMod(RegModInfo info) {
            int[] data = modRegisterInfo(info);
            return new SerPtlMsg(SerPtlOpType.OP_REG_REGISTER_MOD, data);
        }
        
        /**
         * This overload stores no PasswordModInfo, so getPasswordModInfo on the result returns
         * null.
         */
        public static SerPtlMsg createPasswordMod(String username, String oldPassword, String newPassword) {
            int[] data = passwordMod(username, oldPassword, newPassword);
            return new SerPtlMsg(SerPtlOpType.OP_REG_PASSWORD_MOD, data);
        }
        
        /**
         * Keeps the info object on the message so getPasswordModInfo can return it later.
         */
        public static SerPtlMsg createPasswordMod(PasswordModInfo info) {
            int[] data = passwordMod(info.getUsername(), info.getOldPassword(), info.getNewPassword());
            SerPtlMsg msg = new SerPtlMsg(SerPtlOpType.OP_REG_PASSWORD_MOD, data);
            msg.passwordModInfo = info;
            return msg;
        }
        
        /**
         * Layout is [0, 0, username, old password, new password], each field prefixed by its byte
         * count; a null argument becomes the single-int field [0] rather than an exception.
         */
        private static int[] passwordMod(String username, String oldPassword, String newPassword) {
            int userNameArray[] = SerPtlMsg.encodeString(username);
            int oldPasswordArray[] = SerPtlMsg.encodeString(oldPassword);
            int newPasswordArray[] = SerPtlMsg.encodeString(newPassword);
            
            int userNameArrayLength = userNameArray.length;
            int oldPasswordArrayLength = oldPasswordArray.length;
            int newPasswordArrayLength = newPasswordArray.length;
            
            int totalLength = userNameArrayLength + oldPasswordArrayLength + newPasswordArrayLength;
            int[] data = new int[totalLength + 2];
            
            int index = 0;
            data[index++] = 0;
            data[index++] = 0;
            System.arraycopy(userNameArray, 0, data, index, userNameArrayLength);
            index += userNameArrayLength;
            System.arraycopy(oldPasswordArray, 0, data, index, oldPasswordArrayLength);
            index += oldPasswordArrayLength;
            System.arraycopy(newPasswordArray, 0, data, index, newPasswordArrayLength);
            
            return data;
        }
        
        /**
         * Layout is [0, 0, eight gateway-id ints, username, password, phone number, extra numbers
         * 1 to 4, address, email]. The gateway id carries no length prefix because it is always
         * forced to exactly 8 ints.
         */
        private static int[] register(RegInfo info) {
        	
        	// A gateway id that does not decode to exactly 8 bytes (odd length, a non-hex pair or
        	// the wrong digit count) is replaced by eight zeros, so every later field stays at a
        	// fixed offset.
        	int gatewayId[] = SerPtlMsg.gatewayIdToIntArray(info.getGatewayId());
			if(gatewayId == null || gatewayId.length != 8) {
				gatewayId = new int[8];
			}
        	
        	int username[] = SerPtlMsg.encodeString(info.getUsername());
        	int password[] = SerPtlMsg.encodeString(info.getPassword());
        	int phoneNumber[] = SerPtlMsg.encodeString(info.getPhoneNumber());
        	
        	String extraPhoneNumber1Str = info.getExtraPhoneNumber1();
        	int extraPhoneNumber1[] = SerPtlMsg.encodeString(extraPhoneNumber1Str);
        	int extraPhoneNumber1Length = extraPhoneNumber1.length;
        	
        	String extraPhoneNumber2Str = info.getExtraPhoneNumber2();
        	int extraPhoneNumber2[] = SerPtlMsg.encodeString(extraPhoneNumber2Str);
        	int extraPhoneNumber2Length = extraPhoneNumber2.length;
        	
        	String extraPhoneNumber3Str = info.getExtraPhoneNumber3();
        	int extraPhoneNumber3[] = SerPtlMsg.encodeString(extraPhoneNumber3Str);
        	int extraPhoneNumber3Length = extraPhoneNumber3.length;
        	
        	String extraPhoneNumber4Str = info.getExtraPhoneNumber4();
        	int extraPhoneNumber4[] = SerPtlMsg.encodeString(extraPhoneNumber4Str);
        	int extraPhoneNumber4Length = extraPhoneNumber4.length;
        	
        	String addressStr = info.getAddress();
        	int address[] = SerPtlMsg.encodeString(addressStr);
        	int addressLength = address.length;
        	
        	String emailStr = info.getEmail();
        	int email[] = SerPtlMsg.encodeString(emailStr);
        	int emailLength = email.length;
        	
        	int gatewayIdlength = gatewayId.length;
        	int usernamelength = username.length;
        	int passwordlength = password.length;
        	int phoneNumberlength = phoneNumber.length;
        	
        	int totalLength = gatewayIdlength + usernamelength + passwordlength + phoneNumberlength
        			+ extraPhoneNumber1Length + extraPhoneNumber2Length + extraPhoneNumber3Length 
        			+ extraPhoneNumber4Length + addressLength + emailLength;
            // The 2 extra slots hold the leading zeros; the copies below must follow the same
            // field order as totalLength and advance index by each field's full length.
            int[] data = new int[totalLength + 2];
            
            int index = 0;
            data[index++] = 0;
            data[index++] = 0;
            System.arraycopy(gatewayId, 0, data, index, gatewayIdlength);
            index += gatewayIdlength;
            System.arraycopy(username, 0, data, index, usernamelength);
            index += usernamelength;
            System.arraycopy(password, 0, data, index, passwordlength);
            index += passwordlength;
            System.arraycopy(phoneNumber, 0, data, index, phoneNumberlength);
            index += phoneNumberlength;
            System.arraycopy(extraPhoneNumber1, 0, data, index, extraPhoneNumber1Length);
            index += extraPhoneNumber1Length;
            System.arraycopy(extraPhoneNumber2, 0, data, index, extraPhoneNumber2Length);
            index += extraPhoneNumber2Length;
            System.arraycopy(extraPhoneNumber3, 0, data, index, extraPhoneNumber3Length);
            index += extraPhoneNumber3Length;
            System.arraycopy(extraPhoneNumber4, 0, data, index, extraPhoneNumber4Length);
            index += extraPhoneNumber4Length;
            System.arraycopy(address, 0, data, index, addressLength);
            index += addressLength;
            System.arraycopy(email, 0, data, index, emailLength);
            return data;
        }

        /**
         * Same layout as register without the gateway id and password: [0, 0, username, phone
         * number, extra numbers 1 to 4, address, email]; null fields become zero-length fields.
         */
        private static int[] modRegisterInfo(RegModInfo info) {
        	
        	int username[] = SerPtlMsg.encodeString(info.getUsername());
        	int phoneNumber[] = SerPtlMsg.encodeString(info.getPhoneNumber());
        	
        	String extraPhoneNumber1Str = info.getExtraPhoneNumber1();
        	int extraPhoneNumber1[] = SerPtlMsg.encodeString(extraPhoneNumber1Str);
        	int extraPhoneNumber1Length = extraPhoneNumber1.length;
        	
        	String extraPhoneNumber2Str = info.getExtraPhoneNumber2();
        	int extraPhoneNumber2[] = SerPtlMsg.encodeString(extraPhoneNumber2Str);
        	int extraPhoneNumber2Length = extraPhoneNumber2.length;
        	
        	String extraPhoneNumber3Str = info.getExtraPhoneNumber3();
        	int extraPhoneNumber3[] = SerPtlMsg.encodeString(extraPhoneNumber3Str);
        	int extraPhoneNumber3Length = extraPhoneNumber3.length;
        	
        	String extraPhoneNumber4Str = info.getExtraPhoneNumber4();
        	int extraPhoneNumber4[] = SerPtlMsg.encodeString(extraPhoneNumber4Str);
        	int extraPhoneNumber4Length = extraPhoneNumber4.length;
        	
        	String addressStr = info.getAddress();
        	int address[] = SerPtlMsg.encodeString(addressStr);
        	int addressLength = address.length;
        	
        	String emailStr = info.getEmail();
        	int email[] = SerPtlMsg.encodeString(emailStr);
        	int emailLength = email.length;
        	
        	int usernamelength = username.length;
        	int phoneNumberlength = phoneNumber.length;
        	
        	int totalLength = usernamelength + phoneNumberlength
        			+ extraPhoneNumber1Length + extraPhoneNumber2Length + extraPhoneNumber3Length 
        			+ extraPhoneNumber4Length + addressLength + emailLength;
            int[] data = new int[totalLength + 2];
            
            int index = 0;
            data[index++] = 0;
            data[index++] = 0;
            System.arraycopy(username, 0, data, index, usernamelength);
            index += usernamelength;
            System.arraycopy(phoneNumber, 0, data, index, phoneNumberlength);
            index += phoneNumberlength;
            System.arraycopy(extraPhoneNumber1, 0, data, index, extraPhoneNumber1Length);
            index += extraPhoneNumber1Length;
            System.arraycopy(extraPhoneNumber2, 0, data, index, extraPhoneNumber2Length);
            index += extraPhoneNumber2Length;
            System.arraycopy(extraPhoneNumber3, 0, data, index, extraPhoneNumber3Length);
            index += extraPhoneNumber3Length;
            System.arraycopy(extraPhoneNumber4, 0, data, index, extraPhoneNumber4Length);
            index += extraPhoneNumber4Length;
            System.arraycopy(address, 0, data, index, addressLength);
            index += addressLength;
            System.arraycopy(email, 0, data, index, emailLength);
            return data;
			
		}
    }
	
	/**
	 * Factory for user-information queries, whose payload differs from REG by having a single
	 * leading zero.
	 */
	public static class STATE {
        public static SerPtlMsg createGetUserInfo(String userName) {
            int[] data = getUserInfo(userName);
            return new SerPtlMsg(SerPtlOpType.OP_STATE_GET_USER_INFO, data);
        }
        
        /**
         * For "ab" this yields [0, 2, 97, 98]; a null name yields [0, 0].
         */
        private static int[] getUserInfo(String userName) {
        	int username[] = SerPtlMsg.encodeString(userName);
        	int usernamelength = username.length;
            int[] data = new int[1 + usernamelength];
            
            int index = 0;
            data[index++] = 0;
            System.arraycopy(username, 0, data, index, usernamelength);
            return data;
        }
	}
    
    /**
     * Outgoing messages are only created through the nested factories, which supply the operation
     * type and the finished payload.
     */
    private SerPtlMsg(SerPtlOpType serOpType, int[] data) {
        setMessage(serOpType, data);
    }
    
    private void setMessage(SerPtlOpType serOpType, int data[]) {
        // The length field holds the whole frame size, not the payload size: a 7-int login payload
        // produces a frame of 7 + INDEX_FIXED_LENGTH ints, and that sum is what setMessageLength
        // writes.
        int wholeLength = data.length + Code.INDEX_FIXED_LENGTH;
        messageBytes = new int[wholeLength];
        
        messageBytes[Code.INDEX_HEADER] = Code.PTL_HEADER;
        messageBytes[Code.INDEX_PROTOCOL_VERSION] = Code.PTL_VERSION;
        
        // Only heartbeats get the heartbeat protocol type; every other operation is sent with the
        // session type, which is also one of the two types fetchFrom and parse accept.
        if (serOpType == SerPtlOpType.OP_HEARTBEAT) {
            //心跳包类型
            messageBytes[Code.INDEX_PROTOCOL_TYPE] = Code.PTL_TYPE_HEARTBEAT;
        } else {
            //会话包类型
            messageBytes[Code.INDEX_PROTOCOL_TYPE] = Code.PTL_TYPE_SERVER_TO_MOBILE;
        }
        
        messageBytes[Code.INDEX_RESERVED] = Code.PTL_RESERVED;
        
        SerPtlMsg.setMessageLength(messageBytes, wholeLength);
        
        // Reads the static requester id, which stays 0 until setRemoteReqId stores the id
        // allocated by the server.
        messageBytes[Code.INDEX_REQUESTER_ID] = getPublicReqId();
        // Every message built advances the shared sequence counter, heartbeats included, so two
        // messages built in a row never carry the same code unless 255 others were built in
        // between.
        messageBytes[Code.INDEX_MESSAGE_SEQUENCE_CODE] = createMsgSeqCode();
        messageBytes[Code.INDEX_OP_TYPE] = serOpType.toByte();
        System.arraycopy(data, 0, messageBytes, Code.INDEX_DATA_START, data.length);
        
        for(int i = 0; i < data.length; i++) {
        	messageBytes[i + Code.INDEX_DATA_START] = data[i];
        }

        // The checksum must be computed after the header and payload are in place; calcChecksum
        // sums indices 1 through length - 3, so the head marker and the last two slots, still zero
        // at this point, are outside the sum.
        messageBytes[wholeLength - Code.INDEX_BACKWARDS_CHECKSUM] = SerPtlMsg.calcChecksum(messageBytes);
        messageBytes[wholeLength - Code.INDEX_BACKWARDS_TAIL] = Code.PTL_TAIL;
    }
    
    /**
     * Shared by all outgoing messages; only setRemoteReqId changes it.
     */
    private static int remoteReqId = 0;
    private static final int DEFAULT_REQ_ID = 0;
    private static int getPublicReqId() {
        return remoteReqId;
    }
    
    /**
     * Static, so the sequence is global across instances even though createMsgSeqCode is an
     * instance method; the first message built gets 1.
     */
    private static int msgSeqCode = 0;
    // Sequence numbers run 1..255 and wrap back to 1
    private int createMsgSeqCode() {
        if(msgSeqCode == 255) {
            msgSeqCode = 1;
        } else {
            msgSeqCode++;
        }
        
        return msgSeqCode;
    }
    
    /**
     * Sums every int from index 1 to length - 3 and keeps the low byte; for a 7-int frame it adds
     * indices 1 to 4, e.g. 1 + 2 + 3 + 250 = 256 gives checksum 0.
     */
    private static int calcChecksum(int[] ptlData) {
        int sum = 0;
        int protocolLength = ptlData.length;
        
        int begInd = 1;
        int endInd = protocolLength - 3;
        
        for(int i = begInd; i <= endInd; i++) {
            sum += ptlData[i];
        }
        
        return sum % 256;
    }
    
    /**
     * Writes the length as four big-endian bytes starting at INDEX_MESSAGE_LENGTH_START; for
     * example 300 becomes [0, 0, 1, 44]. Bytes of 128 or more are stored as negative ints because
     * byte is signed.
     */
    private static void setMessageLength(int[] src, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);  
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(length);

        byte[] array = buffer.array();
        for(int i = 0; i < array.length; i++) {
            src[Code.INDEX_MESSAGE_LENGTH_START + i] = array[i];
        }
    }
    
    /**
     * Reverses setMessageLength: each int is cut to its low byte and the four bytes are read
     * big-endian (ByteBuffer.wrap defaults to that order), so [0, 0, 1, 44] gives 300 whether the
     * ints came from a stream (0 to 255) or from signed bytes.
     */
    private static int getMessageLength(int[] src) {
    	
    	assert src.length == 4;
    	
    	byte[] bytes = intArrayToByteArray(src);
    	
    	int length = (ByteBuffer.wrap(bytes)).getInt();
    	
    	return length;
	}
    
    /**
     * Keeps only the low 8 bits of each int; a null array yields null.
     */
    private static byte[] intArrayToByteArray(int[] intArray) {
    	byte[] bytes = null;
    	
    	if(intArray != null) {
    		
    		int len = intArray.length;
			bytes = new byte[len];
    	
	    	for(int i = 0; i < len; i++) {
	    		bytes[i] = (byte) intArray[i];
	    	}
    	}
    	
    	return bytes;
	}
    
    /**
     * Decodes two hex digits per output int, e.g. "0a1B" becomes [10, 27]; odd-length input or any
     * pair that Integer.parseInt cannot read in base 16 returns null.
     */
    private static int[] gatewayIdToIntArray(String gatewayId) {
    	int intArray[] = null;
    	
    	int strlen = gatewayId.length();
    	if(strlen % 2 == 0) {
    	
			int len = strlen / 2;
	    	intArray = new int[len];
	    	
	    	for(int i = 0; i < len; i++) {
	    		String s = gatewayId.substring(i * 2, i * 2 + 2);
	    		try {
	    			intArray[i] = Integer.parseInt(s, 16);
	    		} catch(NumberFormatException e) {
	    			intArray = null;
	    			break;
	    		}
	    	}
    	}
    	return intArray;
	}
    
    private static final String UTF8 = "UTF-8";
    /**
     * Produces one length-prefixed field: "ab" becomes [2, 97, 98] and null becomes [0], a
     * zero-length field, so callers never receive null.
     */
    private static int[] encodeString(String content) {
        if(content != null) {
            int[] data = encodeUtf8(content);
            if(data != null) {
                return enHead(data);
            }
        }
        
        return new int[1];
    }
    
    /**
     * The single prefix int holds the byte count, not the character count, so multi-byte UTF-8
     * characters count once per byte.
     */
    private static int[] enHead(int[] content) {
        int len = content.length;
        
        int[] data = new int[len + 1];
        data[0] = len;
        
        for(int i = 0; i < len; i++) {
            data[i + 1] = content[i];
        }

        return data;
    }
    
    /**
     * Returns null only if the platform lacks UTF-8; Java requires every platform to support it,
     * so encodeString's fallback to [0] is not expected to trigger from here.
     */
    private static int[] encodeUtf8(String s) {
        int[] ints = null;
        
        byte[] bytes;
        try {
            bytes = s.getBytes(UTF8);
            ints = byteArrayToIntArray(bytes);
        } catch (UnsupportedEncodingException e) {
            
        }
        
        return ints;
    }
    
    /**
     * Copies length ints starting at srcPos and decodes them; a length of 0 yields an empty
     * string, and a range past the end of src throws from System.arraycopy.
     */
    private static String decodeUtf8(int[] src, int srcPos, int length) {
        int data[] = new int[length];
        System.arraycopy(src, srcPos, data, 0, length);
        return decodeUtf8(data);
    }
    
    /**
     * Each int is cast back to a byte, so stream values 0 to 255 and sign-extended negatives both
     * restore the original byte before UTF-8 decoding; null input returns null.
     */
    private static String decodeUtf8(int[] src) {
        String str = null;
        
        if(src != null) {
            int len = src.length;
            byte[] dest = new byte[len];
            for(int i = 0; i < len; i++) {
                dest[i] = (byte) src[i];
            }
            
            try {
                str = new String(dest, UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        return str;
    }
    
    /**
     * Bytes are sign-extended, so 0xC3 becomes -61; writeTo and the byte casts in decodeUtf8 take
     * the low 8 bits back, keeping the round trip exact.
     */
    private static int[] byteArrayToIntArray(byte[] src) {
        int[] ints = null;
        
        if(src != null) {
            int len = src.length;
            ints = new int[len];
            
            for(int i = 0; i < len; i++) {
                ints[i] = src[i];
            }
        }
        
        return ints;
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
    
    /**
     * OutputStream.write(int) sends only the low 8 bits, so negative ints from signed bytes go out
     * as their original byte values. The timestamp is taken after flush, so isTimeout measures
     * from when the frame was sent.
     */
    public void writeTo(OutputStream outputStream) throws IOException {
        for(int i = 0; i < messageBytes.length; i++) {
            outputStream.write(messageBytes[i]);
        }
        outputStream.flush();
        
        setTimeStamp();
    }
    
	public static final int DEFAULT_TIMEOUT_IN_MILLS = 3000;

	/**
	 * Set only by setTimeStamp, which writeTo calls after each send; it holds a System.nanoTime
	 * reading, not wall-clock time.
	 */
	private long timeStamp;

	public long getTimeStamp() {
		return timeStamp;
	}

	public long setTimeStamp() {
		this.timeStamp = System.nanoTime();
		return timeStamp;
	}
    
    /**
     * Compares the nanoseconds since the last send with 3000 * 1000 * 1000 = 3,000,000,000; the
     * long cast is needed because that product exceeds Integer.MAX_VALUE (2,147,483,647) and would
     * overflow in int arithmetic. A timeout is also logged in milliseconds.
     */
    public boolean isTimeout() {
        long elapse = System.nanoTime() - getTimeStamp();
        boolean timeout = false;
        if(elapse > ((long) DEFAULT_TIMEOUT_IN_MILLS) * 1000 * 1000) {
            timeout = true;
            LogHelper.i("---------------Timeout(ms)", 
            		"t:" + elapse /1000/1000 + "@" + System.nanoTime() /1000/1000 + "---------------");
        } else {
            timeout = false;
        }
        
        return timeout;
    }
	
	/**
	 * The complete frame, one byte value per int, from head marker through tail; all header
	 * getters and getOpData index into it.
	 */
	private int[] messageBytes;
	
	/**
	 * Reads one frame, scanning the stream for a head marker first.
	 */
	private SerPtlMsg(InputStream inputSteam) throws SerPtlUndefinedCodeException, IOException {
		messageBytes = SerPtlMsg.readFrom(inputSteam);
	}
	
	/**
	 * Blocks until a frame passes every check; frames rejected with SerPtlUndefinedCodeException
	 * are dropped and scanning resumes at the next head marker, their bytes already consumed.
	 * IOException, including end of stream, propagates after fetchFrom has closed the stream.
	 */
	public static SerPtlMsg parseFrom(InputStream inputSteam) throws IOException {
		SerPtlMsg ptlMessage;
		for(;;) {
			try {
				ptlMessage = new SerPtlMsg(inputSteam);
				break;
			} catch (SerPtlUndefinedCodeException e) {
				continue;
			}
		}
		return ptlMessage;
	}
	
	/**
	 * When isHeaderParsed is true the caller has already consumed the head marker, and reading
	 * starts at the version byte.
	 */
	private SerPtlMsg(InputStream inputSteam, boolean isHeaderParsed) throws SerPtlUndefinedCodeException, IOException {
		messageBytes = SerPtlMsg.fetchFrom(inputSteam, isHeaderParsed);
	}
	/**
	 * Wraps the given array without copying; parse always passes a freshly sized copy.
	 */
	private SerPtlMsg(int[] messageBytes) {
		this.messageBytes = messageBytes;
	}
	
	/**
	 * Retries with the same flag after each rejection, so when isHeaderParsed is true the next
	 * attempt also assumes a head marker instead of scanning for one.
	 */
	@Deprecated
	public static SerPtlMsg parseFrom(InputStream inputSteam, boolean isHeaderParsed) throws IOException {
		SerPtlMsg ptlMessage;
		for(;;) {
			try {
				ptlMessage = new SerPtlMsg(inputSteam, isHeaderParsed);
				break;
			} catch (SerPtlUndefinedCodeException e) {
				continue;
			}
		}
		return ptlMessage;
	}
	
	/**
	 * Makes a single attempt and lets SerPtlUndefinedCodeException reach the caller, who decides
	 * whether to resynchronise.
	 */
	public static SerPtlMsg parseFromForOneTime(InputStream inputSteam, boolean isHeaderParsed) throws IOException, SerPtlUndefinedCodeException {
		SerPtlMsg ptlMessage = new SerPtlMsg(inputSteam, isHeaderParsed);
		return ptlMessage;
	}
	
	private static int[] readFrom(InputStream inputSteam)
			throws SerPtlUndefinedCodeException, IOException {
		return SerPtlMsg.fetchFrom(inputSteam, false);
	}
	
	/**
	 * Reads the 8 fixed leading ints, then the rest of the frame as given by the length field, and
	 * returns an array exactly msgLength long once tail and checksum both match.
	 */
	private static int[] fetchFrom(InputStream inputSteam, boolean isHeaderParsed)
			throws SerPtlUndefinedCodeException, IOException {
		int temp;
		// Holds head marker, version, protocol type, reserved slot and the four length bytes, the
		// minimum needed to know the frame size.
		int[] tempBuffer = new int[8];
		try {
			if (isHeaderParsed) {
				temp = Code.PTL_HEADER;
				tempBuffer[0] = temp;
			} else {
				// skip bytes until the protocol head is found
				for (;;) {
					temp = inputSteam.read();
					if (temp < 0) {
						throw new EOFException();
					}
					if (temp == Code.PTL_HEADER) {
						break;
					}
				}
				tempBuffer[0] = temp;
			}

			temp = inputSteam.read();
			if (temp != Code.PTL_VERSION) {
				throw new SerPtlUndefinedCodeException("协议版本号不匹配");
			}
			tempBuffer[1] = temp;

			// Only server-session and heartbeat frames are accepted; any other type aborts this
			// frame.
			int ptlTypeCode = inputSteam.read();
			if(ptlTypeCode != Code.PTL_TYPE_SERVER_TO_MOBILE 
					&& ptlTypeCode != Code.PTL_TYPE_HEARTBEAT) {
				throw new SerPtlUndefinedCodeException("本机不接收此种类型协议");
			}
			tempBuffer[2] = ptlTypeCode;

			// The reserved byte is stored as read and not checked.
			temp = inputSteam.read();
			tempBuffer[3] = temp;

			int[] lenArray = new int[4];
			for(int i = 0; i < 4; i++) {
				temp = inputSteam.read();
				tempBuffer[4 + i] = temp;
				lenArray[i] = temp;
			}
			
			// The length covers the whole frame, so the 8 ints already read count toward it;
			// anything shorter than the fixed header and trailer is rejected.
			int msgLength = SerPtlMsg.getMessageLength(lenArray);
			if(msgLength < Code.INDEX_FIXED_LENGTH) {
				throw new SerPtlUndefinedCodeException("协议长度不匹配");
			}
			
			// The buffer doubles as needed, capped at msgLength, so it ends exactly msgLength
			// long: for 40 it grows 8 to 16 at index 8, 16 to 32 at index 16, then 32 to 40 at
			// index 32.
			int[] dataBuffer = Arrays.copyOf(tempBuffer, tempBuffer.length);
			
			for(int i = tempBuffer.length; i < msgLength; i++) {
				int b = inputSteam.read();
				if(b < 0) {
					throw new EOFException();
				}
				if(i == dataBuffer.length) {
					dataBuffer = Arrays.copyOf(dataBuffer, (int) Math.min((long) msgLength, 2L * dataBuffer.length));
				}
				dataBuffer[i] = b;
			}

			// The tail is the last int of the frame; a mismatch usually means the length field or
			// the frame start was wrong.
			temp = dataBuffer[msgLength - 1];
			if(temp != Code.PTL_TAIL) {
				throw new SerPtlUndefinedCodeException("协议尾不匹配");
			}

			// verifyChecksum reads the checksum at length - 2 and sums up to length - 3, which is
			// only correct because the buffer length now equals msgLength.
			boolean corrected = verifyChecksum(dataBuffer);
			if(!corrected) {
				throw new SerPtlUndefinedCodeException("校验和错误");
			}

			tempBuffer = dataBuffer;
		} catch (IOException e) {
			if(inputSteam != null) {
				try {
					inputSteam.close();
				} catch(IOException ignored) {
					
				}
			}
			throw e;
		}
		return tempBuffer;
	}
    /**
     * Returns null instead of throwing when the bytes from sPos on are too short, have the wrong
     * head, version, type, length or tail, or fail the checksum. Offsets are relative to sPos:
     * with sPos 3 and msgLength 12, the tail is data[14], the checksum data[13], and the sum
     * covers data[4] to data[12]. Bytes after the frame are ignored, and length() on the result
     * gives how far to advance sPos.
     */
    public static SerPtlMsg parse(int[] data, int sPos) {
        SerPtlMsg msg = null;
        
        int dataLen = data.length - sPos;
        
        // At least 8 ints are needed before the four length bytes at offsets 4 to 7 can be read.
        if(dataLen >= 8) {
            if( data[sPos + 0] == Code.PTL_HEADER
                    &&
                data[sPos + 1] == Code.PTL_VERSION
                ) {
                int ptlType = data[sPos + 2];
                if(ptlType == Code.PTL_TYPE_SERVER_TO_MOBILE 
                		|| ptlType == Code.PTL_TYPE_HEARTBEAT) {
                    int reserved = data[sPos + 3];
                    
                	int lenArray[] = new int[4];
        			System.arraycopy(data, sPos + 4, lenArray, 0, lenArray.length);
        			int msgLength = getMessageLength(lenArray);
                    
                    if(msgLength >= Code.INDEX_FIXED_LENGTH && dataLen >= msgLength) {
                        if(data[msgLength - 1 + sPos] == Code.PTL_TAIL) {
                            if(verifyChecksum(data[msgLength - 2 + sPos], data, sPos + 1, msgLength - 3)) {
                                int[] dest = new int[msgLength];
                                System.arraycopy(data, sPos + 0, dest, 0, dest.length);
                                msg = new SerPtlMsg(dest);
                            }
                        }
                    }
                }
            }
        }
        
        return msg;
    }
    
    /**
     * Same validation as parse(data, sPos) with sPos fixed at 0.
     */
    public static SerPtlMsg parse(int[] data) {
        SerPtlMsg msg = null;
        
        int dataLen = data.length;
        
        if(dataLen >= 8) {
            if( data[0] == Code.PTL_HEADER
                    &&
                data[1] == Code.PTL_VERSION
                ) {
                int ptlType = data[2];
                if(ptlType == Code.PTL_TYPE_SERVER_TO_MOBILE
                		|| ptlType == Code.PTL_TYPE_HEARTBEAT) {
                    int reserved = data[3];
                    
                	int lenArray[] = new int[4];
        			System.arraycopy(data, 4, lenArray, 0, lenArray.length);
        			int msgLength = getMessageLength(lenArray);
                    
                    if(msgLength >= Code.INDEX_FIXED_LENGTH && dataLen >= msgLength) {
                        if(data[msgLength - 1] == Code.PTL_TAIL) {
                            if(verifyChecksum(data[msgLength - 2], data, 1, msgLength - 3)) {
                                int[] dest = new int[msgLength];
                                System.arraycopy(data, 0, dest, 0, dest.length);
                                msg = new SerPtlMsg(dest);
                            }
                        }
                    }
                }
            }
        }
        
        return msg;
    }
    
    /**
     * Expects the frame to fill the whole array, with the checksum at length - 2.
     */
    private static boolean verifyChecksum(int[] ptlData) {
        int expected = SerPtlMsg.calcChecksum(ptlData);
        
        int ckIndex = ptlData.length - 2;
        return expected == ptlData[ckIndex];
    }
    
    /**
     * Sums length ints starting at sPos and compares the low byte with the given checksum.
     */
    private static boolean verifyChecksum(int checksum, int[] data, int sPos, int length) {
        int expected = SerPtlMsg.calcChecksum(data, sPos, length);
        return checksum == expected;
    }
    
    private static int calcChecksum(int[] data, int sPos, int length) {
        int sum = 0;
        while(length-- > 0) {
            sum += data[sPos++];
        }
        
        return sum % 256;
    }
    
    /**
     * Two frames match when version, protocol type, requester id, sequence code and operation code
     * are all equal; payload, length and checksum are not compared.
     */
    public boolean match(SerPtlMsg pm) {
        return
                getPtlVersion() == pm.getPtlVersion()
                    &&
                getPtlTypeCode() == pm.getPtlTypeCode()
                    &&
                getRequesterId() == pm.getRequesterId()
                    &&
                getSquenceNumber() == pm.getSquenceNumber()
                    &&
                getPtlOpTypeCode() == pm.getPtlOpTypeCode()
            ;
    }
    
    private int getPtlVersion() {
        return messageBytes[Code.INDEX_PROTOCOL_VERSION];
    }
    
    private int getPtlTypeCode() {
        return messageBytes[Code.INDEX_PROTOCOL_TYPE];
    }
    
    private int getRequesterId() {
        return messageBytes[Code.INDEX_REQUESTER_ID];
    }
    
    private int getSquenceNumber() {
        return messageBytes[Code.INDEX_MESSAGE_SEQUENCE_CODE];
    }
    
    private int getPtlOpTypeCode() {
        return messageBytes[Code.INDEX_OP_TYPE];
    }
    
    /**
     * Throws SerPtlUndefinedCodeException when the operation code maps to no SerPtlOpType.
     */
    public SerPtlOpType getPtlOpType() throws SerPtlUndefinedCodeException {
        return SerPtlOpType.fromByteCode(getPtlOpTypeCode());
    }
    
    /**
     * Returns a fresh copy of the payload between the fixed header and trailer, so the
     * INDEX_DATA_* offsets in the getters below are relative to the payload, not the frame.
     */
    private int[] getOpData() {
        int[] opData = new int[messageBytes.length - Code.INDEX_FIXED_LENGTH];
        System.arraycopy(messageBytes, Code.INDEX_DATA_START, opData, 0, opData.length);
        
        return opData;
    }
    
    /**
     * Each result getter reads one payload int at its operation's fixed offset and maps it through
     * fromByteCode or decode, which declares SerPtlUndefinedCodeException for unknown codes.
     */
    public SerLoginResult getLoginResult() throws SerPtlUndefinedCodeException {
        int result = getOpData()[Code.INDEX_DATA_LOGIN_RESULT];
        return SerLoginResult.fromByteCode(result);
    }
    
    public GatewayState getGatewayState() throws SerPtlUndefinedCodeException {
        int result = getOpData()[Code.INDEX_DATA_GATEWAY_STATE];
        return GatewayState.decode(result);
    }
    
    public RegisterResult getRegisterResult() throws SerPtlUndefinedCodeException {
        int result = getOpData()[Code.INDEX_DATA_REGISTER_RESULT];
        return RegisterResult.fromByteCode(result);
    }
    
    public RegisterModResult getRegisterModResult() throws SerPtlUndefinedCodeException {
        int result = getOpData()[Code.INDEX_DATA_REGISTER_MOD_RESULT];
        return RegisterModResult.fromByteCode(result);
    }
    
    public PasswordModResult getPasswordModResult() throws SerPtlUndefinedCodeException {
        int result = getOpData()[Code.INDEX_DATA_PASSWORD_MOD_RESULT];
        return PasswordModResult.fromByteCode(result);
    }
    
    public GetUserInfoResult getGetUserInfoResult() throws SerPtlUndefinedCodeException {
        int result = getOpData()[Code.INDEX_DATA_GET_USER_INFO_RESULT];
        return GetUserInfoResult.fromByteCode(result);
    }
    
    /**
     * Payload index 0 is skipped and index 1 holds the username length; the fields then follow as
     * length-prefixed strings: username, phone number, extra numbers 1 to 4, address, email. For
     * [r, 2, 97, 98, 0, ...] the username is "ab" and the phone number is empty.
     */
    public RegModInfo getUserInfo() {
        int data[] = getOpData();
        int nextIndex = 2;
        
         int usernameLength = data[nextIndex - 1];
         String username = SerPtlMsg.decodeUtf8(data, nextIndex, usernameLength);
         nextIndex += usernameLength;
         
         int phoneNumberLength = data[nextIndex];
         nextIndex++;
         String phoneNumber = SerPtlMsg.decodeUtf8(data, nextIndex, phoneNumberLength);
         RegModInfo.RegModInfoBuilder builder = new RegModInfo.RegModInfoBuilder(username, phoneNumber);
         nextIndex += phoneNumberLength;
         
         int extraPhoneNumber1Length = data[nextIndex];
         nextIndex++;
         String extraPhoneNumber1 = SerPtlMsg.decodeUtf8(data, nextIndex, extraPhoneNumber1Length);
         builder.extraPhoneNumber1(extraPhoneNumber1);
         nextIndex += extraPhoneNumber1Length;
         
         int extraPhoneNumber2Length = data[nextIndex];
         nextIndex++;
         String extraPhoneNumber2 = SerPtlMsg.decodeUtf8(data, nextIndex, extraPhoneNumber2Length);
         builder.extraPhoneNumber2(extraPhoneNumber2);
         nextIndex += extraPhoneNumber2Length;
         
         int extraPhoneNumber3Length = data[nextIndex];
         nextIndex++;
         String extraPhoneNumber3 = SerPtlMsg.decodeUtf8(data, nextIndex, extraPhoneNumber3Length);
         builder.extraPhoneNumber3(extraPhoneNumber3);
         nextIndex += extraPhoneNumber3Length;
         
         int extraPhoneNumber4Length = data[nextIndex];
         nextIndex++;
         String extraPhoneNumber4 = SerPtlMsg.decodeUtf8(data, nextIndex, extraPhoneNumber4Length);
         builder.extraPhoneNumber4(extraPhoneNumber4);
         nextIndex += extraPhoneNumber4Length;
         
         int addressLength = data[nextIndex];
         nextIndex++;
         String address = SerPtlMsg.decodeUtf8(data, nextIndex, addressLength);
         builder.address(address);
         nextIndex += addressLength;
         
         int emailLength = data[nextIndex];
         nextIndex++;
         String email = SerPtlMsg.decodeUtf8(data, nextIndex, emailLength);
         builder.email(email);
         
        return builder.build();
    }
    
    private PasswordModInfo passwordModInfo;
    public PasswordModInfo getPasswordModInfo() {
        return passwordModInfo;
    }
    
    /**
     * Reads the requester id the server allocated in a login reply; later frames only carry it
     * after it is passed to setRemoteReqId, because getPublicReqId reads the static field.
     */
    public int getRemoteReqId() {
        return getOpData()[Code.INDEX_DATA_LOGIN_ALLOCATED_REQ_ID];
    }
    
    /**
     * True only when the operation code is neither login nor register and the requester id equals
     * the broadcast id.
     */
    public boolean isBroadcast() {
        int opType = getPtlOpTypeCode();
        return !(
                opType == Code.OP_REG_LOGIN
                    ||
                opType == Code.OP_REG_REGISTER
                    ||
                messageBytes[Code.INDEX_REQUESTER_ID] != Code.PTL_REQUESTER_ID_FOR_BROADCAST
                );
    }
    
    /**
     * Changes the requester id for every message built afterwards; frames already built keep the
     * old value.
     */
    public static void setRemoteReqId(int id) {
        SerPtlMsg.remoteReqId = id;
    }
    
    /**
     * Returns the backing array itself, so changes made by the caller alter this message's frame.
     */
    @Deprecated
    public int[] toArray() {
    	return messageBytes;
    }
    
    private LoginInfo loginInfo;
    private void setLoginInfo(LoginInfo info) {
    	this.loginInfo = info;
    }
    
    public LoginInfo getLoginInfo() {
    	return this.loginInfo;
    }
	
	/**
	 * Frame length in ints, 0 when no frame is held.
	 */
	@Override
	public int length() {
		return messageBytes != null ? messageBytes.length : 0;
	}
}
