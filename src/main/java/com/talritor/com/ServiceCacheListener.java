package com.talritor.com;

/**
 * Passes status changes of the service's own map on as STATUS_CHANGE broadcasts.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String key, CacheState status) {
        // Each status change becomes one broadcast, with no filtering or batching here.
        service.broadcastStatusChange(key, status);
    }
}
