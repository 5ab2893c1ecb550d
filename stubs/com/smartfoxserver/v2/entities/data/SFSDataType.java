package com.smartfoxserver.v2.entities.data;

/**
 * Stand-in for the SmartFox 2X client library: the types a container holds.
 */
public enum SFSDataType {
	NULL, BOOL, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, UTF_STRING, INT_ARRAY, SFS_ARRAY, SFS_OBJECT
}
