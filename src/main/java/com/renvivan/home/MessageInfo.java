/*
 * Plain public fields holding one message's text, parties, date and read state.
 */
package com.renvivan.home;

public class MessageInfo {

	public String MESSAGE;
	public String DATE;
	public String SENDER;
	public String RECIEVER;
	public String READ_STATUS;
	public int SEQ_NO;

}
