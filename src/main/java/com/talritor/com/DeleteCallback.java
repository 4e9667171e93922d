package com.talritor.com;

/**
 * Ends a deleteItem: a deleted file leaves its entry READY and not kept, and DELETED is sent;
 * otherwise an ERROR is sent.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String uri;
    final String filePath;

    DeleteCallback(AudioCacheService service, String uri, String filePath) {
        this.service = service;
        this.uri = uri;
        this.filePath = filePath;
    }

    /**
     * deleted is false when any path given to FileDeleteTask could not be deleted. Keep is cleared
     * before the status is set to READY.
     */
    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setKeep(uri, false);
            service.setStatus(uri, CacheState.READY);
            service.broadcastDeleted(uri, filePath);
        } else {
            service.broadcastErrorMessage(uri, "Could not delete " + filePath);
        }
    }
}
