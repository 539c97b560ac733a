/*
 * Wraps the default content and user search providers so that each count or search first bumps one
 * shared counter and then returns exactly what the default returns. Deployed beside the defaults,
 * they let PlugInTest prove that the beans route queries through a deployed provider. That test
 * reads CALLS before and after and expects one increment per query.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.ContentSearchParams;
import com.elvabex.dali.core.entity.search.UserSearchParams;
import com.elvabex.dali.core.search.DefaultContentSearchProvider;
import com.elvabex.dali.core.search.DefaultUserSearchProvider;
import com.elvabex.dali.core.search.SearchProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Search providers deployed beside the default ones, as a plug-in would be: they count their
 * calls and hand the search on to the defaults.
 */
public class CountingSearchProviders {

    /**
     * One counter serves both providers and both methods; an AtomicInteger, so concurrent calls
     * are not lost.
     */
    static final AtomicInteger CALLS = new AtomicInteger();

    public static class Contents implements SearchProvider<Content, ContentSearchParams> {

        /**
         * The container injects the default provider, which does the real search.
         */
        @Inject
        DefaultContentSearchProvider delegate;

        @Override
        public Long count(String appKey, ContentSearchParams params) {
            CALLS.incrementAndGet();
            return delegate.count(appKey, params);
        }

        @Override
        public List<Content> search(String appKey, ContentSearchParams params) {
            CALLS.incrementAndGet();
            return delegate.search(appKey, params);
        }
    }

    public static class Users implements SearchProvider<User, UserSearchParams> {

        @Inject
        DefaultUserSearchProvider delegate;

        @Override
        public Long count(String appKey, UserSearchParams params) {
            CALLS.incrementAndGet();
            return delegate.count(appKey, params);
        }

        @Override
        public List<User> search(String appKey, UserSearchParams params) {
            CALLS.incrementAndGet();
            return delegate.search(appKey, params);
        }
    }
}
