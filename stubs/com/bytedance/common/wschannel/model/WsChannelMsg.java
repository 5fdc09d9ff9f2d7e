package com.bytedance.common.wschannel.model;

/**
 * Stand-in for the websocket SDK's message: its payload bytes and their encoding.
 */
public class WsChannelMsg {
    private final String payloadEncoding;
    private final byte[] payload;

    public WsChannelMsg(String payloadEncoding, byte[] payload) {
        this.payloadEncoding = payloadEncoding;
        this.payload = payload;
    }

    public String getPayloadEncoding() {
        return payloadEncoding;
    }

    public byte[] getPayload() {
        return payload;
    }
}
