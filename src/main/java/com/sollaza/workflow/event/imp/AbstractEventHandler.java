/*
 * Shared helpers for the script-driven event handlers. One reads an event's server-side script
 * text from a template's events JSON; the other runs the script and turns every failure into a
 * WorkflowException.
 */
package com.sollaza.workflow.event.imp;

import com.sollaza.commons.script.util.EventScriptUtil;
import com.sollaza.workflow.WorkflowException;
import com.google.gson.JsonObject;

import java.util.Map;

public abstract class AbstractEventHandler {

    Object executeScript(Map<String, Object> context, String script) throws WorkflowException {
        try {
            Object result = EventScriptUtil.execute(script, context);
            // A script may return an exception instead of throwing it; rethrowing it here sends it
            // through the same wrapping as a thrown one.
            if (result instanceof Exception)
                throw (Exception) result;
            return result;
        } catch (Exception e) {
            throw WorkflowException.forScriptExecuteFailure(e.getMessage(), e);
        }
    }

    String getScript(JsonObject scripts, Enum<?> event) throws WorkflowException {
        String script = null;
        if (scripts != null && !scripts.isJsonNull() && scripts.has("server")) {
            JsonObject serverEvents = scripts.get("server").getAsJsonObject();
            String eName = event.toString();
            if (serverEvents.has(eName)) {
                script = serverEvents.get(eName).getAsString();
            }
        }
        return script;
    }
}
