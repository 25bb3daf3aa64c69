/*
 * Single callback that reports session events as a State value plus an untyped payload.
 */
package com.bravaren.manycammobile.handlers;

public interface StateHandler {

	public enum State 	{
		SetSuccessDescription,
		FailSetDescription,
		CreateDescription,
		FailCreateDescription,
		CreateIceCandidate,
		FailCreateIceCandidate,
		ChangeIceConnectionState,
        Error
	};
	
	public void onState(State state, Object obj);
}
