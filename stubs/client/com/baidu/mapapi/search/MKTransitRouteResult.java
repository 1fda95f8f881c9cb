// Stand-in for Baidu's search SDK (com.baidu.mapapi.search), which is not served: a result type
// MKSearchListener names; the stand-in makes no such searches.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
