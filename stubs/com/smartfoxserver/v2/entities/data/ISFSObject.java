package com.smartfoxserver.v2.entities.data;

import java.util.Collection;
import java.util.Set;

/**
 * Stand-in for the SmartFox 2X client library: a typed map.
 */
public interface ISFSObject {
	void putBool(String key, boolean value);

	void putByte(String key, byte value);

	void putInt(String key, int value);

	void putLong(String key, long value);

	void putDouble(String key, double value);

	void putUtfString(String key, String value);

	void putIntArray(String key, Collection<Integer> value);

	void putSFSArray(String key, ISFSArray value);

	void putSFSObject(String key, ISFSObject value);

	Set<String> getKeys();

	SFSDataWrapper get(String key);

	String toJson();
}
