/*
 * Plain holder for one SMS as strings, passed from SmsObserver to Messages.bulkInsertRecords.
 */
package com.evlador.manage.sms.pojo;

public class Message {

    private String message;
    /**
     * The provider's read column as text, for example "0" for unread.
     */
    private String readStatus;
    /**
     * Date in epoch milliseconds as text, such as "1765000900000".
     */
    private String received;
    private String sender;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
