/*
 * Stand-in for the render engine's message bus: keeps every message sent to the engine.
 */
package com.baidu.ar.arplay.core.message;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * sendMessage only records each id and map at matching list indexes; nothing is delivered.
 */
public class ARPMessage {
    public static ARPMessage instance;

    public boolean setUp;
    public final List<Integer> messageIds = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> messages = new CopyOnWriteArrayList<>();

    public static synchronized ARPMessage getInstance() {
        if (instance == null) {
            instance = new ARPMessage();
        }
        return instance;
    }

    public void setUp() {
        setUp = true;
    }

    public synchronized void sendMessage(int id, HashMap<String, Object> message) {
        messageIds.add(id);
        messages.add(message);
    }
}
