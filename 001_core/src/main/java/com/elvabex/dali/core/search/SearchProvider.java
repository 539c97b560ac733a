/*
 * Searches entities of one app key, returning either the match count or the matching list.
 */
package com.elvabex.dali.core.search;

import com.elvabex.dali.core.entity.search.SearchParams;

import java.util.List;

public interface SearchProvider<E, SP extends SearchParams> {
	Long count(String appKey, SP params);
	List<E> search(String appKey, SP params);
}
