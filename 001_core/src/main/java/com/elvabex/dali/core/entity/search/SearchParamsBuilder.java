/*
 * Base of the chained search builders. The static factories return a concrete builder, each setter
 * writes to the shared params object and returns the builder, and create returns that same object.
 * create returns the live params, not a copy, so setters called after create still change the
 * returned params.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.search.SearchParams.Order;
import com.elvabex.dali.core.entity.search.SearchParams.Quantification;

public abstract class SearchParamsBuilder<T extends SearchParamsBuilder, U extends SearchParams> {
   public static ContentSearchParamsBuilder content() {
      return new ContentSearchParamsBuilder();
   }
   public static GroupSearchParamsBuilder group() {
      return new GroupSearchParamsBuilder();
   }
   public static UserSearchParamsBuilder user() {
      return new UserSearchParamsBuilder();
   }
   /**
    * Set by each subclass constructor. Every setter uses it, so a subclass that leaves it null
    * makes any setter throw NullPointerException.
    */
   protected U params;
   /**
    * all and any decide how the providers join separate criteria: ALL combines them with AND, and
    * ANY with OR.
    */
   public T all() {
       params.setQuantification(Quantification.ALL);
       return (T)this;
    }
   public T any() {
       params.setQuantification(Quantification.ANY);
       return (T)this;
    }
   public T asc() {
       params.setOrder(Order.ASCENDING);
       return (T)this;
    }
   public T dateFrom(Long dateFrom) {
       params.setDateFrom(dateFrom);
       return (T)this;
    }
   public T dateTo(Long dateTo) {
       params.setDateTo(dateTo);
       return (T)this;
    }
   public T desc() {
       params.setOrder(Order.DESCENDING);
       return (T)this;
    }
   /**
    * Fields accumulate, and the providers add one join and one name and value predicate per field.
    */
   public T field(String name, String value) {
      params.getFields().add(new Field(name, value));
      return (T)this;
   }
   public T offset(Integer offset) {
      params.setOffset(offset);
      return (T)this;
   }
   public T max(Integer max) {
      params.setMax(max);
      return (T)this;
   }
   public T sort(String sort) {
      params.setSort(sort);
      return (T)this;
   }
   public T type(Integer type) {
      params.getTypes().add(type);
      return (T)this;
   }
   public U create() {
      return params;
   }
}
