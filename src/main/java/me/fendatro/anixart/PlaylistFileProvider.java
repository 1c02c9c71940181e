/*
 * Adds no behavior of its own; everything comes from FileProviderBase.
 */
package me.fendatro.anixart;

import provider.FileProviderBase;

public final class PlaylistFileProvider extends FileProviderBase {
}
