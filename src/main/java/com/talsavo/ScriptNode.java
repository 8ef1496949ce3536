/*
 * Holds one node of a world script: a fixed type, a script-type name, loosely typed parameters and
 * ordered lists of the ids of input and output nodes. The parameter getters coerce whatever value
 * was stored, whether a number, a string or a boolean, and return the caller's default when the
 * value is missing or cannot be parsed. The getters for connections and parameters return copies,
 * so only the connect and setParameter methods change the node.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a world script: an event, condition, action, variable, delay, loop or random branch
 */
public class ScriptNode {
    
    public enum NodeType {
        EVENT,
        CONDITION,
        ACTION,
        VARIABLE,
        DELAY,
        LOOP,
        RANDOM
    }
    
    private final String id;
    private final NodeType type;
    private String scriptType;   // The event, condition or action name
    private final String worldId;
    private boolean enabled;
    private final Map<String, Object> parameters;
    private final List<String> connectedInputs;
    private final List<String> connectedOutputs;
    
    public ScriptNode(String id, NodeType type, String scriptType, String worldId) {
        this.id = id;
        this.type = type;
        // A null script type becomes an empty string in the constructor; setScriptType does no
        // such replacement.
        this.scriptType = scriptType != null ? scriptType : "";
        this.worldId = worldId;
        this.enabled = true;
        this.parameters = new HashMap<>();
        this.connectedInputs = new ArrayList<>();
        this.connectedOutputs = new ArrayList<>();
    }
    
    // === GETTERS & SETTERS ===
    public String getId() { return id; }
    public NodeType getType() { return type; }
    public String getScriptType() { return scriptType; }
    public void setScriptType(String scriptType) { this.scriptType = scriptType; }
    public String getWorldId() { return worldId; }
    
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    // === PARAMETERS ===
    public Map<String, Object> getParameters() { return new HashMap<>(parameters); }
    
    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }
    
    public String getParameterString(String key, String defaultValue) {
        Object value = parameters.get(key);
        return value != null ? value.toString() : defaultValue;
    }
    
    public int getParameterInt(String key, int defaultValue) {
        Object value = parameters.get(key);
        if (value instanceof Number) {
            // A Number is truncated by intValue, so 3.9 gives 3.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                // Text is trimmed first, so " 42 " gives 42, while "4.5" fails to parse and
                // returns the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public double getParameterDouble(String key, double defaultValue) {
        Object value = parameters.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                // " 2.5 " gives 2.5, and text that is not a number returns the default.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public boolean getParameterBoolean(String key, boolean defaultValue) {
        Object value = parameters.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            // Only text equal to "true", ignoring case, gives true; a number or a missing key
            // gives the default.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }
    
    // === CONNECTIONS (node ids) ===
    public List<String> getConnectedInputs() { return new ArrayList<>(connectedInputs); }
    public List<String> getConnectedOutputs() { return new ArrayList<>(connectedOutputs); }
    
    public void connectInput(String nodeId) {
        // A repeated id is ignored, so each id appears once and in the order of its first
        // connection.
        if (!connectedInputs.contains(nodeId)) {
            connectedInputs.add(nodeId);
        }
    }
    
    public void connectOutput(String nodeId) {
        if (!connectedOutputs.contains(nodeId)) {
            connectedOutputs.add(nodeId);
        }
    }
}
