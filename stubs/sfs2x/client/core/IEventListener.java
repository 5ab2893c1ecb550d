package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

/**
 * Stand-in for the SmartFox 2X client library.
 */
public interface IEventListener {
	void dispatch(BaseEvent event) throws SFSException;
}
