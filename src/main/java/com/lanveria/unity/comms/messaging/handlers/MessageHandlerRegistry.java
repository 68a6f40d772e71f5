package com.lanveria.unity.comms.messaging.handlers;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of mappings between message subjects and handlers
 */
public class MessageHandlerRegistry
{
    private static Logger logger = LoggerFactory.getLogger(MessageHandlerRegistry.class);

    /**
     * Filled once when the class loads. A second handler with the same action would replace the
     * first.
     */
    private static HashMap<String, Class<? extends MessageHandler>> handlers = new HashMap<>();

    static {
        handlers.put(RevokeJobHandler.getAction(), RevokeJobHandler.class);
        handlers.put(NewJobHandler.getAction(), NewJobHandler.class);
    }

    /**
     * Instantiates a message handler based on the subject
     *
     * @param action Message action (e.g. 'revoke_job')
     * @return null or a message handler ready to use
     */
    public static MessageHandler createHandler(String action) throws IllegalAccessException, InstantiationException {
        // Unknown or null actions are not keys, so null is returned. Each call builds a new
        // handler, which needs an accessible no-argument constructor.
        Class<? extends MessageHandler> cls = handlers.get(action);

        if (cls != null)
            return cls.newInstance();

        return null;
    }
}
