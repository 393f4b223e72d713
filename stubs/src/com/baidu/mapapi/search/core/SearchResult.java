// Stand-in for Baidu search SDK's SearchResult (com.baidu.mapapi.search.core), written from the app's
// callers: the outcome every search answer carries.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        NETWORK_ERROR
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
