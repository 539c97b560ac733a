package com.elvabex.dali.core.entity.search;

/**
 * Search params of a tree of entities: the parent as entity or id, and the depth below it.
 */
public abstract class ParentSearchParams<V> extends SearchParams {

    private V parent;
    private Integer parentId;
    private Integer depth;

    public V getParent() {
        return parent;
    }

    public void setParent(V parent) {
        this.parent = parent;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }
}
