/*
 * Holds a media codec description and converts it to and from a flat byte layout. The description
 * is a type, a codec id and optional config bytes. serialize writes a version byte, the type and
 * codec id as 4-byte ints, a 3-byte config length and then the config bytes. deserialize reads
 * that layout back, and getSerializeSize gives the room it needs. Equality and hash use type,
 * codecId and the config contents, but not version.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model;

import com.lanteza.gocoder.sdk.support.wmstransport.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo {

	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	/**
	 * Gives this object its own copy of src's config bytes, so later changes to src's array do not
	 * show here; version is not copied.
	 */
	public void deepCopy(MediaCodecInfoBase src){
		type = src.type;
		codecId = src.codecId;
		codecConfig = null;
		if (src.codecConfig != null){
			codecConfig = new byte[src.codecConfig.length];
			System.arraycopy(src.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(Object o){
		if (!(o instanceof MediaCodecInfoBase)) return false;
		MediaCodecInfoBase that = (MediaCodecInfoBase)o;
		return type == that.type
				&& codecId == that.codecId
				&& Arrays.equals(codecConfig, that.codecConfig);
	}

	public int hashCode(){
		int result = 17;
		result = 31 * result + type;
		result = 31 * result + codecId;
		result = 31 * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public String toCodecsStr() {
		return "unknown";
	}

	public void setType(int newType) {
		type = newType;
	}

	public int getType() {
		return type;
	}

	public boolean isAudio() {
		return type == 8;
	}

	public boolean isVideo() {
		return type == 9;
	}

	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int newCodecId) {
		codecId = newCodecId;
	}

	public byte[] getCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(byte[] newCodecConfig) {
		codecConfig = newCodecConfig;
	}

	/**
	 * The 9 covers the version byte and the two 4-byte ints, so a 10-byte config needs 10 + 3 + 9
	 * = 22 bytes.
	 */
	public int getSerializeSize() {
		int length = (codecConfig != null) ? codecConfig.length : 0;
		length += 3; // length
		return length + 9;
	}

	/*
		Short form

		byte version;
		int type;
		int codecId;
		3-byte codecConfigLen;
		byte[] codecConfig
	*/
	public int serialize(byte[] buffer, int offset) {

		// The version byte written is always 2, whatever the version field holds; the buffer needs
		// getSerializeSize() bytes from offset.
		buffer[offset++] = 2;
		//  type
		BufferUtils.intToByteArray(type, buffer, offset, 4);
		offset += 4;
		// codec id
		BufferUtils.intToByteArray(codecId, buffer, offset, 4);
		offset += 4;
		// codec config
		if (codecConfig != null) {
			BufferUtils.intToByteArray(codecConfig.length, buffer, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, buffer, offset, codecConfig.length);
			offset += codecConfig.length;
		} else {
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		}
		return offset;
	}

	/**
	 * Returns the offset just past the config bytes; the version byte read is kept in version.
	 */
	public int deserialize(byte[] buffer, int offset, int limit) {
		version = buffer[offset++];
		type = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(buffer, offset, 3);
		offset += 3;
		// A zero length leaves codecConfig null, so an empty config array comes back as null.
		codecConfig = null;
		if (codecConfigLen > 0) {
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(buffer, offset, codecConfig, 0, codecConfigLen);
			offset += codecConfigLen;
		}
		return offset;
	}
}
