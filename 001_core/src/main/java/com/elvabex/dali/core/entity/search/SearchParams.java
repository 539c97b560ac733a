/*
 * Base of the concrete search params classes. Its scalar fields are wrapper types that stay null
 * until set, so an unset filter can be told apart from a zero. Its two lists start empty, have no
 * setters, and are filled through their getters.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Field;

import java.util.LinkedList;
import java.util.List;

/**
 * The filters, order and paging every search shares.
 */
public abstract class SearchParams {

    public static enum Order {
        ASCENDING, DESCENDING
    }

    public static enum Quantification {
        ANY, ALL
    }

    /**
     * Like the other scalar fields it stays null unless a caller sets it; the search code decides
     * what an unset value means.
     */
    private Quantification quantification;
    private Order order;
    private String sort;
    private Integer offset;
    private Integer max;
    /**
     * dateFrom and dateTo are plain Long values; this class fixes neither a unit nor an order
     * between them.
     */
    private Long dateFrom;
    private Long dateTo;
    /**
     * getFields and getTypes return these very lists, so adding to the returned list changes these
     * params.
     */
    private List<Field> fields = new LinkedList<>();
    private List<Integer> types = new LinkedList<>();

    public Quantification getQuantification() {
        return quantification;
    }

    public void setQuantification(Quantification quantification) {
        this.quantification = quantification;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Long getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Long dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Long getDateTo() {
        return dateTo;
    }

    public void setDateTo(Long dateTo) {
        this.dateTo = dateTo;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<Integer> getTypes() {
        return types;
    }
}
