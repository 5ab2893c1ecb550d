package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the SmartFox 2X client library: a typed list.
 */
public class SFSArray implements ISFSArray {
	private final List<SFSDataWrapper> data = new ArrayList<SFSDataWrapper>();

	void add(SFSDataWrapper w) {
		data.add(w);
	}

	public void addBool(boolean value) {
		add(new SFSDataWrapper(SFSDataType.BOOL, value));
	}

	public void addByte(byte value) {
		add(new SFSDataWrapper(SFSDataType.BYTE, value));
	}

	public void addInt(int value) {
		add(new SFSDataWrapper(SFSDataType.INT, value));
	}

	public void addLong(long value) {
		add(new SFSDataWrapper(SFSDataType.LONG, value));
	}

	public void addDouble(double value) {
		add(new SFSDataWrapper(SFSDataType.DOUBLE, value));
	}

	public void addUtfString(String value) {
		add(new SFSDataWrapper(SFSDataType.UTF_STRING, value));
	}

	public void addIntArray(Collection<Integer> value) {
		add(new SFSDataWrapper(SFSDataType.INT_ARRAY, new ArrayList<Integer>(value)));
	}

	public void addSFSArray(ISFSArray value) {
		add(new SFSDataWrapper(SFSDataType.SFS_ARRAY, value));
	}

	public void addSFSObject(ISFSObject value) {
		add(new SFSDataWrapper(SFSDataType.SFS_OBJECT, value));
	}

	public int size() {
		return data.size();
	}

	public SFSDataWrapper get(int index) {
		return data.get(index);
	}
}
