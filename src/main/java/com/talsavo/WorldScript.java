/*
 * Groups an ordered list of ScriptNodes under an id, a name, an author and a world id, with an
 * enabled flag and an optional description. Nodes are added one at a time, listed through a copy,
 * and found by id with a linear search.
 */
package com.talsavo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node script attached to a world; its event nodes run when the world's events fire
 */
public class WorldScript {
    
    private final String id;
    private String name;
    private String description;
    private final String author;
    private final String worldId;
    private boolean enabled;
    private final List<ScriptNode> nodes;
    
    public WorldScript(String id, String name, String author, String worldId) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.worldId = worldId;
        this.enabled = true;
        this.nodes = new ArrayList<>();
    }
    
    // === GETTERS & SETTERS ===
    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public String getWorldId() { return worldId; }
    
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    // === NODES ===
    public List<ScriptNode> getNodes() { return new ArrayList<>(nodes); }
    
    public void addNode(ScriptNode node) {
        // Node ids are not checked here, so two nodes may share an id.
        nodes.add(node);
    }
    
    public ScriptNode getNodeById(String nodeId) {
        // The search runs in insertion order and returns the first node with a matching id, or
        // null if none matches.
        for (ScriptNode node : nodes) {
            if (node.getId().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }
    
    public int getNodeCount() { return nodes.size(); }
}
