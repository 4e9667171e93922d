package com.talritor.com;

/**
 * Passes status changes of a loaded map on as STATUS_CHANGE broadcasts.
 */
final class LoaderCacheListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Key and status are broadcast unchanged; receiver.service must be set before the first
     * change.
     */
    @Override
    public void onStatusChanged(String key, CacheState status) {
        receiver.service.broadcastStatusChange(key, status);
    }
}
