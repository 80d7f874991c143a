package com.selbelix.library.ad.listener;

/**
 * 一个空的接口，标记广告
 */
public interface AdMarker {
}
