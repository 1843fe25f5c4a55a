package com.dalnero.cube.utility;

/**
 * EventBus 消息: a screen posts a request ("request login", "request get old devices list", ...)
 * and the service answers with a result event ("login result", ...). The String given to the
 * constructor is kept as the message; request, type and the numbers are set afterwards.
 * The public fields carry an NB push message (see MyFirebaseMessagingService).
 */
public class MessageEvent {
    public String accuracy;
    public String address;
    public String image;
    public String mac;

    private String request;
    private String message;
    private String type;
    private int result;
    private int arg1;
    private GCMAps aps;
    private EmailMessage emailMessage;

    public MessageEvent() {
    }

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 0 成功, other values are failures.
     */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getArg1() {
        return arg1;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public String getMac() {
        return mac;
    }

    public GCMAps getAps() {
        return aps;
    }

    public void setAps(GCMAps aps) {
        this.aps = aps;
    }

    public EmailMessage getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(EmailMessage emailMessage) {
        this.emailMessage = emailMessage;
    }

    @Override
    public String toString() {
        return "MessageEvent{" +
                "request='" + request + '\'' +
                ", message='" + message + '\'' +
                ", type='" + type + '\'' +
                ", result=" + result +
                ", arg1=" + arg1 +
                ", mac='" + mac + '\'' +
                '}';
    }
}
