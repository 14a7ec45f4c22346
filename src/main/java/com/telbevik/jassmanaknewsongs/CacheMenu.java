/*
 * Picks which playback and cache entries a track's context menu shows from three facts: whether
 * the track is the service's current one in this same list, whether the service is playing or
 * stopped, and whether the cache holds or is fetching it.
 */
package com.telbevik.jassmanaknewsongs;

import android.view.ContextMenu;

import com.telbevik.jassmanaknewsongs.CacheItem.CacheState;

/**
 * Adds a track's playback and offline-copy entries to its context menu, where they apply. The
 * group ids are the ones the screens' onContextItemSelected serve; the item id is the position.
 */
final class CacheMenu {
    private CacheMenu() {
    }

    static void addEntries(ContextMenu menu, int position, Playlist playlist, AudioService audioService,
            AudioCacheService cacheService) {
        AudioItem item = playlist.getItem(position);
        // The track is current only when the service plays this very list (same id and tracks) and
        // this position is its current index; a null service means no track is current.
        boolean current = audioService != null && playlist.isSameList(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean downloaded = cacheService != null && cacheService.isCached(item.uri);
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            // Pause (16) replaces play only for the playing current track; otherwise play goes to
            // group 15 for a cached track and 14 for one that is not.
            menu.add(downloaded ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cacheService != null && item.isCacheable()) {
            CacheState status = cacheService.getStatus(item.uri);
            // A queued or running download offers only cancelling, a cached track offers deletion,
            // and any other cacheable track gets both download entries.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
