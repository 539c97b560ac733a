/*
 * Adds parent and depth options for the content and group builders. parent and parentId clear each
 * other, and every setter returns this cast to T, so chained calls keep the concrete builder type.
 */
package com.elvabex.dali.core.entity.search;

public abstract class ParentSearchParamsBuilder<T extends ParentSearchParamsBuilder,
                                                U extends ParentSearchParams, 
                                                V> 
                      extends SearchParamsBuilder<T, U> {
   public T depth(Integer depth) {
      params.setDepth(depth);
      return (T)this;
   }
    public T parent(V parent) {
      params.setParent(parent);
      params.setParentId(null);
      return (T)this;
   }
    public T parentId(Integer parentId) {
      params.setParentId(parentId);
      params.setParent(null);
      return (T)this;
   }
}
